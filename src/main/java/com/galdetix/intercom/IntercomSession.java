/*
 * A mutable, serializable record of one intercom call, keyed by the session id given to the
 * constructor. The call state is kept as its tag string and converted through the CallState enum.
 * Audio and video types are kept as raw ints and converted through
 * IntercomDevice.IntercomAudioVideoType. Many boolean flags use overloads of one name, one form
 * for setting and one for getting. An optional AnswerWaitTimer runs a task after a delay given in
 * seconds, until it is cancelled.
 */
package com.galdetix.intercom;

import com.galdetix.director.device.IntercomDevice;

import java.io.Serializable;
import java.util.Timer;

public class IntercomSession implements Serializable
{
    /**
     * This is an inner class, so each timer holds a reference to the session that created it.
     */
    public class AnswerWaitTimer extends Timer implements Serializable
    {
    }

    public enum CallState
    {
        /**
         * The tag, not the constant name, is what toString returns and what the session stores.
         */
        INCOMING("INCOMING_CALL"),
        OUTGOING("OUTGOING_CALL"),
        ACCEPTED("CALL_ACCEPTED"),
        ENDED("CALL_ENDED");

        private String callStateTag;

        CallState(String state)
        {
            this.callStateTag = state;
        }

        /**
         * Matches against tags: "CALL_ACCEPTED" gives ACCEPTED, while "ACCEPTED" or null gives
         * null.
         */
        public static CallState fromString(String callState)
        {
            for (CallState state : CallState.values())
            {
                if (state.toString().equals(callState)) return state;
            }
            return null;
        }

        @Override
        public String toString()
        {
            return this.callStateTag;
        }
    }

    public IntercomSession(int sessionId)
    {
        mSessionId = sessionId;
    }

    public void answerWaitTimer(AnswerWaitTimer answerWaitTimer)
    {
        mAnswerWaitTimer = answerWaitTimer;
    }

    public IntercomDevice.IntercomAudioVideoType getAudioType()
    {
        return IntercomDevice.IntercomAudioVideoType.getValueById(mAudioType);
    }

    public int getAudioValue()
    {
        return mAudioType;
    }

    public CallState getCallState()
    {
        // Returns null when no state has been set or the stored string matches no tag.
        return CallState.fromString(mCallState);
    }

    public int getCallType()
    {
        return mCallType;
    }

    public int getDeviceId()
    {
        return mDeviceId;
    }

    public int getHangupType()
    {
        return mHangupType;
    }

    public long getHoldTime()
    {
        return mHoldTime;
    }

    public int getRemoteDeviceId()
    {
        return mRemoteDeviceId;
    }

    public int getSessionId()
    {
        return mSessionId;
    }

    public String getSessionTitle()
    {
        return mSessionTitle;
    }

    public long getStartTime()
    {
        return mStartTime;
    }

    public IntercomDevice.IntercomAudioVideoType getVideoType()
    {
        return IntercomDevice.IntercomAudioVideoType.getValueById(mVideoType);
    }

    public int getVideoValue()
    {
        return mVideoType;
    }

    public void hasBeenActive(boolean active)
    {
        mHasBeenActive = active;
    }

    public boolean hideVideo()
    {
        return mHideVideo;
    }

    /**
     * A setter despite its name. Going inactive stamps the current time as the hold time,
     * overwriting setHoldTime. Going active sets hasBeenActive, which only hasBeenActive(false)
     * clears again.
     */
    public void isActive(boolean isActive)
    {
        mIsActive = isActive;
        if (!mIsActive)
        {
            setHoldTime(System.currentTimeMillis());
        }
        else
        {
            mHasBeenActive = true;
        }
    }

    public boolean isGroupCall()
    {
        return mIsGroupCall;
    }

    public void isMuted(boolean isMuted)
    {
        mIsMuted = isMuted;
    }

    /**
     * Writes the same field as setPaused.
     */
    public void isPaused(boolean isPaused)
    {
        mIsPaused = isPaused;
    }

    public void isSource(boolean isSource)
    {
        mIsSource = isSource;
    }

    public boolean isUsingCameraExternal()
    {
        return mReceiveVideoExternal;
    }

    /**
     * Cancels and forgets the timer; further calls do nothing until a new timer is started.
     */
    public void killAcceptWaitTimer()
    {
        if (mAnswerWaitTimer != null)
        {
            mAnswerWaitTimer.cancel();
            mAnswerWaitTimer = null;
        }
    }

    public void receiveVideo(boolean receiveVideo)
    {
        mReceiveVideo = receiveVideo;
    }

    /**
     * Passing true also turns receiveVideo on, but passing false leaves receiveVideo unchanged.
     */
    public void receiveVideoExternal(boolean isUsingCameraExternal)
    {
        if (isUsingCameraExternal) receiveVideo(true);

        mReceiveVideoExternal = isUsingCameraExternal;
    }

    public boolean sendVideo()
    {
        return mSendVideo;
    }

    /**
     * type must be non-null; only its int value is kept.
     */
    public void setAudioType(IntercomDevice.IntercomAudioVideoType type)
    {
        mAudioType = type.getValue();
    }

    public void setAudioValue(int audioType)
    {
        mAudioType = audioType;
    }

    public void setCallState(String callState)
    {
        mCallState = callState;
    }

    public void setCallType(int callType)
    {
        mCallType = callType;
    }

    public void setDeviceId(int deviceId)
    {
        mDeviceId = deviceId;
    }

    public void setHangupType(int hangupType)
    {
        mHangupType = hangupType;
    }

    public void setHoldTime(long holdTime)
    {
        mHoldTime = holdTime;
    }

    public void setIsGroupCall(boolean value)
    {
        mIsGroupCall = value;
    }

    public void setPaused(boolean isPaused)
    {
        mIsPaused = isPaused;
    }

    public void setRemoteDeviceId(int remoteDeviceId)
    {
        mRemoteDeviceId = remoteDeviceId;
    }

    public void setSendVideo(boolean sendVideo)
    {
        mSendVideo = sendVideo;
    }

    public void setSessionTitle(String sessionTitle)
    {
        mSessionTitle = sessionTitle;
    }

    public void setStartTime(long startTime)
    {
        mStartTime = startTime;
    }

    public void setVideoType(IntercomDevice.IntercomAudioVideoType type)
    {
        mVideoType = type.getValue();
    }

    public void setVideoValue(int videoType)
    {
        mVideoType = videoType;
    }

    public void shouldResumeSendVideoOnResume(boolean shouldResume)
    {
        mResumeSendVideoOnResume = shouldResume;
    }

    /**
     * Any running timer is cancelled first, so only the latest task can fire. Example: 30 seconds
     * schedules the task after 30000 ms. Passing a TimerTask that has already been scheduled
     * throws IllegalStateException.
     */
    public void startAcceptWaitTimer(int seconds, IntercomDevice.AnswerWaitTimerTask task)
    {
        if (mAnswerWaitTimer != null) mAnswerWaitTimer.cancel();
        mAnswerWaitTimer = new AnswerWaitTimer();
        mAnswerWaitTimer.schedule(task, seconds * 1000);
    }

    private int mAudioType;
    /**
     * This field is null whenever no timer has been started or after killAcceptWaitTimer.
     */
    private AnswerWaitTimer mAnswerWaitTimer = null;
    /**
     * Holds a CallState tag, or whatever string setCallState(String) was given.
     */
    private String mCallState;
    private int mCallType = 0;
    private int mDeviceId;
    private int mHangupType;
    private long mHoldTime;
    private boolean mIsActive = false;
    private boolean mIsGroupCall = false;
    private boolean mIsPaused = false;
    private boolean mReceiveVideo;
    private boolean mReceiveVideoExternal;
    private int mRemoteDeviceId;

    private int mSessionId;
    private boolean mSendVideo;
    private String mSessionTitle;
    private long mStartTime;
    private int mVideoType;
    private boolean mIsSource;
    private boolean mHasBeenActive = false;
    private boolean mHideVideo;
    private boolean mIsMuted;
    private boolean mResumeSendVideoOnResume = false;

    public AnswerWaitTimer answerWaitTimer()
    {
        return mAnswerWaitTimer;
    }

    public boolean hasBeenActive()
    {
        return mHasBeenActive;
    }

    public void hideVideo(boolean hide)
    {
        mHideVideo = hide;
    }

    public boolean isActive()
    {
        return mIsActive;
    }

    public boolean isMuted()
    {
        return mIsMuted;
    }

    public boolean isPaused()
    {
        return mIsPaused;
    }

    public boolean isSource()
    {
        return mIsSource;
    }

    public boolean receiveVideo()
    {
        return mReceiveVideo;
    }

    /**
     * state must be non-null; only its tag is stored.
     */
    public void setCallState(CallState state)
    {
        mCallState = state.toString();
    }

    public boolean shouldResumeSendVideoOnResume()
    {
        return mResumeSendVideoOnResume;
    }
}

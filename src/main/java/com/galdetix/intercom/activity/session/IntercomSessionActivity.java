/*
 * Runs the intercom call screen. A broadcast receiver either passes session-change intents to the
 * running activity or launches the activity. The activity then picks the current IntercomSession,
 * finds the local intercom driver and the remote device, and redraws the header, the call buttons
 * and the centre fragment for the call state. The static _instance and mSession are shared with
 * the receiver, so the receiver only changes the screen between onCreate and onDestroy. Button and
 * header listeners live from onPostResume to onPause. Ending a session schedules a timer that
 * closes the window unless a new session cancels it first, and Linphone INFO messages switch
 * between the video and audio-only views.
 */
package com.galdetix.intercom.activity.session;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.bus.event.intercom.CallPauseEvent;
import com.galdetix.bus.event.intercom.MuteChangedEvent;
import com.galdetix.bus.event.intercom.VideoChangedEvent;
import com.galdetix.commonui.fragment.CameraFragment;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.navigator.Navigator.NavigatorListener;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.HashIndex;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.DirectorWebCam;
import com.galdetix.director.device.DirectorWebCam.CameraMode;
import com.galdetix.director.device.IntercomAgent;
import com.galdetix.director.device.IntercomDevice;
import com.galdetix.director.device.IntercomDevice.IntercomAudioVideoType;
import com.galdetix.director.device.IntercomDevice.IntercomCustomButton;
import com.galdetix.director.device.IntercomDevice.IntercomRingType;
import com.galdetix.director.device.WebCam;
import com.galdetix.intercom.IntercomRinger;
import com.galdetix.intercom.IntercomSession;
import com.galdetix.intercom.IntercomSession.CallState;
import com.galdetix.intercom.IntercomSessionProvider;
import com.galdetix.intercom.R;
import com.galdetix.intercom.fragment.AvButtonsControl;
import com.galdetix.intercom.fragment.AvButtonsControl.ButtonsControlListener;
import com.galdetix.intercom.fragment.CallHeader;
import com.galdetix.intercom.fragment.CallHeader.CallHeaderControlListener;
import com.galdetix.intercom.objects.CallButton;
import com.galdetix.intercom.objects.CallButton.CallButtonVariant;
import com.galdetix.intercom.service.IntercomClient;
import com.galdetix.intercom.service.useragent.LinphoneUserAgent;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneInfoMessage;

import roboguice.activity.RoboFragmentActivity;

/**
 * Implements the device-update listener for the local intercom only, so speaker and ringer volume
 * changes made elsewhere show up in this screen.
 */
public class IntercomSessionActivity extends RoboFragmentActivity implements Device.OnDeviceUpdateListener
{
    /**
     * Handles session-change broadcasts. If there is no reopen request and either a live activity
     * exists or the intent ends a session, the intent is handled in place. An end-session id tears
     * that session down and picks what to show next, and a session id re-evaluates the active
     * session. Every other intent launches the activity, at most once until onCreate clears the
     * guard flag.
     */
    public static class CallChangedReceiver extends BroadcastReceiver
    {
        private static final String TAG = "CallChangedReceiver";
        /**
         * Set when this receiver launches the activity. It is cleared by setActivityCreated from
         * onCreate, or when a broadcast finds a live instance. While it is set, further launch
         * broadcasts are dropped, so a burst of intents starts only one activity.
         */
        private static boolean startingActivity = false;

        public static void setActivityCreated()
        {
            startingActivity = false;
        }

        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                Log.d(TAG, "Intent found");

                Bundle bundle = intent.getExtras();
                // Copied once so that every check below uses the same reference, even though
                // onDestroy may clear _instance at any time.
                IntercomSessionActivity activity = _instance;
                // Example: an end-session intent with no activity enters this branch but does
                // nothing, because the inner check needs a live activity. A reopen intent always
                // goes to the launch branch.
                if (!bundle.containsKey("com.galdetix.intercom.reopen.session") && (activity != null || bundle.containsKey("com.galdetix.intercom.end.session")))
                {
                    if (activity != null)
                    {
                        startingActivity = false;
                        Log.d(TAG, "_instance not null");

                        // End-session takes precedence over a plain session id when an intent
                        // carries both keys.
                        if (bundle.containsKey("com.galdetix.intercom.end.session"))
                        {
                            int sessionId = bundle.getInt("com.galdetix.intercom.end.session");

                            // Removes the ended session by id if the provider still holds it. The
                            // loop below then discards sessions at the head that carry the same id
                            // or the placeholder id -1.
                            if (IntercomSessionProvider.containsSession(sessionId))
                            {
                                IntercomSessionProvider.endSession(sessionId);
                            }

                            IntercomSession session = null;

                            // This loop removes sessions from the head of the provider while the
                            // condition holds and stops at the first one that fails it.
                            // Afterwards, session is null only if the provider holds no sessions
                            // when the loop ends.
                            while (IntercomSessionProvider.getSessions().size() != 0)
                            {
                                session = IntercomSessionProvider.getSession();

                                if (session.getSessionId() == sessionId || session.getSessionId() == -1)
                                {
                                    IntercomSessionProvider.endSession(session);
                                    session = null;
                                }
                                else
                                {
                                    break;
                                }
                            }

                            // After teardown, the order of priority is: a pending door-station
                            // redial, then a pending callback, then switching to the next session,
                            // and otherwise closing. The first two flags are set by the END_REDIAL
                            // button.
                            if (activity.mAcceptedDoorstationCall)
                            {
                                activity.startDoorstationCall();

                                return;
                            }

                            if (activity.mCallBackId != -1)
                            {
                                activity.startCallBackCall();

                                return;
                            }

                            if (session != null)
                            {
                                // The head session is the one already on screen, so only the
                                // header needs refreshing.
                                if (mSession != null && session.getSessionId() == mSession.getSessionId())
                                {
                                    activity.mHeaderControl.evaluateSession();

                                    return;
                                }

                                // The local driver is told to switch before the new session is
                                // evaluated, so it is already on the new session when the screen
                                // is rebuilt from it.
                                if (activity.mIntercom != null)
                                {
                                    activity.mIntercom.switchSession();
                                }

                                activity.evaluateNewSession(session.getSessionId());

                                return;
                            }
                            else
                            {
                                // No real session is left: the provider is cleared, the header
                                // shows the ended text, the call buttons are hidden, and the
                                // window closes after the short delay.
                                IntercomSessionProvider.clearAllSessions();

                                activity.mHeaderControl.setTitle(activity.getString(R.string.int_call_ended));
                                activity.mAvButtonControl.showCallButtons(false);

                                Log.d(TAG, "Start Activity Close from End Session");
                                activity.startActivityClose();

                                return;
                            }
                        }
                        else if (bundle.containsKey("com.galdetix.intercom.session.id"))
                        {
                            int sessId = bundle.getInt("com.galdetix.intercom.session.id");

                            Log.d(TAG, String.format("Session Id found : %d", sessId));

                            // Acts only when the provider's active session has this id.
                            // requestNewSession then either re-evaluates the session on screen or
                            // switches to it. With no active session at all, the intent is
                            // ignored.
                            if (IntercomSessionProvider.getActiveSession() != null)
                            {
                                Log.d(TAG, "IntercomSessionProvider has active session");

                                if (IntercomSessionProvider.getActiveSession().getSessionId() == sessId)
                                {
                                    Log.d(TAG, "IntercomSessionProvider's active session is correct");

                                    activity.requestNewSession(sessId);
                                }
                                else
                                {
                                    activity.mHeaderControl.evaluateSession();

                                    Log.d(TAG, "IntercomSessionProvider's active session is incorrect");
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (bundle.containsKey("com.galdetix.intercom.reopen.session"))
                    {
                        Log.d(TAG, "Reviving intercom session: " + bundle.getInt("com.galdetix.ui.Session"));
                    }

                    // The guard keeps repeated broadcasts from stacking several launches before
                    // onCreate runs.
                    if (!startingActivity)
                    {
                        startingActivity = true;

                        Intent i = new Intent();
                        // The target component is named explicitly, so this class is started by
                        // package and class name rather than by an intent filter.
                        i.setComponent(new ComponentName("com.galdetix.app", "com.galdetix.app.activity.session.IntercomSessionActivity"));

                        i.putExtras(bundle);
                        // REORDER_TO_FRONT brings an existing instance forward instead of creating
                        // a second one. NEW_TASK is required because a receiver's context is not
                        // an activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(i);
                    }
                }
            }
        }
    }

    /**
     * Turns AvButtonsControl presses into actions on the local intercom for the shared static
     * session. A new instance is attached in onPostResume and detached in onPause.
     */
    private class ButtonControlListener implements ButtonsControlListener
    {
        private ButtonControlListener()
        {
        }

        public void onCallButtonClick(CallButtonVariant variant)
        {
            // A press on an ended session first tries to move to another session, and otherwise
            // schedules a close. The switch below still runs, against whichever session mSession
            // now holds.
            if (IntercomSessionActivity.mSession.getCallState() == CallState.ENDED)
            {
                Log.w(IntercomSessionActivity.TAG, "Clicking UI button on ended session");

                if (IntercomSessionActivity.this.mIntercom == null || !IntercomSessionActivity.this.mIntercom.switchSession())
                {
                    IntercomSessionActivity.this.startActivityClose();
                }
                else
                {
                    IntercomSessionActivity.mSession = IntercomSessionProvider.getActiveSession();
                    IntercomSessionActivity.this.evaluateNewSession(IntercomSessionActivity.mSession.getSessionId());
                }
            }
            switch (variant)
            {
                case REJECT:
                    // The ringer is stopped before rejecting so that it does not keep sounding
                    // while the reject is processed.
                    IntercomSessionActivity.this.stopRinger();

                    if (IntercomSessionActivity.this.mIntercom != null)
                    {
                        IntercomSessionActivity.this.mAvButtonControl.showCallButtons(false);
                        IntercomSessionActivity.this.mIntercom.rejectSession(IntercomSessionActivity.mSession);
                    }

                    return;
                // Ends the current session and then records what to do next. A door station sets
                // mAcceptedDoorstationCall, and any other remote stores its id in mCallBackId. The
                // receiver's end-session handling reads these and starts the new call.
                case END_REDIAL:
                    Log.v(IntercomSessionActivity.TAG, "End_Redial Call Clicked");

                    if (IntercomSessionActivity.this.mIntercom != null)
                    {
                        IntercomSessionActivity.this.mIntercom.killSessionTimer(IntercomSessionActivity.mSession);

                        IntercomSessionActivity.this.mIntercom.endSession(IntercomSessionActivity.mSession, true);

                        if (IntercomSessionActivity.this.mRemoteDevice != null)
                        {
                            if (IntercomSessionActivity.this.mRemoteDevice.getIsDoorStation())
                            {
                                IntercomSessionActivity.this.mAcceptedDoorstationCall = true;
                            }
                            else
                            {
                                IntercomSessionActivity.this.mCallBackId = IntercomSessionActivity.this.mRemoteDevice.getId();
                            }
                        }
                    }

                    return;
                case END:
                    Log.v(IntercomSessionActivity.TAG, "End Call Clicked");

                    // Without an intercom driver there is nothing to end, so the window is closed
                    // directly.
                    IntercomSessionActivity.this.mRinger.stop();

                    if (IntercomSessionActivity.this.mIntercom != null)
                    {
                        IntercomSessionActivity.this.mIntercom.endSession(IntercomSessionActivity.mSession);
                    }
                    else
                    {
                        IntercomSessionActivity.this.startActivityClose();
                    }

                    return;
                case ACCEPT_VIDEO:
                case ACCEPT_AUDIO:
                    // The ringer is stopped and the accept buttons are hidden at once, so a second
                    // tap cannot accept twice.
                    IntercomSessionActivity.this.stopRinger();

                    IntercomSessionActivity.this.mAvButtonControl.showCallButtons(false);

                    if (IntercomSessionActivity.this.mIntercom != null)
                    {
                        IntercomSessionActivity.this.mIntercom.killSessionTimer(IntercomSessionActivity.mSession);

                        // Door stations always get two-way audio. Other remotes keep the audio
                        // type the session already has.
                        IntercomAudioVideoType callType = IntercomSessionActivity.this.mRemoteDevice.getIsDoorStation() ? IntercomAudioVideoType.TRANSMIT_RECEIVE : IntercomSessionActivity.mSession.getAudioType();

                        IntercomSessionActivity.mSession.setAudioType(callType);

                        // Picks the video direction. A door station gets RECEIVE_ONLY. A mobile
                        // user while the alternate camera is in use also gets RECEIVE_ONLY. A
                        // remote that is not sending video gets TRANSMIT_ONLY, and every other
                        // remote gets TRANSMIT_RECEIVE. Example: ACCEPT_AUDIO from a panel that
                        // sends video gives TRANSMIT_RECEIVE here, while sending video stays off
                        // below.
                        IntercomAudioVideoType videoType = IntercomAudioVideoType.TRANSMIT_RECEIVE;
                        if (IntercomSessionActivity.this.mRemoteDevice.getIsDoorStation())
                        {
                            videoType = IntercomAudioVideoType.RECEIVE_ONLY;
                        }
                        else if (IntercomSessionActivity.this.mRemoteDevice.getIsMobileUser() && IntercomSessionActivity.this.mIntercom.getUseAlternateCamera())
                        {
                            videoType = IntercomAudioVideoType.RECEIVE_ONLY;
                        }
                        else if (!IntercomSessionActivity.mSession.receiveVideo())
                        {
                            videoType = IntercomAudioVideoType.TRANSMIT_ONLY;
                        }

                        IntercomSessionActivity.mSession.setVideoType(videoType);

                        // Sending video is true only for ACCEPT_VIDEO, and for mobile users only
                        // when the alternate camera is not in use. The driver and the session are
                        // given the same value so that they agree.
                        if (IntercomSessionActivity.this.mRemoteDevice.getIsMobileUser())
                        {
                            IntercomSessionActivity.this.mIntercom.setSendVideoForSession(variant.equals(CallButtonVariant.ACCEPT_VIDEO) && !IntercomSessionActivity.this.mIntercom.getUseAlternateCamera());
                            IntercomSessionActivity.mSession.setSendVideo(variant.equals(CallButtonVariant.ACCEPT_VIDEO) && !IntercomSessionActivity.this.mIntercom.getUseAlternateCamera());
                        }
                        else
                        {
                            IntercomSessionActivity.this.mIntercom.setSendVideoForSession(variant.equals(CallButtonVariant.ACCEPT_VIDEO));
                            IntercomSessionActivity.mSession.setSendVideo(variant.equals(CallButtonVariant.ACCEPT_VIDEO));
                        }

                        // Accepts only after the audio, video and send-video settings are stored,
                        // so the accept uses them.
                        IntercomSessionActivity.this.mIntercom.acceptSession(IntercomSessionActivity.mSession);
                    }

                    return;
                case OTHER:
                    Log.w(IntercomSessionActivity.TAG, "Could not register button click: " + variant.getTag());

                    return;
            }
        }

        /**
         * Only finger-down and finger-up are handled, and each becomes a press or a release on the
         * remote device. The view's tag is the CallButton built in setupDoorStationButtons, and
         * its custom reference supplies the button id, with -1 when there is none. It always
         * returns false, so the touch is not consumed and the view's own handling still runs.
         */
        public boolean onCustomButtonTouch(View sender, MotionEvent motionEvent)
        {
            // The starting value is always overwritten, because every other action returns early.
            boolean down = true;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                down = true;
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                down = false;
            }
            else
            {
                return false;
            }

            int id = -1;
            try
            {
                CallButton tag = (CallButton)sender.getTag();
                if (tag != null)
                {
                    IntercomCustomButton customButtonRef = tag.getCustomButtonRef();

                    id = customButtonRef == null ? -1 : customButtonRef.getId();

                    if (id != -1)
                    {
                        if (IntercomSessionActivity.this.mRemoteDevice != null)
                        {
                            if (down)
                            {
                                IntercomSessionActivity.this.mRemoteDevice.customButtonPressed(id);
                            }
                            else
                            {
                                IntercomSessionActivity.this.mRemoteDevice.customButtonReleased(id);
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Log.v(IntercomSessionActivity.TAG, "Error selecting custom button: " + e);
            }

            return false;
        }

        public void onMicMute()
        {
            if (IntercomSessionActivity.mSession != null && IntercomSessionActivity.this.mIntercom != null)
            {
                // Flips the mute state based on the session's current flag, not on the button's
                // state.
                IntercomSessionActivity.this.mIntercom.muteCall(!IntercomSessionActivity.mSession.isMuted());
            }
        }

        public void onShowVideoChanged(boolean show)
        {
            if (IntercomSessionActivity.this.mIntercom != null)
            {
                IntercomSessionActivity.this.mIntercom.useCamera(show);
            }
        }

        public void onVolumeChanged(int value)
        {
            if (IntercomSessionActivity.this.mIntercom != null)
            {
                IntercomSessionActivity.this.mIntercom.changeSpeakerVolume(value);
            }
        }

        /**
         * Unmuting restores the slider's current value, so the chosen level survives a mute.
         * Muting sends 0.
         */
        public void onVolumeMute(boolean mute)
        {
            IntercomSessionActivity.this.mIntercom.changeSpeakerVolume(mute ? 0 : IntercomSessionActivity.this.mAvButtonControl.getVolume());
        }
    }

    /**
     * Runs on the Timer's own thread. onCloseDialog moves the UI work onto the UI thread.
     */
    private class CloseWindowTimerTask extends TimerTask
    {
        private CloseWindowTimerTask()
        {
        }

        public void run()
        {
            IntercomSessionActivity.this.onCloseDialog();
        }
    }

    private class HeaderControlListener implements CallHeaderControlListener
    {

        public void onBack()
        {
            // Only acts when a local driver is present. Any pending close timer is cancelled
            // before leaving the screen.
            if (IntercomSessionActivity.this.mIntercom != null)
            {
                IntercomSessionActivity.this.killCloseWindowTimer();

                // Outgoing video is paused while away. The session flag lets onPostResume switch
                // the camera back on when the screen returns.
                if (IntercomSessionActivity.mSession.sendVideo())
                {
                    IntercomSessionActivity.this.mIntercom.useCamera(false);
                    IntercomSessionActivity.mSession.shouldResumeSendVideoOnResume(true);
                }

                IntercomSessionActivity.this.onBackPressed();
            }
        }

        public void onPauseResumeCall(boolean pause)
        {
            if (IntercomSessionActivity.this.mIntercom != null)
            {
                if (pause)
                {
                    IntercomSessionActivity.this.mIntercom.pauseCall(IntercomSessionActivity.mSession);
                }
                else
                {
                    IntercomSessionActivity.this.mIntercom.resumeCall(IntercomSessionActivity.mSession);
                }
            }
        }
    }

    /**
     * Injected by RoboGuice. It can still be null, which is why the lookups that use it check for
     * null.
     */
    @Inject
    private Director _director;

    @Inject
    protected Navigator _navigator;

    /**
     * The live activity, set in onCreate and cleared in onDestroy. The receiver and onCloseDialog
     * use it to tell whether a screen exists.
     */
    private static IntercomSessionActivity _instance = null;
    private static String TAG = "IntercomSessionActivity";

    public static String TAG_BUTTON = "buttonTag";
    /**
     * The step in speaker volume for each hardware volume key press, on the 0 to 100 scale
     * enforced in setDeviceSpeakerVolume.
     */
    private static final int VOL_UP_OFFSET = 10;
    private static final int VOL_DOWN_OFFSET = -10;
    /**
     * Close delays in milliseconds passed to Timer.schedule: 2 seconds normally, and 10 seconds
     * when a door-station call is being started.
     */
    private static final int WINDOW_CLOSE_DELAY_SHORT = 2000;
    private static final int WINDOW_CLOSE_DELAY_LONG = 10000;

    /**
     * The fragment currently in the centre container. showCurrentFragment detaches it before
     * adding a different one.
     */
    private Fragment mCurrentFragment;
    /**
     * True while a scheduled close is pending. startActivityClose creates a new timer only when
     * this is false or there is no timer.
     */
    private boolean mCloseWindowTimerRunning = false;
    public AvButtonsControl mAvButtonControl;
    public CallHeader mHeaderControl;
    private IntercomDevice mIntercom;
    private IntercomDevice mRemoteDevice = null;
    /**
     * A placeholder ringer. findIntercomDriver replaces it with the local intercom's ringer.
     */
    private IntercomRinger mRinger = new IntercomRinger();
    private Timer mCloseWindowTimer;
    /**
     * The remote device id to call back after END_REDIAL, with -1 meaning none pending.
     * startCallBackCall resets it.
     */
    private int mCallBackId = -1;
    /**
     * Set by END_REDIAL on a door station. It is consumed and cleared by startDoorstationCall.
     */
    private boolean mAcceptedDoorstationCall;
    private View mView;
    /**
     * While true, showVideoOutgoing does nothing. evaluateAcceptedSession recomputes it for each
     * accepted session.
     */
    private boolean mDisablePreviewWindow = true;
    /**
     * True between onResume and onPause. The fragment helpers check it, so fragment transactions
     * only run while the screen is resumed.
     */
    private boolean mActivityResumed = false;

    /**
     * Static, so the session outlives the activity instance and is read directly by the nested
     * receiver.
     */
    private static IntercomSession mSession;

    private static final String VIDEO_ENABLED = "video_enabled";

    /**
     * Handles Linphone INFO messages on the call. A body equal to video_enabled, in any letter
     * case, marks the session as receiving video and shows the video view. Any other body turns
     * receiving off and shows the audio-only view. It is added to the core in onCreate and removed
     * in onDestroy.
     */
    private final LinphoneCoreListenerBase messageListener = new LinphoneCoreListenerBase()
    {
        @Override
        public void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info)
        {
            if (mSession != null)
            {
                String content = info.getContent().getDataAsString();
                mSession.receiveVideo(content.equalsIgnoreCase(VIDEO_ENABLED));
                hideIncomingVideo(!content.equalsIgnoreCase(VIDEO_ENABLED));
            }
        }
    };

    /**
     * Registered on a door-station remote in evaluateSessionForCallButtons. Each update rebuilds
     * the custom buttons on the UI thread. It is unregistered when the remote changes and in
     * onDestroy.
     */
    private final Device.OnDeviceUpdateListener mRemoteDeviceUpdateListener = new Device.OnDeviceUpdateListener()
    {
        @Override
        public void onDeviceUpdated(Device device)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setupDoorStationButtons();
                }
            });
        }
    };

    /**
     * Added in onResume and removed in onPause. A starting reconnect closes the call window at
     * once, and the other navigator events are ignored here.
     */
    private final NavigatorListener _navigatorListener = new NavigatorListener()
    {

        @Override
        public void onReconnectStarted()
        {
            // Close this window.
            onCloseDialog();
        }

        @Override
        public void onReconnectFinished(boolean success)
        {
        }

        @Override
        public void onReconnectCanceled()
        {
        }

        @Override
        public void onDisableAppExecution(int navType, String desc)
        {
        }

        @Override
        public void onDirectorUpdateStarted(String projectId)
        {
        }

        @Override
        public void onCurrentRoomChanged(Room oldRoom, Room newRoom)
        {
        }
    };

    /**
     * Tapping the background focuses the button bar and collapses its volume panel.
     */
    private final OnClickListener mViewClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            mAvButtonControl.focus(true);
            mAvButtonControl.minimizeVolumeContainer();
        }
    };

    /**
     * Called when the shown session has ended. It moves to the next active session if the driver
     * can switch, and otherwise closes the window after the short delay.
     */
    private void closeSession()
    {
        Log.d(TAG, "Session was requested to close");

        this.mHeaderControl.closeSession();

        if (this.mIntercom.switchSession())
        {
            Log.d(TAG, "Start Activity Switch from Close Session");

            mSession = IntercomSessionProvider.getActiveSession();
            evaluateNewSession(mSession.getSessionId());
        }
        else
        {
            Log.d(TAG, "Start Activity Close from Close Session");

            startActivityClose();
        }
    }

    /**
     * Redraws the screen for a connected call. The preview flag is computed before
     * showVideoOutgoing at the end, which reads it. The centre view shows video only when the
     * session receives video and the call is not a group call started here. A non-mobile remote
     * using an external camera gets the camera fragment, and every other case gets the incoming
     * video view or the audio-only view.
     */
    private void evaluateAcceptedSession()
    {
        Log.d(TAG, "Kill window timer for accepted session");

        killCloseWindowTimer();
        evaluateSessionForCallButtons();

        this.mHeaderControl.evaluateSession();

        // A call of type 1 that this end started counts as a group call, and a call of type 2
        // started here disables the local preview.
        boolean group = mSession.getCallType() == 1 && mSession.isSource();

        mDisablePreviewWindow = mSession.getCallType() == 2 && mSession.isSource();

        if (mSession.receiveVideo() && !group)
        {
            if (mSession.isUsingCameraExternal() && !mRemoteDevice.getIsMobileUser())
            {
                Log.d(TAG, "Using external camera");
                showAlternateCameraFragment();
            }
            else
            {
                Log.d(TAG, "Receiving Video");
                showIncomingVideo();
            }
        }
        else
        {
            Log.d(TAG, "Audio Only");
            showAudioOnly();
        }

        // Syncs the mic button and volume slider with the session and the driver, since the call
        // may have been changed before this screen saw it.
        this.mAvButtonControl.muteMic(mSession.isMuted());
        this.mAvButtonControl.setVolume(this.mIntercom.getSpeakerVol());

        // Capture controls are disabled while the alternate camera is in use. Otherwise the
        // preview follows the driver's send-video flag for the session.
        if (this.mIntercom.getUseAlternateCamera())
            mAvButtonControl.disableCaptureCapabilities();
        else
            showVideoOutgoing(this.mIntercom.getSendVideoForSession());
    }

    /**
     * Looks up the session by id and makes it current. A real id cancels any pending close,
     * empties the centre container and sets the session up. A placeholder id of -1 with no
     * sessions left closes the window, and with other sessions present it adopts the provider's
     * head session without redrawing. An unknown id leaves mSession null and changes nothing else.
     */
    private void evaluateNewSession(int sessId)
    {
        mSession = IntercomSessionProvider.getSession(sessId);

        if (mSession != null)
        {
            if (mSession.getSessionId() != -1)
            {
                Log.d(TAG, "Kill window timer for new Session available: " + mSession.getSessionId());

                killCloseWindowTimer();

                // Passing null detaches the current fragment, so the new session starts from an
                // empty centre container.
                showCurrentFragment(null);
                setupSession();
            }
            else if (IntercomSessionProvider.getSessions().size() == 0)
            {
                Log.d(TAG, "No New sessions -- Closing");

                startActivityClose();
            }
            else
            {
                mSession = IntercomSessionProvider.getSession();
            }
        }
    }

    /**
     * The main dispatch on call state. The remote device and session title are refreshed first,
     * then the header, and then the buttons and centre view for the state. A call of type 3 is
     * never auto-answered.
     */
    private void evaluateSession()
    {
        if (mSession != null)
        {
            boolean monitor = mSession.getCallType() == 3;

            findRemoteDevice();

            this.mHeaderControl.evaluateSession();

            switch (this.mSession.getCallState())
            {
                // An ended session hides all controls, stops the ringer and leaves the provider.
                // closeSession then switches to another session or closes.
                case ENDED:
                    this.mAvButtonControl.showAllControls(false);
                    this.mAvButtonControl.showCallButtons(false);

                    if (mRinger != null && mRinger.isPlaying())
                    {
                        mRinger.stop();
                    }

                    IntercomSessionProvider.endSession(mSession);

                    closeSession();

                    break;
                case ACCEPTED:
                    this.mAvButtonControl.showAllControls(true);
                    this.mAvButtonControl.resetTimer();

                    if (mRinger != null && mRinger.isPlaying())
                    {
                        mRinger.stop();
                    }

                    evaluateAcceptedSession();
                    break;
                // Before drawing an outgoing call, the session's send-video flag is set from the
                // driver's default.
                case OUTGOING:
                    this.mAvButtonControl.showAllControls(this.mSession.isGroupCall());
                    this.mIntercom.setSendVideoForSession(this.mIntercom.getSendVideo());
                    showOutGoingCall();
                    break;
                // For an incoming call: an unknown remote gets the accept screen, and a door
                // station is shown as accepted at once, with controls hidden for type 1. An
                // external remote gets the accept screen. With auto-answer on and a type other
                // than 3, the state is set to ACCEPTED here and shown as connected, and anything
                // else gets the accept screen.
                case INCOMING:
                    if (this.mRemoteDevice == null)
                    {
                        this.mAvButtonControl.showAllControls(false);
                        showIncomingCall();
                    }
                    else if (this.mRemoteDevice.getIsDoorStation())
                    {
                        boolean showAll = mSession.getCallType() != 1;

                        this.mAvButtonControl.showAllControls(showAll);

                        evaluateAcceptedSession();
                    }
                    else if (this.mRemoteDevice.getIsExternal())
                    {
                        this.mAvButtonControl.showAllControls(false);
                        showIncomingCall();
                    } 
                    else if (this.mIntercom.getAutoAnswer() && !monitor)
                    {
                        mSession.setCallState(CallState.ACCEPTED);

                        boolean showAll = mSession.getCallType() != 1;

                        this.mAvButtonControl.showAllControls(showAll);

                        evaluateAcceptedSession();
                    }
                    else
                    {
                        this.mAvButtonControl.showAllControls(false);
                        showIncomingCall();
                    }
                    break;
            }

        }
    }

    /**
     * Builds the call-button row from the call type, state and direction. Type 1 shows END if this
     * end started it. Otherwise it shows END, plus a door-station END_REDIAL labelled as accept,
     * or else it kills the accept-wait timer. Accepted or outgoing calls show END. Other incoming
     * calls show ACCEPT_AUDIO and REJECT, plus ACCEPT_VIDEO unless the remote is a door station.
     */
    private void evaluateSessionForCallButtons()
    {
        List<CallButton> buttons = new ArrayList<CallButton>();

        boolean showCustomButtons = this.mRemoteDevice != null && this.mRemoteDevice.getIsDoorStation();

        if (mSession.getCallType() == 1)
        {
            if (mSession.isSource())
            {
                buttons.add(new CallButton.Builder()
                    .variant(this, CallButtonVariant.END).build());
            }
            else
            {
                String endAndRedialTitle = getResources().getString(R.string.int_end_and_redial_call);

                // On a door station the END_REDIAL button carries the accept label. Pressing it
                // ends this session and, through mAcceptedDoorstationCall, starts a fresh call to
                // the door station.
                if (showCustomButtons) endAndRedialTitle = getResources().getString(R.string.int_accept_call);

                buttons.add(new CallButton.Builder()
                    .variant(this, CallButtonVariant.END).build());

                if (showCustomButtons)
                {
                    buttons.add(
                        new CallButton.Builder()
                            .variant(this, CallButtonVariant.END_REDIAL)
                            .title(endAndRedialTitle)
                            .build()
                    );
                }
                else
                {
                    mSession.killAcceptWaitTimer();
                }
            }
        }
        else if (mSession.getCallState() == CallState.ACCEPTED)
        {
            buttons.add(new CallButton.Builder()
                .variant(this, CallButtonVariant.END).build());
        }
        else if (mSession.isSource())
        {
            buttons.add(new CallButton.Builder()
                .variant(this, CallButtonVariant.END).build());
        }
        else
        {
            buttons.add(
                new CallButton.Builder()
                    .variant(this, CallButtonVariant.ACCEPT_AUDIO)
                    .build()
            );

            buttons.add(
                new CallButton.Builder()
                    .variant(this, CallButtonVariant.REJECT)
                    .build()
            );

            if (!showCustomButtons)
            {
                buttons.add(
                    new CallButton.Builder()
                        .variant(this, CallButtonVariant.ACCEPT_VIDEO)
                        .build()
                );

                if (mSession.isGroupCall())
                {
                    mSession.killAcceptWaitTimer();
                }
            }
        }

        // For a door station, the update listener is registered before the custom buttons are
        // requested, so the update that follows rebuilds them through setupDoorStationButtons.
        if (showCustomButtons)
        {
            this.mAvButtonControl.disableCaptureCapabilities();
            this.mRemoteDevice.addOnUpdateListener(this.mRemoteDeviceUpdateListener);

            this.mRemoteDevice.getCustomButtons(true);
        }
        else
        {
            mAvButtonControl.changeLayoutToDefault();
        }

        Log.d(TAG, String.format("Should be showing %d buttons", buttons.size()));

        this.mAvButtonControl.showCallButtons(buttons, showCustomButtons);
    }

    /**
     * Finds the local intercom driver from the project's intercom agent, using the session's
     * device id, with -1 when there is no session. Every missing link leads to a blank driver
     * named Unknown, so mIntercom is never null after this call. The ringer is then taken from
     * that driver.
     */
    private void findIntercomDriver()
    {
        int deviceId = mSession != null ? mSession.getDeviceId() : -1;

        DirectorProject project = this._director != null ? this._director.getProject() : null;
        IntercomAgent agent = project != null ? project.getIntercomAgent() : null;

        mIntercom = agent != null ? agent.getIntercomById(deviceId) : null;

        if (mIntercom == null)
        {
            Log.e(TAG, "Intercom device not set up properly. Session was null!");

            mIntercom = new IntercomDevice();
            mIntercom.setName("Unknown");
        }

        mRinger = mIntercom.getRinger();
    }

    /**
     * Replaces the remote device and drops the update listener from the previous one when it
     * changed, so stale door-station updates stop. The session title becomes the remote's name, or
     * a group or generic call string when no remote is found.
     */
    private void findRemoteDevice()
    {
        IntercomDevice oldRemote = this.mRemoteDevice;
        this.mRemoteDevice = findRemoteDevice(mSession);

        if (oldRemote != null && oldRemote != this.mRemoteDevice)
        {
            oldRemote.removeOnUpdateListener(this.mRemoteDeviceUpdateListener);
        }

        if (this.mRemoteDevice == null)
        {
            mSession.setSessionTitle(getString(mSession.isGroupCall() ? R.string.intercom_call_group_call_in_progress : R.string.intercom_call));
        }
        else
        {
            mSession.setSessionTitle(this.mRemoteDevice.getDeviceName());
        }
    }

    /**
     * Chooses the session in this order: the id in the intent, if it is not the placeholder; the
     * id saved in the instance state, if the provider still holds it; the driver's active session,
     * only when its id is the placeholder -1; and finally the provider's head session.
     */
    private IntercomSession getCurrentSession(Intent intent, Bundle savedInstanceState)
    {
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();

            if (bundle.containsKey("com.galdetix.intercom.session.id"))
            {
                IntercomSession sess = IntercomSessionProvider.getSession(bundle.getInt("com.galdetix.intercom.session.id"));

                if (sess != null && sess.getSessionId() != -1)
                {
                    return sess;
                }
            }
        }

        if (savedInstanceState != null && savedInstanceState.containsKey("com.galdetix.intercom.session.id"))
        {
            int sessionId = savedInstanceState.getInt("com.galdetix.intercom.session.id");

            if (IntercomSessionProvider.containsSession(sessionId))
            {
                return IntercomSessionProvider.getSession(sessionId);
            }
        }

        if (this.mIntercom != null)
        {
            IntercomSession session = this.mIntercom.getActiveSession();

            if (session != null && session.getSessionId() == -1)
            {
                return session;
            }
        }

        // When the provider has no head session it is cleared, and the head is read again, which
        // may still be null.
        if (IntercomSessionProvider.getSession() == null)
        {
            IntercomSessionProvider.clearAllSessions();
        }

        return IntercomSessionProvider.getSession();
    }

    /**
     * true shows the audio-only fragment and false shows the video fragment. It is called with the
     * inverse of the INFO message's video flag.
     */
    private void hideIncomingVideo(boolean audioOnly)
    {
        showCurrentFragment(audioOnly ? new AudioOnlyFragment() : new VideoFragment());
    }

    /**
     * Must run after setContentView, because both control fragments are looked up by id in the
     * inflated layout.
     */
    private void init()
    {
        this.mAvButtonControl = (AvButtonsControl) getSupportFragmentManager().findFragmentById(R.id.avButtonsControl);
        this.mView.setOnClickListener(this.mViewClickListener);

        this.mHeaderControl = (CallHeader) getSupportFragmentManager().findFragmentById(R.id.callHeaderControl);
    }

    /**
     * Cancels any pending close and nulls the timer, so the next startActivityClose schedules a
     * fresh one.
     */
    private void killCloseWindowTimer()
    {
        if (mCloseWindowTimer != null)
        {
            Log.d(TAG, "Window close cancelled");

            mCloseWindowTimer.cancel();
            mCloseWindowTimerRunning = false;
            mCloseWindowTimer = null;
        }
    }

    /**
     * The close action, reached from the timer thread or from a navigator reconnect. It resets the
     * timer state and stops the ringer. Then, only if the activity still exists, on the UI thread:
     * when resumed it goes back as if Back were pressed, and otherwise it finishes. Errors are
     * logged, not thrown.
     */
    private void onCloseDialog()
    {
        try
        {
            this.mCloseWindowTimer = null;
            this.mCloseWindowTimerRunning = false;

            this.mRinger.stop();

            if (_instance != null)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (mActivityResumed)
                        {
                            onBackPressed();
                        }
                        else
                        {
                            finish();
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Adds the offset to the driver's speaker volume and clamps the result to 0 to 100. Example:
     * 95 + 10 = 105 becomes 100, and 5 - 10 = -5 becomes 0.
     */
    private void setDeviceSpeakerVolume(int adjustment)
    {
        int deviceVol = this.mIntercom.getSpeakerVol() + adjustment;

        if (deviceVol < 0)
        {
            deviceVol = 0;
        }

        if (deviceVol > 100)
        {
            deviceVol = 100;
        }

        this.mIntercom.changeSpeakerVolume(deviceVol);
    }

    /**
     * Turns the screen on and keeps it on for the call. A session counts as monitoring when its
     * type is 2 or the driver is in monitor mode. A monitoring session only wakes the screen when
     * this end started it.
     */
    private void setWakeupFlags()
    {
        if (mSession != null)
        {
            boolean isMonitor = mSession.getCallType() == 2;

            if (!isMonitor && this.mIntercom != null)
            {
                isMonitor = this.mIntercom.getMonitorMode();
            }

            if (isMonitor)
            {
                if (!mSession.isSource()) return;
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows at most two of the door station's custom buttons, taking the enabled ones in index
     * order. Example: enabled flags false, true, true, true give the buttons at positions 1 and 2.
     * Each button's tag is buttonTag plus the id, and its custom reference lets
     * onCustomButtonTouch send presses back to the device.
     */
    private void setupDoorStationButtons()
    {
        if (this.mRemoteDevice != null && this.mRemoteDevice.getIsDoorStation())
        {
            int cnt = 0;
            int max = 2;
            List<CallButton> btns = new ArrayList<CallButton>();

            HashIndex<Integer, IntercomCustomButton> buttons = this.mRemoteDevice.getCustomButtons(false);

            for (int i = 0; i < buttons.size() && cnt < max; i++)
            {
                IntercomCustomButton button = buttons.elementAt(i);

                if (button != null && button.getUseButton())
                {
                    btns.add(
                        new CallButton.Builder()
                            .tag(TAG_BUTTON + button.getId())
                            .title(button.getLabel())
                            .background(getResources().getDrawable(R.drawable.call_button_gray))
                            .customRef(button)
                            .build()
                    );

                    cnt++;
                }
            }

            this.mAvButtonControl.changeLayoutToDoorStation();
            this.mAvButtonControl.disableCaptureCapabilities();
            this.mAvButtonControl.showCustomButtons(btns);
        }
    }

    /**
     * The state is drawn first, then setupTimers decides whether a pending close survives.
     */
    private void setupSession()
    {
        evaluateSession();

        setupTimers();
    }

    /**
     * Cancels a pending close unless the session has ended and at most one session remains.
     * Example: an ended session with two sessions left cancels the close. The timer is not nulled,
     * but clearing the running flag lets startActivityClose replace it.
     */
    private void setupTimers()
    {
        if (mCloseWindowTimer != null)
        {
            Log.d(TAG, "Window timer reset");

            if (!(mSession.getCallState() == CallState.ENDED &&
                IntercomSessionProvider.getSessions().size() <= 1))
            {
                mCloseWindowTimer.cancel();

                this.mCloseWindowTimerRunning = false;
            }
        }
    }

    /**
     * Shows the remote's alternate camera full screen, without controls, by writing the camera id
     * and display options into the activity's intent. The check reduces to: a camera fragment is
     * already loaded and its id matches the new one. MJPEG is chosen when the project's camera
     * supports it. The capture surface is then put on top, so the local preview stays above the
     * camera view.
     */
    private void showAlternateCameraFragment()
    {
        if (mActivityResumed)
        {
            boolean camLoaded = this.mCurrentFragment != null && this.mCurrentFragment instanceof CameraFragment;

            Intent intent = getIntent();
            int currentCameraId = intent.getIntExtra("com.galdetix.ui.DeviceId", -1);
            int newCameraId = this.mRemoteDevice.getAlternateCameraProxyId();

            if (camLoaded && (!camLoaded || currentCameraId == newCameraId))
            {
                Log.d(TAG, "Camera already loaded: " + newCameraId);
            }
            else
            {
                intent.putExtra("com.galdetix.ui.DeviceId", newCameraId);
                intent.putExtra("com.galdetix.ui.CAMERA_INDEX", -1);
                intent.putExtra("com.galdetix.ui.HIDE_CONTROLS", true);
                intent.putExtra("com.galdetix.ui.VIEW_FULLSCREEN", true);

                Log.d(TAG, "Showing new camera: " + newCameraId);

                CameraFragment wcf = new CameraFragment();

                DirectorProject project = null;
                if (this._director != null) project = this._director.getProject();
                
                WebCam cam = null;

                if (project != null)
                {
                    cam = project.getCameraById(newCameraId);
                }

                if (cam != null && cam instanceof DirectorWebCam && ((DirectorWebCam)cam).isModeSupported(CameraMode.MJPEG))
                {
                    wcf.setUseMjpeg(true);
                }

                showCurrentFragment(wcf);
            }

            this.mAvButtonControl.getCaptureContainer().setZOrderOnTop(true);
        }
    }

    private void showAudioOnly()
    {
        if (mActivityResumed)
        {
            showCurrentFragment(new AudioOnlyFragment());
        }
    }

    /**
     * Does nothing unless the screen is resumed. A different current fragment is detached, and the
     * new one is added to the intercom container if it is not already added. Passing null only
     * detaches.
     */
    private void showCurrentFragment(Fragment frag)
    {
        if (!mActivityResumed) return;

        if (this.mCurrentFragment != null && this.mCurrentFragment != frag)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.detach(this.mCurrentFragment);

            transaction.commit();
        }

        this.mCurrentFragment = frag;

        if (this.mCurrentFragment != null && !this.mCurrentFragment.isAdded())
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            transaction.add(R.id.intercomContainer, this.mCurrentFragment);

            transaction.commit();
        }
    }

    /**
     * Stops announcement audio and shows the accept screen. A known, non-mobile, one-to-one caller
     * that sends video with auto-answer on gets the incoming video view in place of the accept
     * screen.
     */
    private void showIncomingCall()
    {
        stopAnnouncementService();
        
        if (mActivityResumed)
        {
            showCurrentFragment(new AcceptCallFragment());
        }

        if (!(mSession.isGroupCall() || mRemoteDevice == null || mRemoteDevice.getIsMobileUser())
            && mSession.receiveVideo() && mIntercom.getAutoAnswer())
        {
            showIncomingVideo();
        }
    }

    /**
     * Skipped when a video fragment is already showing, so the video view is not rebuilt on
     * repeated events.
     */
    private void showIncomingVideo()
    {
        if (mActivityResumed && (this.mCurrentFragment == null || !(this.mCurrentFragment instanceof VideoFragment)))
        {
            showCurrentFragment(new VideoFragment());
        }
    }

    /**
     * Draws an outgoing call. A group call without outgoing video gets the group fragment and the
     * audio-only layout, with in-call header buttons. A one-to-one call hides them and shows
     * audio-only while the remote does not auto-answer. Capture is then disabled, and mic and
     * volume are synced.
     */
    private void showOutGoingCall()
    {
        stopAnnouncementService();

        evaluateSessionForCallButtons();

        if (mSession.isGroupCall())
        {
            if (!mSession.sendVideo() && mActivityResumed)
            {
                showCurrentFragment(new OutgoingGroupFragment());

                this.mAvButtonControl.changeLayoutToAudioOnly();
            }

            this.mHeaderControl.showInCallButtons(true, true);
        }
        else
        {
            this.mHeaderControl.showInCallButtons(false, false);

            if (this.mRemoteDevice != null && !this.mRemoteDevice.getAutoAnswer() && mActivityResumed)
            {
                showAudioOnly();
            }
        }

        this.mAvButtonControl.disableCaptureCapabilities();
        this.mAvButtonControl.muteMic(this.mSession.isMuted());
        this.mAvButtonControl.setVolume(this.mIntercom.getSpeakerVol());
    }

    private void showVideoMonitor(String address)
    {
        if (this.mCurrentFragment != null && mActivityResumed)
        {
            if (!(this.mCurrentFragment instanceof VideoMonitorFragment))
            {
                VideoMonitorFragment vm = new VideoMonitorFragment();

                vm.showVideo(address);

                showCurrentFragment(vm);
            }
        }
    }

    /**
     * Does nothing while the preview is disabled. true turns the driver's camera on, shows the
     * capture container and gives it to IntercomClient as the preview window. If the container is
     * not ready yet, the setup is deferred until it is. false turns the camera off and hides the
     * container.
     */
    private void showVideoOutgoing(boolean value)
    {
        if (mDisablePreviewWindow) return;
        
        if (value)
        {
            this.mIntercom.useCamera(true);
            this.mIntercom.setCameraEnabled(true);

            this.mAvButtonControl.toggleCaptureContainer(true);

            if (this.mAvButtonControl.isCaptureContainerReady())
            {
                IntercomClient intercomClient = IntercomClient.get_instance();

                if (intercomClient != null)
                {
                    intercomClient.set_preview_window(this.mAvButtonControl.getCaptureContainer());

                    String containerName = "null";

                    if (this.mAvButtonControl.getCaptureContainer() != null)
                    {
                        containerName = this.mAvButtonControl.getCaptureContainer().toString();
                    }

                    Log.d(TAG, String.format("*** setPreviewWindow: set preview window called with %s ***", containerName));
                }
                else
                {
                    Log.w(TAG, "*** setPreviewWindow: No instance of IntercomClient ***");
                }
            }
            else
            {
                Log.d(TAG, "*** setPreviewWindow: capture container not ready ***");
                this.mAvButtonControl.setSetupCaptureWhenReady();
            }
        }
        else
        {
            this.mIntercom.useCamera(false);
            this.mIntercom.setCameraEnabled(false);

            this.mAvButtonControl.toggleCaptureContainer(false);
        }
    }

    private void startActivityClose()
    {
        startActivityClose(WINDOW_CLOSE_DELAY_SHORT);
    }

    /**
     * Schedules the short close first and then calls the stored remote with two-way audio and
     * video and no local ring. The id is reset, so a later end does not call back again.
     */
    private void startCallBackCall()
    {
        Log.d(TAG, "Start Activity Close while starting Callback");

        startActivityClose();

        this.mIntercom.startCall(IntercomSessionActivity.this.mCallBackId, IntercomAudioVideoType.TRANSMIT_RECEIVE,
            IntercomAudioVideoType.TRANSMIT_RECEIVE, IntercomRingType.NO_LOCAL_RING);

        this.mCallBackId = -1;
    }

    /**
     * The flag is cleared first so that the next end does not redial again. The window closes
     * after the long delay, and the door station is called back with two-way audio, with video
     * received only unless the driver sends video.
     */
    private void startDoorstationCall()
    {
        this.mAcceptedDoorstationCall = false;

        Log.d(TAG, "Start Activity Close while starting Doorstation");

        startActivityClose(WINDOW_CLOSE_DELAY_LONG);

        IntercomAudioVideoType uiVideoType = mIntercom.getSendVideo() ? IntercomAudioVideoType.TRANSMIT_RECEIVE : IntercomAudioVideoType.RECEIVE_ONLY;

        mIntercom.startCall(mSession.getRemoteDeviceId(), IntercomAudioVideoType.TRANSMIT_RECEIVE, uiVideoType, IntercomRingType.NO_LOCAL_RING);
    }

    /**
     * Broadcasts an action that asks the announcement audio to stop, so it does not play over a
     * call.
     */
    private void stopAnnouncementService()
    {
        Intent stopService = new Intent("com.galdetix.event.ANNOUNCEMENT_STOP_AUDIO");
        sendBroadcast(stopService);
    }

    public IntercomSession getActiveSession()
    {
        return mSession;
    }

    public SurfaceView getCaptureContainer()
    {
        return this.mAvButtonControl.getCaptureContainer();
    }

    public Director getDirector() { return _director; }

    public IntercomDevice getRemoteIntercom()
    {
        return this.mRemoteDevice;
    }

    public IntercomDevice getThisIntercom()
    {
        return this.mIntercom;
    }

    public int getVolume()
    {
        return this.mIntercom.getSpeakerVol();
    }

    /**
     * With no intent or saved state, the session comes from the driver's placeholder or the
     * provider's head, and the screen is redrawn for it.
     */
    public void notifySessionChange()
    {
        mSession = getCurrentSession(null, null);

        evaluateSession();
    }

    @Subscribe
    public void onCallPaused(CallPauseEvent event)
    {
        if (event != null)
        {
            event.getSessionId();

            mSession.getSessionId();
        }
    }

    /**
     * Order matters: _instance and the receiver flag are set before anything else. The session is
     * chosen after the layout and controls exist, and the driver lookup needs the session's device
     * id. A placeholder session finishes the activity when no close timer is pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _instance = this;

        CallChangedReceiver.setActivityCreated();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        this.mView = layoutInflater.inflate(R.layout.activity_call_base, null);
        setContentView(mView);

        init();

        mSession = getCurrentSession(getIntent(), savedInstanceState);

        if (mSession != null)
        {
            // The chosen session is marked active and written back to the provider.
            mSession.isActive(true);

            IntercomSessionProvider.updateSession(mSession);

            findIntercomDriver();

            if (mSession.getSessionId() == -1)
            {
                Log.e(TAG, "Could not find session in intent, saved instance or session provider. Killing activity");

                if (this.mCloseWindowTimer == null)
                {
                    finish();
                }
            }
        }

        setWakeupFlags();

        // The INFO listener is added for the activity's lifetime and removed in onDestroy.
        LinphoneCore lc = LinphoneUserAgent.get_instance().get_lc();
        lc.addListener(this.messageListener);
    }

    /**
     * Removes every listener this screen added and clears _instance last, so the receiver stops
     * routing to it.
     */
    public void onDestroy()
    {
        if (this.mIntercom != null)
        {
            this.mIntercom.removeOnUpdateListener(this);
        }

        if (this.mRemoteDevice != null)
        {
            this.mRemoteDevice.removeOnUpdateListener(this.mRemoteDeviceUpdateListener);
        }

        LinphoneCore lc = LinphoneUserAgent.get_instance().get_lc();
        lc.removeListener(this.messageListener);

        super.onDestroy();

        _instance = null;
    }

    /**
     * The local driver changed: the volume slider and ringer volume are refreshed on the UI
     * thread, because the update may arrive on another thread.
     */
    public void onDeviceUpdated(Device device)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                IntercomSessionActivity.this.mAvButtonControl.setVolume(IntercomSessionActivity.this.mIntercom.getSpeakerVol());

                IntercomSessionActivity.this.mRinger.setAudioVolume(IntercomSessionActivity.this.getApplicationContext(), IntercomSessionActivity.this.mIntercom.getRingerVol());
            }
        });
    }

    /**
     * Volume keys change the intercom speaker in steps of 10 instead of the phone's stream.
     * Returning true consumes the key, and other keys go to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
                setDeviceSpeakerVolume(VOL_UP_OFFSET);

                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                setDeviceSpeakerVolume(VOL_DOWN_OFFSET);

                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Subscribe
    public void onMuteChanged(MuteChangedEvent event)
    {
        if (event != null)
        {
            this.mAvButtonControl.muteMic(event.isMute());
        }
    }

    /**
     * Undoes onResume and onPostResume. The bus and listeners are detached, and the ringer is
     * stopped unless a door station is ringing. Any pending close is cancelled and fragment
     * changes are blocked.
     */
    public void onPause()
    {
        BusProvider.getBus().unregister(this);

        this.mAvButtonControl.setButtonControlListener(null);
        this.mHeaderControl.setHeaderControlListener(null);

        if (this.mRinger != null && this.mRinger.isPlaying() && (this.mRemoteDevice == null || !this.mRemoteDevice.getIsDoorStation()))
        {
            this.mRinger.stop();
        }

        killCloseWindowTimer();
        mActivityResumed = false;
        _navigator.removeNavigatorListener(_navigatorListener);

        super.onPause();
    }

    /**
     * Runs after onResume has set mActivityResumed, so setupSession's fragment changes take
     * effect. The camera is then turned back on if it was paused by the header's back action, or
     * otherwise set from the send-video flag.
     */
    protected void onPostResume()
    {
        super.onPostResume();
        this.mAvButtonControl.setButtonControlListener(new ButtonControlListener());
        this.mHeaderControl.setHeaderControlListener(new HeaderControlListener());
        setupSession();
        if (mSession != null && mSession.shouldResumeSendVideoOnResume())
        {
            this.mIntercom.useCamera(true);
            mSession.shouldResumeSendVideoOnResume(false);
        }
        else
        {
            this.mIntercom.useCamera(this.mIntercom.getSendVideoForSession());
        }

    }

    /**
     * Registers for bus and navigator events and marks the screen resumed. It attaches to the
     * local driver, or looks one up if there is none, and restores a lost session from the intent.
     * The screen itself is redrawn in onPostResume.
     */
    public void onResume()
    {
        super.onResume();
        BusProvider.getBus().register(this);

        _navigator.activityResumed();
        _navigator.addNavigatorListener(_navigatorListener);
        mActivityResumed = true;

        if (this.mIntercom != null)
        {
            this.mIntercom.addOnUpdateListener(this);
        }
        else
        {
            findIntercomDriver();
        }

        if (mSession == null)
        {
            mSession = getCurrentSession(getIntent(), null);
        }

        if (mSession != null)
        {
            findRemoteDevice();
        }
    }

    /**
     * Only an accepted session's id is saved, so on recreation getCurrentSession restores it from
     * the saved state.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (this.mSession.getCallState() == CallState.ACCEPTED)
        {
            savedInstanceState.putInt("com.galdetix.intercom.session.id", mSession.getSessionId());
        }
    }

    /**
     * Switches the centre view to video or audio-only from the session's receive-video flag
     * whenever the bus reports a video change.
     */
    @Subscribe
    public void onVideoChangedEvent(VideoChangedEvent event)
    {
        if (event != null)
        {
            if (mSession.receiveVideo())
            {
                showIncomingVideo();
            }
            else
            {
                showAudioOnly();
            }
        }
    }

    /**
     * Re-evaluates the session already on screen. A different id stops the ringer and switches to
     * that session.
     */
    public void requestNewSession(int sessionId)
    {
        if (mSession != null && mSession.getSessionId() == sessionId)
        {
            evaluateSession();
        }
        else
        {
            stopRinger();
            evaluateNewSession(sessionId);
        }
    }

    public void setCaptureContainer(SurfaceView surface)
    {
        this.mAvButtonControl.setCaptureContainer(surface);
    }

    public void stopRinger()
    {
        this.mRinger.stop();
    }

    /**
     * Schedules onCloseDialog after the timeout in milliseconds. While a close is already pending,
     * a second call keeps the first delay. Example: a pending 2000 ms close is not replaced by a
     * later 10000 ms request.
     */
    private void startActivityClose(int timeout)
    {
        this.mRinger.stop();

        if (this.mCloseWindowTimer == null || !this.mCloseWindowTimerRunning)
        {
            this.mCloseWindowTimer = new Timer();

            CloseWindowTimerTask task = new CloseWindowTimerTask();

            this.mCloseWindowTimer.schedule(task, timeout);

            this.mCloseWindowTimerRunning = true;
        }
    }

    /**
     * Resolves the session's remote device id through the project, and falls back to the intercom
     * agent. Only an IntercomDevice is returned, and -1, a missing project or any other device
     * type gives null.
     */
    private IntercomDevice findRemoteDevice(IntercomSession session)
    {
        Director director = getDirector();
        DirectorProject project = null;

        if (director != null)
        {
            project = director.getProject();
        }

        if (project != null && session.getRemoteDeviceId() != -1)
        {
            DirectorDevice remoteDev = project.deviceWithID(session.getRemoteDeviceId(), true, director.getProjectDatabase());

            if (remoteDev == null) remoteDev = project.getIntercomAgent().getIntercomById(session.getRemoteDeviceId());

            if (remoteDev != null && remoteDev instanceof IntercomDevice)
            {
                return (IntercomDevice) remoteDev;
            }
        }

        return null;
    }
}

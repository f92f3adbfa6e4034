/*
 * A fragment that draws the call header. It shows the active session's title and elapsed time,
 * pause and back buttons, a row for a second held or incoming session, and a call statistics panel
 * that a long press shows or hides. Bus events and init() all go through evaluateSession(). That
 * method reads the active session from IntercomSessionProvider, sets title and subtitle by call
 * state, starts the timer thread, syncs the pause icon and picks which header row is visible.
 * TimerThread posts text updates to the UI thread once a second. Both it and the stats refresh
 * read the shared mSession and timer state.
 */
package com.galdetix.intercom.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.galdetix.bus.BusProvider;
import com.galdetix.bus.event.intercom.CallPauseEvent;
import com.galdetix.bus.event.intercom.SessionListChangedEvent;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.IntercomDevice;
import com.galdetix.intercom.IntercomSession;
import com.galdetix.intercom.IntercomSessionProvider;
import com.galdetix.intercom.R;
import com.galdetix.intercom.activity.session.IntercomSessionActivity;
import com.galdetix.intercom.service.useragent.LinphoneUserAgent;
import com.galdetix.util.Ln;

import java.util.Locale;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCallStats;
import org.linphone.core.PayloadType;
import org.linphone.core.VideoSize;

public class CallHeader extends Fragment {
    private static String TAG = "CallHeader";
    /**
     * Tick length for TimerThread. closeSession() waits at most twice this (2000 ms) for the
     * thread to end.
     */
    private static long ONE_SECOND_INTERVAL = 1000L;

    private TextView mTitleText;
    private TextView mTimeText;
    private ImageView mPauseButton;
    private View mBackButton;

    /**
     * Multi-line statistics panel filled by callStatsRunnable. A long press on the time text shows
     * or hides it.
     */
    private TextView callStats;

    /**
     * Three header rows. The main row shows the active call, the second row a session that has
     * been active and is now held, and the incoming row a session that has never been active.
     * evaluateSession() and setUpSecondTab() choose which are visible.
     */
    private View mMainCallTab;
    private View mSecondCallTab;
    private TextView mSecondCallTitle;
    private TextView mSecondCallTime;
    private ImageView mSecondCallEnd;

    private View mIncomingCallTab;
    private TextView mIncomingCallTitle;
    private View mIncomingIgnoreButton;
    private View mIncomingAcceptButton;

    private View mView;
    /**
     * Active session as of the last evaluateSession(). The timer sync, pause clicks, second-row
     * setup and stats refresh all read it.
     */
    private IntercomSession mSession;
    private TimerThread mTimerThread;
    private CallHeaderControlListener mListener;
    private LinphoneUserAgent userAgent;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private Handler callStatsHandler = new Handler();

    private Runnable callStatsRunnable = new Runnable() {
        @Override
        public void run() {
            // Schedules itself again every 1000 ms only while a session is shown. Once mSession is
            // null the chain stops until the next long press starts it.
            if(mSession != null) {
                callStats.setText(getCallStats());
                callStatsHandler.postDelayed(this, 1000);
            }
        }
    };

    private OnLongClickListener onCallTimeLongClick = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Callbacks are removed before posting, so repeated toggling never leaves two refresh
            // chains running. The first refresh comes one second after the panel is shown.
            if(callStats.getVisibility() == View.GONE) {
                callStats.setVisibility(View.VISIBLE);
                callStatsHandler.removeCallbacks(callStatsRunnable);
                callStatsHandler.postDelayed(callStatsRunnable, 1000);
            }else {
                callStats.setVisibility(View.GONE);
                callStatsHandler.removeCallbacks(callStatsRunnable);
            }

            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }
    };

    /**
     * Implemented by the host. onPauseResumeCall receives the desired new paused state, which is
     * the inverse of the session's current state.
     */
    public interface CallHeaderControlListener {
        void onPauseResumeCall(boolean paused);
        void onBack();
    }

    /**
     * Background loop that posts one UI update per tick for the main timer and, when enabled, the
     * second timer. A Thread can be started only once, so setupTimers() replaces a terminated
     * instance instead of restarting it.
     */
    private class TimerThread extends Thread {

        /**
         * Chooses the main display. When false it shows time since startTimeInMillis; when true it
         * shows the hold counter.
         */
        private boolean mPaused = false;
        private boolean mTimerThreadRunning = true;
        private boolean showSecondTimer = false;
        /**
         * Used by getSeconds() as a start timestamp in milliseconds, so the second row shows the
         * time elapsed since this value.
         */
        private long timeSecondSessionOnHold;
        private long startTimeInMillis;
        /**
         * Seconds spent paused. It rises by one per paused tick and is reset to 0 on every
         * unpaused tick, so each new pause counts from zero again.
         */
        private long holdTimeInDuration;

        public TimerThread() {
            super();
        }

        /**
         * Both values are truncated to whole seconds before subtracting. For example, now = 125900
         * ms and start = 5100 ms gives 125 - 5 = 120 seconds, shown as "02:00".
         */
        private String getSeconds(long startTime) {
            //Show in Minutes:Seconds format
            return DateUtils.formatElapsedTime((System.currentTimeMillis()/1000) - (startTime/1000));
        }

        @Override
        public void run() {
            // The flag is checked once per tick, so after terminate() the loop can run for up to
            // one more sleep.
            while (mTimerThreadRunning) {
                try {
                    final Activity activity = getActivity();
                    // getActivity() is null while the fragment is detached. The tick then skips
                    // the UI work but keeps sleeping.
                    if (activity != null) {
                        // Views may only be changed on the UI thread, so the text updates are
                        // posted there and not set from this thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mTimeText != null) {
                                    if(!mPaused) {
                                        mTimeText.setText(getSeconds(startTimeInMillis));
                                        holdTimeInDuration = 0;
                                    } else {
                                        // Pre-increment, so the first paused tick shows "00:01"
                                        // and three paused ticks show "00:03".
                                        mTimeText.setText(DateUtils.formatElapsedTime(++holdTimeInDuration));
                                    }
                                }

                                if(showSecondTimer && mSecondCallTime != null) {
                                    mSecondCallTime.setText(getSeconds(timeSecondSessionOnHold));
                                }
                            }
                        });
                    }
                    // An interrupt is only logged and the loop goes on. Only terminate() ends the
                    // thread.
                    Thread.sleep(ONE_SECOND_INTERVAL);
                } catch (InterruptedException e) {
                    Ln.e(e.getMessage(), new Throwable(e));
                }
            }
        }

        /**
         * Clears the time text and fixes the main start time. A session whose start time is 0 is
         * stamped with the current time, so later re-evaluations of the same session keep counting
         * from that moment.
         */
        public void setMainSession(IntercomSession session) {
            Log.d(TAG,"*** setMainSession: Session = " + session);
            Log.d(TAG,"*** setMainSession: Start time = " + session.getStartTime());
            mTimeText.setText("");
            if(session.getStartTime() == 0) {
                session.setStartTime(System.currentTimeMillis());
            }
            this.startTimeInMillis = session.getStartTime();
        }

        /**
         * Turns on the second-row timer. The argument is treated as a start timestamp, not as a
         * duration.
         */
        public void showSecondTimer(long secondSessionTimeDuration) {
            this.showSecondTimer = true;
            this.timeSecondSessionOnHold = secondSessionTimeDuration;
        }

        public void stopSecondTimer() {
            this.showSecondTimer = false;
        }

        /**
         * Sets the paused state directly, so the display follows the session instead of toggling.
         */
        public void syncTimer(boolean paused) {
            this.mPaused = paused;
        }

        public boolean pauseResumeTimer() {
            mPaused = !mPaused;
            return mPaused;
        }

        /**
         * Only clears the loop flag. The thread ends after its current sleep.
         */
        public void terminate() {
            mTimerThreadRunning = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.call_header_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init() looks up every child view through mView, so mView must be stored first.
        mView = view;
        init();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered here and unregistered in onDetach(), so bus events arrive only while
        // attached.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onDetach() {
        // Stops the timer loop and cancels the stats refresh, so neither keeps posting after
        // detach.
        if( mTimerThread != null ) {
            mTimerThread.terminate();
        }
        callStatsHandler.removeCallbacks(callStatsRunnable);
        BusProvider.getBus().unregister(this);
        super.onDetach();
    }

    @Subscribe
    public void onSessionListChanged(SessionListChangedEvent event) {
        final Activity activity = getActivity();
        if( activity != null ) {
            // The event may be delivered off the UI thread, and evaluateSession() touches views,
            // so the work is posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    evaluateSession();
                }
            });
        }
    }

    @Subscribe
    public void onCallPaused(final CallPauseEvent pauseEvent) {
        if( pauseEvent != null ) {
            final Activity activity = getActivity();
            if( activity != null ) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only pause events for the session currently shown change the timer and
                        // the icon.
                        if( mSession != null && pauseEvent.getSessionId() == mSession.getSessionId() ) {
                            if( mTimerThread != null ) {
                                mTimerThread.syncTimer(pauseEvent.isPaused());
                            }
                            syncPauseButton();
                        }
                    }
                });
            }
        }
    }

    public void setHeaderControlListener( CallHeaderControlListener listener ) {
        mListener = listener;
    }

    public void setTitle (String title) {
        mTitleText.setText(title);
    }

    public void setSubTitle (String subTitle) {
        mTimeText.setText(subTitle);
    }

    public void showInCallButtons(boolean showPause, boolean showBack) {
        // Pause is visible only for (true, false), and back is visible whenever showPause is true.
        // So (true, false) shows both, (true, true) shows only back, and (false, either) hides
        // both.
        mPauseButton.setVisibility(showPause && !showBack? View.VISIBLE : View.GONE);
        mBackButton.setVisibility(!showPause? View.GONE : View.VISIBLE);
    }

    /**
     * Stops the timer loop and then waits at most 2000 ms for it. Since the loop sleeps 1000 ms
     * per tick, that is normally enough for it to see the cleared flag.
     */
    public void closeSession() {
        if( mTimerThread != null ) {
            try {
                synchronized (mTimerThread) {
                    mTimerThread.terminate();
                }
                mTimerThread.join(ONE_SECOND_INTERVAL*2);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void evaluateSession () {

        // The old session is checked before it is replaced, so an ended call still gets the ended
        // title even when the provider now returns no active session.
        if( mSession != null && mSession.getCallState() == IntercomSession.CallState.ENDED ) {
            Log.d(TAG,"*** evaluateSession: Set header Call Ended ***");
            setTitle(getString(R.string.int_call_ended));
        }

        mSession = IntercomSessionProvider.getActiveSession();

        // With no active session, the buttons, timers and rows keep whatever state they had
        // before.
        if( mSession == null ) {
            return;
        }

        IntercomDevice remoteDevice = findRemoteDevice(mSession);
        boolean showInCallButtons = false;
        boolean showInCallPause = false;

        // Call types compared by their numeric codes
        switch (mSession.getCallState()) {
            // Example: type 1 with a known device that is not a door station gives
            // showInCallButtons(false, true), which hides both buttons. Type 3 gives (true, true),
            // so only back shows. Any other type gives (true, false), so both show.
            case ACCEPTED:
                showInCallPause = (mSession.getCallType() != 1)
                        && (mSession.getCallType() != 3);
                showInCallButtons = ((mSession.getCallType() != 1)
                        || remoteDevice==null || remoteDevice.getIsDoorStation());
                showInCallButtons(showInCallButtons, !showInCallPause);
                setTitle(mSession.getSessionTitle());
                setupTimers();
                break;
            case OUTGOING:
                setTitle(mSession.getSessionTitle());
                // Type 3 starts the timer as soon as the call goes out. Other types show
                // placeholder text until accepted.
                if(mSession.getCallType() == 3) {
                    setupTimers();
                } else {
                    setSubTitle("Calling...");
                }
                break;
            case INCOMING:
                setTitle(mSession.getSessionTitle());
                // The timer starts at once only for type 3 from a known remote device that is not
                // a mobile user.
                if(mSession.getCallType() == 3 && remoteDevice != null && !remoteDevice.getIsMobileUser()) {
                    setupTimers();
                } else {
                    setSubTitle("Incoming call...");
                }
                break;
            case ENDED:
                Log.d(TAG,"*** evaluateSession: Set header Call Ended ***");
                setTitle(getString(R.string.int_call_ended));
                break;
            default:
                setTitle(mSession.getSessionTitle());
                break;
        }
        // Runs after the switch, so the pause icon matches the session even when no timer was
        // started.
        syncPauseButton();
        // With no inactive sessions, only the main row stays visible and the second timer stops
        // ticking.
        if (IntercomSessionProvider.getInactiveSessions().size()!=0) {
            setUpSecondTab();
        } else {

            mSecondCallTab.setVisibility(View.GONE);
            mIncomingCallTab.setVisibility(View.GONE);
            mMainCallTab.setVisibility(View.VISIBLE);
            if (mTimerThread!=null) {
                mTimerThread.stopSecondTimer();
            }
        }
    }

    private void init () {
        // Used only by getCallStats() to reach the current Linphone call.
        userAgent = LinphoneUserAgent.get_instance();
        mMainCallTab = mView.findViewById(R.id.mainCallTab);

        mBackButton = mView.findViewById(R.id.back_button);
        // One listener class serves both the back and pause buttons and dispatches on the view id.
        mBackButton.setOnClickListener(new PauseAndBackClickListener());

        mPauseButton = (ImageView) mView.findViewById(R.id.pause_button);
        mPauseButton.setOnClickListener(new PauseAndBackClickListener());

        mTitleText = (TextView) mView.findViewById(R.id.title_text);
        mTimeText = (TextView) mView.findViewById(R.id.time_text);
        callStats = (TextView) mView.findViewById(R.id.call_stats);

        mTimeText.setOnLongClickListener(onCallTimeLongClick);

        mSecondCallTab = mView.findViewById(R.id.secondCallTab);
        // The second and incoming rows stay hidden until evaluateSession() decides otherwise.
        mSecondCallTab.setVisibility(View.GONE);
        mSecondCallTitle = (TextView) mView.findViewById(R.id.tvHoldTitleText);
        mSecondCallTime = (TextView) mView.findViewById(R.id.tvHoldTimeText);
        mSecondCallEnd = (ImageView) mView.findViewById(R.id.ivEndSecondCall);

        mIncomingCallTab = mView.findViewById(R.id.incomingCallTab);
        mIncomingCallTitle = (TextView) mView.findViewById(R.id.tvIncomingTitleText);
        mIncomingIgnoreButton = mView.findViewById(R.id.ivEndIncomingCall);
        mIncomingAcceptButton = mView.findViewById(R.id.ivJoinIncomingCall);
        mIncomingCallTab.setVisibility(View.GONE);

        // Called last because it writes to every view looked up above.
        evaluateSession();
    }

    private void setupTimers () {
        // A new thread is made only when there is none or the old one was told to stop. A running
        // one is reused, and its start() then throws IllegalThreadStateException, which is caught
        // below.
        if (mTimerThread==null || !mTimerThread.mTimerThreadRunning) {
            mTimerThread = new TimerThread();
        }
        mTimerThread.setMainSession(mSession);

        SparseArray<IntercomSession> inactiveSessions = IntercomSessionProvider.getInactiveSessions();

        if (inactiveSessions.size() != 0) {
            // SparseArray keys are kept in ascending order, so keyAt(0) picks the inactive session
            // with the lowest id.
            IntercomSession session = inactiveSessions.get(inactiveSessions.keyAt(0));
            // Only a session that has already been active gets the second timer, counted from its
            // hold time.
            if (session.hasBeenActive()) {
                mTimerThread.showSecondTimer(session.getHoldTime());
            }
        }

        try {
            mTimerThread.start();
        } catch (IllegalThreadStateException ex) {
            Log.d(TAG, "*** setupTimers: Timer is already running ***");
        }
        // The pause state is copied from the session, so the first ticks show the right counter.
        mTimerThread.mPaused = mSession.isPaused();
        syncPauseButton();
    }

    private void syncPauseButton () {
        // Does nothing when no session is shown. Otherwise both the icon and the timer follow the
        // session's paused flag.
        if( mSession != null ) {
            mPauseButton.setImageResource(mSession.isPaused() ?
                    R.drawable.int_titlebar_ico_pause_pause
                    : R.drawable.int_titlebar_ico_pause);

            if( mTimerThread != null ) {
                mTimerThread.syncTimer(mSession.isPaused());
            }
        }
    }

    private class PauseAndBackClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            if( view.getId() == R.id.back_button ) {
                if (mListener != null) {
                    mListener.onBack();
                }
            } else if( view.getId() == R.id.pause_button ) {
                if (mListener != null) {
                    // The timer is flipped at once and the listener is asked to apply the new
                    // state. syncPauseButton() then re-reads the session, so the icon and timer
                    // end up matching whatever the session reports after the listener returns.
                    boolean paused = mSession.isPaused();
                    mTimerThread.syncTimer(!paused);
                    mListener.onPauseResumeCall(!paused);
                }
                syncPauseButton();
            }
        }

    }

    /**
     * Handles the ignore and accept buttons on the incoming tab for a session that has not been
     * active yet, and the end button on the second tab for a session on hold.
     */
    private class IncomingTabClickListener implements OnClickListener {

        /**
         * The non-active session that the row's buttons act on, not the one shown in the main row.
         */
        private IntercomSession mSecondSession;

        public IncomingTabClickListener(IntercomSession secondSession) {
            mSecondSession = secondSession;
        }

        @Override
        public void onClick(View view) {

            // thisIntercom may be null. In that case the end buttons only change which rows are
            // visible.
            IntercomDevice thisIntercom = ((IntercomSessionActivity) getActivity()).getThisIntercom();

            if (view.getId() == R.id.ivEndIncomingCall || view.getId() == R.id.ivEndSecondCall) {
                if (thisIntercom != null) {
                    // A session still ringing is rejected. A session that has been answered is
                    // ended instead.
                    if (mSecondSession.getCallState() == IntercomSession.CallState.INCOMING) {
                        thisIntercom.rejectSession(mSecondSession);
                    } else {
                        thisIntercom.endSession(mSecondSession);
                    }
                }
                mIncomingCallTab.setVisibility(View.GONE);
                mMainCallTab.setVisibility(View.VISIBLE);

            } else if (view.getId() == R.id.ivJoinIncomingCall) {
                if (thisIntercom != null) {
                    // Before joining, the current call is ended if it was accepted or this device
                    // is its source, and rejected otherwise.
                    if (mSession.getCallState() == IntercomSession.CallState.ACCEPTED || mSession.isSource()) {
                        thisIntercom.endSession(mSession);
                    } else {
                        thisIntercom.rejectSession(mSession);
                    }

                    IntercomDevice remoteDevice = findRemoteDevice(mSecondSession);
                    boolean isRemoteDeviceDoorbell = false;
                    if (remoteDevice != null && remoteDevice.getIsDoorStation()) {
                        isRemoteDeviceDoorbell = true;
                    }

                    if (mSecondSession.getCallState() == IntercomSession.CallState.INCOMING) {
                        // An incoming second session is accepted here only when it is not type 1,
                        // not a group call and not from a door station.
                        if (mSecondSession.getCallType() != 1 && !mSecondSession.isGroupCall() && !isRemoteDeviceDoorbell) {
                            thisIntercom.acceptSession(mSecondSession);
                        }
                    }

                    // After switching, a paused second session is resumed, and the activity is
                    // asked to open it by its id.
                    thisIntercom.switchSession();

                    if (mSecondSession.isPaused()) {
                        thisIntercom.resumeCall(mSecondSession);
                    }

                    IntercomSessionActivity intercomSessionActivity =
                            (IntercomSessionActivity) getActivity();
                    if (intercomSessionActivity != null) {
                        intercomSessionActivity.requestNewSession(mSecondSession.getSessionId());
                    }
                }
            }
        }
    }

    private void setUpSecondTab () {
        SparseArray<IntercomSession> inactiveSessions = IntercomSessionProvider.getInactiveSessions();
        // The displayed session is removed, so it is never offered as the second call.
        inactiveSessions.remove(mSession.getSessionId());
        if (inactiveSessions.size() == 0) {
            mMainCallTab.setVisibility(View.VISIBLE);
            mSecondCallTab.setVisibility(View.GONE);
            mIncomingCallTab.setVisibility(View.GONE);
            return;
        }

        IntercomSession session = inactiveSessions.get(inactiveSessions.keyAt(0));

        // A session that has never been active replaces the main row with the incoming row. One
        // that has been active shows as a held call under the main row.
        if (!session.hasBeenActive()) {
            mMainCallTab.setVisibility(View.GONE);
            mSecondCallTab.setVisibility(View.GONE);

            mIncomingCallTab.setVisibility(View.VISIBLE);

            IntercomDevice remoteDevice = findRemoteDevice(session);

            // The prompt uses the remote room name, or the unknown-caller string when no device is
            // found.
            mIncomingCallTitle.setText(String.format(getString(R.string.int_accept_call_from),
                    (remoteDevice != null ? remoteDevice.getRoomName() : getString(R.string.intercom_unknown))));

            IncomingTabClickListener incomingClickListener = new IncomingTabClickListener(session);

            // One listener instance serves both accept and ignore and dispatches on the view id.
            mIncomingAcceptButton.setOnClickListener(incomingClickListener);
            mIncomingIgnoreButton.setOnClickListener(incomingClickListener);
        } else {
            mIncomingCallTab.setVisibility(View.GONE);
            mMainCallTab.setVisibility(View.VISIBLE);
            mSecondCallTab.setVisibility(View.VISIBLE);
            mSecondCallTitle.setText(session.getSessionTitle());
            mSecondCallEnd.setOnClickListener(new IncomingTabClickListener(session));
        }
    }

    /**
     * Returns null when detached, when there is no project, or when the session's remote id is -1.
     * Otherwise it looks the id up in the project database, falls back to the intercom agent's
     * lookup, and returns the result only if it is an IntercomDevice.
     */
    private IntercomDevice findRemoteDevice (IntercomSession session) {
        if( getActivity() != null ) {
            final Director director = ((IntercomSessionActivity) getActivity()).getDirector();
            final DirectorProject directorProject = (director != null) ? director.getProject() : null;
            if (directorProject == null || session.getRemoteDeviceId() == -1) {
                return null;
            }
            DirectorDevice person  = directorProject.deviceWithID(session.getRemoteDeviceId(), true, director.getProjectDatabase());
            if (person == null) {
                person = directorProject.getIntercomAgent().getIntercomById(session.getRemoteDeviceId());
            }

            return (person != null && person instanceof IntercomDevice) ? (IntercomDevice)person : null;
        }

        return null;
    }



    /**
     * Builds the stats panel text from Linphone's current call. It returns an empty string when
     * there is no call, or when the call is not streaming, in early media, or receiving an
     * incoming call.
     */
    private String getCallStats(){

        StringBuilder sbuilder = new StringBuilder();

        String NEW_LINE = System.getProperty("line.separator");
        LinphoneCallStats audiostat;
        LinphoneCallStats videostat;

        String enctype = null;
        int bitrate = 0;

        LinphoneCall call = userAgent.get_lc().getCurrentCall();



        if(call == null)
            return "";

        LinphoneCall.State callState = call.getState();

        if(callState != LinphoneCall.State.StreamsRunning && callState != LinphoneCall.State.CallIncomingEarlyMedia && callState != LinphoneCall.State.IncomingReceived)
            return "";

        // Each codec line is added only when that media type has a codec in use. An audio-only
        // call has no video codec line.
        LinphoneCallParams param = call.getCurrentParamsCopy();
        PayloadType pay = param.getUsedAudioCodec();
        if(pay != null){
            enctype = pay.getMime().toUpperCase(Locale.ENGLISH);
            bitrate = pay.getRate();

            sbuilder.append("Audio Codec: ");
            sbuilder.append(enctype);
            sbuilder.append(" (bitrate: " + bitrate + ")");
            sbuilder.append(NEW_LINE);
        }

        pay = param.getUsedVideoCodec();

        if(pay != null){
            enctype = pay.getMime().toUpperCase(Locale.ENGLISH);
            bitrate = pay.getRate();

            sbuilder.append("Video Codec: ");
            sbuilder.append(enctype);
            sbuilder.append(" (bitrate: " + bitrate + ")");
            sbuilder.append(NEW_LINE);
        }

        // A fresh copy of the parameters is fetched and null-checked before the sent and received
        // video sizes are read.
        param = call.getCurrentParamsCopy();
        if(param != null){
            VideoSize vsize = param.getReceivedVideoSize();
            if(vsize != null){
                sbuilder.append("Received Video Size: ");
                sbuilder.append("H:" + vsize.height + " | W:" + vsize.width);
                sbuilder.append(NEW_LINE);
            }

            vsize = param.getSentVideoSize();
            if(vsize != null){
                sbuilder.append("Sent Video Size: ");
                sbuilder.append("H:" + vsize.height + " | W:" + vsize.width);
                sbuilder.append(NEW_LINE);
            }
        }

        // Blank lines separate the codec, quality, video, audio and duration sections.
        sbuilder.append(NEW_LINE);
        sbuilder.append("Current Quality (0=Terrible...5=Excellent): ");
        sbuilder.append(call.getCurrentQuality());
        sbuilder.append(NEW_LINE);

        sbuilder.append("Average Quality (0=Terrible...5=Excellent): ");
        sbuilder.append(call.getAverageQuality());
        sbuilder.append(NEW_LINE);

        sbuilder.append(NEW_LINE);

        // Video figures appear only when the call reports video statistics.
        videostat = call.getVideoStats();

        if(videostat != null){
            sbuilder.append("Video Roundtrip Delay: ");
            sbuilder.append(videostat.getRoundTripDelay());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Video Local Loss Rate: ");
            sbuilder.append(videostat.getLocalLossRate());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Video Local Late Rate: ");
            sbuilder.append(videostat.getLocalLateRate());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Video Sender Loss Rate: ");
            sbuilder.append(videostat.getSenderLossRate());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Video Receiver Loss Rate: ");
            sbuilder.append(videostat.getReceiverLossRate());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Video Packets Late: ");
            sbuilder.append(videostat.getLatePacketsCumulativeNumber());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Video Upload Bandwidth: ");
            sbuilder.append(videostat.getUploadBandwidth());
            sbuilder.append(" kbits/s");
            sbuilder.append(NEW_LINE);

            sbuilder.append("Video Download Bandwidth: ");
            sbuilder.append(videostat.getDownloadBandwidth());
            sbuilder.append(" kbits/s");
            sbuilder.append(NEW_LINE);

        }

        sbuilder.append(NEW_LINE);

        // Same eight figures as the video block, taken from the audio stream.
        audiostat = call.getAudioStats();
        if(audiostat != null){
            sbuilder.append("Audio Roundtrip Delay: ");
            sbuilder.append(audiostat.getRoundTripDelay());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Audio Local Loss Rate: ");
            sbuilder.append(audiostat.getLocalLossRate());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Audio Local Late Rate: ");
            sbuilder.append(audiostat.getLocalLateRate());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Audio Sender Loss Rate: ");
            sbuilder.append(audiostat.getSenderLossRate());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Audio Receiver Loss Rate: ");
            sbuilder.append(audiostat.getReceiverLossRate());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Audio Packets Late: ");
            sbuilder.append(audiostat.getLatePacketsCumulativeNumber());
            sbuilder.append(NEW_LINE);

            sbuilder.append("Audio Upload Bandwidth: ");
            sbuilder.append(audiostat.getUploadBandwidth());
            sbuilder.append(" kbits/s");
            sbuilder.append(NEW_LINE);

            sbuilder.append("Audio Download Bandwidth: ");
            sbuilder.append(audiostat.getDownloadBandwidth());
            sbuilder.append(" kbits/s");
            sbuilder.append(NEW_LINE);

        }

        sbuilder.append(NEW_LINE);

        // Call duration as returned by LinphoneCall.getDuration().
        sbuilder.append("Duration: ");
        sbuilder.append(call.getDuration());
        sbuilder.append(NEW_LINE);

        return sbuilder.toString();

    }
}

/*
 * Drives an AV remote-control screen for the device selected in the current room. Buttons are
 * turned into named commands sent through the room, and a two-tab layout (main controls and a
 * ten-key pad) is built on a LocalActivityManager. On each resume and media-control update, the
 * room's current device is compared with this activity's device. The screen then jumps to the
 * activity for a newly selected device, returns home, or just notes that its own device has become
 * active. On tablets a push-to-talk button replaces eject; it stays disabled until
 * enablePushToTalk supplies a URI, after which pressing it talks and releasing stops.
 */
package com.galdetix.listenandwatch.ui.transport;

import android.annotation.SuppressLint;
import android.app.LocalActivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdetix.atv.client.PushToTalk;
import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorAVDevice;
import com.galdetix.listenandwatch.R;
import com.galdetix.listenandwatch.util.MediaActivityHelper;
import com.galdetix.util.Ln;

import java.net.URI;

/**
 * Concrete subclasses supply the device layout through getInnerContentView; onCreate expects it to
 * contain the tabhost and the av_tab_main and av_tab_10key views.
 */
public abstract class AVDeviceActivity extends DeviceActivity {
    /**
     * Bundle key under which the embedded activities' saved states are read back in onCreate.
     */
    private static final String STATES_KEY = "states";

    /**
     * Null whenever onCreate left early for lack of a current room, which is why the save and
     * restore methods test it.
     */
    protected TabHost _tabHost;
    protected LocalActivityManager _localActivityManager;
    private View _mainIndicatorView;
    private View _tenKeyIndicatorView;
    /**
     * Stays false until the room is seen reporting this activity's device as current; only after
     * that can a change of current device send the user home or to another device screen, so a
     * room still reporting the previous device right after opening does not bounce the user away.
     */
    protected boolean _hasRecognizedActiveDevice = false;

    // PushToTalk
    private PushToTalk pushToTalk;
    private URI mPttURI;

    private View.OnFocusChangeListener _indicatorViewOnFocusChangedListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {

        }
    };

    /**
     * Runs only on tablets and only when the room's current device is a DirectorAVDevice reporting
     * push-to-talk; it asks the device for the URL and shows the talk button disabled until the
     * URL arrives through enablePushToTalk.
     */
    private void checkForPushToTalk() {
        if (!UiUtils.isTablet()) {
            return;
        }
        Room currentRoom = _navigator.getCurrentRoom();
        if (null == currentRoom) {
            return;
        }
        // deviceWithID may give null or a non-AV device; instanceof is false for null, so both
        // cases fall through without action.
        Device currentDevice = currentRoom.deviceWithID(currentRoom.getCurrentDeviceID());
        if (currentDevice instanceof DirectorAVDevice) {
            DirectorAVDevice avDevice = (DirectorAVDevice) currentDevice;
            if (avDevice.hasPushToTalk()) {
                avDevice.sendGetPushToTalkURL();
                showPushToTalk();
            }
        }
    }

    /**
     * Sends the command string to the current room; with no room the press is dropped. The source
     * view is not used.
     */
    private void onEvent(View source, String eventString) {
        Room currentRoom = _navigator.getCurrentRoom();
        if(null == currentRoom)
        {
            return;
        }
        currentRoom.sendCommand(eventString);
    }

    /**
     * Hides eject and shows the talk button disabled; either view may be absent from a given
     * layout, so each is checked for null.
     */
    private void showPushToTalk() {
        View ejectButton = _tabHost.findViewById(R.id.ejectButton);
        if (null != ejectButton) {
            ejectButton.setVisibility(View.GONE);
        }
        View talkButton = _tabHost.findViewById(R.id.pttButton);
        if (null != talkButton) {
            talkButton.setVisibility(View.VISIBLE);
            talkButton.setEnabled(false);
        }
    }

    /**
     * Creates a new PushToTalk on the given URI for each press and keeps it in pushToTalk so the
     * release can stop it.
     */
    private void startPushToTalk(DirectorAVDevice.PushToTalkUri pushToTalkUri) {
        Ln.d("NavigationActivity", "Talk pushed", new Object[0]);
        pushToTalk = new PushToTalk(pushToTalkUri.uri);
        pushToTalk.start();
    }

    /**
     * Does nothing when no session is open, so a cancel after a release is harmless; clearing the
     * field lets the next press start afresh.
     */
    private void stopPushToTalk() {
        Ln.d("NavigationActivity", "Talk released", new Object[0]);
        if (null != pushToTalk) {
            pushToTalk.stop();
            pushToTalk = null;
        }
    }

    /**
     * Called once the device's push-to-talk URL is known; it enables the button and ties press and
     * release to start and stop. It touches views, so it must run on the UI thread, as DVDActivity
     * arranges.
     */
    public void enablePushToTalk(final DirectorAVDevice.PushToTalkUri pushToTalkUri) {
        View talkButton = _tabHost.findViewById(R.id.pttButton);
        if (null != talkButton) {
            talkButton.setVisibility(View.VISIBLE);
            talkButton.setEnabled(true);
            talkButton.setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_CANCEL is treated like ACTION_UP, so a gesture taken over by a parent
                    // view still ends the talk session.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startPushToTalk(pushToTalkUri);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            stopPushToTalk();
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the view's own onTouchEvent
                    // still runs.
                    return false;
                }
            });
        }
    }

    /**
     * Inflates the text-only tab label used for both tabs.
     */
    protected View getIndicatorView(String title) {
        View v = _layoutInflater.inflate(R.layout.av_tab_indicator_no_image, null);
        TextView titleView = (TextView)v.findViewById(R.id.title);
        titleView.setText(title);
        return v;
    }

    /**
     * With no room it goes home at once. Before recognition it only waits for the room to report
     * _deviceId; after that, a different current device while active sends the user home and
     * resets the flag. Example: _deviceId 12, room reports 12 so the flag is set; later the room
     * reports 15 while active, so onGoHome runs.
     */
    protected void goHomeIfDeviceIsNoLongerActive() {

        Room currentRoom = _navigator.getCurrentRoom();
        if (currentRoom == null) {
            this.onGoHome();
            return;
        }

        if (_hasRecognizedActiveDevice) {
            int currentDeviceId = currentRoom.getCurrentDeviceID();
            if ((currentDeviceId != _deviceId) && _isActive) {
                this.onGoHome();
                _hasRecognizedActiveDevice = false;
            }
        } else if (currentRoom.getCurrentDeviceID() == _deviceId) {
            _hasRecognizedActiveDevice = true;
        }
    }

    /**
     * Returns true when the caller should skip the go-home check: the activity is finishing, its
     * device is not yet recognized (the flag is set here if the room now matches), or another
     * device screen was started and this one finished. Needs a non-null current room. Example:
     * this is device 12, the room switches to 20, which is not digital audio, so that room's
     * device activity starts. A current ID of 0, or a digital audio device, returns false.
     */
    protected boolean gotoNewDeviceIfNecessary() {
        if (this.isFinishing()) {
            return true;
        }

        Room currentRoom = _navigator.getCurrentRoom();

        if (_hasRecognizedActiveDevice) {
            if (this.isActive()) {
                if (currentRoom.getCurrentDeviceID() > 0 && currentRoom.getCurrentDeviceID() != this.getDeviceId())
                {
                    Device d = currentRoom.deviceWithID(currentRoom.getCurrentDeviceID());
                    if (d != null && d.getDeviceType() != Device.DeviceType.digitalAudioDeviceType) {
                        MediaActivityHelper.startDeviceActivityForRoom(this, currentRoom);
                        finish();
                        return true;
                    }
                }
            }
        } else {
            if (currentRoom.getCurrentDeviceID() == _deviceId) {
                _hasRecognizedActiveDevice = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Each on...Clicked method maps one button to a fixed command name and sends it through
     * onEvent. Some share a command: Prev and Recall both send RECALL, NavEnter and NumEnter both
     * send ENTER.
     */
    public void onAspectClicked(View someView)
    {
        this.onEvent(someView, "PULSE_ASPECT_RATIO");
    }

    public void onBlueClicked(View someView)
    {
        this.onEvent(someView, "PROGRAM_D");
    }

    public void onCancelClicked(View someView)
    {
        this.onEvent(someView, "CANCEL");
    }

    public void onCcClicked(View someView)
    {
        this.onEvent(someView, "CLOSED_CAPTIONED");
    }

    public void onChannelDownClicked(View someView)
    {
        this.onEvent(someView, "PULSE_CH_DOWN");
    }

    public void onChannelUpClicked(View someView)
    {
        this.onEvent(someView, "PULSE_CH_UP");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When launched with a room ID, that room of the current project becomes current before
        // the room check below.
        if(_roomId != null)
        {
            Project project = _navigator.getCurrentProject();
            if(project != null)
            {
                Room room = project.roomWithID(_roomId);
                if(room != null)
                    this.setCurrentRoom(room);
            }
        }

        Room currentRoom = _navigator.getCurrentRoom();
        if(null == currentRoom)
        {
            // Returns before any tab setup, so _tabHost and _localActivityManager stay null for
            // this instance.
            this.onGoHome();
            return;
        }

        // The manager hosts the tab content; states saved under STATES_KEY are handed back to it
        // on recreation.
        _localActivityManager = new LocalActivityManager(this, true);
        Bundle states = null;
        if (null != savedInstanceState) {
            states = savedInstanceState.getBundle(STATES_KEY);
        }

        _localActivityManager.dispatchCreate(states);
        _tabHost = (TabHost)findViewById(android.R.id.tabhost);

        _tabHost.setup(_localActivityManager);

        // The tab tags "main" and "10key" are what onSaveInstanceState records and
        // onRestoreInstanceState looks up.
        TabHost.TabSpec spec = _tabHost.newTabSpec("main");

        _mainIndicatorView = getIndicatorView(getString(R.string.law_av_tab_main));
        spec.setIndicator(_mainIndicatorView);
        spec.setContent(R.id.av_tab_main);
        _tabHost.addTab(spec);

        spec = _tabHost.newTabSpec("10key");
        _tenKeyIndicatorView = getIndicatorView(getString(R.string.law_av_tab_10key));
        spec.setIndicator(_tenKeyIndicatorView);
        spec.setContent(R.id.av_tab_10key);
        _tabHost.addTab(spec);

        _tabHost.setup();
        // Opens on the main tab; onRestoreInstanceState may switch to the saved one later.
        _tabHost.setCurrentTab(0);

        // The focus listeners are attached only outside touch mode, the same condition under which
        // onKeyDown moves focus between the indicators.
        if (!_tabHost.isInTouchMode()) {
            _mainIndicatorView.setOnFocusChangeListener(_indicatorViewOnFocusChangedListener); 
            _tenKeyIndicatorView.setOnFocusChangeListener(_indicatorViewOnFocusChangedListener); 
        }
    }

    public void onEjectClicked(View someView)
    {
        this.onEvent(someView, "EJECT");
    }

    public void onFastForwardClicked(View someView)
    {
        this.onEvent(someView, "SCAN_FWD");
    }

    public void onGreenClicked(View someView)
    {
        this.onEvent(someView, "PROGRAM_B");
    }

    public void onGuideClicked(View someView)
    {
        this.onEvent(someView, "GUIDE");
    }

    public void onInfoClicked(View someView)
    {
        this.onEvent(someView, "INFO");
    }

    public void onInputClicked(View someView)
    {
        this.onEvent(someView, "TV_VIDEO");
    }

    /**
     * With the tab host focused and outside touch mode, D-pad right and left move focus between
     * the two tab labels. In touch mode or without focus, the key goes to the superclass. Any
     * other key while the tab host is focused returns false as unhandled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (_tabHost.isInTouchMode() || !_tabHost.hasFocus()) {
            return super.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && _mainIndicatorView.hasFocus()) {
            _tenKeyIndicatorView.requestFocus();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && _tenKeyIndicatorView.hasFocus()) {
            _mainIndicatorView.requestFocus();
            return true;
        }
        return false;
    }

    public void onMenuClicked(View someView)
    {
        this.onEvent(someView, "MENU");
    }

    public void onNavDownClicked(View someView)
    {
        this.onEvent(someView, "DOWN");
    }

    public void onNavEnterClicked(View someView)
    {
        this.onEvent(someView, "ENTER");
    }

    public void onNavLeftClicked(View someView)
    {
        this.onEvent(someView, "LEFT");
    }

    public void onNavRightClicked(View someView)
    {
        this.onEvent(someView, "RIGHT");
    }

    public void onNavUpClicked(View someView)
    {
        this.onEvent(someView, "UP");
    }

    public void onNum0Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_0");
    }

    public void onNum1Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_1");
    }

    public void onNum2Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_2");
    }

    public void onNum3Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_3");
    }

    public void onNum4Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_4");
    }

    public void onNum5Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_5");
    }

    public void onNum6Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_6");
    }

    public void onNum7Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_7");
    }

    public void onNum8Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_8");
    }

    public void onNum9Clicked(View someView)
    {
        this.onEvent(someView, "NUMBER_9");
    }

    public void onNumEnterClicked(View someView)
    {
        this.onEvent(someView, "ENTER");
    }

    public void onNumMinusClicked(View someView)
    {
        this.onEvent(someView, "DASH");
    }

    public void onNumPoundClicked(View someView)
    {
        this.onEvent(someView, "POUND");
    }

    public void onNumStarClicked(View someView)
    {
        this.onEvent(someView, "STAR");
    }

    public void onPageDownClicked(View someView)
    {
        this.onEvent(someView, "PAGE_DOWN");
    }

    public void onPageUpClicked(View someView)
    {
        this.onEvent(someView, "PAGE_UP");
    }

    public void onPauseClicked(View someView)
    {
        this.onEvent(someView, "PAUSE");
    }

    public void onPlayClicked(View someView)
    {
        this.onEvent(someView, "PLAY");
    }

    public void onPrevClicked(View someView)
    {
        this.onEvent(someView, "RECALL");
    }

    public void onPvrClicked(View someView)
    {
        this.onEvent(someView, "PVR");
    }

    public void onRecallClicked(View someView)
    {
        this.onEvent(someView, "RECALL");
    }

    public void onRecordClicked(View someView)
    {
        this.onEvent(someView, "RECORD");
    }

    public void onRedClicked(View someView)
    {
        this.onEvent(someView, "PROGRAM_A");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(null != _tabHost)
        {
            // The key matches the one written in onSaveInstanceState; if no tab index is set
            // afterwards, the first tab is selected.
            String currentTab = savedInstanceState.getString("currentTab");
            if(null != currentTab)
            {
                _tabHost.setCurrentTabByTag(currentTab);
            }

            if(_tabHost.getCurrentTab() < 0)
            {
                _tabHost.setCurrentTab(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Push-to-talk is checked before the media-control update, which may finish this activity
        // or go home.
        checkForPushToTalk();
        updateRoomMediaControls();
    }

    public void onRewindClicked(View someView)
    {
        this.onEvent(someView, "SCAN_REV");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (_tabHost != null) {
            String currentTab = _tabHost.getCurrentTabTag();

            if (currentTab != null) {
                outState.putString("currentTab", currentTab);
            }
        }
    }

    public void onStopClicked(View someView)
    {
        this.onEvent(someView, "STOP");
    }

    public void onTrackBackClicked(View someView)
    {
        this.onEvent(someView, "SKIP_REV");
    }

    public void onTrackForwardClicked(View someView)
    {
        this.onEvent(someView, "SKIP_FWD");
    }

    public void onYellowClicked(View someView)
    {
        this.onEvent(someView, "PROGRAM_C");
    }

    @Override
    protected void updateRoomMediaControls() {
        super.updateRoomMediaControls();

        // With no room, goHomeIfDeviceIsNoLongerActive goes home. This test also keeps
        // gotoNewDeviceIfNecessary, which reads the room without checking, from being reached.
        Room currentRoom = _navigator.getCurrentRoom();
        if (currentRoom == null) {
            goHomeIfDeviceIsNoLongerActive();
            return;
        }

        boolean didGoToNewDevice;
        // The go-home check runs only when gotoNewDeviceIfNecessary returned false, meaning the
        // device was already recognized and no redirect happened.
        if ((didGoToNewDevice = gotoNewDeviceIfNecessary()) != true) {
            goHomeIfDeviceIsNoLongerActive();
        }
    }

    @Override
    protected void updateRoomVolumeControls(boolean c4) {
        super.updateRoomVolumeControls(c4);
        goHomeIfDeviceIsNoLongerActive();
    }
}

/*
 * Abstract activity base that puts a shared navigation shell around a content view supplied by
 * each subclass, and keeps that shell in step with the director connection, navigator reconnects,
 * the current room and the zone manager. Listener callbacks can arrive off the UI thread, so the
 * UI work in them is posted with runOnUiThread before the shell controls are updated.
 * Navigation-bar plugins, created by reflection in onCreate, are told about each lifecycle step
 * and some room events. A five-minute inactivity timer drops non-local connections and shows a
 * timeout dialog. Several flags carry this state across lifecycle calls and into the saved bundle:
 * a pending or showing timeout dialog, the no-internet dialog, data charges and dedicated mode.
 * The navigator and director listeners are added in checkConnectionOnResume and removed in
 * onPause, so they are attached only while the activity is resumed.
 */
package com.galdetix.commonui.activity;

import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.SimpleDialogListener;
import com.galdetix.commonui.INavigationBar;
import com.galdetix.commonui.R;
import com.galdetix.commonui.accessagent.C4BackButtonCommand;
import com.galdetix.commonui.accessagent.C4HomeButtonCommand;
import com.galdetix.commonui.accessagent.RoomSelectorCommand;
import com.galdetix.commonui.dialog.AppDisabledDialog;
import com.galdetix.commonui.dialog.DataChargesDialog;
import com.galdetix.commonui.dialog.ErrorDialog;
import com.galdetix.commonui.dialog.ErrorMessage;
import com.galdetix.commonui.dialog.GeneralDialog;
import com.galdetix.commonui.dialog.NoInternetConnectionDialog;
import com.galdetix.commonui.dialog.PinCodeLock;
import com.galdetix.commonui.dialog.RASTimeoutDialog;
import com.galdetix.commonui.dialog.ReconnectDialog;
import com.galdetix.commonui.fragment.CommandFragment;
import com.galdetix.commonui.fragment.NavigatorDebugSettingsFragment;
import com.galdetix.commonui.fragment.RoomSelectorFragment;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.director.audio.ZoneManager;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.AccessAgent;
import com.galdetix.director.device.Device;
import com.galdetix.net.data.C4Error;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.provider.HomeControlProvider;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Analytics;
import com.galdetix.util.AppUtil;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides lifecycle handling, the class receives room selector results, data charges answers,
 * dialog button clicks and zone updates; subclasses must provide getInnerContentView and may
 * override the many empty update hooks below.
 */
public abstract class BaseNavigationActivity extends C4BaseActivity implements RoomSelectorFragment.IRoomSelector, DataChargesDialog.IDataChargesWarningListener, SimpleDialogListener, ZoneManager.OnZoneManagerUpdateListener {

    public static final String TAG = "NavigationActivity";
    /**
     * Bundle keys written in onSaveInstanceState and read back in initializeRASTimer and
     * showNoInternetConnectionDialog.
     */
    private static final String NO_INTERNET_CONNECTION_DIALOG_VISIBILITY = "NoInternetConnectionDialogVisibility";
    private static final String RAS_TIMEOUT_DIALOG_VISIBILITY = "RASTimeoutDialogVisability";
    private static final String RAS_TIMEOUT_DIALOG_IS_SHOWING = "RASTimeoutDialogIsShowing";
    /**
     * 300000 ms is five minutes; the timer below uses it as both its length and its tick interval,
     * and onTick is empty, so only onFinish has an effect.
     */
    protected static final long RAS_TIMEOUT = 300000;
    protected static final boolean SHOULD_CHECK_TIME_BOMB = false;
    protected static final String TIME_BOMB_DATE = "5/15/2014";
    public static final String ACTION_PUSH_NOTIFICATION = "com.galdetix.action.PUSH_NOTIFICATION";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Static, so one keyguard lock is shared by every instance of this class; enterDedicatedMode
     * creates it only when null, and exitDedicatedMode re-enables the keyguard and sets it back to
     * null.
     */
    private static KeyguardManager.KeyguardLock _keyguardLock;
    private static final int RAS_ALERT_ID = 0x2710;
    /**
     * Created in setupPlugins during onCreate; every loop over it stops at the first null entry.
     */
    private List<INavigationBar> _navigationBarList = null;
    /**
     * Holds those plugins that also implement Room.OnRoomUpdateListener, filled in
     * setupNavigationBarPlugin.
     */
    private List<Room.OnRoomUpdateListener> _roomUpdateListenerList = null;
    /**
     * True only when startWakeLock itself added FLAG_KEEP_SCREEN_ON, so releaseWakeLock never
     * clears a keep-screen-on flag that the window already had for another reason.
     */
    protected boolean mTurnOnWake = false;
    protected Uri mPhotoUri;

    /**
     * Inactivity timer, restarted by onUserInteraction and on each connect or resume, and
     * cancelled in onPause; when it runs out against an open system whose connection is not local,
     * it disconnects and asks the user whether to reconnect.
     */
    private final CountDownTimer rasActivityTimer = new CountDownTimer(RAS_TIMEOUT, RAS_TIMEOUT) {
        @Override
        public void onFinish() {
            if (_director == null) {
                Ln.w(TAG, "Director was null after activity timeout.");
            } else if (_director.getOpenSystem() != null && !_director.isDirectorConnectionLocal()) {
                Ln.i(TAG, "Disconnecting from director due to inactivity");
                // Set before the disconnect so that onPostResume can still show the dialog later
                // if the activity is not active now, and so that checkConnectionOnResume returns
                // early instead of reconnecting.
                _displayTimeoutDialog = true;
                if (_director.isConnected()) {
                    _director.disconnect();
                }
                // The showing flag stops a second copy of the dialog; if the activity is inactive,
                // only _displayTimeoutDialog stays set and onPostResume shows the dialog on
                // return.
                if (_isActive && !_displayTimeoutDialogIsShowing) {
                    BaseNavigationActivity.this._displayTimeoutDialogIsShowing = true;
                    RASTimeoutDialog.show(BaseNavigationActivity.this, getString(R.string.com_reconnect_anywhere_title), getString(R.string.com_reconnect_anywhere_message));
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

    };

    /**
     * Injected system services and the navigator; they are used from onCreate on, so injection
     * must be done before the subclass's onCreate logic runs.
     */
    @Inject
    protected LayoutInflater _layoutInflater;
    @Inject
    protected KeyguardManager _keyguardManager;
    @Inject
    protected NotificationManager _notificationManager;
    @Inject
    protected Navigator _navigator;
    /**
     * Shell views looked up in onCreate from com_nav_activity; _navZones can be null, and the code
     * checks it before use.
     */
    protected RelativeLayout _navLayout;
    protected View _innerContentView;
    protected View _navHome;
    protected View _navBack;
    protected View _roomButton;
    protected TextView _roomText;
    protected View _navZones;
    @Inject protected PreferenceService _preferences;
    /**
     * A Handler bound to the looper of the thread that builds the activity; it is used only to
     * delay the screensaver launch.
     */
    private final Handler _handler = new Handler();
    /**
     * True from onCreate and onResume until onPause or onDestroy; it decides whether the timeout
     * and reconnect dialogs may be shown right away.
     */
    protected boolean _isActive = true;
    protected boolean _inDedicatedMode = false;
    /**
     * Makes repeated SCREEN_OFF broadcasts start only one screensaver; onResume resets it.
     */
    protected boolean _launchedScreensaver = false;
    /**
     * Taken from the NavigateTo extra in onCreate, started once the director is connected, then
     * set to null so it runs once.
     */
    protected Intent _navigateToIntent;
    /**
     * The first flag means a timeout dialog is owed to the user, the second that it is on screen
     * now; both are cleared by either RAS timeout dialog button.
     */
    protected boolean _displayTimeoutDialog = false;
    protected boolean _displayTimeoutDialogIsShowing = false;
    /**
     * Restored from the bundle; while true, checkConnectionOnResume returns before it adds
     * listeners or reconnects.
     */
    protected boolean _showNoInternetConnectionDialog = false;
    /**
     * Set from the ShowDataCharges intent extra; when true, onPostResume offers DataChargesDialog,
     * and either dialog outcome clears it.
     */
    protected boolean _showRASDataCharges;

    /**
     * mIsRamping is true from a volume key down until key up, focus loss or pause; mIsRunning
     * becomes true only once a ramp runnable has actually called startChangingVolume, so
     * stopChangingVolume is sent only after a real ramp.
     */
    protected boolean mIsRamping = false;
    protected boolean mIsRunning = false;
    /**
     * Remembers the ramp direction so stopVolumeRamp, which has no key code, can stop the right
     * one.
     */
    private boolean mRampingUp = false;
    protected Handler mVolumeUpHandler = new Handler();
    /**
     * Posted 500 ms after a volume-up key down and then reposted every 500 ms while mIsRamping
     * holds. For example, holding the key for 1.2 s gives a pulse at 0 ms,
     * startChangingVolume(true) at 500 and 1000 ms, then onKeyUp removes the callback and calls
     * stopChangingVolume. A tap shorter than 500 ms gives only the pulse. If there is no current
     * room, the chain stops.
     */
    protected Runnable mVolumeUpRunnable = new Runnable() {

        @Override
        public void run() {
            if (mIsRamping) {
                Room currentRoom = _navigator.getCurrentRoom();
                if(currentRoom != null){
                    mIsRunning = true;
                    currentRoom.startChangingVolume(true);
                    mVolumeUpHandler.postDelayed(mVolumeUpRunnable, 500);
                }
            }

        }
    };

    protected Handler mVolumeDownHandler = new Handler();
    /**
     * The volume-down version of the runnable above: same 500 ms timing, and it calls
     * startChangingVolume(false).
     */
    protected Runnable mVolumeDownRunnable = new Runnable() {

        @Override
        public void run() {
            if(mIsRamping){
                Room currentRoom = _navigator.getCurrentRoom();
                if(currentRoom != null){
                    mIsRunning = true;
                    currentRoom.startChangingVolume(false);
                    mVolumeDownHandler.postDelayed(mVolumeDownRunnable, 500);
                }
            }

        }
    };

    /**
     * Attached to the navigator's current room; each callback posts its UI refresh to the UI
     * thread and then calls roomEventTriggered on the caller's thread, which forwards only
     * onRoomChanged, onRoomVolumeInfoChanged and onRoomCurrentVolumeChanged to plugins.
     */
    protected final Room.OnRoomUpdateListener _roomUpdateListener = new Room.OnRoomUpdateListener() {
        @Override
        public void onRoomBusyChanged(Room room) {
            Ln.v(TAG, new StringBuilder("onRoomBusyChanged: ").append(room.isBusy()).append(" room:").append(room).toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRoomControls();
                }
            });
            roomEventTriggered("onRoomBusyChanged", room);
        }

        @Override
        public void onRoomCameraChanged(Room room) {
            Ln.v(TAG, new StringBuilder("Camera Info Changed for: ").append(room.getName()).toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCameraControls();
                }
            });
            roomEventTriggered("onRoomCamerasChanged", room);
        }

        public void onRoomChanged(Room room) {
            Ln.v(TAG, "onRoomChanged: " + room);
            runOnUiThread(new Runnable() {
                public void run() {
                    updateRoomControls();
                }
            });
            roomEventTriggered("onRoomChanged", room);
        }

        @Override
        public void onRoomComfortChanged(Room room) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRoomComfortControls();
                }
            });
            roomEventTriggered("onRoomComfortChanged", room);
        }

        @Override
        public void onRoomCurrentVolumeChanged(Room room) {
            Ln.v(TAG, new StringBuilder("Room Volume Info Changed for: ").append(room.getName()).toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            roomEventTriggered("onRoomCurrentVolumeChanged", room);
        }

        // onRoomDeviceListsReady is called in the same UI runnable, after updateRoomControls, so
        // subclasses see the refreshed shell when they handle the new device lists.
        public void onRoomIsDirtyChanged(final Room room) {
            Ln.v(TAG, "onRoomIsDirtyChanged: " + room);
            runOnUiThread(new Runnable() {
                public void run() {
                    updateRoomControls();
                    onRoomDeviceListsReady(room);
                }
            });

            roomEventTriggered("onRoomIsDirtyChanged", room);
        }

        @Override
        public void onRoomLightsChanged(Room room) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRoomLightControls();
                }
            });
            roomEventTriggered("onRoomLightsChanged", room);
        }

        @Override
        public void onRoomListenChanged(Room room) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRoomListenControls();
                }
            });
            roomEventTriggered("onRoomListenChanged", room);
        }

        @Override
        public void onRoomMediaInfoChanged(Room room, int changeType) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRoomMediaControls();
                }
            });
            // This event skips roomEventTriggered and passes changeType straight to the plugins,
            // on the thread that delivered the callback.
            for (INavigationBar navBar : _navigationBarList) {
                if (navBar == null) break;
                navBar.onRoomMediaInfoChanged(BaseNavigationActivity.this, changeType);
            }
        }

        @Override
        public void onRoomMoreChanged(Room room) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRoomMoreControls();
                }
            });
            roomEventTriggered("onRoomMoreChanged", room);
        }

        @Override
        public void onRoomSecurityChanged(Room room) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRoomSecurityControls();
                }
            });
            roomEventTriggered("onRoomSecurityChanged", room);
        }

        // Opens the device activity for the room's current device unless this activity is already
        // a DeviceActivity showing that device. For example, if the current device id is 42 and
        // this DeviceActivity shows 42, nothing starts; if it shows 17, the intent for device 42
        // is started. If there is no current device, or the factory returns no intent, nothing
        // happens.
        public void onRoomShowCurrentDeviceControls(final Room room) {
            Ln.v(TAG, new StringBuilder("Room requesting device controls UI for: ").append(room.getName()).toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int deviceId = room.getCurrentDeviceID();
                    Device currentDevice = room.deviceWithID(deviceId);
                    boolean showingThisDevice = false;
                    if (BaseNavigationActivity.this instanceof DeviceActivity) {
                        int currentDeviceId = ((DeviceActivity) BaseNavigationActivity.this).getDeviceId();
                        showingThisDevice = currentDevice != null && currentDevice.getId() == currentDeviceId;
                    }

                    if (!showingThisDevice && currentDevice != null) {
                        Intent deviceIntent = DeviceActivityFactory.createDeviceIntent(BaseNavigationActivity.this, currentDevice);
                        if (deviceIntent != null) {
                            deviceIntent.putExtra("com.galdetix.ui.DeviceCategory", 5);
                            startActivity(deviceIntent);
                        }
                    }
                }
            });
            roomEventTriggered("onRoomShowCurrentDeviceControls", room);
        }

        @Override
        public void onRoomVolumeInfoChanged(Room room) {
            Ln.v(TAG, new StringBuilder("Room Volume Info Changed for: ").append(room.getName()).toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            roomEventTriggered("onRoomVolumeInfoChanged", room);
        }

        @Override
        public void onRoomWatchChanged(Room room) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateRoomWatchControls();
                }
            });
            roomEventTriggered("onRoomWatchChanged", room);
        }
    };

    /**
     * Added in checkConnectionOnResume and removed in onPause; every callback moves its work onto
     * the UI thread.
     */
    private final Navigator.NavigatorListener _navigatorListener = new Navigator.NavigatorListener() {

        @Override
        public void onCurrentRoomChanged(final Room oldRoom, final Room currentRoom) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The room listener is moved only when both rooms are non-null.
                    if (oldRoom != null && currentRoom != null) {
                        oldRoom.removeOnUpdateListener(_roomUpdateListener);
                        currentRoom.addOnUpdateListener(_roomUpdateListener);
                        updateRoomControls();
                    }
                }
            });
        }

        public void onDirectorUpdateStarted(final String updateVersion) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Ln.v(TAG, "Director is updating to a new version.  Show a notification");
                    GeneralDialog.show(BaseNavigationActivity.this, getString(R.string.com_director_update_started), getString(R.string.com_director_update_to_version, updateVersion), getString(R.string.com_ok), null, null, false);
                }
            });
        }

        public void onDisableAppExecution(int disabledCode, String message) {
            // The message is stored in a field before posting, and the runnable reads the field
            // when it runs.
            _appDisabledMessage = message;
            runOnUiThread(new Runnable() {
                public void run() {
                    AppDisabledDialog.show(BaseNavigationActivity.this, _appDisabledMessage);
                }
            });
        }

        @Override
        public void onReconnectCanceled() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Ln.v(TAG, "Reconnect cancelled, closing reconnect dialog");
                    closeReconnectDialog();
                }
            });
        }

        @Override
        public void onReconnectFinished(final boolean successful) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Ln.v(TAG, new StringBuilder("Reconnect finished. Connected: ").append(successful).toString());
                    closeReconnectDialog();
                    onDirectorConnectFinished(successful);
                }
            });
        }

        @Override
        public void onReconnectStarted() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Ln.v(TAG, "Navigator reconnect started. Showing reconnect dialog");
                    // Any reconnect dialog already open is closed first, and the no-internet
                    // dialog is dismissed, so that only the new reconnect dialog is left; it is
                    // shown only while the activity is active.
                    closeReconnectDialog();
                    NoInternetConnectionDialog.dismissIfShown(getSupportFragmentManager());
                    if (_isActive) {
                        showReconnectDialog();
                    }
                }
            });
        }

    };

    /**
     * Added in checkConnectionOnResume and removed in onPause; it turns connection, authentication
     * and enablement events into dialogs, room refreshes and reconnects.
     */
    private final Director.DirectorListener _directorListener = new Director.DirectorListener() {

        @Override
        public void onAuthenticateFailure(final String theErrorMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorDialog.show(BaseNavigationActivity.this, getString(R.string.com_authenticating), theErrorMessage);
                }
            });
        }

        @Override
        public void onAuthenticateSuccess() {
            // Runs on the caller's thread; checkForEmptyProject posts its own UI work.
            checkForEmptyProject();
            Ln.d(TAG, "After checking for empty project 5");
        }

        @Override
        public void onConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An IllegalArgumentException from any of these steps is caught and ignored,
                    // so the data charges flag is still cleared and its check still runs below.
                    try {
                        Ln.v(TAG, "Director connected");
                        closeReconnectDialog();
                        updateCurrentRoom();
                        onDirectorConnected();
                        onTimeoutConnect();
                        GeneralDialog.hide(BaseNavigationActivity.this);
                    } catch (IllegalArgumentException e) {
                    }
                    // The pending intent flag is cleared and DataChargesDialog.maybeShow is called
                    // directly, so the check happens on every connect and not only after
                    // onPostResume.
                    _showRASDataCharges = false;
                    DataChargesDialog.maybeShow(BaseNavigationActivity.this);
                }
            });
        }

        @Override
        public void onDirectorDisabled() {
            // The guard keeps a second disable request from being sent while one is already in
            // progress; -1 and null are passed as the disable code and message.
            if (!_navigator.isDisablingAppExecution()) {
                _navigator.disableAppExecution(-1, null);
            }
        }

        @Override
        public void onDirectorEnabled() {

        }

        // On disconnect the UI is updated first, then any error is sent to the helper activity
        // named by explicit component; a reconnect starts only when both the event and the
        // director ask for one.
        @Override
        public void onDisconnected(final boolean reconnect, final C4Error error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDirectorDisconnected();
                    if (error != null) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.galdetix.app",
                                "com.galdetix.app.activity.DialogHelperActivity"));
                        intent.putExtra(
                                "com.galdetix.app.extras.ERROR_MESSAGE",
                                ErrorMessage.newMessage(error));
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(intent);
                    }
                    if (reconnect && _director.getShouldAutoReconnect()) {
                        _navigator.reconnect();
                    }
                    onTimeoutDisconnect();
                }
            });

        }

        @Override
        public void onDisconnectDirectorEvents() {

        }

        @Override
        public void onItemsRetrieved() {

        }

    };

    /**
     * Registered only in enterDedicatedMode; it starts the screensaver activity 500 ms after the
     * screen goes off, once per resume.
     */
    private final BroadcastReceiver _screenOffReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Ln.d(TAG, "Received ACTION_SCREEN_OFF", new Object[0]);
            if (_preferences.isInDedicatedMode() && !_launchedScreensaver) {
                _launchedScreensaver = true;
                _handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startImplicitActivity("com.galdetix.activity.SCREENS_SAVER_ACTIVITY");
                    }
                }, 500);
            }
        }

    };
    protected String _appDisabledMessage;
    protected String _friendlyMessage;

    /**
     * Registered in onResume and unregistered in onPause; on the connection-completed broadcast,
     * the room button and label become clickable if the access agent has rooms enabled. If there
     * is no project or no access agent, their clickability is left as it was.
     */
    private BroadcastReceiver directorConnectReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galdetix.event.DIRECTOR_CONNECTION_COMPLETED")) {
                if (_director != null && _director.getProject() != null) {
                    AccessAgent accessAgent = _director.getProject().getAccessAgent();
                    if (accessAgent != null) {
                        if (accessAgent.getRoomsEnabled()) {
                            _roomButton.setClickable(true);
                            _roomText.setClickable(true);
                        } else {
                            _roomButton.setClickable(false);
                            _roomText.setClickable(false);
                        }
                    }
                }
            }

        }
    };

    public boolean activityHasCustomWindowBackground() {
        return false;
    }

    @Deprecated
    protected boolean getShowBackgroundImage() {
        return false;
    }

    public Navigator getNavigator() {
        return _navigator;
    }

    public boolean isActive() {
        return _isActive;
    }

    public void holdFocus() {

    }

    /**
     * True if a project sync is marked as started, or if the current project has finished loading
     * with zero rooms. Because && binds tighter than ||, a sync flag of false with a loaded
     * project of 0 rooms gives true, while a project that is still loading gives false.
     */
    protected boolean isEmptyProject() {
        Ln.d(TAG, new StringBuilder("isProjectSyncStarted ").append(_preferences.isProjectSyncStarted()).toString());
        Project currentProject = _navigator.getCurrentProject();
        return _preferences.isProjectSyncStarted() || currentProject != null && !currentProject.isLoading() && currentProject.numRooms() == 0;
    }

    /**
     * Ignored until the director has authenticated; otherwise it opens the lighting list with
     * CLEAR_TOP.
     */
    public void onLightsClicked(View v) {
        if (!_director.isAuthenticated()) {
            return;
        }
        Analytics.getInstance().logEvent(this, "COP - Lights");
        startImplicitActivity("com.galdetix.lightingandcomfort.LIGHTING_LIST_ACTIVITY", new int[]{
                Intent.FLAG_ACTIVITY_CLEAR_TOP});
    }

    /**
     * Plugins are told in list order; the loop stops at the first null entry.
     */
    protected void onNavigationButtonClicked(int viewId) {
        for (INavigationBar navBar : _navigationBarList) {
            if (navBar == null) break;
            navBar.OnNavigationButtonClicked(this, viewId);
        }
    }

    protected void onDirectorConnectFinished(boolean connected) {

    }

    @Override
    public void onNeutralButtonClicked(int buttonId) {
    }

    @Override
    public void onNegativeButtonClicked(int buttonId) {
        // RAS timeout "no": clears both flags, closes this activity and opens the systems list.
        switch (buttonId) {
            case RASTimeoutDialog.REQUEST_CODE:
                _displayTimeoutDialog = false;
                _displayTimeoutDialogIsShowing = false;
                finish();
                Intent intent = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            // Reconnect "cancel": stops the navigator's reconnect, drops any live or pending
            // connection and sends the user to the welcome flow.
            case ReconnectDialog.REQUEST_CODE:
                closeReconnectDialog();
                _navigator.cancelReconnect();
                if (_director.isConnected() || _director.isConnecting()) {
                    _director.disconnect();
                }
                showWelcomeScreen();
                break;
            // No-internet dialog: clears the flag so the next resume runs normally, then asks the
            // navigator to reconnect; control then falls into default, which only breaks.
            case NoInternetConnectionDialog.REQUEST_CODE:
                _showNoInternetConnectionDialog = false;
                //No intent, just reconnect
                _navigator.reconnect();
            default:
                break;
        }
    }

    @Override
    public void onPositiveButtonClicked(int buttonId) {
        switch (buttonId) {
            // RAS timeout "yes": clears the flags and reruns checkConnectionOnResume, which
            // restarts the timer, adds the listeners again and reconnects when a previous
            // connection exists.
            case RASTimeoutDialog.REQUEST_CODE:
                _displayTimeoutDialog = false;
                _displayTimeoutDialogIsShowing = false;
                checkConnectionOnResume();
                break;
            // The director update dialog's button ends the session in the same way as cancelling a
            // reconnect.
            case GeneralDialog.REQUEST_CODE:
                closeDirectorUpdateStartedDialog();
                _navigator.cancelReconnect();
                if (_director.isConnected() || _director.isConnecting()) {
                    _director.disconnect();
                }
                showWelcomeScreen();
                break;
            // Button id 555 ends the app's own process.
            case 555:
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case NoInternetConnectionDialog.REQUEST_CODE:
                _showNoInternetConnectionDialog = false;
                //Do nothing
            default:
                break;
        }
	}

    @Override
    public void onPause() {
        Ln.d(TAG, new StringBuilder("Pausing activity: ").append(this.getClassName()).toString());
        super.onPause();
        // The room listener is removed before the navigator is told about the pause, so paused
        // activities get no more room callbacks.
        Room currentRoom = _navigator.getCurrentRoom();
        if (currentRoom != null) {
            currentRoom.removeOnUpdateListener(_roomUpdateListener);
        }
        _navigator.activityPaused();
        _navigator.removeNavigatorListener(_navigatorListener);
        _director.removeDirectorListener(_directorListener);
        _isActive = false;
        try {
            unregisterReceiver(directorConnectReciever);
        } catch (Exception ex) {
            // Receiver was not registered.
        }
        eventTriggered("onPause");
        // Cancelling the timer keeps a paused activity from timing out, and stopVolumeRamp ends
        // any ramp whose key-up this activity will not receive.
        rasActivityTimer.cancel();
        stopVolumeRamp();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        showHideAnywhereButton();
        // Shows a timeout dialog that onFinish could not show while the activity was inactive; the
        // showing flag stops a duplicate.
        if (BaseNavigationActivity.this._displayTimeoutDialog && !BaseNavigationActivity.this._displayTimeoutDialogIsShowing) {
            BaseNavigationActivity.this._displayTimeoutDialogIsShowing = true;
            RASTimeoutDialog.show(this, getString(R.string.com_reconnect_anywhere_title), getString(R.string.com_reconnect_anywhere_message));
        }

        showRASDataCharges();
        eventTriggered( "onPostResume" );
    }

    @Override
    public void onResume() {
        Ln.d(TAG, new StringBuilder("Resuming activity: ").append(this.getClassName()).toString());
        super.onResume();
        // The receiver is registered before the early return below, so the unregister in onPause
        // always has a matching registration.
        IntentFilter filter = new IntentFilter("com.galdetix.event.DIRECTOR_CONNECTION_COMPLETED");
        registerReceiver(directorConnectReciever, filter);
        // In this class hasWhatsNewBeenViewed always returns true; a subclass that returns false
        // sends the user to the what's-new screen, skipping the rest of the resume steps,
        // including setting _isActive and starting the timer.
        if (!hasWhatsNewBeenViewed()) {
            startImplicitActivity("com.galdetix.app.activity.WHATS_NEW_ACTIVITY", new int[]{ Intent.FLAG_ACTIVITY_CLEAR_TOP });
            return;
        }
        if (_director.isConnected()) {
            closeReconnectDialog();
            // The project version is fetched again only when the app comes back from the
            // background, and the background flag is then cleared for the next time.
            if (AppUtil.hasApplicationBackgrounded(this)) {
                Ln.d("YYY", "Getting the latest project version");
                _director.sendCommand(CommandFactory.GetProjectVersionProvider.get());
            }
        }
        AppUtil.setHasApplicationBackgrounded(this, false);
        _isActive = true;
        _launchedScreensaver = false;
        _notificationManager.cancel(1);

        // While a timeout dialog is pending, the timer stays stopped so it cannot trigger again.
        if (!_displayTimeoutDialog) {
            rasActivityTimer.start();
        }
        Intent i = getIntent();
        // Data on the launch intent is cleared and stored back with setIntent, so a later resume
        // takes the welcome or connection branch instead of this one.
        if (i != null && i.getData() != null) {
            i.getData();
            i.setData(null);
            setIntent(i);
            checkConnectionOnResume();
        } else if (_navigator.displayWelcome()) {
            showWelcomeScreen();
        } else {
            checkConnectionOnResume();
        }

        // Called again here after the connection state may have changed; onPostResume calls it
        // once more.
        showHideAnywhereButton();

        eventTriggered("onResume");
    }

    protected boolean hasWhatsNewBeenViewed() {
        return true;
    }

    protected void showHideAnywhereButton() {

    }

    protected void showOrHideLogo() {

    }

    /**
     * Does nothing until the director is authenticated; the room selector then runs as a command
     * on the shared CommandFragment, using the project's access agent.
     */
    public void onRoomClicked(View v) {
        if (!_director.isAuthenticated()) {
            return;
        }
        Analytics.getInstance().logEvent(this, "COP - Room Selector");
        CommandFragment fragment = (CommandFragment)CommandFragment.getFragment(this);
        fragment.execute(new RoomSelectorCommand(fragment, _director.getProject().getAccessAgent()));
    }

    @Override
    public void onRoomSelected(Room room) {
        RoomSelectorFragment.removeRoomSelector(this);
        // Choosing the room that is already current only closes the selector; a new room becomes
        // current and the home activity opens on it with CLEAR_TOP.
        if (_navigator.getCurrentRoom() != room) {
            setCurrentRoom(room);
            Intent intent = new Intent();
            intent.putExtra("com.galdetix.ui.RoomId", room.getId());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(new ComponentName("com.galdetix.app", "com.galdetix.app.activity.HomeActivity"));
            startActivity(intent);
        }
    }

    @Override
    public void onRoomSelectorClosed() {
    }

    protected void onRoomDeviceListsReady(Room room) {

    }

    public void onZonesClicked(View v) {
        if (!_director.isAuthenticated()) {
            return;
        }
        startImplicitActivity("com.galdetix.listenandwatch.ZONES_LIST_ACTIVITY");
    }

    @Override
    protected Fragment createDebugSettingsFragment() {
        return new NavigatorDebugSettingsFragment();
    }

    @Override
    public void onBackPressed() {
        // Back is handled by a command built from the project's access agent; a
        // NullPointerException, for example when there is no project yet, is logged and the press
        // does nothing.
        try {
            CommandFragment fragment = (CommandFragment) CommandFragment.getFragment(this);
            fragment.execute(new C4BackButtonCommand(fragment, _director.getProject().getAccessAgent()));
        }catch (NullPointerException e) {
            Ln.e(TAG, "Access agent null pointer onBackPressed() " + e);
        }
    }

    /**
     * Moves _roomUpdateListener from the old room to the new one; the listener is added to
     * whatever room the navigator reports after enterRoom. Choosing the same room does nothing.
     */
    public void setCurrentRoom(Room room) {
        Room oldRoom = _navigator.getCurrentRoom();
        if (room != oldRoom) {
            if (oldRoom != null) {
                oldRoom.removeOnUpdateListener(_roomUpdateListener);
            }
            _navigator.enterRoom(room, _roomUpdateListener);
            _navigator.getCurrentRoom().addOnUpdateListener(_roomUpdateListener);
            updateRoomControls();
        }
    }

    /**
     * Only with true does the platform's default back handling run; the other back handlers send
     * commands instead of calling super.onBackPressed.
     */
    public void onNavBackClicked(boolean backPressed) {
        if (backPressed) {
            super.onBackPressed();
        }
    }

    public void onNavBackClicked(View v) {
        try{
            CommandFragment fragment = (CommandFragment) CommandFragment.getFragment(this);
            fragment.execute(new C4BackButtonCommand(fragment, _director.getProject().getAccessAgent()));
        }catch (NullPointerException e) {
            Ln.e(TAG, "Access agent null pointer onNavBackClicked() " + e);
        }
    }

    public void onNavHomeClicked(View v) {
        try{
            Analytics.getInstance().logEvent(this, "Header - 4 Button");
            CommandFragment fragment = (CommandFragment)CommandFragment.getFragment(this);
            fragment.execute(new C4HomeButtonCommand(fragment, _director.getProject().getAccessAgent()));
        }catch (NullPointerException e) {
            Ln.e(TAG, "Access agent null pointer onNavHomeClicked() " + e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.d(TAG, new StringBuilder("Creating activity: ").append(this.getClassName()).toString());
        setContentView(R.layout.com_nav_activity);
        _navHome = findViewById(R.id.nav_home);
        _navBack = findViewById(R.id.nav_back);
        _roomButton = findViewById(R.id.room_button);
        _roomText = (TextView) findViewById(R.id.room_text);
        _navZones = findViewById(R.id.nav_zones);
        _isActive = true;
        Intent intent = getIntent();
        // A NavigateTo extra is kept only when the activity was not launched from recent history,
        // so an old navigation is not replayed; the extra is removed so it is read once.
        if (intent != null && intent.hasExtra("NavigateTo") && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            _navigateToIntent = (Intent) intent.getExtras().get("NavigateTo");
            intent.removeExtra("NavigateTo");
            Ln.v(TAG, "Has NAVIGATE_EXTRA: " + _navigateToIntent);
        }
        if (intent != null && intent.hasExtra("com.galdetix.ui.ShowDataCharges")) {
            _showRASDataCharges = intent.getBooleanExtra("com.galdetix.ui.ShowDataCharges", false);
        }
        _navLayout = (RelativeLayout)findViewById(R.id.nav_layout);

        if(shouldRemoveContentInset()) {
            _navLayout.setPadding(0, 0, 0, 0);
        }

        // A subclass content view, if any, is placed between nav_toolbar and zones_toolbar; a null
        // view leaves the shell empty.
        _innerContentView = getInnerContentView();
        if (_innerContentView != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.nav_toolbar);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.zones_toolbar);
            _navLayout.addView(_innerContentView, layoutParams);
        }
        // Saved flags are restored before setupPlugins, and setupPlugins must run before
        // eventTriggered("onCreate") because that method loops over _navigationBarList.
        initializeRASTimer(savedInstanceState);
        showNoInternetConnectionDialog(savedInstanceState);
        setupPlugins();
        if (_navigator.getCurrentRoom() != null) {
            updateZonesIcon(_director.getZoneManager());
        }
        eventTriggered( "onCreate" );
        // The command fragment is looked up only on a fresh creation, not when the activity is
        // restored from saved state.
        if (savedInstanceState == null) {
            CommandFragment.getFragment(this);
        }

        setupNavLeftButtons();

        showHideAnywhereButton();

        // Subscribes this activity to zone changes; onDestroy removes the subscription.
        _director.getZoneManager().addOnUpdateListener(this);
    }

    protected void setupNavLeftButtons() {

    }

    private void showRASDataCharges() {
        if (BaseNavigationActivity.this._showRASDataCharges) {
            DataChargesDialog.maybeShow(this);
        }
    }

    /**
     * Restores the timeout dialog flags after recreation; a fresh start clears both.
     */
    private void initializeRASTimer(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            _displayTimeoutDialog = savedInstanceState.getBoolean(RAS_TIMEOUT_DIALOG_VISIBILITY, false);
            _displayTimeoutDialogIsShowing = savedInstanceState.getBoolean(RAS_TIMEOUT_DIALOG_IS_SHOWING, false);
        } else {
            _displayTimeoutDialog = false;
            _displayTimeoutDialogIsShowing = false;
        }
    }

    /**
     * The subclass content placed in the shell in onCreate; it may be null.
     */
    protected abstract View getInnerContentView();

    /**
     * Both outcomes remove the ShowDataCharges extra, so a later onCreate from the same intent
     * does not ask again.
     */
    @Override
    public void onDataChargesSuccess() {
        _showRASDataCharges = false;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("com.galdetix.ui.ShowDataCharges")) {
            intent.removeExtra("com.galdetix.ui.ShowDataCharges");
        }
    }

    @Override
    public void onDataChargesFailure() {
        _showRASDataCharges = false;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("com.galdetix.ui.ShowDataCharges")) {
            intent.removeExtra("com.galdetix.ui.ShowDataCharges");
        }
        // Declining charges ends the session: the connection is dropped, the last system
        // connection is cleared, and the systems list opens with CLEAR_TOP.
        if (_director.isConnected() || _director.isConnecting()) {
            _director.disconnect();
        }
        _preferences.setLastSystemConnection(null);
        Intent systemsIntent = new Intent(Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI);
        systemsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(systemsIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These three flags are what initializeRASTimer and showNoInternetConnectionDialog read
        // back in onCreate.
        outState.putBoolean(RAS_TIMEOUT_DIALOG_VISIBILITY, _displayTimeoutDialog);
        outState.putBoolean(NO_INTERNET_CONNECTION_DIALOG_VISIBILITY, _showNoInternetConnectionDialog);
        outState.putBoolean(RAS_TIMEOUT_DIALOG_IS_SHOWING, _displayTimeoutDialogIsShowing);
        super.onSaveInstanceState(outState);
    }

    private void showNoInternetConnectionDialog(Bundle savedInstanceState) {
        // False on a fresh start; after recreation, it takes the value saved in the bundle.
        _showNoInternetConnectionDialog = savedInstanceState != null && savedInstanceState.getBoolean(NO_INTERNET_CONNECTION_DIALOG_VISIBILITY, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Ln.d(TAG, new StringBuilder("Starting activity: ").append(this.getClassName()).toString());
        eventTriggered("onStart");
    }

	@Override
	public void onStop() {
		Ln.d(TAG, new StringBuilder("Stopping activity: ").append(this.getClassName()).toString());
		super.onStop();
        eventTriggered( "onStop" );
	}

    @Override
    public void onDestroy() {
        Ln.d(TAG, new StringBuilder("Destroying activity: ").append(this.getClassName()).toString());
        // _navLayout is set to null and the activity marked inactive before super.onDestroy;
        // dedicated mode is then left and the zone listener removed.
        _navLayout = null;
        _isActive = false;
        super.onDestroy();
        if (_preferences.isInDedicatedMode()) {
            exitDedicatedMode();
        }

        if (_director != null && _director.getZoneManager() != null) {
            _director.getZoneManager().removeOnUpdateListener(this);
        }

        eventTriggered("onDestroy");

    }

    /**
     * The lists are created only if null, then the navigation-bar plugins are loaded into them.
     */
    private void setupPlugins() {
        if (_navigationBarList == null) {
            _navigationBarList = new ArrayList<INavigationBar>();
        }
        if (_roomUpdateListenerList == null) {
            _roomUpdateListenerList = new ArrayList<Room.OnRoomUpdateListener>();
        }
        setupNavigationBarPlugin();
    }

	private void setupNavigationBarPlugin() {
        // Each entry of navigation_bar_references is a class name loaded with its no-argument
        // constructor; any failure, such as a missing class, a failed cast or no usable
        // constructor, is logged at debug level and that entry is skipped, so the rest still load.
        final String[] pluginReferences = getResources().getStringArray(R.array.navigation_bar_references);
        for (String reference : pluginReferences) {
            try {
                Class cls = Class.forName(reference);
                if (cls != null) {
                    INavigationBar navBar = (INavigationBar)cls.newInstance();
                    _navigationBarList.add(navBar);
                    if (navBar instanceof Room.OnRoomUpdateListener) {
                        _roomUpdateListenerList.add((Room.OnRoomUpdateListener)navBar);
                    }
                }
            } catch (Exception ex) {
                Ln.d(TAG, ex.toString());
            }
        }
    }

    /**
     * Maps a lifecycle name to the matching plugin callback; a name not listed here calls nothing.
     */
    private void eventTriggered(String trigger) {
        for (INavigationBar navBar : _navigationBarList) {
            if (navBar == null) break;
            if (trigger.equals("onCreate")) {
                navBar.onActivityCreated(this);
            } else if (trigger.equals("onStart")) {
                navBar.onActivityStarted(this);
            } else if (trigger.equals("onResume")) {
                navBar.onActivityResumed(this);
            } else if (trigger.equals("onPause")) {
                navBar.onActivityPaused(this);
            } else if (trigger.equals("onStop")) {
                navBar.onActivityStopped(this);
            } else if (trigger.equals("onDestroy")) {
                navBar.onActivityDestroyed(this);
            } else if (trigger.equals("onPostResume")) {
                navBar.onActivityPostResume(this);
            }
        }
    }

    /**
     * Only three room events reach plugins; the room argument is not passed on.
     */
    private void roomEventTriggered(String trigger, Room room) {
        for (INavigationBar navBar : _navigationBarList) {
            if (navBar == null) break;
            if (trigger.equals("onRoomChanged")) {
                navBar.onRoomChanged(this);
            } else if (trigger.equals("onRoomVolumeInfoChanged")) {
                navBar.onRoomVolumeInfoChanged(this);
            } else if (trigger.equals("onRoomCurrentVolumeChanged")) {
                navBar.onRoomCurrentVolumeChanged(this);
            }
        }
    }

    protected boolean shouldRemoveContentInset() {
        return false;
    }

    /**
     * The room name is set only when a current room exists, but updateUI always runs to enable or
     * disable the shell by authentication state.
     */
    protected void updateRoomControls() {
        Location currentRoom = _navigator.getCurrentRoom();
        Ln.v(TAG, "Update room controls - currentRoom:" + currentRoom);
        if (currentRoom != null) {
            _roomText.setText(currentRoom.getName());
        }
        updateUI();
    }

    protected void updateCameraControls() {
        // Overrideable in child classes
    }

    @SuppressWarnings("deprecation")
    protected void updateRoomVolumeControls(boolean updateFromBroadcast) {
    }

    protected void updateRoomSecurityControls() {
        // Overrideable in child classes
    }

    protected void updateRoomMediaControls() {

    }

    protected void updateRoomWatchControls() {
        // Overrideable in child classes
    }

    protected void updateRoomListenControls() {
        // Overrideable in child classes
    }

    protected void updateRoomMoreControls() {
        // Overrideable in child classes
    }

    protected void updateRoomLightControls() {
        // Overrideable in child classes
    }

    protected void updateRoomComfortControls() {
        // Overrideable in child classes
    }

    /**
     * Adds the room listener to the current room before the controls are refreshed.
     */
    protected void updateCurrentRoom() {
        Room currentRoom = _navigator.getCurrentRoom();
        if (currentRoom != null) {
            currentRoom.addOnUpdateListener(_roomUpdateListener);
        }
        updateRoomControls();
    }

    protected void showReconnectDialog() {
        // Shown only when not connected, with the last system's display name or an empty title;
        // the screen is kept on and the PIN lock is shown if needed.
        if (!_director.isConnected()) {
            Ln.d(TAG, "Show reconnect dialog");
            Control4System system = _preferences.getLastSystemConnection(getContentResolver());
            ReconnectDialog.show(this, system != null ? system.getDisplayName() : "");
            startWakeLock();
            PinCodeLock.showIfNeeded(this);
        }
    }

    protected void startWakeLock() {
        if (!mTurnOnWake) {
            // If the window already has FLAG_KEEP_SCREEN_ON, mTurnOnWake stays false and nothing
            // is added; if it does not, the flag is added and mTurnOnWake records that it was this
            // method that set it.
            mTurnOnWake = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
            if (mTurnOnWake) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    protected void releaseWakeLock() {
        if (mTurnOnWake) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mTurnOnWake = false;
        }
    }

    /**
     * Closing the reconnect dialog also drops the keep-screen-on flag that showReconnectDialog may
     * have added.
     */
    protected void closeReconnectDialog() {
        Ln.d(TAG, "Close reconnect dialog");
        ReconnectDialog.hide(this);
        releaseWakeLock();
    }

    protected void closeDirectorUpdateStartedDialog() {
    	Ln.d(TAG, "Close director update started dialog");
        GeneralDialog.hide(this);
    }

    /**
     * After a connect, the empty-project check runs, the inactivity timer starts again, and a
     * pending NavigateTo intent is started once and cleared.
     */
    protected void onDirectorConnected() {
        Ln.v(TAG, "onDirectorConnected called for: " + this);
        checkForEmptyProject();
        rasActivityTimer.start();
        showHideAnywhereButton();
        if (_navigateToIntent != null) {
            Ln.d(TAG, new StringBuilder("Navigating to: ").append(_navigateToIntent.toString()).toString());
            startActivity(_navigateToIntent);
            _navigateToIntent = null;
        }
    }

	protected void onDirectorDisconnected() {
		Ln.v(TAG, "onDirectorDisconnected called for: " + this);
        showHideAnywhereButton();
	}

    public void onTimeoutConnect() {

    }

    public void onTimeoutDisconnect() {

    }

    protected void checkForEmptyProject() {
        // Runs only when connected, not still connecting and authenticated; the UI runnable checks
        // again that the project has finished loading and the director is enabled before it starts
        // ConfigActivity with force_update and ShowDataCharges.
        if (_director.isConnected() && !_director.isConnecting() && _director.isAuthenticated()) {
            Ln.d(TAG, "Checking for empty project");
            if (isEmptyProject()) {
                Ln.i(TAG, "Project sync was not completed. Forcing a sync");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Project currentProject = _navigator.getCurrentProject();
                        if (currentProject != null && !currentProject.isLoading() && _director.getIsEnabled()) {
                            Intent intent = new Intent();
                            intent.putExtra("force_update", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("com.galdetix.ui.ShowDataCharges", true);
                            intent.setComponent(new ComponentName("com.galdetix.app",
                                    "com.galdetix.app.activity.ConfigActivity"));
                            BaseNavigationActivity.this.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    protected void enterDedicatedMode() {
        if (!_inDedicatedMode) {
            // Dedicated mode is not entered for RAS connections; when there is no director, it is
            // entered.
            if (_director == null || !_director.isRASConnection()) {
                _inDedicatedMode = true;
                Ln.d(TAG, "enterDedicatedMode", new Object[0]);
                if (_keyguardLock == null) {
                    Ln.d(TAG, "Disabling keyguard lock");
                    _keyguardLock = _keyguardManager.newKeyguardLock("Control4.MyHome");
                    _keyguardLock.disableKeyguard();
                }

                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                // The screen-off receiver is registered only here, and exitDedicatedMode
                // unregisters it.
                registerReceiver(_screenOffReceiver, filter);
            }
        }

    }

    protected void exitDedicatedMode() {
        // Does nothing unless this instance entered dedicated mode; the static keyguard lock is
        // re-enabled and cleared.
        if (!_inDedicatedMode) {
            return;
        }
        Ln.d(TAG, "exitDedicatedMode", new Object[0]);
        if (_keyguardLock != null) {
            Ln.d(TAG, "Enabling keyguard lock");
            _keyguardLock.reenableKeyguard();
            _keyguardLock = null;
        }
        try {
            unregisterReceiver(_screenOffReceiver);
        } catch (IllegalArgumentException ex) {
            // Screen off receiver was not registered.
        }
        _inDedicatedMode = false;
    }

    private void checkConnectionOnResume() {

        // Dedicated mode follows the stored preference on every connection check, before the
        // listeners are added.
        if (_preferences.isInDedicatedMode()) {
            enterDedicatedMode();
        } else {
            exitDedicatedMode();
        }
        updateCurrentRoom();


        // A pending timeout dialog stops the whole check here, before any listener is added, so
        // nothing reconnects until the user answers the dialog.
        if (_displayTimeoutDialog) {
            return;
        } else {
            rasActivityTimer.start();
        }
        if (_showNoInternetConnectionDialog) {
            return;
        }
        // The navigator is told about the resume and both listeners are added here; onPause
        // reverses all three steps.
        _navigator.activityResumed();
        _navigator.addNavigatorListener(_navigatorListener);
        _director.addDirectorListener(_directorListener);
        // When connected, a pending NavigateTo intent comes first; otherwise the project check
        // runs and the weather is requested for an open system. When not connected, the order is:
        // show the reconnect dialog if a reconnect is already running, else reconnect to a
        // previous system, else show the welcome screen.
        if (_director.isConnected()) {
            if (_navigateToIntent != null) {
                Ln.d(TAG, new StringBuilder("Navigating to: ").append(_navigateToIntent.toString()).toString());
                startActivity(_navigateToIntent);
                _navigateToIntent = null;
            } else {
                checkForEmptyProject();
                if (_director.getOpenSystem() != null) {
                    rasActivityTimer.start();
                    requestWeather();
                }
            }
        } else if (_navigator.isReconnecting()) {
            Ln.v(TAG, "In reconnect, showing reconnect dialog");
            showReconnectDialog();
        } else if (_director.isPreviousToConnectTo()) {
            Ln.v(TAG, "Has previous connection, reconnecting");
            if (_displayTimeoutDialog) {
                return;
            }
            _navigator.reconnect();
        } else {
            Ln.v(TAG, "No previous connection, showing welcome screen");
            showWelcomeScreen();
        }

        updateRoomMediaControls();
    }

    protected void requestWeather() {
        // Overrideable in child classes
    }

    /**
     * The very first time, this clears show_welcome_screen and opens the welcome activity without
     * finishing. After that, it opens welcome if no systems are stored, or otherwise the systems
     * list in a cleared task, and finishes this activity in both cases.
     */
    public void showWelcomeScreen() {
        Ln.d( TAG, "show welcome screen" );
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        if( pref.getBoolean( "show_welcome_screen", true ) ) {
            pref.edit().putBoolean( "show_welcome_screen", false ).apply();
            navigateToWelcomeActivity();
        } else {
            // Without stored systems go to the welcome activity, otherwise to the systems list
            boolean isEmptyDb = HomeControlProvider.isDatabaseSystemsEmpty(this.getContentResolver());
            if( isEmptyDb ) {
                navigateToWelcomeActivity();
            } else {
                Intent intent = new Intent( Intent.ACTION_VIEW, HomeControlContract.Systems.CONTENT_URI );
                intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME );
                startActivity( intent );
            }
            finish();
        }
    }

    private void navigateToWelcomeActivity() {
        startActivity( new Intent().setComponent( new ComponentName( "com.galdetix.app", "com.galdetix.app.activity.WelcomeActivity" ) ) );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // With no current room, false is returned so the key is not handled here. During a ramp,
        // every key down, including auto-repeats, is consumed so the ramp is not restarted.
        Room currentRoom = _navigator.getCurrentRoom();
        if (currentRoom == null) {
            return false;
        }
        if (mIsRamping) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Any earlier ramp callback is removed, one pulse is sent at once, and the ramp
                // starts 500 ms later if the key is still held.
                mVolumeUpHandler.removeCallbacks(mVolumeUpRunnable);
                currentRoom.pulseVolumeUp();
                mIsRamping = true;
                mRampingUp = true;
                mVolumeUpHandler.postDelayed(mVolumeUpRunnable, 500);
                return true; // consume, so system volume is not changed

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mVolumeDownHandler.removeCallbacks(mVolumeDownRunnable);
                currentRoom.pulseVolumeDown();
                mIsRamping = true;
                mRampingUp = false;
                mVolumeDownHandler.postDelayed(mVolumeDownRunnable, 500);
                return true; // consume, so system volume is not changed

            default:
                break;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        // Any key up ends the ramp; the direction passed to stopChangingVolume comes from the key
        // that was released.
        mIsRamping = false;
        Room currentRoom = _navigator.getCurrentRoom();
        mVolumeUpHandler.removeCallbacks(mVolumeUpRunnable);
        mVolumeDownHandler.removeCallbacks(mVolumeDownRunnable);
        if(mIsRunning && currentRoom != null){
            currentRoom.stopChangingVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP);
        }
        mIsRunning = false;
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus can stop the key-up from arriving, so the ramp is stopped here.
        if (!hasFocus) {
            stopVolumeRamp();
        }
    }

    /**
     * Same teardown as onKeyUp but without a key code, so the direction comes from mRampingUp.
     */
    private void stopVolumeRamp() {
        mIsRamping = false;
        mVolumeUpHandler.removeCallbacks(mVolumeUpRunnable);
        mVolumeDownHandler.removeCallbacks(mVolumeDownRunnable);
        Room currentRoom = _navigator.getCurrentRoom();
        if (mIsRunning && currentRoom != null) {
            currentRoom.stopChangingVolume(mRampingUp);
        }
        mIsRunning = false;
    }

    /**
     * Override to handle room key commands.
     * @param command the room key command information
     * @return true if the command was handled
     */
    public boolean onRoomKeyCommand(RoomKeyCommand.Command command) {
        return false;
    }

    /**
     * Each touch or key resets the five-minute countdown, whatever the timeout flags are.
     */
    public void onUserInteraction() {
        super.onUserInteraction();
        Log.d(TAG, "Reseting timeout timer");
        rasActivityTimer.cancel();
        rasActivityTimer.start();
    }

    protected void releaseFocusHold() {

    }

    /**
     * Stretches the content from below nav_toolbar to the bottom of the parent, covering the space
     * for the zones toolbar; _innerContentView must not be null.
     */
    protected void hideZonesToolbar() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.nav_toolbar);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        _innerContentView.setLayoutParams(layoutParams);
    }

    protected void enableUI(boolean enable) {
        Room room = _navigator.getCurrentRoom();
        _roomText.setEnabled(enable);

        // The volume drawable is shown as enabled only when the UI is enabled and the current room
        // is powered on; with no room, it is shown as disabled.
        boolean volumeEnabled = enable && (room != null && room.isPowerOn());
        UiUtils.adjustAlphaForDrawable(this, R.drawable.nav_btn_volume, volumeEnabled);

        _navHome.setEnabled(enable);
        if (_navZones != null) {
            _navZones.setEnabled(enable);
        }
    }

    protected void updateUI() {
        try {
            // Any exception from the authentication check or from enableUI is logged, so a view
            // that is not ready does not crash the UI update.
            if (_director.isAuthenticated()) {
                enableUI(true);
            } else {
                enableUI(false);
            }
        }catch (Exception ex) {
            Ln.e(TAG, ex.toString());
        }
    }

    @Override
    public void onZonesUpdated(final ZoneManager zoneMgr) {
        // Zone updates may come from another thread, so the icon change runs on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateZonesIcon(zoneMgr);
            }
        });
    }

    private void updateZonesIcon(ZoneManager zoneMgr) {
        if (_navZones == null) {
            return;
        }
        // The zones icon shows only when at least one zone exists and no tracked fragment is
        // visible; for example, 3 zones with a tracked fragment visible gives GONE, and 0 zones
        // always gives GONE.
        if (!ZoneFragmentVerifier.instance().isFragmentActive(this) && zoneMgr.numZones() > 0) {
            _navZones.setVisibility(View.VISIBLE);
        } else {
            _navZones.setVisibility(View.GONE);
        }
    }

    /**
     * One instance per process, created on first call to instance(); its tags are shared by every
     * activity that checks zone visibility.
     */
    public static class ZoneFragmentVerifier {
        // Tracks fragment tags whose visibility hides the zones icon.

        ArrayList<String> tags = new ArrayList<String>();
        private static ZoneFragmentVerifier instance;

        public static ZoneFragmentVerifier instance() {
            if (instance == null) {
                instance = new ZoneFragmentVerifier();
            }
            return instance;
        }

        /**
         * Each tag is looked up in both the framework and the support fragment manager; a visible
         * fragment under that tag in either one counts as active.
         */
        private boolean isFragmentActive(BaseNavigationActivity bna) {
            FragmentManager fm = bna.getFragmentManager();
            android.support.v4.app.FragmentManager supportFm = bna.getSupportFragmentManager();
            for (String tag : tags) {
                android.app.Fragment fragment = fm.findFragmentByTag(tag);
                Fragment supportFragment = supportFm.findFragmentByTag(tag);
                if (fragment != null && fragment.isVisible() || (supportFragment != null && supportFragment.isVisible())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds a tag to the list to check if the fragment is visible.
         * @param tag The fragment's tag.
         */
        public void addTag(String tag) {
            // A tag already in the list is not added again, so each tag is checked once.
            if (tags.contains(tag)) {
                return;
            }
            tags.add(tag);
        }
    }

}

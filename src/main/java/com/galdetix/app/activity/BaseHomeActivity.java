/*
 * Runs the home screen, which holds a swappable central menu view, four corner custom-button views
 * with popups, a status line, a progress bar and a watermark, all driven by the navigator's
 * current room. Room changes arrive through updateRoomControls, which calls verifyLayoutMode, the
 * home, media and custom button updates, then findNavigatorDevice, and finally updates the
 * progress bar and module service check. The layout mode comes from preferences on mobile and from
 * the navigator device otherwise, and verifyLayoutMode swaps the menu view in place when that mode
 * changes. onResume attaches a status listener to the navigator device and registers a bus
 * subscriber, and onPause removes both; both post their work to the UI thread. The fields
 * _hiddenButton, _focusHoldingView and lastFocusWhileBusy carry state between popup clicks, their
 * dismissals and later room refreshes.
 */
package com.galdetix.app.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import com.galdetix.android.theme.ThemeUtils;
import com.galdetix.android.wallpaper.util.WallpaperUtils;
import com.galdetix.app.R;
import com.galdetix.app.component.BaseHomeMenuLayout;
import com.galdetix.app.component.CustomButtonWindow;
import com.galdetix.app.service.ModuleProcessService;
import com.galdetix.bus.BusProvider;
import com.galdetix.commonui.accessagent.SettingsActivityCommand;
import com.galdetix.commonui.activity.C4BaseActivity;
import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.fragment.CommandFragment;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.CustomButtonScreen;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.Project;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.AccessAgent;
import com.galdetix.director.device.Control4Navigator;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.security.activity.SecurityListActivity;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

import roboguice.inject.InjectExtra;

public class BaseHomeActivity extends NavigationActivity {

    /**
     * Tag passed to every log call in this class.
     */
    protected static final String TAG = "HomeActivity";

    /**
     * Boolean intent extra that, when true, makes onDestroy skip the navigator shutdown; it is
     * read in onCreate and onNewIntent.
     */
    public static final String UNDER_TEST_KEY = "com.galdetix.test.underTest";
    /**
     * Static, so all instances share it, and each onCreate or onNewIntent overwrites it.
     */
    private static boolean UNDER_TEST;

    /**
     * Central home menu; verifyLayoutMode can replace this view, so code must read the field again
     * instead of keeping an older reference.
     */
    protected BaseHomeMenuLayout mCOPLayout;
    /**
     * The four corner buttons map to custom button screens 1 to 4 of the current room in
     * updateCustomButtons.
     */
    protected Button _topLeftButton;
    protected Button _topRightButton;
    protected Button _bottomLeftButton;
    protected Button _bottomRightButton;

    /**
     * Holds focus while a corner popup is open: it is made focusable and focused before the
     * pressed button goes GONE, and made unfocusable again on dismiss.
     */
    private View _focusHoldingView;
    /**
     * The corner button currently hidden behind an open popup, or null; updateCustomButtons keeps
     * this button GONE even when its screen exists.
     */
    private Button _hiddenButton;
    /**
     * The left popup serves the top-left and bottom-left buttons, and the right popup serves the
     * two right-hand buttons.
     */
    private CustomButtonWindow _customButtonPopupLeft;
    private CustomButtonWindow _customButtonPopupRight;
    private ProgressBar _progressBar;
    private TextView _statusMessage;
    private ImageView _watermark;
    /**
     * Starts at 1, which verifyLayoutMode treats as the circle layout, so a first check that also
     * yields 1 swaps nothing and keeps the inflated layout.
     */
    protected int _layoutMode = 1;

    /**
     * Listen or watch view that had focus but was no longer visible while the room was busy;
     * reinstateFocusIfNecessary consumes it.
     */
    private View lastFocusWhileBusy = null;

    /**
     * Allocated on the first switch to the circle layout in verifyLayoutMode; protected so
     * subclasses can reach it.
     */
    protected Rect tempRect;

    /**
     * Optional extra, so this stays null when the launch intent has no room id; onCreate and
     * checkForRoomId select the room from it.
     */
    @InjectExtra(value = "com.galdetix.ui.RoomId", optional = true)
    @Nullable
    private Integer _roomId;

    /**
     * Each callback posts its work with runOnUiThread, so the status TextView is only touched on
     * the UI thread, whatever thread makes the call.
     */
    private final Control4Navigator.StatusNotificationListener _statusListener = new Control4Navigator.StatusNotificationListener()
    {

        @Override
        public void hideMessage()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideStatusMessage();
                }
            });
        }

        @Override
        public void showMessage(final String message)
        {
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    showStatusMessage(message);
                }
            });
        }
    };

    /**
     * Registered on the bus in onResume and unregistered in onPause; a navigator layout change
     * re-runs verifyLayoutMode on the UI thread.
     */
    private Object _busListener = new Object() {
        @Subscribe
        public void onNavigatorLayoutChanged(Control4Navigator.NavigatorLayoutChangedEvent event)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    verifyLayoutMode();
                }
            });
        }
    };

    /**
     * Attaches the status listener to the project's navigator device and shows its last message;
     * nothing happens when there is no project or device, and showStatusMessage needs that last
     * message to be non-null.
     */
    private void findNavigatorDevice() {
        Project project = _navigator.getCurrentProject();
        if (project != null)
        {
            Control4Navigator nav = project.peekNavigatorDevice();
            if (nav != null)
            {
                nav.setStatusNotificationListener(_statusListener);
                showStatusMessage(nav.getLastStatusMessage());
            }
        }
    }

    /**
     * Restores focus once the room is no longer busy: a remembered view that is visible again gets
     * focus back, otherwise the menu takes focus unless it already has it.
     */
    private void reinstateFocusIfNecessary()
    {
        if (lastFocusWhileBusy != null)
        {
            if (lastFocusWhileBusy.getVisibility() == View.VISIBLE)
            {
                lastFocusWhileBusy.requestFocus();
            }
            else
            {
                if (!mCOPLayout.hasFocus())
                {
                    mCOPLayout.requestFocus();
                }
            }
            // Cleared so each remembered focus is restored at most once.
            lastFocusWhileBusy = null;
        }
        // Runs whether or not anything was remembered: when the screen is on and nothing has
        // focus, the menu takes it.
        if (UiUtils.isOnScreen() && getCurrentFocus() == null)
        {
            mCOPLayout.requestFocus();
        }
    }

    /**
     * Starts the module service only when modules are supported and the director project has UI
     * button proxies; it is checked on every updateRoomControls call.
     */
    private void startModuleService()
    {
        if (UiUtils.supportsModules())
        {
            DirectorProject project = _director.getProject();
            if (project != null && project.hasUIButtonProxies())
            {
                startService(ModuleProcessService.getIntent(this));
            }
        }
    }

    /**
     * Binds custom button screens 1 to 4 of the current room to the four corner buttons, setting
     * visibility first and then the text and a click listener that replaces any earlier one. When
     * there is no current room, nothing changes and the buttons keep their previous state. A
     * button whose screen is missing is set GONE and keeps its old listener.
     */
    private void updateCustomButtons() {
        Room room = _navigator.getCurrentRoom();
        Ln.v(TAG, "updateCustomButtons  currentRoom: " + room);
        if (room != null) {
            final CustomButtonScreen buttonScreen1 = room.customButtonScreenWithID(1);
            final CustomButtonScreen buttonScreen2 = room.customButtonScreenWithID(2);
            final CustomButtonScreen buttonScreen3 = room.customButtonScreenWithID(3);
            final CustomButtonScreen buttonScreen4 = room.customButtonScreenWithID(4);

            // A button shows only when its screen exists and it is not the one hidden by an open
            // popup; for example, while the top-left popup is open _hiddenButton is
            // _topLeftButton, so a refresh keeps it GONE although screen 1 exists.
            _topLeftButton.setVisibility(buttonScreen1 != null && _topLeftButton != _hiddenButton ? View.VISIBLE : View.GONE);
            _topRightButton.setVisibility(buttonScreen2 != null && _topRightButton != _hiddenButton ? View.VISIBLE : View.GONE);
            _bottomLeftButton.setVisibility(buttonScreen3 != null && _bottomLeftButton != _hiddenButton ? View.VISIBLE : View.GONE);
            _bottomRightButton.setVisibility(buttonScreen4 != null && _bottomRightButton != _hiddenButton ? View.VISIBLE : View.GONE);

            if (buttonScreen1 != null) {
                Ln.v(TAG, "Showing Screen 1 for current Room with name: " + buttonScreen1.getScreenName());
                _topLeftButton.setText(buttonScreen1.getScreenName());
                _topLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Focus moves to the holder before the button is hidden, so focus has a
                        // known target once the focused button goes GONE.
                        if (_focusHoldingView != null) {
                            _focusHoldingView.setFocusable(true);
                            _focusHoldingView.requestFocus();
                        }
                        // Marked as hidden before it is hidden, so any updateCustomButtons call
                        // while the popup is open keeps it GONE.
                        _hiddenButton = _topLeftButton;
                        _topLeftButton.setVisibility(View.GONE);
                        // The popup is anchored at the button, and its dismiss listener undoes
                        // each step: it clears _hiddenButton, shows the button, returns focus to
                        // it and makes the holder unfocusable again.
                        _customButtonPopupLeft.show(_topLeftButton, buttonScreen1, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                _hiddenButton = null;
                                _topLeftButton.setVisibility(View.VISIBLE);
                                _topLeftButton.requestFocus();
                                if (_focusHoldingView != null) {
                                    _focusHoldingView.setFocusable(false);
                                }
                            }
                        });
                    }
                });
            }

            if (buttonScreen2 != null) {
                Ln.v(TAG, "Showing Screen 2 for current Room with name: " + buttonScreen2.getScreenName());
                // Same sequence as the top-left button, using the right-hand popup with screen 2.
                _topRightButton.setText(buttonScreen2.getScreenName());
                _topRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_focusHoldingView != null) {
                            _focusHoldingView.setFocusable(true);
                            _focusHoldingView.requestFocus();
                        }
                        _hiddenButton = _topRightButton;
                        _topRightButton.setVisibility(View.GONE);
                        _customButtonPopupRight.show(_topRightButton, buttonScreen2, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                _hiddenButton = null;
                                _topRightButton.setVisibility(View.VISIBLE);
                                _topRightButton.requestFocus();
                                if (_focusHoldingView != null) {
                                    _focusHoldingView.setFocusable(false);
                                }
                            }
                        });
                    }
                });
            }

            if (buttonScreen3 != null) {
                Ln.v(TAG, "Showing Screen 3 for current Room with name: " + buttonScreen3.getScreenName());
                // Same sequence as the top-left button, sharing the left popup, with screen 3.
                _bottomLeftButton.setText(buttonScreen3.getScreenName());
                _bottomLeftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_focusHoldingView != null) {
                            _focusHoldingView.setFocusable(true);
                            _focusHoldingView.requestFocus();
                        }
                        _hiddenButton = _bottomLeftButton;
                        _bottomLeftButton.setVisibility(View.GONE);
                        _customButtonPopupLeft.show(_bottomLeftButton, buttonScreen3, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                _hiddenButton = null;
                                _bottomLeftButton.setVisibility(View.VISIBLE);
                                _bottomLeftButton.requestFocus();
                                if (_focusHoldingView != null) {
                                    _focusHoldingView.setFocusable(false);
                                }
                            }
                        });
                    }
                });
            }

            if (buttonScreen4 != null) {
                Ln.v(TAG, "Showing Screen 4 for current Room with name: " + buttonScreen4.getScreenName());
                // Same sequence as the top-left button, sharing the right popup, with screen 4.
                _bottomRightButton.setText(buttonScreen4.getScreenName());
                _bottomRightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_focusHoldingView != null) {
                            _focusHoldingView.setFocusable(true);
                            _focusHoldingView.requestFocus();
                        }
                        _hiddenButton = _bottomRightButton;
                        _bottomRightButton.setVisibility(View.GONE);
                        _customButtonPopupRight.show(_bottomRightButton, buttonScreen4, new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                _hiddenButton = null;
                                _bottomRightButton.setVisibility(View.VISIBLE);
                                _bottomRightButton.requestFocus();
                                if (_focusHoldingView != null) {
                                    _focusHoldingView.setFocusable(false);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the menu when the room's listen or watch availability differs from what the menu
     * currently contains, but only while the room is not busy. While it is busy, a focused listen
     * or watch view that is no longer visible is remembered so focus can be restored after the
     * rebuild.
     */
    private void updateMediaButtons()
    {
        Room room = _navigator.getCurrentRoom();
        if (room != null) {
            View listenMenu = findViewById(R.id.listen);
            View watchMenu = findViewById(R.id.watch);
            // Whether the menu holds a listen or watch view is taken from findViewById returning
            // non-null.
            boolean containsListenMenu = (listenMenu != null) ? true : false;
            boolean containsWatchMenu = (watchMenu != null) ? true : false;
            View currentFocus = getCurrentFocus();
            // A mismatch means the menu is stale; for example, the room now reports hasListen true
            // but no R.id.listen view is found.
            if (containsListenMenu != room.hasListen() || containsWatchMenu != room.hasWatch())
            {
                if (!room.isBusy())
                {
                    mCOPLayout.onCurrentRoomDevicesLoaded(_navigator.getCurrentProject());
                    reinstateFocusIfNecessary();
                }
                else
                {
                    if (UiUtils.isOnScreen())
                    {
                        // Only a focused view that is no longer visible and is the listen or watch
                        // view gets remembered; other focus is left alone.
                        if (currentFocus != null && currentFocus.getVisibility() != View.VISIBLE)
                        {
                            if (currentFocus == watchMenu || currentFocus == listenMenu)
                            {
                                lastFocusWhileBusy = currentFocus;
                            }
                        }
                    }
                }
            }
            else if (!room.isBusy())
            {
                // No mismatch and not busy: focus remembered during an earlier busy period is
                // still restored.
                reinstateFocusIfNecessary();
            }
        }
    }

    /**
     * A room id in the given intent replaces the injected one, and -1 means absent; the room is
     * then selected only when the current project has a room with that id.
     */
    protected void checkForRoomId(Intent intent)
    {
        int idFromIntent = intent.getIntExtra("com.galdetix.ui.RoomId", -1);
        if (idFromIntent != -1) {
            _roomId = idFromIntent;
        }
        if (_roomId != null) {
            Ln.d(TAG, "Room id passed to activity:" + _roomId);
            Project project = _navigator.getCurrentProject();
            if(project != null) {
                Room room = project.roomWithID(_roomId);
                if(room != null)
                    setCurrentRoom(room);
            }
        }
    }

    @Override
    protected View getInnerContentView()
    {
        // Provides the home layout as this activity's inner content, inflated without a parent
        // view.
        return  _layoutInflater.inflate(R.layout.home_activity_home, null);
    }

    /**
     * Clears the text and removes the view from the layout.
     */
    public void hideStatusMessage()
    {
        _statusMessage.setText("");
        _statusMessage.setVisibility(View.GONE);
    }

    /**
     * Returns the current project's navigator device, or null when there is no project or no
     * device, logging each step.
     */
    protected Control4Navigator localfindnav()
    {
        Project proj = _navigator.getCurrentProject();
        Control4Navigator nav = null;
        Ln.d(TAG, "Could we find the Project (should not be null)? " + proj);
        Ln.d(TAG, "Our navigator id: " + (proj != null ? proj.getNavigatorId() : -1));
        if (proj != null)
        {
            nav = proj.peekNavigatorDevice();
        }
        Ln.d(TAG, "Our NavDevice is: " + nav);

        return nav;
    }

    /**
     * Order matters: base setup, navigator startup, the data-charges flag, dedicated mode, the
     * test flag, view lookups and room selection, and finally verifyLayoutMode, which needs the
     * menu and corner buttons found above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _navigator.startup();
        Intent intentCreate = getIntent();
        if (intentCreate != null && intentCreate.hasExtra("com.galdetix.ui.ShowDataCharges")) {
            _showRASDataCharges = intentCreate.getBooleanExtra("com.galdetix.ui.ShowDataCharges", false);
        }

        // Dedicated mode is entered only when the preference is set and isRASConnection is false;
        // otherwise it is left.
        if (_preferences.isInDedicatedMode() && !_director.isRASConnection()) {
            enterDedicatedMode();
        } else {
            exitDedicatedMode();
        }

        // False when there is no intent or the extra is absent.
        UNDER_TEST = intentCreate != null && intentCreate.getBooleanExtra(UNDER_TEST_KEY, false);

        mCOPLayout = (BaseHomeMenuLayout) findViewById(R.id.circle_of_power);
        _topLeftButton = (Button) findViewById(R.id.top_left_button);
        _topRightButton = (Button) findViewById(R.id.top_right_button);
        _bottomLeftButton = (Button) findViewById(R.id.bottom_left_button);
        _bottomRightButton = (Button) findViewById(R.id.bottom_right_button);
        _progressBar = (ProgressBar) findViewById(R.id.progress);
        _customButtonPopupLeft = new CustomButtonWindow(this, R.layout.home_custom_buttons_popup_left);
        _customButtonPopupRight = new CustomButtonWindow(this, R.layout.home_custom_buttons_popup_right);
        _focusHoldingView = findViewById(R.id.focus_holder);
        _statusMessage = (TextView) findViewById(R.id.status_message);
        _watermark = (ImageView) findViewById(R.id.c4ball_watermark);

        // Same selection as checkForRoomId, but using only the injected id.
        if (_roomId != null) {
            Ln.d(TAG, "Room id passed to activity:" + _roomId);
            Project project = _navigator.getCurrentProject();
            if(project != null) {
                Room room = project.roomWithID(_roomId);
                if(room != null)
                    setCurrentRoom(room);
            }
        }

        verifyLayoutMode();
    }

    @Override
    public void onDestroy() {
        // Teardown runs only when the activity is really finishing and not under test; a destroy
        // for a configuration change keeps the navigator running. After the shutdown, the director
        // and navigator fields are nulled, and super.onDestroy always runs.
        if (this.isFinishing() && !UNDER_TEST) {
            Ln.v(TAG, "onDestroy()");
            if (_preferences.isInDedicatedMode() && !_director.isRASConnection()) {
                exitDedicatedMode();
            }

            Room room = _navigator.getCurrentRoom();
            if (room != null) {
                room.removeOnUpdateListener(_roomUpdateListener);
            }
            _navigator.shutdown();
            _director = null;
            _navigator = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onDirectorConnected()
    {
        super.onDirectorConnected();
        // The progress bar is hidden on connect only when a current room exists and is not busy;
        // otherwise it stays as it is until updateRoomControls sets it.
        if (_navigator.getCurrentRoom() != null && _navigator.getCurrentRoom().isBusy() == false)
        {
            _progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDirectorDisconnected()
    {
        super.onDirectorDisconnected();
        // Any disconnect shows the progress bar.
        _progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The room from a new intent is selected directly, without updating _roomId.
        int roomId = intent.getIntExtra("com.galdetix.ui.RoomId", -1);
        if(roomId != -1) {
            Ln.d(TAG, "Room id passed to activity:" + roomId);
            Project project = _navigator.getCurrentProject();
            if(project != null) {
                Room room = project.roomWithID(roomId);
                if(room != null)
                    setCurrentRoom(room);
            }
        }
        // NavigateTo is taken only when the intent was not launched from history, so relaunching
        // from recents does not repeat the navigation; removing the extra means it is consumed
        // only once.
        if(intent.hasExtra("NavigateTo") && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            Bundle extra = intent.getExtras();
            _navigateToIntent = (Intent)extra.get("NavigateTo");
            intent.removeExtra("NavigateTo");
            Ln.v(TAG, "Has NAVIGATE_EXTRA: " + _navigateToIntent);
        }
        if (intent.hasExtra("com.galdetix.ui.ShowDataCharges")) {
            _showRASDataCharges = intent.getBooleanExtra("com.galdetix.ui.ShowDataCharges", false);
        }

        // Reset on each new intent and defaults to false.
        UNDER_TEST = intent.getBooleanExtra(UNDER_TEST_KEY, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the bus subscriber and the status listener are both detached while
        // paused.
        BusProvider.getBus().unregister(_busListener);

        Project proj = _navigator.getCurrentProject();
        if (proj != null)
        {
            // Detaching uses getNavigatorDevice, while attaching in findNavigatorDevice uses
            // peekNavigatorDevice.
            Control4Navigator nav = proj.getNavigatorDevice();
            if (nav != null)
            {
                nav.setStatusNotificationListener(null);
            }
        }

        mCOPLayout.pauseIcons();
    }

    @Override
    public void onResume() {
        // onResume re-enters dedicated mode when it applies, attaches the status listener,
        // registers on the bus, rechecks the layout, refreshes the menu if the room is idle and
        // resumes the icons.
        Ln.d(TAG, "Resuming Home Activity.");
        super.onResume();

        if (_preferences.isInDedicatedMode() && !_director.isRASConnection()) {
            enterDedicatedMode();
        }
        findNavigatorDevice();
        BusProvider.getBus().register(_busListener);
        verifyLayoutMode();
        Room room = _navigator.getCurrentRoom();
        if (room != null && !room.isBusy())
        {
            mCOPLayout.onCurrentRoomDevicesLoaded(_navigator.getCurrentProject());
        }
        mCOPLayout.resumeIcons();
    }

    /**
     * Does nothing unless the director is authenticated. A room with exactly one security device
     * that is not a UI button proxy goes straight to that device; any other case opens the
     * security list.
     */
    public void onSecurityClicked(View view) {
        if(!_director.isAuthenticated())
            return ;
        Analytics.getInstance().logEvent(this, "COP - Security");
        Room currentRoom = _navigator.getCurrentRoom();
        if (currentRoom != null && currentRoom.numSecurityDevices() == 1) {
            Device device = currentRoom.securityDeviceAt(0);
            if ((device instanceof UIButtonProxy) == false)
            {
                SecurityListActivity.selectDevice(this, _navigator, device, 0);
                return;
            }
        }
        try {
            // The list is opened by looking up the class by name and invoking its static
            // startActivity with a null receiver; any exception, including a missing class or
            // method, is only logged.
            Class<?> cls = Class.forName("com.galdetix.security.activity.SecurityListActivity");
            Method m = cls.getMethod("startActivity", C4BaseActivity.class, Navigator.class);
            m.invoke(null, this, _navigator);
        } catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    /**
     * The settings command gets the director project's access agent, or null when there is no
     * project.
     */
    public void onSettingsClicked(View view) {
        Analytics.getInstance().logEvent(this, "COP - Settings");
        CommandFragment fragment = (CommandFragment) CommandFragment.getFragment(this);
        AccessAgent accessAgent = null;
        DirectorProject dirProject = _director.getProject();
        if (dirProject != null)
        {
            accessAgent = dirProject.getAccessAgent();
        }
        fragment.execute(new SettingsActivityCommand(fragment, accessAgent));
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.getInstance().logEvent(this, "COP Screen");
    }

    /**
     * The home button keeps its space (INVISIBLE) when an intercom is present and is removed
     * (GONE) otherwise; the anywhere and back buttons are always INVISIBLE here.
     */
    @Override
    protected void setupNavLeftButtons() {
        View view = findViewById(R.id.nav_home);
        if (view != null) {
            if (hasIntercom()) {
                view.setVisibility(View.INVISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        view = findViewById(R.id.nav_anywhere);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }

        view = findViewById(R.id.nav_back);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void showHideAnywhereButton() {
        View view = findViewById(R.id.nav_anywhere);
        if (view != null) {
            // With no open system the connection counts as local, so the anywhere button stays
            // hidden; it shows only for a non-local connection.
            boolean isLocal = (_director.getOpenSystem() != null) ? _director.isDirectorConnectionLocal() : true;
            view.setVisibility(isLocal ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void showOrHideLogo()
    {
        super.showOrHideLogo();
        if (mCOPLayout != null)
        {
            View logo = mCOPLayout.findViewById(R.id.logo);
            if (logo != null)
            {
                // The menu logo is hidden when the current wallpaper is custom.
                logo.setVisibility(WallpaperUtils.currentWallpaperIsCostum(this) ? View.INVISIBLE : View.VISIBLE);
            }
        }
        if (_watermark != null)
        {
            // The watermark shows only in layout mode 2 with a non-custom wallpaper.
            _watermark.setVisibility(_layoutMode == 2 && !WallpaperUtils.currentWallpaperIsCostum(this) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The message must be non-null; an empty string hides the view.
     */
    public void showStatusMessage(String message)
    {
        _statusMessage.setText(message);
        _statusMessage.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Passes the director's common name and the current room id to the menu, and does nothing when
     * there is no room.
     */
    protected void updateHomeButtons() {
        Location location = _navigator.getCurrentRoom();
        Ln.v(TAG, "updateHomeButtons  currentRoom: " + location);
        if (location != null)
        {
            mCOPLayout.setCommonName(_director.getCommonName());
            mCOPLayout.setCurrentRoom(location.getId());
        }
    }

    @Override
    protected void updateRoomControls() {
        super.updateRoomControls();

        // The layout is verified first, so the updates after it act on the current menu view.
        verifyLayoutMode();
        updateHomeButtons();
        updateMediaButtons();
        updateCustomButtons();
        findNavigatorDevice();
        boolean isBusy = false;
        Location location = _navigator.getCurrentRoom();
        if (location != null)
        {
            isBusy = _navigator.getCurrentRoom().isBusy();
        }
        else
        {
            Ln.v(TAG, "Current room null");
        }

        if (_progressBar != null)
        {
            Ln.v(TAG, "Setting progress bar visibility. Visible: " + isBusy);
            // When idle the bar becomes INVISIBLE, which keeps its space, instead of GONE.
            _progressBar.setVisibility(isBusy ? View.VISIBLE : View.INVISIBLE);
        }

        // Update the room screen buttons
        if (location != null && !isBusy)
        {
            mCOPLayout.onCurrentRoomDevicesLoaded(_navigator.getCurrentProject());
        }
        // Menu buttons are disabled while the room is busy; with no room isBusy stays false, so
        // they are enabled.
        mCOPLayout.enableButtons(!isBusy);

        startModuleService();
    }

    @Override
    protected void updateRoomListenControls() {
        // Listen, media and watch updates each re-run updateMediaButtons, since any of them can
        // change which menu entries the room needs.
        super.updateRoomListenControls();
        updateMediaButtons();
    }

    @Override
    protected void updateRoomMediaControls() {
        super.updateRoomMediaControls();
        updateMediaButtons();
    }

    @Override
    protected void updateRoomWatchControls() {
        super.updateRoomWatchControls();
        updateMediaButtons();
    }

    /**
     * Picks the layout mode: on mobile from preferences, otherwise from the navigator device,
     * keeping the current mode when there is no device. On a change, mode 1 inflates
     * circle_of_power and any other value inflates home_experience_menu, and the new view takes
     * the old one's place at the same child index. For example, going from 1 to 2 inflates the
     * experience menu with WRAP_CONTENT, centered, with margins taken from the theme padding.
     */
    protected void verifyLayoutMode()
    {
        int layoutId = _layoutMode;
        if (UiUtils.isMobile())
        {
            layoutId = _preferences.getHomeLayoutMode(this);
        }
        else
        {
            Control4Navigator nav = localfindnav();
            if (nav != null)
            {
                layoutId = nav.getHomeLayoutMode();
            }
        }

        if (layoutId != _layoutMode)
        {
            if (mCOPLayout != null)
            {
                Ln.d(TAG, "Home Menu Layout is changing: " + layoutId);
                BaseHomeMenuLayout newLayout = (BaseHomeMenuLayout) _layoutInflater.inflate(layoutId == 1 ?
                        R.layout.circle_of_power : R.layout.home_experience_menu, null);
                if (newLayout != null)
                {
                    ViewGroup parent = (ViewGroup) mCOPLayout.getParent();
                    if (parent != null)
                    {
                        int index = parent.indexOfChild(mCOPLayout);
                        // The swap happens only when the old view is a child of its parent;
                        // _layoutMode is still updated below either way, so a later call with the
                        // same mode does nothing.
                        if (index != -1)
                        {
                            parent.removeView(mCOPLayout);
                            final boolean isCircleLayout = layoutId == 1;
                            RelativeLayout.LayoutParams lp;
                            if (isCircleLayout)
                            {
                                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                if (tempRect == null)
                                {
                                    tempRect = new Rect();
                                }
                            }
                            else
                            {
                                lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            }
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                            DisplayMetrics m = getResources().getDisplayMetrics();
                            TypedValue leftIndent = ThemeUtils.getThemeAttribute(BaseHomeActivity.this, R.attr.contentPaddingLeft);
                            TypedValue rightIndent = ThemeUtils.getThemeAttribute(BaseHomeActivity.this, R.attr.contentPaddingRight);
                            // Theme padding dimensions are converted to pixels with the display
                            // metrics and truncated to int.
                            lp.leftMargin = (int) leftIndent.getDimension(m);
                            lp.rightMargin = (int) rightIndent.getDimension(m);
                            // The new view takes the old id, so findViewById and the focus links
                            // below still resolve to it.
                            newLayout.setId(R.id.circle_of_power);
                            parent.addView(newLayout, index, lp);
                            mCOPLayout = newLayout;
                            // If we change layout, the COP has to be updated accordingly.
                            updateHomeButtons();
                            // The new menu is filled from the current project right away; the
                            // room's busy state is not checked here.
                            mCOPLayout.onCurrentRoomDevicesLoaded(_navigator.getCurrentProject());
                            if (_bottomRightButton != null)
                            {
                                // With the circle layout, moving up from bottom-right and down
                                // from top-right leads to the menu; otherwise NO_ID clears those
                                // links.
                                _bottomRightButton.setNextFocusUpId(isCircleLayout ? R.id.circle_of_power : View.NO_ID);
                            }
                            // The zones bar gets the up link only when the bottom-right button is
                            // absent or not visible.
                            if (_navZones != null && (_bottomRightButton == null || _bottomRightButton.getVisibility() != View.VISIBLE))
                            {
                                _navZones.setNextFocusUpId(isCircleLayout ? R.id.circle_of_power : View.NO_ID);
                            }
                            if (_topRightButton != null)
                            {
                                _topRightButton.setNextFocusDownId(isCircleLayout ? R.id.circle_of_power : View.NO_ID);
                            }
                        }
                    }
                }
            }
            // Stored even when there was no menu view to swap, then the logo and watermark are
            // updated for the new mode.
            _layoutMode = layoutId;
            showOrHideLogo();
        }
    }
}

/*
 * Runs a screen for a security system: it resolves the room's partitions, shows them in a spinner,
 * and hosts status, history, zones, settings and keypad tabs in a toolbar. onCreate calls
 * getPartitions before initializeToolbar, because the spinner adapter and initial selection come
 * from the lists it fills. onResume calls initPartition, which attaches the update listener, tells
 * PartitionChangeListeners about the partition and requests fresh state. Device updates are
 * handled on the UI thread, where they refresh the zone badge and may open a keypad dialog or the
 * bypass screen. The static mPartition, _ArmMode and _UserCode are read again in onActivityResult
 * when that screen returns.
 */
package com.galdetix.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.galdetix.commonui.activity.DeviceActivity;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.RoomCommandUtils;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.corelib.os.ScreensaverUtils;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.security.adapter.PartitionAdapter;
import com.galdetix.security.component.HistoryFilter;
import com.galdetix.security.dialog.KeypadDialog;
import com.galdetix.security.fragment.SecurityHistoryRvFragment;
import com.galdetix.security.fragment.SecuritySettingsFragment;
import com.galdetix.security.fragment.SecurityStatusFragment;
import com.galdetix.security.fragment.SecurityZonesRvFragment;
import com.galdetix.security.recycler.RvWidgetZonesSettings;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;

import java.util.ArrayList;
import java.util.List;

//--- ACTIVITY

/**
 * @description - main security panel activity for the security app
 */
public class SecurityPanelActivity extends DeviceActivity
        implements
        android.widget.AdapterView.OnItemSelectedListener,
        C4Toolbar.C4TabFragmentChanged,
        PopupMenu.OnMenuItemClickListener {
    // --- CONSTANTS

    public static final String TAG = "SecurityPanelActivity";

    /**
     * Key used to save and restore the arming progress in the instance-state bundle.
     */
    private static final String     ARMING_PROGRESS_STATUS = "armingProgressStatus";
    /**
     * Tab tags passed to the toolbar builder and compared case-insensitively in
     * onTabFragmentSelected to decide which buttons are shown.
     */
    public static final String      STATUS_TAB_TAG = "status";
    public static final String      HISTORY_TAB_TAG = "history";
    public static final String      ZONES_TAB_TAG = "zones";
    public static final String      SETTINGS_TAB_TAG = "settings";
    /**
     * The keypad tab is only built on devices that are neither tablet nor mobile, and only when
     * the partition supports key presses.
     */
    private static final String     KEYPAD_TAB_TAG   = "keypad";
    /**
     * Saved-state keys: the current tab is read back in onCreate, and the zone filter selection is
     * saved and restored as an int.
     */
    private static final String     CURRENT_TAB_KEY = "current_tab";
    private static final String     ZONE_STATE = "zoneState";
    /**
     * Request code passed to startActivityForResult when the bypass activity is launched.
     */
    public static final int         TIMER_REQUEST = 5000;

    // --- STATIC VARIABLES

    public static StringBuilder _UserCode = new StringBuilder();
    /**
     * Arm mode sent with _UserCode by sendArm when the bypass activity returns RESULT_OK; defaults
     * to "Away".
     */
    public static String _ArmMode = "Away";
    /**
     * Partition currently shown. It is static, so it is shared by every instance. getPartitions
     * resets it to null and then chooses a new one, and the spinner and initPartition replace it.
     */
    public static SecuritySystem mPartition;

    // --- VARIABLES

    private boolean mIsTablet = false;
    /**
     * Device-form flags set once in onCreate from UiUtils; they decide which tabs and buttons
     * appear.
     */
    private boolean mIsMobile = false;
    private boolean mIsOnScreen = false;
    private boolean mShowSettings = false;
    private C4Toolbar mToolbar;
    private OnZonesChangedListener mOnZonesChangedListener;
    /**
     * True only between a successful start of initPartition and onPause; device updates that
     * arrive while it is false are dropped.
     */
    private boolean _ready;
    /**
     * Self reference, used as the Intent context inside the anonymous runnable where this would
     * mean the runnable.
     */
    private SecurityPanelActivity mActivity = null;
    private int mArmingProgress = 0;
    /**
     * Spinner position from the first onItemSelected call; -1 until then. Later selections are
     * compared with it to detect a real change.
     */
    private int mInitPosition = -1;
    private ImageButton mKeypadButton;
    private ImageButton mZonesMenu;
    private ImageButton mInfoButton;
    private ImageButton mWarningButton;
    private ImageButton mCriticalButton;
    private RvWidgetZonesSettings mZoneSettings;
    private HistoryFilter mHistoryFilter = null;
    /**
     * Tag of the tab last selected; onRoomKeyCommand only routes keys while this is the status
     * tab.
     */
    private String _CurrentTabKey = STATUS_TAB_TAG;
    /**
     * Keypad dialog opened from the keypad buttons; while it is non-null, digit, star and pound
     * keys are routed to it.
     */
    private KeypadDialog mKeypadDialog = null;
    private boolean mShowStatus = false;
    /**
     * Records that initPartition took a wake lock, so onPause releases it only once.
     */
    private boolean mWakeLockTaken = false;
    private boolean mRestoreActivity = false;
    /**
     * Set by onActivityResult so the next initPartition keeps the current partition instead of
     * reapplying the device id from the intent; reset after one use.
     */
    private boolean mUseCurrentPartition = false;
    /**
     * Parallel lists with one entry per enabled partition that resolves to a device; a spinner
     * position indexes both.
     */
    private List<String> mPartitionNames;
    private List<SecuritySystem> mPartitionSystems;
    private Spinner mPartitionSpinner;
    /**
     * Index into the two lists above, used as the spinner's initial selection.
     */
    private int mPartitionSelection;
    /**
     * True from onCreate until the first onItemSelected, so the spinner's initial callback does
     * not fire onPartitionSelected.
     */
    private boolean _initialPartitionSelected;
    /**
     * Guarded by synchronizing on the list itself, both when it is changed and when it is
     * iterated.
     */
    private final List<PartitionChangeListener> mPartitionChangeListener = new ArrayList<PartitionChangeListener>();
    private List<RoomCommandUtils.OnRoomKeyListener> keyListeners = new ArrayList<RoomCommandUtils.OnRoomKeyListener>();

    // --- LISTENERS

    private final View.OnClickListener mKeypadClickListener = new View.OnClickListener() {
        // Clears the status flag before opening the keypad and keeps the dialog so key events can
        // reach it.
        @Override
        public void onClick(View v) {
            setShowStatus( false );
            mKeypadDialog = KeypadDialog.show( getFragmentManager(), false );
        }
    };

    /**
     * Registered on the current partition; called whenever that device reports an update.
     */
    private final Device.OnDeviceUpdateListener mSecuritySystemUpdateListener = new Device.OnDeviceUpdateListener() {
        @Override
        public void onDeviceUpdated( Device device ) {
            Ln.v(TAG, "Security System device updated: " + device.getName() + " going to display state text.");
            // Updates while paused are ignored; all UI work is posted with runOnUiThread so views
            // are only touched on the main thread.
            if( _ready ) {
                // Listeners get onPartitionUpdate first; the runnable below then handles prompts,
                // badges and arming failures.
                runOnUiThread( mUpdateSecurityStateRunnable );
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {

                        final SecuritySystem s = ( SecuritySystem ) device;

                        // The keypad button is only re-evaluated here while the keypad tab is
                        // current, and only a tablet with key-press support shows it.
                        if( KEYPAD_TAB_TAG.equalsIgnoreCase( _CurrentTabKey ) )
                            mKeypadButton.setVisibility( ( mIsTablet && s.isSupportsKeyPress() ) ? View.VISIBLE : View.GONE );

                        final String prompt = s.getRequestPrompt();

                        // A pending request prompt from the partition opens a keypad dialog with
                        // that prompt, its info and the function name; the request is then cleared
                        // on the partition.
                        if( prompt != null ) {
                            KeypadDialog.show( getFragmentManager(), prompt, s.getRequestInfo(), s.functionName(), true );
                            s.clearRequest();
                        }

                        final int zoneCount = s.countOpenZones();

                        // Badge text is the open-zone count, or the empty string to clear it; for
                        // example 3 open zones show "3" and 0 shows nothing.
                        if (mToolbar != null) {
                            if (zoneCount > 0)
                                mToolbar.updateBadge(ZONES_TAB_TAG, String.valueOf(zoneCount));
                            else
                                mToolbar.updateBadge(ZONES_TAB_TAG, "");
                        }

                        // Bypass takes priority over the keypad. Both branches clear the
                        // arm-failed state before opening UI, and the bypass result comes back
                        // through onActivityResult.
                        if( s.isNeedBypass() ) {

                            s.clearArmFailed();

                            Intent i = new Intent( mActivity, SecurityBypassActivity.class );
                            Ln.d(TAG, "startSecurityBypassActivity");
                            startActivityForResult( i, TIMER_REQUEST );

                        } else if( s.isNeedKeypad() ) {

                            s.clearArmFailed();
                            KeypadDialog.show( getFragmentManager(), true );

                        }

                        // Lets the zones view refresh after every update.
                        if (mOnZonesChangedListener != null) {
                            mOnZonesChangedListener.onZonesChanged();
                        }

                    }
                } );
            }
        }
    };

    /**
     * Position 0 means all zones and any other position means open zones only; for example which =
     * 1 calls filterZones(true).
     */
    private final AdapterView.OnItemSelectedListener mOnOverflowItemClickListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected( AdapterView<?> parent, View view, int which, long id ) {
            final boolean openOnly = which != 0;
            if (mOnZonesChangedListener != null) {
                mOnZonesChangedListener.filterZones(openOnly);
            }
        }

        @Override
        public void onNothingSelected( AdapterView<?> parent ) {
            // not interested
        }
    };

    /**
     * Posted from device updates so that partition listeners are notified on the UI thread.
     */
    private final Runnable mUpdateSecurityStateRunnable = new Runnable() {
        @Override
        public void run() {
            firePartitionUpdate();
        }
    };

    // --- LISTENER HELPERS

    public void firePartitionChange() {
        // Skipped while no partition is chosen. Listeners receive the static mPartition.
        if(mPartition != null) {
            // Holding the list lock keeps add and remove from changing it mid-loop. The try wraps
            // the whole loop, so one listener that throws stops the rest and the exception is only
            // logged.
            synchronized (mPartitionChangeListener) {
                try {
                    for (int i = 0; i < mPartitionChangeListener.size(); i++) {
                        PartitionChangeListener listener = mPartitionChangeListener.get(i);
                        if (listener != null) {
                            listener.onPartitionChange(mPartition);
                        }
                    }
                } catch (Exception e) {
                    Ln.e(TAG, e);
                }
            }
        }
    }

    /**
     * Same locking and error handling as firePartitionChange, but with no partition argument and
     * no null check.
     */
    private void firePartitionUpdate() {
        synchronized (mPartitionChangeListener) {
            try {
                for (int i = 0; i < mPartitionChangeListener.size(); i++) {
                    PartitionChangeListener listener = mPartitionChangeListener.get(i);
                    if (listener != null) {
                        listener.onPartitionUpdate();
                    }
                }
            } catch (Exception e) {
                Ln.e(TAG, e);
            }
        }
    }

    /**
     * Called only for spinner selections after the initial one, so listeners can tell a user
     * choice from setup.
     */
    private void firePartitionSelected() {
        synchronized (mPartitionChangeListener) {
            try {
                for (int i = 0; i < mPartitionChangeListener.size(); i++) {
                    PartitionChangeListener listener = mPartitionChangeListener.get(i);
                    if (listener != null) {
                        listener.onPartitionSelected(mPartition);
                    }
                }
            } catch (Exception e) {
                Ln.e(TAG, e);
            }
        }
    }

    // --- OVERRIDE METHODS

    @Override
    public boolean onMenuItemClick( MenuItem item ) {
        // Popup menu for the zone filter: item 0 is all zones, item 1 is open zones. The filter is
        // only reapplied when the tapped item was not already checked.
        if( item.getItemId() == R.id.all_zones ) {
            mZoneSettings.setCurrentSelection( 0 );
            if( mOnZonesChangedListener != null && !item.isChecked( )) {
                mOnZonesChangedListener.filterZones(false);
            }
            return true;
        }
        else if( item.getItemId() == R.id.open_zones ) {
            mZoneSettings.setCurrentSelection( 1 );
            if( mOnZonesChangedListener != null && !item.isChecked( )) {
                mOnZonesChangedListener.filterZones(true);
            }
            return true;
        }

        // Any other item goes to the options-menu handling of the superclass.
        return super.onOptionsItemSelected( item );
    }

    /**
     * Nothing is needed when a tab fragment is created; work is done on selection.
     */
    @Override
    public void onTabFragmentInstantiated( final Fragment fragment, final String tabKey ) {
    }

    /**
     * Sets which buttons are visible for each tab. The fragment is cast by tag, so each tag must
     * stay bound to the fragment class given in initializeToolbar.
     */
    @Override
    public void onTabFragmentSelected( final Fragment fragment, final String tabKey ) {
        Ln.d(TAG, "onTabFragmentSelected: " + tabKey );
        _CurrentTabKey = tabKey;

        // A tab change after the fragment is resumed clears the status flag, so checkShowStatus no
        // longer forces the status tab.
        if( fragment.isResumed() ) {
            setShowStatus( false );
        }
        // Status tab: the keypad button is shown only on tablet or mobile, and only if the
        // partition supports key presses; zone and history controls are hidden.
        if( STATUS_TAB_TAG.equalsIgnoreCase( _CurrentTabKey ) ) {
            closeKeypadDialog();
            showHistoryFilters(View.GONE);
            mZonesMenu.setVisibility( View.GONE );
            if( mIsTablet || mIsMobile ) {
                if( mPartition != null && mPartition.isSupportsKeyPress() ) {
                    mKeypadButton.setVisibility( View.VISIBLE );
                }
                else {
                    mKeypadButton.setVisibility( View.GONE );
                }
            } else {
                mKeypadButton.setVisibility( View.GONE );
            }
            ( ( SecurityStatusFragment ) fragment ).setDefaultFocus();
        } else if( HISTORY_TAB_TAG.equalsIgnoreCase( _CurrentTabKey ) ) {
            setShowStatus( false );
            closeKeypadDialog();
            mKeypadButton.setVisibility( View.GONE );
            mZonesMenu.setVisibility( View.GONE );
            showHistoryFilters(View.VISIBLE);
        } else if( ZONES_TAB_TAG.equalsIgnoreCase( _CurrentTabKey ) ) {
            setShowStatus( false );
            closeKeypadDialog();
            mKeypadButton.setVisibility( View.GONE );
            showHistoryFilters(View.GONE);
            mZonesMenu.setVisibility( View.VISIBLE );
            // Asks the partition for fresh state; the answer comes back through the update
            // listener and refreshes the badge and the zone list.
            if(mPartition != null) {
                mPartition.sendGetState();
            }
            ((SecurityZonesRvFragment)fragment).setDefaultFocus();
        } else if( KEYPAD_TAB_TAG.equalsIgnoreCase( _CurrentTabKey ) ) {
            // The keypad tab leaves any open keypad dialog and the keypad button as they are.
            setShowStatus( false );
            showHistoryFilters(View.GONE);
            mZonesMenu.setVisibility( View.GONE  );
        } else if( SETTINGS_TAB_TAG.equalsIgnoreCase( _CurrentTabKey ) ) {
            setShowStatus( false );
            closeKeypadDialog();
            mKeypadButton.setVisibility( View.GONE );
            showHistoryFilters(View.GONE);
            mZonesMenu.setVisibility( View.GONE );
        }
    }

    /**
     * Only non-tablet devices dismiss the dialog on tab changes; on tablets it stays open and the
     * reference is kept.
     */
    private void closeKeypadDialog() {
        if(!mIsTablet && mKeypadDialog != null) {
            mKeypadDialog.dismiss();
            mKeypadDialog = null;
        }
    }

    /**
     * Holds a single listener; a new call replaces the previous one.
     */
    public void setOnZonesChangedListener(OnZonesChangedListener listener) {
        mOnZonesChangedListener = listener;
    }


    @Override
    protected boolean shouldRemoveContentInset() {
        // Tells DeviceActivity to remove the content inset.
        return true;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Without a current room and project nothing below can resolve devices, so the screen goes
        // home and stops.
        if( _navigator.getCurrentRoom() == null || _navigator.getCurrentProject() == null ) {
            onGoHome();
            return;
        }

        _initialPartitionSelected = true;
        _ready = false;
        // Arming progress comes from saved state and defaults to 0.
        mArmingProgress = savedInstanceState != null ? savedInstanceState.getInt( ARMING_PROGRESS_STATUS, 0 ) : 0;
        mActivity = this;
        Ln.d(TAG, "mArmingProgress: " + mArmingProgress );

        final String title = getIntent().getStringExtra( Intent.EXTRA_TITLE );
        // An EXTRA_TITLE in the intent overrides the default title.
        setTitle( title == null ? getTitle() : title );

        // Only on tablets does the SECURITY_SHOW_STATUS extra set the status flag, and the restore
        // flag mirrors it.
        if( UiUtils.isTablet() ) {
            setShowStatus( getIntent().getBooleanExtra( "SECURITY_SHOW_STATUS", false ) );
            setRestoreActivity( getShowStatus() );
        }

        // Showing status forces the status tab, unless saved state below names another tab.
        if( getShowStatus() )
            _CurrentTabKey = STATUS_TAB_TAG;

        mIsTablet = UiUtils.isTablet( this );
        mIsMobile = UiUtils.isMobile( );
        mIsOnScreen =UiUtils.isOnScreen( );
        mShowSettings = UiUtils.isTablet();

        Analytics.getInstance().logEvent( this, "Security Panel Page" );

        if( savedInstanceState != null ) {
            final String tab = savedInstanceState.getString( CURRENT_TAB_KEY );
            if( !TextUtils.isEmpty( tab ) ) {
                _CurrentTabKey = tab;
            }
        }

        // The history filter view also holds the keypad, zones-menu and filter-level buttons that
        // initializeToolbar looks up.
        mHistoryFilter = new HistoryFilter( this, !mIsTablet );
        mHistoryFilter.setFilter( savedInstanceState );
        // A filter change only reloads history when the selected tab fragment is the history
        // fragment.
        mHistoryFilter.setHistoryFilterListener( new HistoryFilter.HistoryFilterListener() {
            @Override
            public void onFilterHistory(String filter) {
                if (mToolbar != null) {
                    Fragment fragment = mToolbar.getSelectedTabFragment();
                    if (fragment instanceof SecurityHistoryRvFragment) {
                        ((SecurityHistoryRvFragment) fragment).reload(filter);
                    }
                }
            }
        });
        mZoneSettings = new RvWidgetZonesSettings( );
        // The zone filter selection is restored from saved state and defaults to 0, meaning all
        // zones.
        mZoneSettings.setCurrentSelection( savedInstanceState != null ? savedInstanceState.getInt( ZONE_STATE, 0 ) : 0 );

        mZoneSettings.showHeaders( true );
        mZoneSettings.includeEmptyHeader( true );
        // Two columns on tablets or on-screen devices, one column otherwise.
        mZoneSettings.setColumnCount( UiUtils.isTablet( this ) || UiUtils.isOnScreen( ) ? 2 : 1);
        View view = findViewById(R.id.entire_view);

        // Must run before initializeToolbar, which reads mPartition, mPartitionNames and
        // mPartitionSelection.
        getPartitions();

        // Any touch clears the status flag once a partition exists. Returning false leaves the
        // touch to normal dispatch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Ln.v(TAG, "OnTouch...");
                if(mPartition != null )
                    setShowStatus( false );
                return false;
            }
        });

        initializeToolbar();

    }
    /**
     * Switches to the status tab only when there is a partition, the device is a tablet, the
     * partition has entry/exit support and the status flag is set. Returns true only if the switch
     * happened.
     */
    public boolean checkShowStatus() {
        if(mPartition != null && UiUtils.isTablet() && mPartition.hasShowEntryExit() && getShowStatus()) {
            C4Toolbar toolbar = getToolbar();
            if(toolbar != null) {
                toolbar.setCurrentTab(SecurityPanelActivity.STATUS_TAB_TAG);
                return true;
            }
        }
        return false;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Errors while setting up the partition are logged so the screen still resumes.
        try {
            initPartition( );
        } catch( Exception e ) {
            Ln.e(TAG, e);
        }
    }

    public void checkWakeLock() {
        // Only releases; the wake lock itself is taken in initPartition.
        releaseWakeLock( );
    }

    protected void turnScreenOn() {
        // Passes false to ScreensaverUtils.activateScreensaver.
        ScreensaverUtils.activateScreensaver( this, false );
    }


    /**
     * Binds the chosen partition to this screen. Without a partition it does nothing and _ready
     * stays false, so updates are ignored.
     */
    private void initPartition( ) {

        Ln.v(TAG, "initPartition");

        if( mPartition != null) {
            _ready = true;

            if( !mUseCurrentPartition ) {

                // The DeviceId extra can pick a partition directly, but a CurrentPartition extra
                // cancels it because getPartitions already used that value as a list index. For
                // example, DeviceId 42 with CurrentPartition 1 leaves id at -1.
                int id = getIntent().getIntExtra( "com.galdetix.ui.DeviceId", -1 );
                Ln.v( TAG, "initPartition - id: " + id );

                final int pid = getIntent().getIntExtra( "CurrentPartition", -1 );
                if( pid != -1 )
                    id = -1;

                if( id != -1 ) {
                    // The old partition is detached before it is replaced, so it no longer calls
                    // this screen.
                    mPartition.setOnUpdateListener( null );
                    mPartition = ( SecuritySystem ) _navigator.getCurrentProject().deviceWithID( id, true, _navigator.getCurrentProjectDatabase() );

                    // If the id does not resolve, mPartition stays null and setup stops here.
                    if(mPartition == null) {
                        Ln.d(TAG, "Bad partition assigned in initPartition");
                        return;
                    } else {
                        // Moves the spinner to the entry with this device id.
                        setPartitionSelection( id );
                    }
                }
            }

            // mUseCurrentPartition is one-shot: only the resume right after onActivityResult skips
            // the intent id.
            mUseCurrentPartition = false;
            mPartition.setOnUpdateListener( mSecuritySystemUpdateListener );
            firePartitionChange();
            String state = mPartition.getCurrentState();
            // Status audio starts when the partition is already in an entry or exit delay.
            if(state != null && (state.equalsIgnoreCase("ENTRY_DELAY") || state.equalsIgnoreCase("EXIT_DELAY")))
                mPartition.startStatusAudio();

            mPartition.sendGetState();

            // A status request from the partition is consumed once: it sets the status flag and is
            // then cleared.
            if( mPartition.isRequestStatus() ) {
                setShowStatus( true );
                mPartition.setRequestStatus( false );
            }

            // While status is shown the screen is turned on and a wake lock held; the flag lets
            // onPause release it.
            if( getShowStatus() ) {
                turnScreenOn();
                startWakeLock( );
                mWakeLockTaken = true;
            }
        }
    }

    @Override
    public void onPause() {
        // _ready is cleared first so that posted updates stop acting, then the listener is
        // detached.
        super.onPause();
        try {
            _ready = false;
            if( mPartition != null ) {
                mPartition.setOnUpdateListener( null );
                // The wake lock is released only when initPartition took it.
                if( mWakeLockTaken ) {
                    checkWakeLock( );
                    mWakeLockTaken = false;
                }
            }
        } catch( Exception e ) {
            Ln.e(TAG, e);
        }
    }

    @Override
    protected View getInnerContentView() {
        // Inflated with no parent; DeviceActivity places it as the inner content.
        return _layoutInflater.inflate( R.layout.com_c4_toolbar_layout, null );
    }

    @Override
    protected void onSaveInstanceState( Bundle icicle ) {
        // Saves arming progress, the history filter and the zone filter selection, which onCreate
        // reads back.
        super.onSaveInstanceState( icicle );
        icicle.putInt( ARMING_PROGRESS_STATUS, mArmingProgress );
        mHistoryFilter.putFilter( icicle );
        icicle.putInt( ZONE_STATE, mZoneSettings.getCurrentSelection() );
    }


    @Override
    protected void onNewIntent(Intent intent) {

        Ln.v( TAG, "onNewIntent" );

        super.onNewIntent( intent );
        // Replaces the intent so the next initPartition reads the new DeviceId and
        // CurrentPartition extras; Android calls onResume after onNewIntent.
        setIntent( intent );
    }

    /**
     * True only when f equals the fragment of the selected toolbar tab.
     */
    public boolean isFragmentActive( Fragment f ) {
        if( mToolbar != null ) {
            Fragment tf = mToolbar.getSelectedTabFragment();
            if( tf != null && tf.equals( f ) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Rebuilds the partition lists and picks mPartition. Order of choice: a CurrentPartition index
     * in range, else the last partition flagged Selected, else the first enabled one, else the
     * room's own system.
     */
    public void getPartitions() {

        if( _navigator.getCurrentRoom() == null || _navigator.getCurrentProject() == null ) {
            onGoHome();
            return;
        }

        // Tablets pass -1, which turns off the index override; other devices use the
        // CurrentPartition extra, defaulting to 0.
        int currentPartition = mIsTablet ? -1 : getIntent().getIntExtra( "CurrentPartition", 0);

        mPartition = null;

        mPartitionNames = new ArrayList<>();
        mPartitionSystems = new ArrayList<>();

        // The room-level system for this device id lists the partitions; without it the screen
        // goes home.
        SecuritySystem roomPartition = ( SecuritySystem ) _navigator.getCurrentRoom().deviceWithID( _deviceId );
        if( roomPartition == null ) {
            Ln.d(TAG, "getPartitions - No room security system found with deviceId: " + _deviceId );
            onGoHome();
            return;
        }

        List<SecuritySystem.PartitionInfo> partitions = roomPartition.getPartitions();

        mPartitionSelection = 0;
        // index advances for every enabled partition that resolves to a device. Partitions
        // with no device or disabled are skipped and not counted.
        int index = 0;
        for (SecuritySystem.PartitionInfo partitionInfo : partitions) {
            SecuritySystem ss = ((SecuritySystem) _navigator.getCurrentProject().deviceWithID(partitionInfo.ProxyID, true, _navigator.getCurrentProjectDatabase()));
            if (ss != null) {
                // Every partition that resolves is refreshed, including disabled ones that are not
                // listed.
                ss.getUpdatedInfo();

                if (partitionInfo.Enabled) {
                    mPartitionSystems.add(ss);
                    mPartitionNames.add(partitionInfo.PartitionName);

                    // If several partitions are flagged Selected, the last one wins.
                    if (partitionInfo.Selected) {
                        mPartition = ss;
                        mPartitionSelection = index;
                    }
                    index++;
                }
            }
        }

        // The index override applies only when it falls within the enabled list; with 3 enabled
        // partitions, 1 picks the second and 5 is ignored.
        if(mPartitionSystems.size() > currentPartition && currentPartition != -1)
            mPartition = mPartitionSystems.get(mPartitionSelection = currentPartition);

        if(mPartition == null && mPartitionSystems.size() > 0 )
            mPartition = mPartitionSystems.get(0);

        // The last fallback is the room system itself, which is not in the lists, so the spinner
        // then has no entries.
        if(mPartition == null)
            mPartition = roomPartition;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // RESULT_OK arms with the static mode and code, RESULT_CANCELED sends an arm cancel, and
        // other result codes send neither.
        if( resultCode == Activity.RESULT_OK ) {
            mPartition.sendArm( _ArmMode, _UserCode, true );
        }
        else if( resultCode == Activity.RESULT_CANCELED ) {
            mPartition.sendArmCancel();
        }
        // Makes the following onResume keep this partition instead of reapplying the intent's
        // device id.
        mUseCurrentPartition = true;
    }
    @Override
    protected void onDirectorConnected() {
        super.onDirectorConnected();
        Ln.d(TAG, "onDirectorConnected");
        // Re-resolves partitions after the director connects, replacing both lists and mPartition.
        getPartitions();
    }

    private void initializeToolbar() {
        mToolbar = ( C4Toolbar ) findViewById( R.id.c4toolbar_id );
        Bundle args = new Bundle( 4 );
        // The initial zones badge is the number of open zones on the chosen partition, or empty
        // when there are none or no partition.
        Integer itemCount = 0;
        if(mPartition != null) {
            List<SecuritySystem.ZoneInfo> zones = mPartition.getZones();
            for( final SecuritySystem.ZoneInfo z : zones ) {
                if( z.isOpen ) itemCount++;
            }
        }

        if(mToolbar != null ) {
            C4Toolbar.C4ToolbarBuilder tb = C4Toolbar.C4ToolbarBuilder.with( mToolbar );
            tb.addIconTab(STATUS_TAB_TAG, R.string.sec_tab_status, R.drawable.icon_security_status, "", SecurityStatusFragment.class,args);
            DirectorProject project = (DirectorProject) getNavigator().getCurrentProject();
            // The history tab is only added when the project has a history agent.
            if (project.getHistoryAgent() != null) {
                tb.addIconTab(HISTORY_TAB_TAG, R.string.sec_tab_history, R.drawable.icon_security_history, "", SecurityHistoryRvFragment.class, args);
            }
            tb.addIconTab(ZONES_TAB_TAG, R.string.sec_tab_zones, R.drawable.icon_security_zones, itemCount > 0 ? itemCount.toString() : "", SecurityZonesRvFragment.class, args);
            if(mShowSettings) {
                tb.addIconTab(SETTINGS_TAB_TAG, R.string.sec_tab_extras, R.drawable.icon_security_settings, "", SecuritySettingsFragment.class, args);
            }
            // These prompt and state entries are only put into args when the keypad tab is added.
            if( !mIsTablet && !mIsMobile && mPartition != null && mPartition.isSupportsKeyPress() ) {
                args.putString( "prompt", "" );
                args.putBoolean("state", false);
                tb.addIconTab(KEYPAD_TAB_TAG, R.string.sec_tab_keypad, R.drawable.act_ico_keypad, "", KeypadDialog.class, args);
            }

            tb.setTabFragmentListener( this );
                // The spinner is always built and wired, but it is only placed in the toolbar on
                // tablets.
                mPartitionSpinner = (Spinner) View.inflate(this, R.layout.sec_partition_picker, null);
                mPartitionSpinner.setOnItemSelectedListener(this);
                PartitionAdapter adapter = new PartitionAdapter(this, R.layout.list_item_location_selector, mPartitionNames);
                adapter.setDropDownViewResource(R.layout.list_item_location_selector_drop_down);
                mPartitionSpinner.setAdapter(adapter);
                adapter.setSpinner(mPartitionSpinner);
                adapter.notifyDataSetChanged();
                // Applying the initial selection leads to the first onItemSelected call, which
                // _initialPartitionSelected keeps from firing onPartitionSelected.
                mPartitionSpinner.setSelection(mPartitionSelection);

                if (mPartition != null) {
                    mPartition.setOnUpdateListener( mSecuritySystemUpdateListener );
                }

                if(mIsTablet) {
                    tb.addLeftView(mPartitionSpinner, R.dimen.sec_actionbar_partitions_width);
                }

            // The action buttons are looked up inside the history filter view, so that layout must
            // contain these ids.
            mKeypadButton = ( ImageButton ) mHistoryFilter.findViewById( R.id.keypad );
            mKeypadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mKeypadDialog = KeypadDialog.show( getFragmentManager(), false );
                }
            });
            mZonesMenu = ( ImageButton ) mHistoryFilter.findViewById(R.id.zones_menu);
            mZonesMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the zone filter popup and colours the title of the current choice in
                    // carbon_blue across its whole length.
                    PopupMenu popupMenu = new PopupMenu(SecurityPanelActivity.this, mZonesMenu);
                    popupMenu.setOnMenuItemClickListener(SecurityPanelActivity.this);
                    popupMenu.inflate(R.menu.zones_menu);
                    Menu menu = popupMenu.getMenu();
                    MenuItem menuItem = null;
                    if(mZoneSettings.getCurrentSelection() == 0) {
                        menuItem = menu.findItem(R.id.all_zones);
                    }
                    else
                        menuItem= menu.findItem(R.id.open_zones);
                    SpannableString spanString = new SpannableString(menuItem.getTitle().toString());
                    int end = spanString.length();
                    int color = SecurityPanelActivity.this.getResources().getColor(R.color.carbon_blue);
                    spanString.setSpan(new ForegroundColorSpan(color), 0, end, 0);
                    menuItem.setTitle(spanString);
                    popupMenu.show();
                }
            });
            mInfoButton = ( ImageButton ) mHistoryFilter.findViewById(R.id.sec_history_filter_image_info);
            mWarningButton = ( ImageButton ) mHistoryFilter.findViewById( R.id.sec_history_filter_image_warning);
            mCriticalButton = ( ImageButton ) mHistoryFilter.findViewById(R.id.sec_history_filter_image_critical);
            // The history filter goes on the right side of the toolbar; build must come last,
            // after every tab and view is added.
            tb.addRightView( mHistoryFilter, R.dimen.sec_actionbar_history_filter_width );
            tb.build();
        }
    }

    /**
     * Moves the spinner to the partition whose device id matches, counting indexes as
     * getPartitions does. An id with no match leaves the selection unchanged.
     */
    private void setPartitionSelection( int partitionId ) {

        SecuritySystem roomPartition = ( SecuritySystem ) _navigator.getCurrentRoom().deviceWithID( _deviceId );
        if( roomPartition == null ) {
            Ln.d(TAG, "onChangePartitionSelection - No room security system found with deviceId: " + _deviceId );
            return;
        }

        List<SecuritySystem.PartitionInfo> partitions = roomPartition.getPartitions();

        // Counted the same way as in getPartitions: only enabled partitions that resolve to a
        // device are counted, so the spinner index matches that scheme.
        int index = 0;
        for (SecuritySystem.PartitionInfo partitionInfo : partitions) {
            SecuritySystem ss = ((SecuritySystem) _navigator.getCurrentProject().deviceWithID(partitionInfo.ProxyID, true, _navigator.getCurrentProjectDatabase()));
            if (ss == null)
                continue;
            ss.getUpdatedInfo();

            // Example: A enabled, B disabled, C enabled with id 42; A is index 0, B is skipped, C
            // is index 1, so the selection becomes 1.
            if (partitionInfo.Enabled && ss.getId() == partitionId) {
                mPartitionSpinner.setSelection(index);
                mPartitionSelection = index;
                break;
            }
            if (partitionInfo.Enabled)
                index++;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Ln.v(TAG, "onItemSelected - id: " + id);

        // The first callback records its position as the baseline for detecting later changes.
        if(mInitPosition == -1)
            mInitPosition = position;
        // The previous partition is detached and its status audio stopped before switching.
        if( mPartition != null ) {
            mPartition.setOnUpdateListener( null );
            mPartition.stopStatusAudio();
        }
        // The spinner position indexes mPartitionSystems, which matches the adapter's names list
        // when both come from the same getPartitions call.
        mPartition = mPartitionSystems.get(position);
        mPartition.setOnUpdateListener( mSecuritySystemUpdateListener );
        String state = mPartition.getCurrentState();
        if(state != null && (state.equalsIgnoreCase("ENTRY_DELAY") || state.equalsIgnoreCase("EXIT_DELAY")))
            mPartition.startStatusAudio();
        firePartitionChange();

        // After the initial callback, choosing a different position clears the status flag, and
        // listeners get onPartitionSelected.
        if( !_initialPartitionSelected ) {
            if(position != mInitPosition) {
                setShowStatus( false );
                mInitPosition = position;
            }
            firePartitionSelected();
        }
        _initialPartitionSelected = false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // unused
    }

    /**
     * Shows or hides the info, warning and critical filter buttons together.
     */
    private void showHistoryFilters(int visibility) {
        mInfoButton.setVisibility(visibility);
        mWarningButton.setVisibility(visibility);
        mCriticalButton.setVisibility(visibility);
    }


    // --- GETTERS/SETTERS

    public C4Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Only buttons that are visible are enabled or disabled, and focusability also follows the
     * online state on on-screen devices.
     */
    public void setOnline(boolean isOnLine) {
        if(mKeypadButton.getVisibility() == View.VISIBLE) {
            mKeypadButton.setEnabled(isOnLine);
            if (mIsOnScreen) {
                mKeypadButton.setFocusable(isOnLine);
            }
        }

        if(mZonesMenu.getVisibility() == View.VISIBLE) {
            mZonesMenu.setEnabled(isOnLine);
            if (mIsOnScreen) {
                mZonesMenu.setFocusable(isOnLine);
            }
        }

    }

    public String getHistoryFilter() {
        // Returns null when the history filter has not been created.
        return mHistoryFilter != null ? mHistoryFilter.getFilter() : null;
    }

    public SecuritySystem getPartition() {
        return mPartition;
    }

    @Override
    public Navigator getNavigator() {
        return _navigator;
    }


    public boolean getShowStatus() {
        return mShowStatus;
    }

    public void setShowStatus(boolean show) {
        mShowStatus = show;
    }

    public boolean getRestoreActivity() {
        return mRestoreActivity;
    }

    private void setRestoreActivity(boolean restoreActivity) {
        mRestoreActivity = restoreActivity;
    }

    public RvWidgetZonesSettings getSettings( ) {
        return mZoneSettings;
    }

    public String getCurrentTabKey() {
        return _CurrentTabKey;
    }

    public void addPartitionChangeListener(PartitionChangeListener listener) {
        // Uses the same lock as the fire methods, so changes never overlap an iteration.
        synchronized (mPartitionChangeListener) {
            mPartitionChangeListener.add(listener);
        }
    }

    public void removePartitionChangeListener(PartitionChangeListener listener) {
        synchronized (mPartitionChangeListener) {
            mPartitionChangeListener.remove(listener);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is always consumed here. Other keys go to the registered key listeners first and
        // reach the superclass only if none handles them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        if (RoomCommandUtils.sendCommandToListeners(keyListeners, keyCode, 1)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    //Room buttons handled in onRoomKeyCommand
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a keypad dialog is held, digit, star and pound keys go to onRoomKeyCommand, and
        // its result is returned directly without calling the superclass.
        if(mKeypadDialog != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_0:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_0);
                case KeyEvent.KEYCODE_1:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_1);
                case KeyEvent.KEYCODE_2:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_2);
                case KeyEvent.KEYCODE_3:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_3);
                case KeyEvent.KEYCODE_4:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_4);
                case KeyEvent.KEYCODE_5:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_5);
                case KeyEvent.KEYCODE_6:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_6);
                case KeyEvent.KEYCODE_7:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_7);
                case KeyEvent.KEYCODE_8:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_8);
                case KeyEvent.KEYCODE_9:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_9);
                case KeyEvent.KEYCODE_STAR:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_STAR);
                case KeyEvent.KEYCODE_POUND:
                    return onRoomKeyCommand(RoomKeyCommand.Command.COMMAND_POUND);
                default:
                    break;
            }
        }
        // Menu moves focus through onMenuClicked and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            onMenuClicked();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Gives focus to the toolbar if it can take focus and does not have it; otherwise gives it to
     * the room button. Returns true in every case.
     */
    protected boolean onMenuClicked() {
        boolean focusOn = false;
        if (this.isActive()) {
            if (mToolbar != null) {
                focusOn = mToolbar.hasFocus();
            }
            if (mToolbar != null && mToolbar.hasFocusable() && !focusOn) {
                mToolbar.requestFocus();
            } else {
                if (_roomButton != null) {
                    _roomButton.requestFocus();
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean onRoomKeyCommand(RoomKeyCommand.Command command) {
        boolean rval = false;

        // Keys are only forwarded on the status tab and only while a keypad dialog is held;
        // otherwise the result is false.
        if(STATUS_TAB_TAG.equalsIgnoreCase( _CurrentTabKey )) {
            switch (command) {
                case COMMAND_0: // FALL THROUGH
                case COMMAND_1: // FALL THROUGH
                case COMMAND_2: // FALL THROUGH
                case COMMAND_3: // FALL THROUGH
                case COMMAND_4: // FALL THROUGH
                case COMMAND_5: // FALL THROUGH
                case COMMAND_6: // FALL THROUGH
                case COMMAND_7: // FALL THROUGH
                case COMMAND_8: // FALL THROUGH
                case COMMAND_9:
                    if (mKeypadDialog != null) {
                        // The command's text is split on the underscore and the second part is
                        // sent; with the default enum text, COMMAND_7 sends "7".
                        String[] string = command.toString().split("_");
                        String key = string[1];
                        mKeypadDialog.sendKeyCommand(key);
                        rval = true;
                    }
                    break;
                case COMMAND_STAR:
                    if (mKeypadDialog != null) {
                        mKeypadDialog.sendKeyCommand("*");
                        rval = true;
                    }
                    break;
                case COMMAND_POUND:
                    if (mKeypadDialog != null) {
                        mKeypadDialog.sendKeyCommand("#");
                        rval = true;
                    }
                    break;
                default:
            }
        }
        return rval;
    }


    /**
     * Listeners receive key-up events in onKeyUp before the superclass handles them.
     */
    public void addKeyListener(RoomCommandUtils.OnRoomKeyListener keyCommandListener) {
        keyListeners.add(keyCommandListener);
    }

    public void removeKeyListener(RoomCommandUtils.OnRoomKeyListener keyCommandListener) {
        keyListeners.remove(keyCommandListener);
    }

    /**
     * onPartitionChange fires after initPartition and on each spinner selection, onPartitionUpdate
     * on each device update while ready, and onPartitionSelected only on spinner selections after
     * the initial one.
     */
    public interface PartitionChangeListener{
        public void onPartitionChange(SecuritySystem partition);
        public void onPartitionUpdate();
        public void onPartitionSelected(SecuritySystem partition);
    }

    /**
     * onZonesChanged fires after each handled device update; filterZones receives true to show
     * only open zones.
     */
    public interface OnZonesChangedListener {
        public void onZonesChanged();
        public void filterZones(boolean openedZones);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        // Both zone filter items are marked checked each time the options menu is prepared.
        menu.findItem(R.id.all_zones).setChecked(true);
        menu.findItem(R.id.open_zones).setChecked(true);
        return true;
    }
}

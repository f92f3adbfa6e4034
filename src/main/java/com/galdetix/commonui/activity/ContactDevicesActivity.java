/*
 * Shows the contact devices of one location in a list, narrowed by an integer filter taken from
 * the launching intent and ordered by name, contact type or most recent event. onCreate picks the
 * location (the saved one or the navigator's current room), and init builds the list widget and
 * toolbar and loads the saved sort choice. createDeviceList fetches devices from
 * MotorsSensorsHelper and sortList sorts them in place, then on the UI thread replaces the widget
 * contents and calls refreshRvView, which runs updateDevices to register each device for events
 * with ContactDevicesBinding as its listener. Update callbacks re-sort or refresh the list, and
 * door locks bound to contact devices get a ten-second timeout that clears their updating flag.
 * onPause detaches all listeners and empties mDeviceList; mMonitor guards the copies of that list
 * taken before iterating it.
 */
package com.galdetix.commonui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galdetix.android.ui.recycler.binding.DefaultBinding;
import com.galdetix.android.ui.recycler.state.StateProvider;
import com.galdetix.android.ui.recycler.view.RvKeyWrapper;
import com.galdetix.android.ui.recycler.view.RvWidget;
import com.galdetix.android.ui.recycler.view.RvWidgetView;
import com.galdetix.commonui.R;
import com.galdetix.commonui.component.C4Toolbar;
import com.galdetix.commonui.component.LocationsSelectorBuilder;
import com.galdetix.commonui.helper.ContactDeviceDrawableHelper;
import com.galdetix.commonui.helper.DrawableHelper;
import com.galdetix.commonui.holder.ContactDeviceViewHolder;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.KeyboardMap;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.Location;
import com.galdetix.director.data.MotorsSensorsHelper;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.ContactDevice;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.DoorLock;
import com.galdetix.util.Ln;
import com.galdetix.util.RoomKeyCommand;
import com.google.inject.Inject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactDevicesActivity extends NavigationActivity implements C4Toolbar.C4LocationSelection
{
    /**
     * Key of the int intent extra that init reads into mFilter; when the extra is missing the
     * filter is 6.
     */
    public static final String FILTER_EXTRA = "com.galdetix.security.FilterExtra";
    /**
     * The three sort ids are persisted under SELECTED_SORT_KEY in the default SharedPreferences;
     * sortList treats any id other than the type or event id as name order.
     */
    public static final int ALPHA_SORT_ID = 0x00;
    public static final int TYPE_SORT_ID = 0x01;
    public static final int EVENT_SORT_ID = 0x02;

    public static final String CONTACT_TAG = ContactDevicesActivity.class.getSimpleName();

    /**
     * Rebuilt by createDeviceList, emptied by ContactDevicesBinding.finish and by
     * onDirectorConnected when the room is busy; may be null if the helper returns null.
     */
    private List<Device> mDeviceList;
    private int mSortId = ALPHA_SORT_ID;
    /**
     * Set in onCreate before init, because the ContactDevicesBinding created in init passes it to
     * its super constructor and to the drawable helper.
     */
    private Context mContext;

    /**
     * Passed unchanged to MotorsSensorsHelper both to build the list and to decide which locations
     * the toolbar offers.
     */
    private int mFilter;

    private ImageButton mBtnTypeSort;
    private ImageButton mBtnEventSort;
    private ImageButton mBtnAlphaSort;
    private LinearLayout mActionsView;
    /**
     * Given to the toolbar so its location selector lists only locations that hold devices of the
     * current filter.
     */
    private final RoomWithContactFilter mRoomWithContactFilter = new RoomWithContactFilter();
    /**
     * Held only while copying or clearing mDeviceList, so the per-device work in updateDevices and
     * finish runs on a snapshot outside the lock.
     */
    private final Object mMonitor = new Object();
    private Location mCurrentLocation;
    private RvWidget<Device, ContactDeviceViewHolder> mRvWidget;
    private ContactDevicesBinding mBinding;

    /**
     * Receives the room key commands that sendCommand translates from key events and applies them
     * to the list.
     */
    private RvKeyWrapper mRvKeyWrapper;

    @Inject private Director _director;
    @Inject private Navigator _navigator;

    /**
     * Captured in init and used afterwards to resolve door locks by id and rooms for the room-name
     * labels.
     */
    private DirectorProject mProject;

    private static final String SELECTED_SORT_KEY = "selected_sort_type";
    /**
     * Stores the selected location id across recreation; -1 means no location was saved.
     */
    private static final String SELECTED_LOCATION_ID_KEY = "selected_location_id";

    @Override
    protected boolean shouldRemoveContentInset()
    {
        return true;
    }

    /**
     * Does not register devices itself; the sort it triggers ends in refreshRvView, which runs
     * updateDevices. A null location is only logged and still passed to the helper.
     */
    private synchronized void createDeviceList() {
        if (mCurrentLocation == null) {
            Log.e(CONTACT_TAG, "CurrentLocation is null!");
        }

        mDeviceList =  MotorsSensorsHelper.getMotorSensorList(mFilter, mCurrentLocation);

        if (mDeviceList != null) {
            sortList();
        }
    }

    /**
     * Expects mCurrentLocation and mContext to be set already: the toolbar filter uses the
     * location and the binding uses the context.
     */
    private void init()
    {
        mProject = _director.getProject();

        /** Grab the filter passed to the activity **/
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(FILTER_EXTRA)) {
            // Any caller that omits FILTER_EXTRA gets the same value, 6, as the getIntExtra
            // default.
            mFilter = intent.getIntExtra(FILTER_EXTRA, 6);
        } else {
            mFilter = 6;
        }

        Log.d(CONTACT_TAG, "Creating RvView");

        final RvWidgetView mRvView = (RvWidgetView) findViewById(R.id.motorssensors_list_activity_RvWidget);
        mBinding = new ContactDevicesBinding();
        mRvWidget = new RvWidget<Device, ContactDeviceViewHolder>(mRvView, mBinding);

        mRvWidget.setColumnCount(getResources().getInteger(R.integer.com_mas_column_count));
        // Read-only contact devices are reported as disabled so the widget can show them as such.
        mRvWidget.setStateProvider(new StateProvider() {
            @Override
            public boolean isItemDisabled(int position) {
                final Device device = mRvWidget.getObject(position);
                return (device instanceof ContactDevice && ((ContactDevice)device).isReadOnly());
            }
        });

        mRvKeyWrapper = new RvKeyWrapper(this, mRvWidget);

        // Runs 250 ms later and reads mDeviceList at that time, after createDeviceList below has
        // filled it; focus goes to the list when it has devices, otherwise to the toolbar.
        if (UiUtils.isOnScreen()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDeviceList != null && mDeviceList.size() > 0) {
                        mRvView.requestFocus();
                    } else {
                        final C4Toolbar toolbar = findViewById(R.id.c4toolbar_id);
                        if (toolbar != null) {
                            toolbar.requestFocus();
                        }
                    }
                }
            }, 250);
        }

        // The toolbar is built before the list so its location selector starts from
        // mCurrentLocation.
        initializeToolbar();

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The saved sort id is read before createDeviceList so the first sort already uses it; an
        // unset preference means name order.
        mSortId = sp.getInt(SELECTED_SORT_KEY, ALPHA_SORT_ID);
        createDeviceList();
        updateDevices();
    }

    /**
     * Builds the sort-button container, wrap-content wide and full height, and places it on the
     * right on tablets and on the left otherwise. The buttons are wired later in onResume, which
     * finds this container again from the same side of the toolbar.
     */
    private void initializeToolbar() {
        final C4Toolbar toolbar = findViewById(R.id.c4toolbar_id);
        if(toolbar != null) {
            mActionsView = (LinearLayout) View.inflate(this, R.layout.com_mas_motor_sensors_actions_container, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mActionsView.setLayoutParams(params);
            mActionsView.setGravity(Gravity.CENTER);
            final C4Toolbar.C4ToolbarBuilder builder = C4Toolbar.C4ToolbarBuilder.with(toolbar)
                    .addRoomFilter_LoadFromCurrentBuilding(_director.getProject(), mCurrentLocation, mRoomWithContactFilter)
                    .setOnLocationSelectedListener(this);

            if(UiUtils.isTablet(getApplicationContext())) {
                builder.addRightView(mActionsView);
            } else {
                builder.addLeftView(mActionsView);
            }

            builder.build();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Without a current room the activity leaves for home and returns before init, so the list
        // widget, binding and project stay null.
        if (_navigator.getCurrentRoom() == null) {
            onGoHome();
            return;
        }

        // A location id kept in the saved state wins over the navigator's room; -1 means none was
        // stored.
        int lastSelectedLocationId = -1;
        if (savedInstanceState != null) {
            lastSelectedLocationId = savedInstanceState.getInt(SELECTED_LOCATION_ID_KEY, -1);
        }

        final Location currentLocation = (_navigator != null) ? _navigator.getCurrentRoom() : null;
        mCurrentLocation = lastSelectedLocationId != -1 ? _director.getProject().locationWithID(lastSelectedLocationId) : currentLocation;
        init();
    }

    @Override
    protected View getInnerContentView()
    {
        return getLayoutInflater().inflate(R.layout.com_mas_motorssensors_list_activity, null);
    }

    @Override
    protected void onDirectorConnected() {
        super.onDirectorConnected();

        Log.d(CONTACT_TAG, "DirectorConnected");

        final Room room = (_navigator != null) ? _navigator.getCurrentRoom() : null;
        if (_director == null || _navigator == null || room == null)
        {
            onGoHome();
            return;
        }

        // Looks the location up again by id in the project the director returns now, falling back
        // to the navigator's room when no location was set.
        final int lastSelectedLocationId = mCurrentLocation != null ? mCurrentLocation.getId() : -1;
        mCurrentLocation = lastSelectedLocationId != -1 ? _director.getProject().locationWithID(lastSelectedLocationId) : room;

        // The list is rebuilt only when no reconnect, connection or project update is in progress;
        // a busy room empties the device list instead.
        if (!_navigator.isReconnecting() &&
                !_director.isConnecting() &&
                !_director.isUpdatingProject())
        {
            if (room.isBusy())
                mDeviceList.clear();
            else
            {
                createDeviceList();
                updateDevices();
            }
        }
    }

    /**
     * Its constructor attaches one instance to all three buttons and marks the button of the
     * current sort id selected, so the button fields must be assigned first, as onResume does.
     */
    private class SortButtonClickListener implements View.OnClickListener
    {
        SortButtonClickListener()
        {
            mBtnTypeSort.setOnClickListener(this);
            mBtnEventSort.setOnClickListener(this);
            mBtnAlphaSort.setOnClickListener(this);

            if (mSortId == ALPHA_SORT_ID)
            {
                mBtnAlphaSort.setSelected(true);
            }
            else if (mSortId == TYPE_SORT_ID)
            {
                mBtnTypeSort.setSelected(true);
            }
            else if (mSortId == EVENT_SORT_ID)
            {
                mBtnEventSort.setSelected(true);
            }
        }

        @Override
        public void onClick(View v)
        {
            mBtnAlphaSort.setSelected(false);
            mBtnTypeSort.setSelected(false);
            mBtnEventSort.setSelected(false);

            if (v.getId() == mBtnAlphaSort.getId())
            {
                mBtnAlphaSort.setSelected(true);
                if (mSortId != ALPHA_SORT_ID) {
                    mSortId = ALPHA_SORT_ID;
                    saveSortId(mSortId);
                }
            }
            else if (v.getId() == mBtnEventSort.getId())
            {
                mBtnEventSort.setSelected(true);
                if (mSortId != EVENT_SORT_ID) {
                    mSortId = EVENT_SORT_ID;
                    saveSortId(mSortId);
                }
            }
            else if (v.getId() == mBtnTypeSort.getId())
            {
                mBtnTypeSort.setSelected(true);
                if (mSortId != TYPE_SORT_ID) {
                    mSortId = TYPE_SORT_ID;
                    saveSortId(mSortId);
                }
            }

            sortList();
        }
    }

    /**
     * Orders by last event time, newest first, because it compares the second time to the first:
     * an event at 10:00 sorts before one at 09:00. Devices without a time go last, and equal times
     * fall back to a case-sensitive name comparison.
     */
    private class ContactStatusComparator implements Comparator<Device>
    {
        @Override
        public int compare(Device u0, Device u1)
        {
            // Both arguments are cast to ContactDevice; a ClassCastException here is caught and
            // logged by sortList.
            final Date lastEventTime0 = ((ContactDevice) u0).getLastEventTime();
            final Date lastEventTime1 = ((ContactDevice) u1).getLastEventTime();

            if (lastEventTime0 == null && lastEventTime1 == null) {
                return 0;
            }

            if (lastEventTime0 == null) {
                return 1;
            }

            if (lastEventTime1 == null) {
                return -1;
            }

            int value = lastEventTime1.compareTo(lastEventTime0);
            if (value == 0)
                return u0.getName().compareTo(u1.getName());
            else
                return value;
        }
    }

    private class ContactNameComparator implements Comparator<Device>
    {
        @Override
        public int compare(Device u0, Device u1)
        {
            // Case-insensitive, so "door" and "Door" compare equal and keep their existing
            // relative order under Collections.sort.
            return u0.getName().compareToIgnoreCase(u1.getName());
        }
    }

    private class ContactTypeComparator implements Comparator<Device>
    {
        @Override
        public int compare(Device u0, Device u1)
        {
            // Uses the natural order of the contact type, with a case-sensitive name comparison to
            // break ties.
            int value = ((ContactDevice)u0).getContactType().compareTo(((ContactDevice)u1).getContactType());

            if (value == 0)
                return u0.getName().compareTo(u1.getName());
            else
                return value;

        }
    }

    /**
     * Posts the work to the UI thread and wraps updateDevices in a batch update of the widget; a
     * null widget is only logged.
     */
    private synchronized void refreshRvView()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(mRvWidget != null) {
                    mRvWidget.startBatchUpdate();

                    updateDevices();

                    mRvWidget.endBatchUpdate();
                } else {
                    Log.w(NavigationActivity.class.getSimpleName(), "RvWidget was null");
                }
            }
        });
    }

    /**
     * Sorts mDeviceList in place, then on the UI thread replaces the widget contents with the
     * list. Any exception, such as a null list or a device that is not a ContactDevice, is logged
     * and leaves the widget as it was.
     */
    private void sortList()
    {
        try
        {
            if (mSortId == TYPE_SORT_ID)
            {
                Collections.sort(mDeviceList, new ContactTypeComparator());
            }
            else if (mSortId == EVENT_SORT_ID)
            {
                Collections.sort(mDeviceList, new ContactStatusComparator());
            }
            else
            {
                Collections.sort(mDeviceList, new ContactNameComparator());
            }

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    /** Remove Old List **/
                    mRvWidget.clear();

                    /** Add Sorted List **/
                    mRvWidget.append(mDeviceList);

                    // Already on the UI thread here, so runOnUiThread inside refreshRvView runs
                    // its body at once, registering the freshly shown devices.
                    refreshRvView();
                }
            });
        }
        catch (Exception e)
        {
            Ln.e("Error sorting Motors/Sensors list: " + e);
        }
    }

    /**
     * After the base class updates, the list is rebuilt for the navigator's current room unless it
     * is missing or busy.
     */
    @Override
    protected void updateRoomControls()
    {
        super.updateRoomControls();

        final Room room = (_navigator != null) ? _navigator.getCurrentRoom() : null;
        if (room != null && !room.isBusy())
        {
            createDeviceList();
            updateDevices();
        }
    }



    /**
     * apply() writes the preference asynchronously; the in-memory mSortId is already updated by
     * the caller.
     */
    private void saveSortId(int sortId) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putInt(SELECTED_SORT_KEY, sortId).apply();
    }
    /**
     * Accepts a location only when MotorsSensorsHelper finds a device type of the current filter
     * in it.
     */
    private class RoomWithContactFilter implements LocationsSelectorBuilder.LocationsFilter
    {
        public boolean includeLocation(Location location)
        {
            return MotorsSensorsHelper.hasMotorSensorType(mFilter, location);
        }
    }
    /**
     * A null selection is ignored. Otherwise the list is rebuilt for the new location, and device
     * registration follows through sortList and refreshRvView.
     */
    @Override
    public void onLocationSelected(Location location)
    {
        Log.d(CONTACT_TAG, "OnLocationSelected");
        if(location != null) {
            Log.d(CONTACT_TAG, String.format("Location selected: %s", location.getName()));
            mCurrentLocation = location;

            createDeviceList();
        }
    }

    /**
     * Writes -1 when no location is selected, matching the sentinel onCreate checks.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int id = -1;
        if (mCurrentLocation != null) {
            id = mCurrentLocation.getId();
        }
        outState.putInt(SELECTED_LOCATION_ID_KEY, id);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SortType {}
    /**
     * Refreshes the list, then fetches the sort-button container from the toolbar side chosen in
     * initializeToolbar and wires a new SortButtonClickListener, which replaces the previous one
     * on the buttons and re-applies the selection.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshRvView();
        final C4Toolbar toolbar = findViewById(R.id.c4toolbar_id);
        if (toolbar != null) {
            mActionsView = UiUtils.isTablet(this) ?
                    (LinearLayout) toolbar.getRightCustomView() :
                    (LinearLayout) toolbar.getLeftCustomView();
            if(mActionsView != null) {
                mBtnTypeSort = mActionsView.findViewById(R.id.sortType);
                mBtnEventSort = mActionsView.findViewById(R.id.sortEvent);
                mBtnAlphaSort = mActionsView.findViewById(R.id.sortAlpha);
                new SortButtonClickListener ();
            }
        }
    }

    /**
     * finish detaches this binding from every device and door lock, cancels pending door lock
     * timeouts and empties mDeviceList.
     */
    @Override
    public void onPause() {
        super.onPause();

        //finish binding
        if (mBinding != null) mBinding.finish();
    }

    /**
     * Only rooms that are visible and contain contact devices trigger a refresh.
     */
    @Override
    protected void onRoomDeviceListsReady(Room room) {
        if (!room.isHidden() && room.hasContactDevices())
        {
            refreshRvView();
        }
    }


    /**
     * The list's key handling gets the key first; the base class handles it only when no room
     * command maps to the key or the wrapper does not consume it.
     */
    @Override
    public boolean onKeyUp(final int keyCode, KeyEvent event)
    {
        return sendCommand(keyCode, KeyEvent.ACTION_UP) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event)
    {
        return sendCommand(keyCode, KeyEvent.ACTION_DOWN) || super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false for keys that KeyboardMap does not translate, letting the caller fall through
     * to the base class.
     */
    private boolean sendCommand(int keyCode, int downOrUp)
    {
        RoomKeyCommand.Command cmd = KeyboardMap.translateKeyToRoomCommand(keyCode);
        return cmd != null && mRvKeyWrapper.onRoomKeyCommand(cmd.toString(), downOrUp);

    }

    /**
     * Timeout for a door lock info request: if it is still updating when this runs and has not
     * been canceled, its updating flag is cleared and its listener is notified so the row can
     * redraw.
     */
    private class DoorLockUpdateRunnable implements Runnable {
        boolean _isCanceled = false;
        final DoorLock _device;

        DoorLockUpdateRunnable(DoorLock device) {
            _device = device;
        }

        public void cancel() {
            _isCanceled = true;
        }

        @Override
        public void run() {
            if (!_isCanceled && _device.isUpdating()) {
                _device.setIsUpdating(false);
                final Device.OnDeviceUpdateListener listener = _device.getOnUpdateListener();
                if (listener != null) {
                    listener.onDeviceUpdated(_device);
                }
            }
        }
    }

    /**
     * Binds devices to list rows and receives device updates and row action clicks. It keeps at
     * most one pending timeout per door lock id in doorLockRunnables, synchronized on that map.
     */
    private class ContactDevicesBinding extends DefaultBinding<Device, ContactDeviceViewHolder> implements
            Device.OnDeviceUpdateListener, ContactDeviceViewHolder.OnActionIconClicked {
        private final Map<Integer, DoorLockUpdateRunnable> doorLockRunnables = new HashMap<>();
        /**
         * Under event sort an update can change a device's last event time and so its position, so
         * the whole list is re-sorted; any other sort only needs a refresh.
         */
        private final Runnable _notifyDataSetChanged = new Runnable() {
            @Override
            public void run() {
                if(mSortId == EVENT_SORT_ID) {
                    sortList();
                } else {
                    refreshRvView();
                }
            }
        };

        private DrawableHelper drawableHelper;

        public ContactDevicesBinding() {
            super(mContext);
            drawableHelper = new ContactDeviceDrawableHelper(mContext);
        }

        /**
         * Snapshots and clears mDeviceList under mMonitor, then for each device drops event
         * registration and clears the update listener only where it is this binding. A bound door
         * lock is detached only if this binding is its listener; finally all pending timeouts are
         * canceled.
         */
        private void finish() {
            //Need to unregister for events on motorsensors and doorlocks here
            ArrayList<Device> list = new ArrayList<Device>();
            synchronized (mMonitor) {
                if (mDeviceList != null) {
                    list.addAll(mDeviceList);
                    mDeviceList.clear();
                }
            }
            for(Device device : list) {
                if(device != null) {
                    ContactDevice contactDevice = (ContactDevice)device;
                    if (contactDevice.isRegisteredForEvents()) {
                        contactDevice.unRegisterForEvents();
                    }
                    if (contactDevice.getOnUpdateListener() == this) {
                        contactDevice.setOnUpdateListener(null);
                    }
                    if (contactDevice.getDeviceBinding() != null) {
                        final int doorLockId = contactDevice.getDeviceBinding().getDeviceId();
                        final DoorLock doorLock = mProject.getDoorLockById(doorLockId);
                        if (doorLock != null && doorLock.getOnUpdateListener() == this) {
                            if (doorLock.isRegisteredForEvents()) {
                                doorLock.unRegisterForEvents();
                            }
                            doorLock.setOnUpdateListener(null);
                        }
                    }
                }
            }
            synchronized (doorLockRunnables) {
                for (DoorLockUpdateRunnable runnable : doorLockRunnables.values()) {
                    runnable.cancel();
                }
                doorLockRunnables.clear();
            }
        }

        /**
         * A lock not yet registered is registered and marked dirty so fresh info is requested.
         * When dirty, any pending timeout for the same lock id is canceled and replaced, info is
         * requested, and the new timeout is posted on the director for 10000 ms; two calls 4 s
         * apart leave only the second timeout live.
         */
        private void updateDoorLock(DoorLock doorLock) {
            if (!doorLock.isRegisteredForEvents()) {
                doorLock.registerForEvents();
                doorLock.setIsDirty(true);
            }
            //Request the latest info
            doorLock.setOnUpdateListener(this);
            if (doorLock.isDirty()) {
                DoorLockUpdateRunnable doorLockRunnable;
                synchronized (doorLockRunnables) {
                    doorLockRunnable = doorLockRunnables.get(doorLock.getId());
                    if (doorLockRunnable != null) {
                        doorLockRunnable.cancel();
                    }
                    doorLockRunnable = new DoorLockUpdateRunnable(doorLock);
                    doorLockRunnables.put(doorLock.getId(), doorLockRunnable);
                }
                doorLock.getUpdatedInfo();
                _director.postDelayed(doorLockRunnable, 10000L);
            }
        }

        /**
         * For a contact device with a bound door lock, the lock is refreshed only while it is not
         * ready. The list update is then posted to the UI thread in every case, with failures
         * logged.
         */
        @Override
        public void onDeviceUpdated(Device device) {
            if (device instanceof ContactDevice) {
                final ContactDevice contactDevice = (ContactDevice)device;
                if (contactDevice.getDeviceBinding() != null) {
                    final int doorLockId = contactDevice.getDeviceBinding().getDeviceId();
                    final DoorLock doorLock = mProject.getDoorLockById(doorLockId);
                    if (doorLock != null && !doorLock.isReady()) {
                        //Only update the doorLock if it's not already ready because we're currently
                        //in the listener for "onDeviceUpdated"
                        updateDoorLock(doorLock);
                    }
                }
            }
            try {
                ((Activity)mContext).runOnUiThread(_notifyDataSetChanged);
            } catch (Exception e) {
                Ln.e(e);
            }
        }

        /**
         * Marks the lock dirty so updateDoorLock always requests new info, then notifies the
         * lock's listener, which updateDoorLock has just set to this binding, so the row is
         * refreshed at once.
         */
        @Override
        public void onUpdateClicked(DoorLock doorLock) {
            doorLock.setIsDirty(true);
            updateDoorLock(doorLock);
            final Device.OnDeviceUpdateListener listener = doorLock.getOnUpdateListener();
            if (listener != null) {
                listener.onDeviceUpdated(doorLock);
            }
        }

        /**
         * Starts the lock activity through an implicit action, passing the door lock's id as an
         * extra.
         */
        @Override
        public void onEditClicked(DoorLock doorLock) {
            Intent intent = new Intent();
            //Add the DoorLock device id to the intent
            intent.putExtra("com.galdetix.ui.DeviceId", doorLock.getId());
            ((NavigationActivity)mContext).startImplicitActivity("com.galdetix.security.activity.lock.LOCK_ACTIVITY", intent);
        }

        /**
         * When the current location is not a Room, each row also shows the name of the device's
         * own room. Devices with a device binding get the resolved door lock and this binding as
         * action listener; a device that is not a ContactDevice is logged and its holder returned
         * unbound.
         */
        @Override
        public ContactDeviceViewHolder bindContentViewHolder(ContactDeviceViewHolder holder, Device device)
        {
            if(device instanceof ContactDevice) {
                final ContactDevice contactDevice = (ContactDevice) device;

                final boolean isRoomLocation = (mCurrentLocation instanceof Room);

                if (contactDevice.getDeviceBinding() != null) {
                    final int doorLockId = contactDevice.getDeviceBinding().getDeviceId();

                    final ContactDeviceViewHolder.OnActionIconClicked listener = this;
                    final DoorLock doorLock = mProject.getDoorLockById(doorLockId);

                    holder.setOnActionClickListener(listener);

                    if (!isRoomLocation) {
                        final Location deviceLocation = mProject.roomWithID(contactDevice.getRoomId());
                        holder.bind(contactDevice, doorLock, drawableHelper, deviceLocation.getName());
                    } else {
                        holder.bind(contactDevice, doorLock, drawableHelper);
                    }
                } else {
                    if (!isRoomLocation) {
                        final Location deviceLocation = mProject.roomWithID(contactDevice.getRoomId());
                        holder.bind(contactDevice, drawableHelper, deviceLocation.getName());
                    } else {
                        holder.bind(contactDevice, drawableHelper);
                    }
                }
            }
            else {
                Log.w(CONTACT_TAG, String.format("Device is not a contact device: %s", device.toString()));
            }
            return holder;
        }

        @Override
        public ContactDeviceViewHolder createContentViewHolder(ViewGroup parent, int position) {
            return new ContactDeviceViewHolder(inflate(R.layout.com_mas_sensor_list_item, parent));
        }
    }

    /**
     * Works on a snapshot copied under mMonitor. Each device is registered for events if needed
     * and marked dirty so it fetches fresh info, gets this activity's binding as listener,
     * requests info when dirty, and hands its bound door lock to updateDoorLock. Any exception is
     * logged and stops the loop for the remaining devices.
     */
    public void updateDevices() {
        try {
            ArrayList<Device> list = new ArrayList<Device>();
            synchronized (mMonitor) {
                if (mDeviceList != null)
                    list.addAll(mDeviceList);
            }
            for(Device device : list) {
                ContactDevice contactDevice = (ContactDevice)device;
                if (!contactDevice.isRegisteredForEvents()) {
                    contactDevice.registerForEvents();
                    ((DirectorDevice) contactDevice).setIsDirty(true);
                }
                contactDevice.setOnUpdateListener(mBinding);
                if (contactDevice.isDirty()) {
                    contactDevice.getUpdatedInfo();
                }
                if (contactDevice.getDeviceBinding() != null) {
                    final DoorLock doorLock =  mProject.getDoorLockById(contactDevice.getDeviceBinding().getDeviceId());
                    if (doorLock != null) {
                        mBinding.updateDoorLock(doorLock);
                    }
                }
            }
        } catch (Exception e) {
            Ln.e(e);
        }
    }
}

/*
 * Lists the security devices of the navigator's current room and opens the screen for whichever
 * one is chosen, or skips the list when the room offers only one choice. startActivity uses a
 * director version check to pick one of two shortcut rules; each rule either hands a single device
 * to the static selectDevice or launches the list through an implicit intent. Inside the list,
 * onCreate binds a SecurityDeviceListAdapter to a ListView or GridView, onResume refreshes it from
 * the current room and subscribes to device updates, and onPause removes those subscriptions. The
 * static selectDevice sends each device type to its own activity or action, and both list clicks
 * and the shortcuts use it.
 */
package com.galdetix.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.galdetix.commonui.activity.C4BaseActivity;
import com.galdetix.commonui.activity.ContactDevicesActivity;
import com.galdetix.commonui.activity.DeviceActivityFactory;
import com.galdetix.commonui.activity.NavigationActivity;
import com.galdetix.commonui.adapter.DeviceListAdapter;
import com.galdetix.commonui.adapter.NotifyingDeviceListAdapter;
import com.galdetix.commonui.listener.DeviceListKeyListener;
import com.galdetix.commonui.navigator.Navigator;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Control4;
import com.galdetix.director.Director;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.CableBox;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.SecuritySystem;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.director.device.WakeupControls;
import com.galdetix.director.device.WebCamerasDevice;
import com.galdetix.security.R;
import com.galdetix.security.adapter.SecurityDeviceListAdapter;
import com.galdetix.util.Analytics;
import com.galdetix.util.Ln;
import com.galdetix.util.SystemVersion;
import com.google.inject.Inject;

public class SecurityListActivity extends NavigationActivity implements AdapterView.OnItemClickListener {

    /**
     * The listener passes the refresh to runOnUiThread, so the adapter is only notified on the UI
     * thread, whatever thread reports the update; one Runnable is created once and reused for
     * every update.
     */
    private final Device.OnDeviceUpdateListener _deviceUpdateListener = new Device.OnDeviceUpdateListener() {
        private final Runnable _updateList = new Runnable() {
            public void run() {
                _listAdapter.notifyDataSetChanged();
            }
        };

        public void onDeviceUpdated(Device updated) {
            // update adapter!
            runOnUiThread(_updateList);
        }
    };

    @Inject
    private Director _director;

    /**
     * Built in onCreate; it stays null when onCreate sends the user home because there is no
     * current room.
     */
    private DeviceListAdapter _listAdapter;

    /**
     * Handles list clicks: it looks up the device at the clicked position and passes that same
     * position on as the camera index, so a webcam at row 3 opens with CAMERA_INDEX 3.
     */
    private void selectDevice(int position) {
        Device device = _listAdapter.getItem(position);
        selectDevice(this, _navigator, device, position);
    }

    /**
     * Does nothing unless the navigator has a director that reports it is connected. When
     * VERSION_2_8_MAX is less than the director's version, the rule in startActivity29 is used;
     * otherwise startActivity28 is used.
     */
    public static void startActivity(C4BaseActivity context, Navigator navigator) {
        Director director = navigator.getDirector();
        if (director != null && director.isConnected()) {
            if (SystemVersion.VERSION_2_8_MAX.isLessThan(director)) {
                startActivity29(context, navigator);
            } else {
                startActivity28(context, navigator);
            }
        }
    }

    /**
     * Counts the room's security devices plus the watch devices that are cable boxes flagged as
     * NVR, and skips the list only when that total is exactly 1. For example, 0 security devices
     * and 2 NVR boxes give 2, so the list opens. Whenever no single device is picked, the list is
     * started through an implicit intent with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private static void startActivity28(C4BaseActivity context, Navigator navigator) {

        Room room = navigator.getCurrentRoom();
        if (room != null) {
            int numSecDevices = room.numSecurityDevices();
            int numWatchDevices = room.numWatchDevices();
            Device nvrDevice = null;
            int numNvrDevices = 0;
            // Only the first NVR found is kept as the candidate; later ones only add to the count.
            for (int i = 0; i < numWatchDevices; i++) {
                Device device = room.watchDeviceAt(i);
                if (device.getDeviceType() == Device.DeviceType.cableBoxDeviceType && device instanceof CableBox) {
                    if (((CableBox) device).isNvr()) {
                        if (nvrDevice == null) {
                            nvrDevice = device;
                        }
                        numNvrDevices++;
                    }
                }
            }

            if (numNvrDevices + numSecDevices == 1) {
                Device device = null;
                int camIndex = -1;
                if (numSecDevices == 1) {
                    // A lone security device in a room with exactly one camera opens that camera
                    // directly at index 0. Otherwise camIndex stays -1 and the security device
                    // itself is selected.
                    if (room.numCameras() == 1) {
                        device = room.cameraAt(0);
                        camIndex = 0;
                    } else {
                        device = room.securityDeviceAt(0);
                    }
                } else {
                    device = nvrDevice;
                }
                // If no device resolved here, control falls through to the list launch instead of
                // returning.
                if (device != null) {
                    selectDevice(context, navigator, device, camIndex);
                    return;
                }
            }
        }
        // fallthrough
        context.startImplicitActivity("com.galdetix.security.SECURITY_LIST_ACTIVITY", Control4.houseDeviceCategory, new int[] { Intent.FLAG_ACTIVITY_CLEAR_TOP });
    }

    /**
     * Skips the list only when the room has exactly one security device. A WebCamerasDevice in a
     * room with exactly one camera is swapped for that camera. A UIButtonProxy is never opened
     * directly and falls through to the list launch. Index 0 is passed in every direct case.
     */
    private static void startActivity29(C4BaseActivity context, Navigator navigator) {
        Room room = navigator.getCurrentRoom();
        if (room != null && room.numSecurityDevices() == 1) {
            Device securityDevice = room.securityDeviceAt(0);
            if (securityDevice instanceof WebCamerasDevice && room.numCameras() == 1) {
                securityDevice = room.cameraAt(0);
            }
            if (!(securityDevice instanceof UIButtonProxy)) {
                selectDevice(context, navigator, securityDevice, 0);
                return;
            }
        }
        // fallthrough
        context.startImplicitActivity("com.galdetix.security.SECURITY_LIST_ACTIVITY", Control4.houseDeviceCategory, new int[] { Intent.FLAG_ACTIVITY_CLEAR_TOP });

    }

    /**
     * The list layout is inflated without a parent, so layout parameters on its root element are
     * not resolved against a container here.
     */
    @Override
    protected View getInnerContentView() {
        return _layoutInflater.inflate(R.layout.com_device_list_activity, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a current room there is nothing to list, so the activity goes home and returns
        // before the adapter exists.
        if (_navigator.getCurrentRoom() == null) {
            onGoHome();
            return;
        }

        _listAdapter = new SecurityDeviceListAdapter(this, _navigator.getCurrentRoom(), _director);
        // The layout's list_view may be a ListView or a GridView; either way it gets the same
        // adapter and this activity as its click listener.
        AbsListView view = (AbsListView) findViewById(R.id.list_view);
        if (view instanceof ListView) {
            ((ListView) view).setAdapter(_listAdapter);
        } else if (view instanceof GridView) {
            GridView gridView = (GridView) view;
            gridView.setAdapter(_listAdapter);
            // The grid's key listener is attached only when UiUtils.isOnScreen() is true; a
            // ListView never gets one here.
            if (UiUtils.isOnScreen()) {
                gridView.setOnKeyListener(new DeviceListKeyListener(gridView, _listAdapter));
            }
        }
        view.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        selectDevice(position);
    }

    @Override
    public void onPause() {
        // Pairs with onResume: update listeners are removed whenever the activity leaves the
        // foreground, so no refreshes are posted while it is paused.
        super.onPause();

        // release listeners
        if (_listAdapter instanceof NotifyingDeviceListAdapter) {
            ((NotifyingDeviceListAdapter) _listAdapter).removeListeners();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any exception from the refresh is caught and handed to Ln.e instead of propagating out
        // of onResume.
        try {
            if (_navigator == null) {
                onGoHome();
                return;
            }

            // Refresh the adapter with the devices of the current room
            _listAdapter.updateDevices(_navigator.getCurrentRoom());
            // A room that now has no devices sends the user home, and in that case no update
            // listeners are added. Listeners are only added after a non-empty refresh.
            if (_listAdapter.getCount() == 0) { // No devices, go home
                onGoHome();
                return;
            }

            // Listen for device updates
            if (_listAdapter instanceof NotifyingDeviceListAdapter) {
                ((NotifyingDeviceListAdapter) _listAdapter).addListeners(_deviceUpdateListener);
            }
        } catch (Exception e) {
            Ln.e("NavigationActivity", e);
        }
    }

    /**
     * A null device returns at once. Security systems, contacts, UI buttons, cameras and wakeup
     * controls are each handled in their own case and return from it. Only cable boxes break out
     * of the switch to the generic path below, which registers the device for events, refreshes
     * its info, makes it the room's current device and starts the intent from
     * DeviceActivityFactory. Any other type is passed to Ln.e and returns.
     */
    public static void selectDevice(Activity context, Navigator navigator, Device device, int index) {
        if (device == null) {
            return;
        }

        Intent intent = null;
        switch (device.getDeviceType()) {
            case securitySystemDeviceType:
                // if you're even attempting to launch a direct context sensitive activity
                // download the initial setup if there is no initial setup
                final SecuritySystem securitySystem = (SecuritySystem) device;
                // If initial setup is missing, getUpdatedInfo is called to request it. A
                // background thread then polls haveInitialSetup every 200 ms. Interrupting that
                // thread ends the wait early, and the panel is still started.
                if (!securitySystem.haveInitialSetup()) {
                    securitySystem.getUpdatedInfo();
                }
                final Activity activity = context;
                final Device securityDevice = device;
                new Thread(new Runnable() {
                    public void run() {
                        // wait for security to be intelligent enough
                        while (!securitySystem.haveInitialSetup()) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                        // Starting the panel is posted to the UI thread, where the isFinishing
                        // check drops it if the caller is already finishing.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // A list the user has left by then opens nothing.
                                if (activity.isFinishing()) {
                                    return;
                                }
                                Intent panelIntent;
                                // Above UI version 1, a tablet or a system with fewer than 2
                                // partitions gets SecurityPanelActivity, and any other device gets
                                // PartitionsActivity. Version 1 or below always opens
                                // SecurityDeviceActivity.
                                if (securitySystem.getUIVersion() > 1) {
                                    if (UiUtils.isTablet(activity.getApplicationContext()) || securitySystem.getPartitions().size() < 2) {
                                        panelIntent = new Intent(activity, SecurityPanelActivity.class);
                                    } else {
                                        panelIntent = new Intent(activity, PartitionsActivity.class);
                                    }
                                } else {
                                    panelIntent = new Intent(activity, SecurityDeviceActivity.class);
                                }

                                // Every panel variant gets the device id under the same extra key,
                                // and CLEAR_TOP is set.
                                panelIntent.putExtra("com.galdetix.ui.DeviceId", securityDevice.getId());
                                panelIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                activity.startActivity(panelIntent);
                            }
                        });
                    }
                }).start();
                return;

            case contactDeviceType: {
                intent = new Intent(context, ContactDevicesActivity.class);
                intent.putExtra("com.galdetix.security.FilterExtra", 4);
                context.startActivity(intent);
            }
                return;

            case uiButtonDeviceType: {
                UIButtonProxy proxy = (UIButtonProxy) device;
                // The proxy is selected with "security" before the module activity is launched
                // with the director's local address.
                proxy.select("security");
                UiUtils.launchModuleActivity(context, proxy, navigator.getDirector().getLocalAddress());
            }
                return;

            case ipCamerasDeviceType:
                // With more than one camera, the room's camera info is refreshed and the camera
                // list opens. Otherwise the room's first camera replaces the device, the index is
                // forced to 0, and control drops into the webcam case.
                if (navigator.getCurrentRoom().numCameras() > 1) {
                    navigator.getCurrentRoom().getUpdatedCamerasInfo();
                    intent = new Intent(context, CameraListActivity.class);
                    context.startActivity(intent);
                    return;
                } else {
                    device = navigator.getCurrentRoom().cameraAt(0);
                    // show the single available camera
                    index = 0;
                    // FALLTHROUGH
                }
            case webCamDeviceType:
                // On-screen or tablet devices get the full-screen camera activity, and others get
                // CameraActivity. HIDE_CONTROLS is always false, and VIEW_FULLSCREEN is true
                // exactly when the device is not mobile.
                if (UiUtils.isOnScreen() || UiUtils.isTablet()) {
                    intent = new Intent(context, CameraFullScreenActivity.class);
                } else {
                    intent = new Intent(context, CameraActivity.class);
                }
                intent.putExtra("com.galdetix.ui.CAMERA_INDEX", index);
                intent.putExtra("com.galdetix.ui.DeviceId", device.getId());
                intent.putExtra("com.galdetix.ui.HIDE_CONTROLS", false);
                intent.putExtra("com.galdetix.ui.VIEW_FULLSCREEN", !UiUtils.isMobile());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                return;

            case wakeupControlsAgentDeviceType:
                // Wakeup controls open no screen. Scenes are fetched again only when they are
                // marked dirty, info is always refreshed, and the device registers for events only
                // if it has not already.
                WakeupControls wakeupControls = (WakeupControls) device;
                // Make sure this device has the most updated list of devices and scenes
                if (wakeupControls.isScenesDirty()) {
                    wakeupControls.retrieveScenes();
                }
                device.getUpdatedInfo();
                if (!device.isRegisteredForEvents()) {
                    device.registerForEvents();
                }
                return;

            case cableBoxDeviceType:
                break;

            default:
                Ln.e("NavigationActivity", "Unknown device type on Security List: %d", device.getDeviceType());
                return;
        }

        // Reached only by cable boxes, the one case that breaks out of the switch.
        if (!device.isRegisteredForEvents()) {
            device.registerForEvents();
        }

        device.getUpdatedInfo(); // Update controller details before trying to show

        // Select the device in the room unless it is already the current one
        boolean sameDevice = navigator.getCurrentRoom().getCurrentDeviceID() == device.getId();
        // When the room's current device id already equals this device's id, the room's
        // selectDevice is not called again.
        if (!sameDevice) {
            navigator.getCurrentRoom().selectDevice(device, Control4.watchDeviceCategory);
        }

        // The factory may return null; then nothing starts and no analytics event is logged.
        // Otherwise the intent is tagged with the watch category, and the event is named "Security
        // - " followed by the device name.
        intent = DeviceActivityFactory.createDeviceIntent(context, device, navigator.getCurrentRoom());
        if (intent != null) {
            intent.putExtra("com.galdetix.ui.DeviceCategory", Control4.watchDeviceCategory);
            context.startActivity(intent);

            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(context, "Security - " + device.getName());
        }
    }
}

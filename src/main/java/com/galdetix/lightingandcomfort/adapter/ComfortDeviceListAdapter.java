/*
 * Builds the rows of a room's comfort device list, with thermostats drawn by a dedicated row
 * builder and every other device drawn by a generic row or by the parent adapter. updateDevices
 * fills the adapter from a Room, choosing between walking every comfort device and adding a fixed
 * sequence of device types, depending on the director's connection and version. For thermostats,
 * one ThermostatHolder per thermostat id keeps the set of row views currently showing that
 * thermostat and listens for its updates. Callbacks are posted to the UI thread and redraw the
 * temperature and mode icon in each of those views. detachListeners unregisters those holders from
 * their thermostats.
 */
package com.galdetix.lightingandcomfort.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdetix.commonui.adapter.UIButtonProxyNotifyingListAdapter;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.Director;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.director.data.DirectorRoom;
import com.galdetix.director.data.Room;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.Thermostat;
import com.galdetix.director.device.UIButtonProxy;
import com.galdetix.director.device.WeatherAppDevice;
import com.galdetix.lightingandcomfort.R;
import com.galdetix.lightingandcomfort.util.ThermostatUtil;
import com.galdetix.lightingandcomfort.widget.ThermostatIcon;
import com.galdetix.util.Ln;
import com.galdetix.util.SystemVersion;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.util.HashMap;
import java.util.HashSet;

import roboguice.RoboGuice;

/**
 * Row views are cached per device id rather than through view tags, so holders outlive individual
 * rows and follow the device, not the view.
 */
public class ComfortDeviceListAdapter extends UIButtonProxyNotifyingListAdapter {
    /* --- Class Constants --- */

    public static final String TAG = "ComfortDeviceListAdapter";

    /* --- Instance Variables --- */

    private boolean _tabletMode = false;
    /**
     * Thermostat id to its holder; entries are added only by the ThermostatHolder constructor and
     * are never removed.
     */
    private HashMap<Integer, ThermostatHolder> mThermostatHolders = new HashMap<Integer, ThermostatHolder>();
    /**
     * Device id to its holder; filled by the DeviceHolder constructor and never cleared.
     */
    private HashMap<Integer, DeviceHolder> mDeviceHolders = new HashMap<Integer, DeviceHolder>();
    /**
     * Row view to the thermostat id it is currently bound to, used to pull a recycled row out of
     * its previous thermostat's view set.
     */
    private HashMap<View, Integer> mViewListenerMap = new HashMap<View, Integer>();

    /* --- Dependencies --- */

    @Inject
    private Director director;

    /* --- ComfortDeviceAdapter Public Methods --- */

    @Inject
    public ComfortDeviceListAdapter(Context context, Room room) {
        super(context, 2);
        _tabletMode = false;
        // This runs before members are injected, so director is still null here: updateDevices
        // takes its fixed-type branch and treats hospitality as disabled.
        updateDevices(room);
        // injection happens after the super constructed, comfortDeviceAdapter details may be wrong.
        final Injector injector = RoboGuice.getInjector(context);
        if (injector != null) {
            injector.injectMembers(this);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values, 0 and 1, that getItemViewType can return.
        return 2;
    }

    private View getComfortListItemView(Device device, int position, View convertView, ViewGroup parent) {
        // True only when the director is connected and VERSION_2_8_MAX.isLessThan(director)
        // returns false; in every other case the row comes from the parent adapter.
        boolean versionGreaterThanOrEqual30 = director.isConnected() && !SystemVersion.VERSION_2_8_MAX.isLessThan(director);
        if (versionGreaterThanOrEqual30) {
            DeviceHolder holder = null;
            if (convertView == null) {
                // Inflating with a null root means the layout's own root layout params are not
                // resolved against the list.
                convertView = _layoutInflater.inflate(R.layout.com_list_item, null);
            }
            // The holder is looked up or created, and its view references are reassigned from the
            // current convertView on every bind.
            if (mDeviceHolders.containsKey(device.getId())) {
                holder = mDeviceHolders.get(device.getId());
            } else {
                holder = new DeviceHolder(device.getId());
            }
            holder.deviceName = (TextView) convertView.findViewById(R.id.item_text);
            holder.deviceName.setText(device.getName());
            holder.deviceImage = (ImageView) convertView.findViewById(R.id.icon);
            holder.deviceImage.setImageDrawable(device.getDeviceImageDrawable());
        } else {
            return super.getView(position, convertView, parent);
        }

        return convertView;
    }

    private View getThermostatListItemView(Thermostat thermostat, View convertView) {
        if (convertView == null) {
            convertView = _layoutInflater.inflate(R.layout.list_item_thermostat, null);
        }

        // Captured before the holder is created, because the constructor registers the new holder
        // in mThermostatHolders; it also decides whether fresh data is requested below.
        final boolean hasHolder = mThermostatHolders.containsKey(thermostat.getId());
        ThermostatHolder holder = null;
        if (hasHolder) {
            holder = mThermostatHolders.get(thermostat.getId());
        } else {
            holder = new ThermostatHolder(thermostat.getId(), ThermostatUtil.needToShowSimpleUI(thermostat), getContext());
        }

        // A recycled row may still be registered with the thermostat it showed before; removing it
        // there keeps that thermostat's later updates from overwriting this row.
        if (mViewListenerMap.containsKey(convertView)) {
            final Integer thermostatId = mViewListenerMap.get(convertView);
            mThermostatHolders.get(thermostatId).views.remove(convertView);
        }
        mViewListenerMap.put(convertView, thermostat.getId());

        // views is a HashSet, so rebinding the same row to the same thermostat does not add it
        // twice.
        holder.views.add(convertView);

        final TextView label = (TextView)convertView.findViewById(R.id.item_text);
        label.setText(thermostat.getName());

        final TextView description = (TextView)convertView.findViewById(R.id.item_description);
        if (description != null) {
            final Resources resources = getContext().getResources();
            final String mode = thermostat.getHvacMode();
            final boolean hasSingleSetpoint = thermostat.hasSingleSetpoint();

            // With a single setpoint, heat and cool both show that value; for example 21.6 rounds
            // to 22 and both temperatures become 22.
            final int smallestSafeSetpoint = (int) Math.round(thermostat.getSingleSetpoint());

            final int coolTemp = hasSingleSetpoint ? smallestSafeSetpoint : (int) Math.round(thermostat.getCoolSetPoint());
            final int heatTemp = hasSingleSetpoint ? smallestSafeSetpoint : (int) Math.round(thermostat.getHeatSetPoint());

            // The off text is the default; heat is tested before cool and cool before auto, and
            // only a thermostat with none of those modes and an empty mode list gets a blank
            // description.
            String descriptionText = resources.getString(R.string.dir_thermostat_mode_format_off);

            if (thermostat.isInHeatMode()) {
                descriptionText = resources.getString(R.string.dir_thermostat_mode_format, mode, heatTemp);
            } else if (thermostat.isInCoolMode()) {
                descriptionText = resources.getString(R.string.dir_thermostat_mode_format, mode, coolTemp);
            } else if (thermostat.isInAutoMode()) {
                descriptionText = hasSingleSetpoint
                        ? resources.getString(R.string.dir_thermostat_mode_format, resources.getString(R.string.dir_thermostat_auto), smallestSafeSetpoint)
                        : resources.getString(R.string.dir_thermostat_mode_format_auto, heatTemp, coolTemp);
            } else if (thermostat.getHvacModes().isEmpty()) {
                descriptionText = "";
            }

            // The description is written only here, so later mode or setpoint callbacks refresh
            // the temperature and icon but not this text until the row is bound again.
            description.setText(descriptionText);
        }

        holder.thermostat = thermostat;
        // Redraws every row in the holder's set, including the one just bound.
        holder.updateTemperatureViews();

        // attach update listeners to the thermostats and update temperatures when something changes
        thermostat.addOnThermostatUpdateListener(holder);
        if (!hasHolder) {
            // Fresh data is requested only when the holder is first created, i.e. once per
            // thermostat id for the life of this adapter.
            thermostat.getUpdatedInfo();
        }

        return convertView;
    }

    /**
     * Only the listener registrations are undone; the holder and view maps stay filled, so a later
     * getView re-registers the holder with its thermostat.
     */
    public void detachListeners() {
        for (int holderId : mThermostatHolders.keySet()) {
            ThermostatHolder holder = mThermostatHolders.get(holderId);
            if (holder.thermostat != null) {
                holder.thermostat.removeOnThermostatUpdateListener(holder);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        try {
            Device device = getItem(position);
            // A thermostat gives 1, which the XOR turns into 0; any other device gives 0, which
            // becomes 1.
            viewType = (device.getDeviceType() == Device.DeviceType.thermostatDeviceType) ? 1 : 0;
            viewType ^= 1;

        } catch (Exception e) {
            // If looking up the item or its type throws, the row reports type 0, the type used by
            // thermostats.
            Ln.e(TAG, e);
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Device device = getItem(position);

        return (device.getDeviceType() == Device.DeviceType.thermostatDeviceType)
                ? getThermostatListItemView((Thermostat)device, convertView)
                : getComfortListItemView(device, position, convertView, parent);
    }

    /**
     * Updates adapter given the selected {@link Room} instance. Filters the room's comfort devices based on
     * displayability.
     * 
     * @param room Selected {@link Room}
     */
    @Override
    public void updateDevices(final Room room) {
        // Notification is switched off so the clear and each add do not refresh the list one by
        // one before the final notifyDataSetChanged.
        setNotifyOnChange(false);

        clear();

        // A null room leaves the adapter empty and still notifies the list.
        if (room != null) {
            DirectorProject project = director != null ? director.getProject() : null;
            boolean isHospitalityEnabled = project != null && project.isHospitalityEnabled();

            // On this branch every comfort device is listed in the room's order; devices that are
            // not UIButtonProxy instances count as displayable.
            if (director != null && director.isConnected() && SystemVersion.VERSION_2_8_MAX.isLessThan(director)) {
                int comfortDeviceCount = room.numComfortDevices();
                for (int i = 0; i < comfortDeviceCount; i++) {
                    Device device = room.comfortDeviceAt(i);
                    boolean isDisplayable = (device instanceof UIButtonProxy) ? ((UIButtonProxy)device).isDisplayable() : true;
                    if (isDisplayable) {
                        // A weather app device is dropped on phones or when the project has
                        // hospitality enabled, even if it is displayable.
                        if ((device instanceof WeatherAppDevice) && (UiUtils.isMobile() || isHospitalityEnabled)) {
                            // skip the weather app on phones or when hospitality is enabled
                        } else {
                            add(device);
                        }
                    }
                }
            } else {
                // This branch adds devices in a fixed order: every thermostat, then at most one
                // device each of the blinds, pool, contact and wakeup types, then the weather app.
                try {
                    int thermostatCount = room.numThermostatDevices();
                    for (int i = 0; i < thermostatCount; i++) {
                        Thermostat thermostat = (Thermostat) room.thermostatDeviceAt(i);
                        add(thermostat);
                    }

                    Device blindsDevice = room.comfortDeviceWithType(Device.DeviceType.blindsDeviceType);
                    if (blindsDevice != null) {
                        add(blindsDevice);
                    }

                    Device poolDevice = room.comfortDeviceWithType(Device.DeviceType.poolControlDeviceType);
                    if (poolDevice != null) {
                        add(poolDevice);
                    }

                    Device contactDevice = room.comfortDeviceWithType(Device.DeviceType.contactDeviceType);
                    if (contactDevice != null) {
                        add(contactDevice);
                    }

                    Device wakeupDevice = room.comfortDeviceWithType(Device.DeviceType.wakeupControlsAgentDeviceType);
                    if (wakeupDevice != null) {
                        add(wakeupDevice);
                    }

                    // The weather app is added only without hospitality and when in tablet mode or
                    // UiUtils.isOnScreen() is true.
                    if (!isHospitalityEnabled && (_tabletMode || UiUtils.isOnScreen())) {
                        // If the room is not a DirectorRoom this cast throws; the catch below logs
                        // it, and the devices already added stay in the list.
                        DirectorRoom weatherRoom = (DirectorRoom) room;
                        WeatherAppDevice weatherAppDevice = weatherRoom._weatherAppDevicesProvider.get();
                        add(weatherAppDevice);
                    }

                } catch (Exception e) {
                    // Any exception ends the fixed sequence early, but notifyDataSetChanged below
                    // still runs.
                    Ln.e(TAG, e);
                }
            }
        }

        // all changes applied, flush them to the view
        notifyDataSetChanged();
    }

    /* --- ComfortDeviceAdapter Holder Inner Class --- */

    public class ThermostatHolder implements Thermostat.OnUpdateListener {
        /**
         * Every row view currently showing this thermostat; getView adds and removes entries as
         * rows are recycled.
         */
        HashSet<View> views = new HashSet<View>();
        Thermostat thermostat;
        boolean showSimpleUI = false;
        Context mContext;

        public ThermostatHolder(int thermostatId, boolean simple, Context context) {
            // Registering in the constructor is what makes the holder reusable by thermostat id
            // across later getView calls.
            mThermostatHolders.put(thermostatId, this);
            showSimpleUI = simple;
            mContext = context;
        }

        @Override
        public void onMessageChanged(String message) {
        }

        @Override
        public void onTemperatureChanged(double temperature) {
            // Thermostat callbacks are relayed through runOnUiThread before touching views, which
            // requires the adapter's context to be an Activity.
            updateTemperatureViewsOnUiThread();
        }

        @Override
        public void onHeatSetpointChanged(double setPoint) {
            updateTemperatureViewsOnUiThread();
        }

        @Override
        public void onCoolSetpointChanged(double setPoint) {
            updateTemperatureViewsOnUiThread();
        }

        /**
         * Icon modes are auto 1, cool 2, heat 3, otherwise 0; auto is tested first here, unlike
         * the heat-first order used for the description text.
         */
        private void updateModeView(View view) {
            ThermostatIcon modeIcon = (ThermostatIcon) view.findViewById(R.id.icon);
            if (thermostat.getIsConnected()) {
                if (thermostat.isInAutoMode()) {
                    modeIcon.setMode(1);
                } else if (thermostat.isInCoolMode()) {
                    modeIcon.setMode(2);
                } else if (thermostat.isInHeatMode()) {
                    modeIcon.setMode(3);
                } else {
                    modeIcon.setMode(0);
                }
            } else {
                modeIcon.setMode(0);
            }
        }

        @Override
        public void onHvacModeChanged(int newMode) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateModeViews();
                }
            });
        }

        @Override
        public void onHvacStateChanged(int newState) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateModeViews();
                }
            });
        }

        @Override
        public void onHvacModesListChanged() {
        }

        @Override
        public void onFanModeChanged(int fanMode) {
        }

        @Override
        public void onFanStateChanged(int newState) {
        }

        @Override
        public void onFanModesListChanged() {
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            // fix connected image
            updateTemperatureViewsOnUiThread();
        }

        @Override
        public void onHoldModeChanged(int holdMode) {
        }

        @Override
        public void onHoldModesListChanged() {
        }

        @Override
        public void onHoldUntilTimeChanged() {
        }

        @Override
        public void onSetpointLimitsChanged() {
        }

        @Override
        public void onVacationModeChanged(boolean enabled) {
        }

        @Override
        public void onPresetChanged(String name) {
        }

        @Override
        public void onSingleSetpointChanged(double setPoint) {
            updateTemperatureViewsOnUiThread();
        }

        public void updateTemperatureViews() {
            // Uses the thermostat last assigned in getView; views added before that assignment are
            // redrawn with whichever thermostat the holder currently holds.
            for (View view : views) {
                TextView temperatureView = (TextView) view.findViewById(R.id.temperature_text);
                ThermostatUtil.updateTemperatureText(temperatureView, thermostat, mContext);
                // allow ThermostatIcon to show OFF if not connected
                updateModeView(view);
            }
        }

        public void updateModeViews() {
            for (View view : views) {
                updateModeView(view);
            }
        }

        public void updateTemperatureViewsOnUiThread() {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    updateTemperatureViews();
                }
            });
        }

    }

    /**
     * Holds the name and icon views of the last generic row bound for one device id.
     */
    public class DeviceHolder {
        TextView deviceName;
        ImageView deviceImage;

        public DeviceHolder(int deviceId) {
            // Registering here is what lets getComfortListItemView find this holder again by
            // device id.
            mDeviceHolders.put(deviceId, this);

        }
    }

}

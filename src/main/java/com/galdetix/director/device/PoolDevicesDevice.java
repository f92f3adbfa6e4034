/*
 * A fixed-id pool controls device that is marked clean and registered for events as soon as it is
 * built. Its name comes from the injected application's string resource when that context is
 * present, and otherwise falls back to the literal "Pool Controls".
 */
package com.galdetix.director.device;

import android.app.Application;

import com.galdetix.director.R;
import com.google.inject.Inject;

public class PoolDevicesDevice extends DirectorDevice
{
    /**
     * Every instance is given this same id.
     */
    public static final int POOL_DEVICE_ID = 1404047;

    @Inject
    private Application _context;

    public PoolDevicesDevice() {
        setIsDirty(false);
        this._registeredForEvents = true;
        this._id = POOL_DEVICE_ID;
        if (_context != null) {
            this._name = _context.getString(R.string.dir_pools);
        } else {
            this._name = "Pool Controls";
        }
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.poolControlDeviceType;
    }

    @Override
    public String getName() {
        // The name is resolved again on each call, so it follows the current resource value once a
        // context is present.
        if (_context != null) {
            this._name = _context.getString(R.string.dir_pools);
        } else {
            this._name = "Pool Controls";
        }
        return this._name;
    }

    @Override
    public String getDefaultDisplayIconName() {
        return "cft_app_pool";
    }

}

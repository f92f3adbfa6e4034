/*
 * A fixed pseudo-device for the channels list with the constant id 122123, marked registered for
 * events and not dirty when built. Its name is the localized dir_channels string when an
 * Application context has been injected, and "Channels" otherwise.
 */
package com.galdetix.director.device;

import android.app.Application;

import com.galdetix.director.R;
import com.google.inject.Inject;

public class TVChannelsDevice extends DirectorDevice {
    // CLASS CONSTANTS
    public static final int TV_CHANNELS_DEVICE_ID = 122123;
    // PRIVATE INJECTED PROPERTIES
    @Inject
    private Application _context;

    // CONSTRUCTORS
    public TVChannelsDevice() {
        super();

        this.setIsDirty(false);
        _registeredForEvents = true;
        _id = TV_CHANNELS_DEVICE_ID;
        // Guice fills injected fields only after the constructor returns, so _context is still
        // null here when Guice builds the object and the fallback name is set.
        if (_context != null) {
            _name = _context.getString(R.string.dir_channels);
        } else {
            _name = "Channels";
        }
    }

    // OVERRIDDEN PROPERTIES
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.tvChannelsDeviceType;
    }

    @Override
    public String getName() {
        // The name is recomputed on each call, so the localized string replaces the constructor's
        // fallback once injection has happened.
        if (_context != null) {
            _name = _context.getString(R.string.dir_channels);
        } else {
            _name = "Channels";
        }
        return _name;
    }

    @Override
    public String getDefaultDisplayIconName() {
        return "watch_btnico_channels";
    }
}

/*
 * Presents the weather app as a director device with a fixed id, already registered for events and
 * not dirty, with an unknown device type and a fixed icon name.
 */
package com.galdetix.director.device;

import android.app.Application;

import com.galdetix.director.R;
import com.google.inject.Inject;

public class WeatherAppDevice extends DirectorDevice {

    public static final int WEATHER_APP_DEVICE_ID = 177178;
    @Inject
    private Application _context;

    public WeatherAppDevice() {
        setIsDirty(false);
        _registeredForEvents = true;
        _id = WEATHER_APP_DEVICE_ID;
        if (_context != null) {
            _name = _context.getString(R.string.dir_weather_app);
        } else {
            _name = "Weather";
        }
    }

    @Override
    public DeviceType getDeviceType() {
        return Device.DeviceType.unknownDeviceType;
    }
    @Override
    public String getName() {
        // Resolves the name again on every call, so the localized resource string is used whenever
        // the injected context is set, and "Weather" is used otherwise.
        if (_context != null) {
            _name = _context.getString(R.string.dir_weather_app);
        } else {
            _name = "Weather";
        }
        return _name;
    }
    @Override
    public String getDefaultDisplayIconName() {
        return "cft_app_weather";
    }
}

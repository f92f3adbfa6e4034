/*
 * A fixed-id movies device that is marked clean and registered for events as soon as it is built.
 * Its name comes from the injected application's string resource when that context is present, and
 * otherwise falls back to the literal "Movies".
 */
package com.galdetix.director.device;

import android.app.Application;

import com.galdetix.director.R;
import com.google.inject.Inject;

public class MyMoviesDevice extends DirectorDevice
{
    @Inject
    private Application _context;

    /**
     * Every instance is given this same id.
     */
    public static final int MY_MOVIES_DEVICE_ID = 121121;

    public MyMoviesDevice() {
        setIsDirty(false);
        this._registeredForEvents = true;
        this._id = MY_MOVIES_DEVICE_ID;
        if (_context != null) {
            this._name = _context.getString(R.string.dir_movies);
        } else {
            this._name = "Movies";
        }
    }

    @Override
    public DeviceType getDeviceType()
    {
        return DeviceType.myMoviesDeviceType;
    }

    @Override
    public String getName()
    {
        // The name is resolved again on each call, so it follows the current resource value once a
        // context is present.
        if (_context != null) {
            this._name = _context.getString(R.string.dir_movies);
        } else {
            this._name = "Movies";
        }
        return this._name;
    }

    @Override
    public String getDefaultDisplayIconName() {
        return "watch_btnico_movies";
    }

}

/*
 * A fixed entry for a room's listen list. The constructor sets a constant id and name and marks it
 * clean and registered for events, so no setup follows.
 */
package com.galdetix.director.device;

/**
 * Pseudo device of a room's listen list that opens what the room plays now.
 */
public class NowPlayingDevice extends DirectorDevice {
    public static final int NOW_PLAYING_DEVICE_ID = 1547451;

    public NowPlayingDevice() {
        setIsDirty(false);
        _registeredForEvents = true;
        _id = NOW_PLAYING_DEVICE_ID;
        _name = "Now Playing";
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.nowPlayingDeviceType;
    }
}

/*
 * A fixed entry for a room's listen list that leads to audio zones. Its id, name, clean state and
 * event registration are set in the constructor.
 */
package com.galdetix.director.device;

/**
 * Pseudo device of a room's listen list that opens the audio zones.
 */
public class ZonesDevice extends DirectorDevice {
    public static final int ZONES_DEVICE_ID = 1547126;

    public ZonesDevice() {
        setIsDirty(false);
        _registeredForEvents = true;
        _id = ZONES_DEVICE_ID;
        _name = "Zones";
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.zonesDeviceType;
    }
}

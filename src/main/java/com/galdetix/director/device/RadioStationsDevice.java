/*
 * A fixed entry for a room's listen list that leads to radio stations. Its id, name, clean state
 * and event registration are all set in the constructor.
 */
package com.galdetix.director.device;

/**
 * Pseudo device of a room's listen list that opens the radio stations.
 */
public class RadioStationsDevice extends DirectorDevice {
    public static final int RADIO_STATIONS_DEVICE_ID = 122126;

    public RadioStationsDevice() {
        setIsDirty(false);
        _registeredForEvents = true;
        _id = RADIO_STATIONS_DEVICE_ID;
        _name = "Stations";
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.radioStationsDeviceType;
    }
}

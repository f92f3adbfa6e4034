/*
 * A fixed entry for a room's security list that leads to cameras. Its constant id and name, clean
 * state and event registration come from the constructor.
 */
package com.galdetix.director.device;

/**
 * Pseudo device of a room's security list that opens the room's cameras.
 */
public class WebCamerasDevice extends DirectorDevice {
    public static final int WEB_CAMERAS_DEVICE_ID = 177127;

    public WebCamerasDevice() {
        setIsDirty(false);
        _registeredForEvents = true;
        _id = WEB_CAMERAS_DEVICE_ID;
        _name = "Cameras";
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.ipCamerasDeviceType;
    }
}

/*
 * A cable box variant that differs only in its reported device type and default icon name.
 */
package com.galdetix.director.device;

public class SatelliteTV extends CableBox {
    // OVERRIDDEN PROPERTIES
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.satelliteTVDeviceType;
    }

    @Override
    public String getDefaultDisplayIconName() {
        return "watch_btnico_satellite";
    }
}

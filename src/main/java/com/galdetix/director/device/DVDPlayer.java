/*
 * Defines a DVD player on the Director that reports its device type, a fixed display icon name and
 * a default set of four dashboard transport commands.
 */
package com.galdetix.director.device;

import java.util.ArrayList;

public class DVDPlayer extends DirectorAVDevice implements TransportDevice {

    /* (non-Javadoc)
     * @see com.galdetix.director.device.TransportDevice#getDefaultDashboardTransports()
     */
    @Override
    public ArrayList<String> getDefaultDashboardTransports() {
        // A new list is built on every call, in the order skip back, pause, play, skip forward.
        ArrayList<String> defaultTransports = new ArrayList<String>();
        defaultTransports.add("SKIP_REV");
        defaultTransports.add("PAUSE");
        defaultTransports.add("PLAY");
        defaultTransports.add("SKIP_FWD");
        return defaultTransports;
    }

    @Override
    public Device.DeviceType getDeviceType() {
        return Device.DeviceType.dvdPlayerDeviceType;
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.device.Device#getDefaultDisplayIconName()
     */
    @Override
    public String getDefaultDisplayIconName() {
        return "watch_btnico_dvd";
    }

}

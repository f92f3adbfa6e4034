/*
 * A VCR device with channel and tape controls on the dashboard. getDefaultDashboardTransports
 * returns a new list on each call, in display order: channel down, channel label, channel up,
 * pause, play, record; the type and icon name mark it as a VCR.
 */
package com.galdetix.director.device;

import java.util.ArrayList;

public class VCR extends DirectorAVDevice implements TransportDevice {
    @Override
    public ArrayList<String> getDefaultDashboardTransports() {
        ArrayList<String> transports = new ArrayList<>();
        transports.add(TransportDevice.TRANSPORT_BUTTON_DOWN);
        transports.add(TransportDevice.TRANSPORT_LABEL_CHANNEL);
        transports.add(TransportDevice.TRANSPORT_BUTTON_UP);
        transports.add(TransportDevice.TRANSPORT_BUTTON_PAUSE);
        transports.add(TransportDevice.TRANSPORT_BUTTON_PLAY);
        transports.add(TransportDevice.TRANSPORT_BUTTON_RECORD);
        return transports;
    }

    // OVERRIDDEN PROPERTIES
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.vcrDeviceType;
    }

    @Override
    public String getDefaultDisplayIconName() {
        return "watch_btnico_vcr";
    }
}

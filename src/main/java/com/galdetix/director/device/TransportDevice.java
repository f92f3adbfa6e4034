/*
 * Names of the transport buttons and the channel label that devices can show on the dashboard;
 * each implementer returns its default set, in display order, from getDefaultDashboardTransports.
 */
package com.galdetix.director.device;

import java.util.ArrayList;

public interface TransportDevice {
    // CLASS CONSTANTS
    public static final String TRANSPORT_BUTTON_PLAY = "PLAY";
    public static final String TRANSPORT_BUTTON_PAUSE = "PAUSE";
    public static final String TRANSPORT_BUTTON_STOP = "STOP";
    public static final String TRANSPORT_BUTTON_RECORD = "RECORD";
    public static final String TRANSPORT_BUTTON_PLAY_PAUSE = "PLAY_PAUSE";
    public static final String TRANSPORT_BUTTON_UP = "UP";
    public static final String TRANSPORT_BUTTON_DOWN = "DOWN";
    public static final String TRANSPORT_BUTTON_SKIP_REV = "SKIP_REV";
    public static final String TRANSPORT_BUTTON_SKIP_FWD = "SKIP_FWD";
    public static final String TRANSPORT_LABEL_CHANNEL = "LABEL_CHANNEL";

    /**
     * The TV and VCR implementations build a new list on each call, so callers may change it.
     */
    public ArrayList<String> getDefaultDashboardTransports();

}

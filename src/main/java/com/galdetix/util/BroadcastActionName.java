package com.galdetix.util;

public class BroadcastActionName {
	/**
	 * The action used to get a broadcast when a call comes in while using the app
	 */
	public static final String INTERCOM_BROADCAST_RECEIVER = "com.galdetix.intercom.call.broadcast";
	
    /**
     * Action strings must match exactly wherever they are sent and received.
     */
    public static final String SECURITY_BROADCAST_RECEIVER = "com.galdetix.security.call.broadcast";
	
}

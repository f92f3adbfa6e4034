package com.galdetix.factory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * This class is responsible for providing the implementation of broadcast attributes.
 */
public class BroadcastFactory {

	/**
	 * Receivers match these action strings exactly, so changing any character stops delivery
	 * without an error.
	 */
	public static final String CHECK_LICENSE = "com.galdetix.event.CHECK_LICENSE";
	public static final String LIGHTING_DIALOG = "com.galdetix.dialog.LIGHTING_DIALOG";
	public static final String SECURITY_SHOW_ENTRY_EXIT = "com.galdetix.event.SECURITY_SHOW_ENTRY_EXIT";
	public static final String ERROR_MESSAGE_DIALOG = "com.galdetix.dialog.ERROR_MESSAGE_DIALOG";
	
	public static final String ANNOUNCEMENT_STOP_AUDIO = "com.galdetix.event.ANNOUNCEMENT_STOP_AUDIO"; 
	public static final String ANNOUNCEMENT_PLAY_AUDIO = "com.galdetix.event.ANNOUNCEMENT_PLAY_AUDIO";
	public static final String ANNOUNCEMENT_SHOW_POPUP = "com.galdetix.event.ANNOUNCEMENT_SHOW_POPUP";
	
	public static final String ON_HTTP_FAILURE ="com.galdetix.event.ON_HTTP_FAILURE";
	public static final String ON_SYSTEM_NOT_FOUND ="com.galdetix.event.ON_SYSTEM_NOT_FOUND";
	public static final String DIRECTOR_UPDATE_STARTED ="com.galdetix.event.DIRECTOR_UPDATE_STARTED";
	
	public static final String DEVICE_ACTIVITY_FACTORY = "com.galdetix.activity.DEVICE_ACTIVITY_FACTORY";
	public static final String CAMERA_SHOW_FULL_SCREEN = "com.galdetix.event.CAMERA_SHOW_FULL_SCREEN";
	
	public static final String INTERCOM_INCOMING_CALL = "com.galdetix.event.INTERCOM_INCOMING_CALL";
	public static final String INTERCOM_MONITORED_CALL = "com.galdetix.event.INTERCOM_MONITORED_CALL";
	public static final String INTERCOM_SESSION_IN_CALL = "com.galdetix.event.INTERCOM_SESSION_IN_CALL";
	public static final String INTERCOM_END_SESSION = "com.galdetix.event.INTERCOM_END_SESSION";
	public static final String ON_VOLUME_TOOLBAR_POWER_CLICK = "com.contorl4.listenandwatch.ON_VOLUME_TOOLBAR_POWER_CLICK"; 
	public static final String CONTROL4_HOME_KEY = "com.galdetix.event.CONTROL4_HOME_KEY"; 
	public static final String DIRECTOR_CONNECTION_COMPLETED = "com.galdetix.event.DIRECTOR_CONNECTION_COMPLETED"; 
	
	public static final String INTERCOM_BEING_MONITORED = "com.galdetix.event.INTERCOM_BEING_MONITORED";  
	public static final String INTERCOM_WAITING_FOR_ANSWER = "com.galdetix.event.INTERCOM_WAITING_FOR_ANSWER";

	public static final String CLOSE_WEB_MODULE_ACTIVITY = "com.galdetix.module.CLOSE_ACTIVITY";
	
	// Broadcasts for Intercom safe mode
	public static final String INTERCOM_SENDING_BROADCAST = "com.galdetix.event.INTERCOM_SENDING_BROADCAST";
    public static final String INTERCOM_RECEIVING_BROADCAST = "com.galdetix.event.INTERCOM_RECEIVING_BROADCAST";
	
	/**
	 * The factory holds no per-call state, so every caller shares one object created on the first
	 * getInstance call.
	 */
	private static BroadcastFactory instance;
	
	public static BroadcastFactory getInstance() {
		if(instance == null) instance = new BroadcastFactory();
		return instance;
	}
	
    /**
     * Broadcasts an intent which is filtered by action
     *
     * @param action the given action of what the broadcast should accomplish
     * @param category the view that the Broadcast is associated with
     * @param extras the Bundle to broadcast along with the broadcaster
     * @param flags the given flags that the broadcast should have
     *
     */
    public void broadcast(Context context, String action, int category, Bundle extras, int[] flags) {
        Intent intent = new Intent();
        intent.setAction(action);

        // A negative category means no category extra is sent. Zero is still sent, so -1 is the
        // usual "none" value.
        if(category > -1) {
            intent.putExtra("com.galdetix.ui.DeviceCategory", category);
        }

        // A null array means no flags. Each flag is OR'd into the intent's existing flags.
        if(flags != null) {
            for(int flag : flags) {
                intent.addFlags(flag);
            }
        }

        // Extras are added after the category, so a "com.galdetix.ui.DeviceCategory" key in extras
        // replaces the category argument.
        if(extras != null) {
            intent.putExtras(extras);
        }

        // Delivery is asynchronous, and the call returns before any receiver runs.
        context.sendBroadcast(intent);
    }  
    /**
     * Shorthand with no category, extras or flags.
     */
    public void broadcast(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

}

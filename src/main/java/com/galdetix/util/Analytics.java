/*
 * Wraps the Flurry agent so that each event is logged with the device type and model attached, and
 * closes a session after a minute without activity. start or startSession opens a session once.
 * Each later logged or timed event restarts a 60-second countdown on a Handler. When the countdown
 * expires, sendData ends the session and clears the flag so the next start opens a new one. One
 * shared instance is kept statically, set by the constructor or by setInstance.
 */
package com.galdetix.util;

import android.content.Context;
import android.os.Handler;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {

	private final static String TAG = Analytics.class.getSimpleName();
	public final static String PARAM_DEVICE_TYPE  = "C4_Device_Type";
	public final static String PARAM_DEVICE_MODEL = "C4_Device_Model";

	private final String apiKey;
	private final boolean isMobile;
	private final String deviceType;
	private final String deviceModel;

	private Runnable sessionEndCallback;
	private Handler handler;

	private boolean isInitialized = false;

	private static Analytics instance;

	/**
	 * Creates a new analytics instance.
	 * @param isInstance whether to save a reference as the singleton instance.
	 */
	public Analytics(String apiKey, String deviceType, String deviceModel, boolean isMobile, boolean isInstance) {
		this.apiKey = apiKey;
		this.deviceType = deviceType;
		this.deviceModel = deviceModel;
		this.isMobile = isMobile;

		if (isInstance) {
			instance = this;
		}
	}
	
	public static Analytics getInstance() {
		return instance;
	}

	/**
	 * Builds a fresh map on each call so callers can add to it. A null model or type is left out
	 * rather than stored as a null value.
	 */
	private Map<String,String> getParamMap() {
		Map<String, String> params = new HashMap<String,String>();
		if (deviceModel != null) { params.put(PARAM_DEVICE_MODEL, deviceModel); }
		if (deviceType  != null) { params.put(PARAM_DEVICE_TYPE,  deviceType ); }

		return params;
	}


	public static void setInstance(Analytics instance) {
		Analytics.instance = instance;
	}
	
	/**
	 * Starts a Flurry session if one is not already running.
	 */
	private void initialize(Context context) {
		
		// Prevents a second onStartSession while a session is open; sendData clears the flag when
		// the idle timer fires.
		if (isInitialized)
			return;
		
		isInitialized = true;
		FlurryAgent.setContinueSessionMillis(60000); //One minute interval
		FlurryAgent.onStartSession(context.getApplicationContext(), this.apiKey);
		resetSessionTimer(context);
	}
	
	private void resetSessionTimer(final Context context) {
		if (handler == null) {
			// The Handler is created lazily, so it binds to the Looper of the thread that first
			// reaches here, and that thread must have a Looper.
			handler = new Handler();
		}
		
		// Cancelling the pending callback keeps a single end-of-session timer. Each event
		// therefore pushes the end back a full 60 seconds instead of adding another timer.
		if (sessionEndCallback != null) {
			handler.removeCallbacks(sessionEndCallback);
		}
		
		sessionEndCallback = new Runnable() {
			@Override
			public void run() {
				sendData(context);
			}
		};
		
		handler.postDelayed(sessionEndCallback, 60000);
	}
	
	private void sendData(Context context) {
		Ln.d(TAG, "Ending session, report should send");
		FlurryAgent.onEndSession(context.getApplicationContext());
		isInitialized = false;
	}

	// ---------------------------
	// Analytics helper functions:
	// ---------------------------

	/**
	 * Logs an event together with the device parameters and the given parameters.
	 * @param eventName
	 * @param params
	 */
	public void logEvent(Context context, String eventName, Map<String,String> params) {
		Map<String, String> paramMap = getParamMap();
		// Caller entries are copied after the device entries, so a caller key equal to
		// C4_Device_Type or C4_Device_Model replaces the device value; params must not be null.
		for (String key : params.keySet()) {
			paramMap.put(key, params.get(key));
		}

		FlurryAgent.logEvent(eventName, paramMap);
		
		resetSessionTimer(context);
	}

	/**
	 * Logs an event.
	 * @param eventName
	 */
	public void logEvent(Context context, String eventName) {
		FlurryAgent.logEvent(eventName, getParamMap());

		resetSessionTimer(context);
	}

	/**
	 * Called when the app is started, starts the Flurry session.
	 */
	public void start(Context context) {
		initialize(context);
	}
	
	public void startSession(Context context) {		
		initialize(context.getApplicationContext());
	}

	public void stopSession(Context context) {		
	}
	
	public void startTimedEvent(Context context, String operationName)
	{
		FlurryAgent.logEvent(operationName, true);
		resetSessionTimer(context);
	}
	
	public void stopTimedEvent(Context context, String operationName)
	{
		FlurryAgent.endTimedEvent(operationName);
		resetSessionTimer(context);
	}
}

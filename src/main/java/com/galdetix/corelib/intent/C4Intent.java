/*
 * Holds string constants that senders and receivers use as intent actions and extra keys, grouped
 * by feature; the class has no state and cannot be instantiated. ConfigIntentHandler compares
 * CMD_UICOMPONENT_UPDATE_CONFIG with an incoming action and reads UICOMPONENT_EXTRA_JSON_CONFIG as
 * its payload key. Matching is by exact string, so changing a value breaks any party that uses the
 * old literal.
 */
package com.galdetix.corelib.intent;

public final class C4Intent
{

	/**
	 * This value's prefix differs from the com.galdetix prefix used by the other constants. The
	 * values follow no single scheme, so they cannot be derived from the constant names.
	 */
	public final static String IDENTIFY = "control4.intent.action.IDENTIFY";

	// WALLPAPER
	public final static String EXTRA_PREVIOUS_VERSION = "com.galdetix.intent.UPDATE_EXTRA_PREVIOUS_VERSION";
	public final static String EVENT_WALLPAPER_CHANGED = "com.galdetix.intent.EVENT_WALLPAPER_CHANGED";
	public final static String WALLPAPER_EXTRA_URL_DATA = "com.galdetix.wallpaper.EXTRA_URL_DATA";
	public final static String WALLPAPER_EXTRA_LIVE_COMPONENT = "com.galdetix.wallpaper.EXTRA_LIVE_COMPONENT";
	public final static String EVENT_NAVIGATOR_TESTING = "com.galdetix.intent.EVENT_NAVIGATOR_TESTING";
	public final static String EXTRA_NAVIGATOR_UNDER_TEST_BOOLEAN = "com.galdetix.intent.EXTRA_NAVIGATOR_UNDER_TEST_BOOLEAN";
	public final static String EVENT_OSD_VISIBLE = "com.galdetix.intent.EVENT_OSD_VISIBLE";
	public final static String SHOW_SETTINGS = "com.galdetix.intent.SHOW_SETTINGS";
	/**
	 * A suffix such as BOOLEAN in a name is not enforced here. Sender and receiver must agree on
	 * the extra's type themselves.
	 */
	public final static String EXTRA_OSD_VISIBLE_BOOLEAN = "com.galdetix.intent.EXTRA_OSD_VISIBLE_BOOLEAN";

	// UI COMPONENT CONFIGURATION
	public final static String EVENT_UICOMPONENT_CONFIG_UPDATED = "com.galdetix.intent.EVENT_UICOMPONENT_CONFIG_UPDATED";
	/**
	 * This value is lowercase and dotted, unlike its UPPER_CASE neighbours in this group.
	 */
	public final static String EVENT_SCREENSAVER_CONFIG_UPDATED = "com.galdetix.intent.screensaver.config.updated";
	/**
	 * ConfigIntentHandler checks this value with String.equals, so the match is case-sensitive.
	 */
	public final static String CMD_UICOMPONENT_UPDATE_CONFIG = "com.galdetix.intent.CMD_UICOMPONENT_UPDATE_CONFIG";
	/**
	 * Keys the string extra that carries the config JSON. ConfigIntentHandler treats a missing or
	 * empty value as nothing to apply.
	 */
	public final static String UICOMPONENT_EXTRA_JSON_CONFIG = "com.galdetix.intent.UICOMPONENT_EXTRA_JSON_CONFIG";

	// WEATHER WIDGET
	public final static String CURRENT_WEATHER = "com.galdetix.intent.CURRENT_WEATHER";
	public final static String GET_CURRENT_WEATHER = "com.galdetix.intent.GET_CURRENT_WEATHER";
	public final static String WEATHER_EXTRA_TEMPERATURE_VALUE = "com.galdetix.intent.EXTRA_TEMPERATURE_VALUE";
	public final static String WEATHER_EXTRA_TEMPERATURE_SCALE = "com.galdetix.intent.EXTRA_TEMPERATURE_SCALE";
	/**
	 * The weather location extras use a com.galdetix.weather prefix, while the temperature extras
	 * above use com.galdetix.intent.
	 */
	public final static String WEATHER_EXTRA_ZIPCODE = "com.galdetix.weather.EXTRA_ZIPCODE";
	public final static String WEATHER_EXTRA_LATITUDE = "com.galdetix.weather.EXTRA_LATITUDE";
	public final static String WEATHER_EXTRA_LONGITUDE = "com.galdetix.weather.EXTRA_LONGITUDE";
	public final static String WEATHER_EXTRA_DEFAULT_SCALE = "com.galdetix.weather.EXTRA_DEFAULT_SCALE";
	
	// SCREENSAVER
	public final static String SCREENSAVER_EXTRA_JSON_CONFIG = "com.galdetix.intent.SCREENSAVER_EXTRA_JSON_CONFIG";
	public final static String SCREENSAVER_EXTRA_MODE = "com.galdetix.intent.SCREENSAVER_EXTRA_MODE";
	public final static String SCREENSAVER_EXTRA_START_TIME = "com.galdetix.intent.SCREENSAVER_EXTRA_START_TIME";

	// system level events
	public final static String EVENT_IP_CHANGED = "com.galdetix.intent.ip.changed";
	public final static String EVENT_HOSTNAME_CHANGED = "com.galdetix.intent.hostname.changed";
	public final static String EVENT_SYSTEM_UPDATED = "com.galdetix.intent.EVENT_SYSTEM_UPDATED";
	
	// IP change notifications
	public final static String NOTIFY_IP_CHANGE_NEW = "com.galdetix.intent.notify.ip.change.new";
	public final static String NOTIFY_IP_CHANGE_OLD = "com.galdetix.intent.notify.ip.change.old";
	
	// reload the config for the SDDP client
	public static final String RELOAD_SDDP_CONFIG = "com.galdetix.intent.sddp.reload";

	// reload the logging config
	public static final String RELOAD_LOG_CONFIG = "com.galdetix.intent.logging.reload";
	public static final String RELOAD_LOG_CONFIG_EXTRA_APPNAME = "com.galdetix.intent.app.name";
	
	public final static String EVENT_READY_TO_CONNECT_TO_SYSTEM = "com.galdetix.intent.system.ready.connect";
	public final static String EVENT_CONNECTED_TO_SYSTEM = "com.galdetix.intent.system.connected";
	public final static String EVENT_DISCONNECTED_FROM_SYSTEM = "com.galdetix.intent.system.disconnected";
	
	/**
	 * The private constructor keeps this class a pure constant holder.
	 */
	private C4Intent()
	{
		// Prevent instantiation of this class.
	}
}

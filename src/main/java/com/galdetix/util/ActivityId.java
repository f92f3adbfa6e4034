/*
 * Collects string identifiers as public constants, one per screen or service, so other code can
 * name each by a constant instead of repeating the literal. Each value is a dotted, package-style
 * name, most in upper case with an _ACTIVITY suffix, and most carry a module prefix such as app,
 * commonui, lightingandcomfort, security, listenandwatch, weather, intercom or hospitality. The
 * class holds no state and has no behaviour beyond an empty constructor.
 */
package com.galdetix.util;

/**
 * Every member is a static final String initialised with a literal, so each is a compile-time
 * constant. The compiler copies the value into every class that reads it, so a changed value takes
 * effect only in classes compiled again.
 */
public class ActivityId
{
    /**
     * Does nothing; the constants are read through the class name and need no instance.
     */
    public ActivityId()
    {
    }

    /**
     * The string value, not the constant name, is what other code receives. Two constants given
     * the same value would compare equal as strings and could not be told apart.
     */
    public static final String C4_SANDBOX_ACTIVITY = "com.galdetix.commonui.activity.C4_SANDBOX_ACTIVITY";

    public static final String HOME_ACTIVITY = "com.galdetix.app.activity.HOME_ACTIVITY";

    public static final String FEATURE_NOT_SUPPORTED_ACTIVITY = "com.galdetix.app.activity.FEATURE_NOT_SUPPORTED_ACTIVITY";

    public static final String MORE_ACTIVITY = "com.galdetix.app.activity.MORE_ACTIVITY";

    public static final String CONFIG_ACTIVITY = "com.galdetix.app.activity.CONFIG_ACTIVITY";

    public static final String WHATS_NEW_ACTIVITY = "com.galdetix.app.activity.WHATS_NEW_ACTIVITY";

    public static final String ACCESS_HOME_ACTIVITY = "com.galdetix.app.activity.ACCESS_HOME_ACTIVITY";
    
    public static final String SYSTEM_PASSWORD_ACTIVITY = "com.galdetix.app.activity.SYSTEM_PASSWORD_ACTIVITY";
    
    public static final String WELCOME_ACTIVITY = "com.galdetix.app.activity.WELCOME_ACTIVITY";
    
    public static final String LIGHTING_LIST_ACTIVITY = "com.galdetix.lightingandcomfort.LIGHTING_LIST_ACTIVITY";

    /**
     * The name and the value differ in word order (the value reads EDIT_LIGHTING_SCENES), so a
     * text search for this identifier must use the value.
     */
    public static final String LIGHTING_EDIT_SCENES_ACTIVITY = "com.galdetix.lightingandcomfort.EDIT_LIGHTING_SCENES_ACTIVITY";
    
    public static final String COMFORT_LIST_ACTIVITY = "com.galdetix.lightingandcomfort.COMFORT_LIST_ACTIVITY";
    
    public static final String THERMOSTAT_ACTIVITY = "com.galdetix.lightingandcomfort.THERMOSTAT_ACTIVITY";

    public static final String BLINDS_ACTIVITY = "com.galdetix.lightingandcomfort.BLINDS_ACTIVITY";
    
    public static final String SECURITY_DEVICE_ACTIVITY = "com.galdetix.security.SECURITY_DEVICE_ACTIVITY";
    
    public static final String SECURITY_PANEL_ACTIVITY = "com.galdetix.security.SECURITY_PANEL_ACTIVITY";
    
    public static final String LOCK_ACTIVITY = "com.galdetix.security.activity.lock.LOCK_ACTIVITY";
    
    public static final String IP_CAMERA_ACTIVITY = "com.galdetix.security.IP_CAMERA_ACTIVITY";
    
    public static final String SECURITY_LIST_ACTIVITY = "com.galdetix.security.SECURITY_LIST_ACTIVITY";

    public static final String SERVICES_LIST_ACTIVITY = "com.galdetix.commonui.activity.SERVICES_LIST_ACTIVITY";
    
    public static final String WATCH_LIST_ACTIVITY = "com.galdetix.listenandwatch.WATCH_LIST_ACTIVITY";

    public static final String TV_CHANNELS_LIST_ACTIVITY = "com.galdetix.listenandwatch.TV_CHANNELS_LIST_ACTIVITY";
    
    public static final String LISTEN_LIST_ACTIVITY = "com.galdetix.listenandwatch.LISTEN_LIST_ACTIVITY";
    
    public static final String NOW_PLAYING_ACTIVITY = "com.galdetix.listenandwatch.NOW_PLAYING_ACTIVITY";
    
    public static final String MY_MOVIES_ACTIVITY = "com.galdetix.listenandwatch.MY_MOVIES_ACTIVITY";
    
    public static final String MY_MUSIC_ACTIVITY = "com.galdetix.listenandwatch.MY_MUSIC_ACTIVITY";

    public static final String MUSIC_NOW_PLAYING_ACTIVITY = "com.galdetix.listenandwatch.MUSIC_NOW_PLAYING_ACTIVITY";

    public static final String RADIO_STATIONS_LIST_ACTIVITY = "com.galdetix.listenandwatch.RADIO_STATIONS_LIST_ACTIVITY";

    public static final String TV_ACTIVITY = "com.galdetix.listenandwatch.TV_ACTIVITY";
    
    public static final String IPOD_ACTIVITY = "com.galdetix.listenandwatch.IPOD_ACTIVITY";
    
    public static final String DVD_ACTIVITY = "com.galdetix.listenandwatch.DVD_ACTIVITY";
    
    public static final String VCR_ACTIVITY = "com.galdetix.listenandwatch.VCR_ACTIVITY";
    
    public static final String TUNER_ACTIVITY = "com.galdetix.listenandwatch.TUNER_ACTIVITY";

    public static final String RECEIVER_ACTIVITY = "com.galdetix.listenandwatch.RECEIVER_ACTIVITY";
    
    public static final String CABLE_BOX_ACTIVITY = "com.galdetix.listenandwatch.CABLE_BOX_ACTIVITY";

    public static final String IP_CAMERA_LIST_ACTIVITY = "com.galdetix.security.IP_CAMERA_LIST_ACTIVITY";
    
    public static final String IP_CAMERA_FULLSCREEN_ACTIVITY = "com.galdetix.security.IP_CAMERA_FULLSCREEN_ACTIVITY";

    public static final String DIALOG_HELPER_ACTIVITY = "com.galdetix.app.activity.DIALOG_HELPER_ACTIVITY";

    public static final String ZONES_LIST_ACTIVITY = "com.galdetix.listenandwatch.ZONES_LIST_ACTIVITY";
    
    public static final String SCREEN_SAVER_ACTIVITY = "com.galdetix.activity.SCREENS_SAVER_ACTIVITY";
    
    public static final String ANNOUNCEMENTS_POPUP_ACTIVITY = "com.galdetix.commonui.activity.ANNOUNCEMENTS_POPUP_ACTIVITY";

    public static final String WEATHER_ACTIVITY = "com.galdetix.weather.WEATHER_ACTIVITY";
    
    public static final String INTERCOM_ACTIVITY = "com.galdetix.intercom.INTERCOM_ACTIVITY";
    
    /**
     * Its name ends in SERVICE rather than ACTIVITY, though it shares the intercom prefix with the
     * constants around it.
     */
    public static final String INTERCOM_SERVICE = "com.galdetix.intercom.INTERCOM_SERVICE";
    
    /**
     * This value breaks the pattern of the others: it is lower case and ends in a dotted path
     * instead of an upper-case _ACTIVITY suffix, so matching on that suffix would not find it.
     */
    public static final String INTERCOM_SESSION_ACTIVITY = "com.galdetix.intercom.call.session.activity";
    
    public static final String MODULE_ACTIVITY = "com.galdetix.commonui.activity.MODULE_ACTIVITY";

    public static final String WMB_ACTIVITY = "com.galdetix.hospitality.activity.WMB_ACTIVITY";
    
    public static final String GUEST_SERVICES_ACTIVITY = "com.galdetix.hospitality.activity.GUEST_SERVICES_ACTIVITY";
    
    public static final String WAKEUP_GOODNIGHT_LIST_ACTIVITY = "com.galdetix.hospitality.activity.WAKEUP_GOODNIGHT_LIST_ACTIVITY";
    
    /**
     * Carries the commonui prefix without the .activity segment that the other commonui
     * identifiers use.
     */
    public static final String MOTORS_SENSORS_ACTIVITY = "com.galdetix.commonui.MOTORS_SENSORS_ACTIVITY";

}

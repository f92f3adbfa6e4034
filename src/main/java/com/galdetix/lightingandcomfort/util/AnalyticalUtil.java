/*
 * Forwards thermostat screen analytics to the shared Analytics instance. Public log methods send a
 * one-off event through the two-argument logEvent. The start and end methods go through the
 * three-argument logEvent, which starts a timed event when its flag is true and stops it when
 * false. Every start method has an end method passing the identical name string, so the pair
 * refers to one timed event.
 */
package com.galdetix.lightingandcomfort.util;

import android.content.Context;

import com.galdetix.util.Analytics;

public class AnalyticalUtil
{
    /**
     * Error texts thrown by the null checks below.
     */
    private static final String ERRORMESSAGE_MISSING_SESSIONKEY = "session key not specified";
    private static final String ERRORMESSAGE_NULLCONTEXT = "Null context";

    /**
     * Names for one-off events. The methods below pass equal string literals rather than these
     * constants, so editing a constant alone does not change what is logged.
     */
    private static final String LOGEVENT_THERMOSTAT_DIALTAP = "Thermostat - Dial tap";
    private static final String LOGEVENT_THERMOSTAT_FANMODE = "Thermostat - Fan";
    private static final String LOGEVENT_THERMOSTAT_HOLDMODE = "Thermostat - Hold";
    private static final String LOGEVENT_THERMOSTAT_HUMIDITYMODE = "Thermostat - Humidity Mode";
    private static final String LOGEVENT_THERMOSTAT_HVACMODE = "Thermostat - HVAC";
    private static final String LOGEVENT_THERMOSTAT_PRESET_INTERMEDIATE_EDIT = "Thermostat - Preset Intermediate Edit";
    private static final String LOGEVENT_THERMOSTAT_SCHEDULEDELETE = "Thermostat - Schedule Delete";
    private static final String LOGEVENT_THERMOSTAT_SETPOINTCENTER = "Thermostat - Setpoint Center";
    private static final String LOGEVENT_THERMOSTAT_SETPOINTGRABBERS = "Thermostat - Setpoint Grabbers";

    /**
     * Names for timed events, repeated as literals by the matching start and end methods.
     */
    private static final String TIMEDEVENT_THERMOSAT_DETAIL = "Thermostat - Detail";
    private static final String TIMEDEVENT_THERMOSAT_EXPERIENCE = "Thermostat Experience";
    private static final String TIMEDEVENT_THERMOSAT_EXTRAS = "Thermostat - Extras";
    private static final String TIMEDEVENT_THERMOSAT_FIRSTCLICK = "Thermostat - First Click";
    private static final String TIMEDEVENT_THERMOSAT_HUMIDITY = "Thermostat - Humidity";
    private static final String TIMEDEVENT_THERMOSAT_PRESET = "Thermostat - Preset";
    private static final String TIMEDEVENT_THERMOSAT_PRESETADD = "Thermostat - Preset Add";
    private static final String TIMEDEVENT_THERMOSAT_PRESETEDIT = "Thermostat - Preset Edit";
    private static final String TIMEDEVENT_THERMOSAT_SCHEDULE = "Thermostat - Schedule";
    private static final String TIMEDEVENT_THERMOSAT_SCHEDULEADD = "Thermostat - Schedule Add";

    /**
     * Ends the timed event opened by startThermostatDetailTimedEvent by passing false with the
     * same name to the three-argument logEvent.
     */
    public static void endThermostatDetailTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Detail", false);
    }

    public static void endThermostatExperienceTimedEvent(Context context)
    {
        logEvent(context, "Thermostat Experience", false);
    }

    public static void endThermostatExtrasTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Extras", false);
    }

    public static void endThermostatFirstClickTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - First Click", false);
    }

    public static void endThermostatHumidityTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Humidity", false);
    }

    public static void endThermostatPresetAddTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Preset Add", false);
    }

    public static void endThermostatPresetEditTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Preset Edit", false);
    }

    public static void endThermostatPresetTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Preset", false);
    }

    public static void endThermostatScheduleAddTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Schedule Add", false);
    }

    public static void endThermostatScheduleTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Schedule", false);
    }

    /**
     * Only the event name is null-checked, throwing NullPointerException; context goes straight to
     * Analytics.logEvent.
     */
    private static void logEvent(Context context, String eventName)
    {
        if (eventName == null) {
            throw new NullPointerException("Null context");
        }
        Analytics.getInstance().logEvent(context, eventName);
    }

    /**
     * Records a tap on the dial centre under the name "Thermostat - Dial tap".
     */
    public static void logThermostatDialCenterTapEvent(Context context)
    {
        logEvent(context, "Thermostat - Dial tap");
    }

    public static void logThermostatFanModeEvent(Context context)
    {
        logEvent(context, "Thermostat - Fan");
    }

    public static void logThermostatHoldModeEvent(Context context)
    {
        logEvent(context, "Thermostat - Hold");
    }

    public static void logThermostatHumidityModeEvent(Context context)
    {
        logEvent(context, "Thermostat - Humidity Mode");
    }

    public static void logThermostatHvacModeEvent(Context context)
    {
        logEvent(context, "Thermostat - HVAC");
    }

    public static void logThermostatPresetIntermediateEditEvent(Context context)
    {
        logEvent(context, "Thermostat - Preset Intermediate Edit");
    }

    public static void logThermostatScheduleDeleteEvent(Context context)
    {
        logEvent(context, "Thermostat - Schedule Delete");
    }

    /**
     * Logs under "Thermostat - Setpoint Center", while the slider variant below logs "Thermostat -
     * Setpoint Grabbers".
     */
    public static void logThermostatSetpointButtonEvent(Context context)
    {
        logEvent(context, "Thermostat - Setpoint Center");
    }

    public static void logThermostatSetpointSliderEvent(Context context)
    {
        logEvent(context, "Thermostat - Setpoint Grabbers");
    }

    /**
     * Stops the analytics session. A null context is refused with NullPointerException before
     * Analytics is called.
     */
    private static void onEndSession(Context context)
    {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        Analytics.getInstance().stopSession(context);
    }

    /**
     * Requires both arguments: a null context gives NullPointerException and a null name gives
     * IllegalArgumentException. Only the context is passed to startSession.
     */
    private static void onStartSession(Context context, String eventName)
    {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        if (eventName == null) {
            throw new IllegalArgumentException("session key not specified");
        }
        Analytics.getInstance().startSession(context);
    }

    /**
     * Begins the "Thermostat - Detail" timed event, which endThermostatDetailTimedEvent closes
     * with the same name.
     */
    public static void startThermostatDetailTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Detail", true);
    }

    public static void startThermostatExperienceTimedEvent(Context context)
    {
        logEvent(context, "Thermostat Experience", true);
    }

    public static void startThermostatExtrasTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Extras", true);
    }

    public static void startThermostatFirstClickTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - First Click", true);
    }

    public static void startThermostatHumidityTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Humidity", true);
    }

    public static void startThermostatPresetAddTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Preset Add", true);
    }

    public static void startThermostatPresetEditTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Preset Edit", true);
    }

    public static void startThermostatPresetTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Preset", true);
    }

    public static void startThermostatScheduleAddTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Schedule Add", true);
    }

    public static void startThermostatScheduleTimedEvent(Context context)
    {
        logEvent(context, "Thermostat - Schedule", true);
    }

    /**
     * true starts the named timed event and false stops it. A null name throws before Analytics is
     * reached; context is not checked here.
     */
    private static void logEvent(Context context, String eventName, boolean timedEvent)
    {
        if (eventName == null) {
            throw new NullPointerException("Null context");
        }
        if (timedEvent)
        {
            Analytics.getInstance().startTimedEvent(context, eventName);
        } else
        {
            Analytics.getInstance().stopTimedEvent(context, eventName);
        }
    }
}

/*
 * Models one remote thermostat. It holds the latest readings, setpoints, modes, presets, schedule
 * and extras, and turns user actions into commands sent through _director. Updates arrive as
 * capability pairs in addCapability and as small XML variables in onDataToUI, which handles one
 * value itself or hands a whole block to a ThermostatParser bound to this object. Setters store
 * values, often in paired Celsius and Fahrenheit fields, and notify the listener lists. Change
 * methods record expected reply tags in mChangeResponseSet and mark the device changed; setpoint
 * changes wait 750 ms on a Handler so only the last value of a burst is sent.
 */
package com.galdetix.director.device;

import android.os.Handler;
import android.text.format.Time;
import android.util.Pair;
import android.util.SparseArray;

import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetThermostatInfoCommand;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.data.Variable;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.director.parser.ThermostatParser;
import com.galdetix.util.BooleanUtil;
import com.galdetix.util.Ln;
import com.galdetix.util.StringUtil;
import com.galdetix.util.SystemVersion;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Provides access to a remote Thermostat device.
 *
 * @see Device
 */
public class Thermostat extends DirectorDevice
{
    public static final String TAG = "Thermostat";
    
    /**
     * Per-field callbacks, each driven by a private notifier below that loops over
     * _onUpdateListeners on the calling thread. Fan mode, fan state, hold mode, HVAC mode, HVAC
     * state and preset callbacks fire only when the stored value changes. Temperature, setpoint,
     * message, vacation and connection callbacks fire on each call, even when the value is
     * unchanged; for temperatures and setpoints that holds only for the scale being shown.
     */
    public interface OnUpdateListener
    {
        public void onFanStateChanged(int state);
        /**
         * Receives a hold mode id: holdMode_VACATION, or a custom id counted from
         * holdMode_CustomOffset as built by updateHoldModes.
         */
        public void onHoldModeChanged(int state);
        public void onHoldUntilTimeChanged();
        public void onHvacStateChanged(int state);
        public void onTemperatureChanged(double temperature);
        public void onCoolSetpointChanged(double setpoint);
        public void onHeatSetpointChanged(double setpoint);
        public void onSingleSetpointChanged(double setpoint);
        /**
         * Receives the position of the new mode in getHvacModes(), or -1 when setHvacMode did not
         * find the name there and stored an empty mode.
         */
        public void onHvacModeChanged(int state);
        public void onVacationModeChanged(boolean enabled);
        public void onMessageChanged(String message);
        public void onHvacModesListChanged();
        public void onFanModesListChanged();
        public void onHoldModesListChanged();
        /**
         * Receives the position of the new mode in getFanModes(), or -1 when setFanMode found no
         * case-insensitive match and stored an empty mode.
         */
        public void onFanModeChanged(int state);
        public void onConnectionChanged(boolean isConnected);
        /**
         * Fired from onDataToUI when a min or max limit reply differs from the stored value;
         * resolution replies do not fire it.
         */
        public void onSetpointLimitsChanged();
        /**
         * Receives the new preset name. It is the empty string when an empty reply cleared the
         * preset or the current preset was deleted.
         */
        public void onPresetChanged(String presetName);
    }   

    /**
     * Fired by notifyCapabilityChangeListeners. Inside this class that happens when an onDataToUI
     * has_single_setpoint reply flips the stored flag. These listeners stay with this instance in
     * transferListenersTo.
     */
    public interface OnCapabilityChangeListener
    {
        public void onCapabilityChanged(Device device);
    }

    /**
     * Receives humidifier ids from the constants below and humidity values. setCurrentHumidity and
     * the humidify and dehumidify setters notify only on a new value, while onDataToUI's
     * setpoint_humidify and setpoint_dehumidify cases notify on every non-empty reply.
     */
    public interface OnHumidifierUpdateListener
    {
        public void onHumidifierModeChanged(int state);
        public void onHumidifierStateChanged(int state);
        public void onHumidityChanged(double humidity);
        public void onDehumidifySetpointChanged(double setpoint);
        public void onHumidifySetpointChanged(double setpoint);
    }
    
    /**
     * Fired by setTemperatureScale only when the scale actually changes, whether the change comes
     * from a scale reply or from a successful changeTemperatureScale.
     */
    public interface OnScaleUpdateListener
    {
        public void onScaleChanged(Scale scale);
    }

    /**
     * onScheduleChanged follows updateScheduleEntry. onScheduleEventsChanged follows
     * updateScheduleEvents when anything changed, and follows each changeScheduleEvent or
     * deleteScheduleEvent that sends without an exception. The preset callbacks follow the preset
     * commands further down.
     */
    public interface OnScheduleUpdateListener
    {
        public void onScheduleChanged();
        public void onScheduleEventsChanged();

        public void onSchedulePresetAdded(String presetName);
        public void onSchedulePresetRemoved(String presetName);
        public void onSchedulePresetChanged(String previousPresetName, String newPresetName);
    }

    /**
     * Fan state ids. fanStateStringToEnum maps every state string other than OFF (ignoring case)
     * to fanState_ON.
     */
    public static final int fanState_OFF = 0;
    public static final int fanState_ON = 1;

    /**
     * Hold mode ids. Vacation is 0. The custom names from the hold_modes list get ids from
     * holdMode_CustomOffset upward in list order, so _holdCustomModes index i matches id i + 1.
     */
    public static final int holdMode_VACATION = 0;
    public static final int holdMode_CustomOffset = 1;

    /**
     * Humidifier mode ids, shared by setHumidifierMode, changeHumidifierMode and the
     * humidity_modes capability; humidifierModeStringToEnum turns unknown names into
     * humidifierMode_OFF.
     */
    public static final int humidifierMode_AUTO = 0;
    public static final int humidifierMode_DEHUMIDIFY = 1;
    public static final int humidifierMode_HUMIDIFY = 2;
    public static final int humidifierMode_OFF = 3;

    /**
     * Humidifier state ids. onDataToUI derives them from substrings of the humidity_state reply,
     * while humidifierStateStringToEnum matches the two UI words below.
     */
    public static final int humidifierState_OFF = 0;
    public static final int humidifierState_DEHUMIDIFY = 1;
    public static final int humidifierState_HUMIDIFY = 2;

    /**
     * Matched ignoring case by humidifierStateStringToEnum; any other string yields a value
     * outside the three state ids.
     */
    public static final String humidifierStateToUI_DEHUMIDIFYING = "dehumidifying";
    public static final String humidifierStateToUI_HUMIDIFYING = "humidifying";

    /**
     * HVAC state ids. Both onDataToUI and hvacStateStringToEnum test for cool before heat, so a
     * string naming both counts as cooling.
     */
    public static final int hvacState_OFF = 0;
    public static final int hvacState_COOL = 1;
    public static final int hvacState_HEAT = 2;

    /**
     * Mode words sent as command values. Lowercased, they also serve as substrings that classify
     * mode names in updateHVACModes and setHvacMode, and state strings in onDataToUI.
     */
    public static final String hvacCmdMode_AUTO = "AUTO";
    public static final String hvacCmdMode_COOL = "COOL";
    public static final String hvacCmdMode_HEAT = "HEAT";
    public static final String hvacCmdMode_OFF = "OFF";
    public static final String hvacCmdMode_DEHUMIDIFY = "DEHUMIDIFY";
    public static final String hvacCmdMode_HUMIDIFY = "HUMIDIFY";

    /**
     * The hold mode name that holdModeStringToEnum maps, ignoring case, to holdMode_VACATION.
     */
    public static final String HVAC_HOLD_MODE_VACATION = "VACATION";
    
    /**
     * Capability names recognized by addCapability through valueOf, so a name must match exactly
     * in case and spelling. An unknown name throws IllegalArgumentException, which is logged and
     * ignored. Several listed names, such as can_heat or setpoint_heat_min, have no case in the
     * switch and change nothing.
     */
    enum capabilitiesTag
    {
      can_heat, can_cool, can_do_auto, can_calibrate,
      can_lock_buttons,
      setpoint_heat_min, setpoint_heat_min_f, setpoint_heat_min_c,
      setpoint_heat_max, setpoint_heat_max_f, setpoint_heat_max_c,
      setpoint_heat_resolution_f, setpoint_heat_resolution_c,    
      setpoint_cool_min, setpoint_cool_min_f, setpoint_cool_min_c,
      setpoint_cool_max, setpoint_cool_max_f, setpoint_cool_max_c,
      setpoint_cool_resolution_f, setpoint_cool_resolution_c,
      setpoint_single_min_f, setpoint_single_min_c,
      setpoint_single_max_f, setpoint_single_max_c,
      setpoint_single_resolution_f, setpoint_single_resolution_c,
      hvac_modes, fan_modes, hold_modes, hvac_states, fan_states,
      has_connection_status,
      has_vacation_mode, has_temperature,
      has_remote_sensor, has_humidity, 
      humidity_modes, humidity_states,
      has_outdoor_temperature, can_inc_dec_setpoints,
      current_temperature_resolution_f, current_temperature_resolution_c,
      outdoor_temperature_resolution_f, outdoor_temperature_resolution_c,
      scheduling, schedule_default,
      can_preset,
      can_preset_schedule,
      can_change_scale,
      has_single_setpoint,
    }
    
    /**
     * Attribute names read from preset entries in a Device State capability; only name is used.
     */
    enum presetEventsTag
    {
        name,
    }

    /**
     * Current HVAC mode flags. setHvacMode resets all of them and then sets at most one from the
     * mode name.
     */
    protected boolean _inAutoMode = false;
    protected boolean _inOffMode = false;
    protected boolean _inHeatMode = false;
    protected boolean _inCoolMode = false;
    /**
     * Mode support flags, recomputed by updateHVACModes from the mode list; any mode name that
     * contains the word counts.
     */
    protected boolean _hasHeatMode = false;
    protected boolean _hasCoolMode = false;
    protected boolean _hasAutoMode = false;
    protected boolean _inVacationMode = false;
    /**
     * Connection flag, and whether the device reports its connection itself. Without a reported
     * status, setCurrentTemperature derives the flag from the kelvin reading.
     */
    private boolean _isConnected = false;
    private boolean _hasConnectionStatus = false;
    /**
     * Starts true, so the thermostat is treated as having a temperature reading until a
     * has_temperature capability says otherwise.
     */
    private boolean _hasTemperature = true;
    protected boolean _canCalibrate = false;
    protected boolean _hasRemoteSensor = false;
    protected boolean _hasVacationMode = false;
    protected boolean _hasOutdoorTemperature = false;
    protected boolean _hasIncDecSetpoints = false;
    protected boolean _hasSingleSetpoint = false;
    protected boolean _hasHumidity = false;
    protected boolean _canHumidify = false;
    protected boolean _canDehumidify = false;
    protected boolean _canSchedule = false;
    protected boolean _canPreset = false;
    protected boolean _canPresetSchedule = false;
    protected boolean _canChangeScale = true;
    protected boolean _hasExtras = true;
    protected boolean _hasEmergencyHeat = true;
    /**
     * Slots per day for the entry-based schedule: 6 unless setScheduleEntriesPerDay changes it.
     */
    protected int     _scheduleEntriesPerDay = 6;

    /**
     * Each temperature is kept in both scales. The kelvin setters fill both fields with rounded
     * values, the _c and _f setters fill only their own field, and the getters pick the field for
     * the current scale.
     */
    protected double _currentTemperature_c;
    protected double _currentTemperature_f;
    protected double _heatSetPoint_c;
    protected double _coolSetPoint_c;
    protected double _heatSetPoint_f;
    protected double _coolSetPoint_f;
    protected double _singleSetPoint_c;
    protected double _singleSetPoint_f;
    /**
     * Vacation setpoints. getHeatSetPoint and getCoolSetPoint return them in place of the normal
     * ones while _inVacationMode is true.
     */
    protected double _vacationHeatSetPoint_f;
    protected double _vacationCoolSetPoint_f;
    protected double _vacationHeatSetPoint_c;
    protected double _vacationCoolSetPoint_c;
    protected double _outdoorTemperatureRes_f;       
    protected double _outdoorTemperatureRes_c;

    /**
     * Mode and state lists stay null until their capability or update arrives. The public getters
     * for HVAC, fan and hold modes create an empty list instead of returning null.
     */
    protected ArrayList<String> _hvacModes = null;
    protected ArrayList<Integer> _hvacStates = null;    /// hvacState_OFF, hvacState_COOL, hvacState_HEAT
    protected ArrayList<String> _fanModes = null;
    protected ArrayList<String> _fanStates = null;
    /**
     * _holdModes holds ids and _holdCustomModes the matching custom names. updateHoldModes
     * rebuilds both together, so id i + 1 names _holdCustomModes entry i.
     */
    protected ArrayList<Integer> _holdModes = null;     /// Vacation and custom hold modes
    protected ArrayList<String> _holdCustomModes = null;     /// Custom hold mode names
    /**
     * Humidifier lists stay null until their capability arrives, and getHumidifierModes returns
     * the list as it is, null included.
     */
    protected ArrayList<Integer> _humidifierModes = null;
    protected ArrayList<Integer> _humidifierStates = null;

    /**
     * Preset names in display order, and the presets keyed by name. putPreset, removePreset,
     * changePreset and updatePresetList keep the two in step.
     */
    protected ArrayList<String> _presetNames = null;
    protected HashMap<String,SchedulePreset> _presets = null;
    /**
     * Field descriptions for the preset editor. The accessors lock on the list object itself, and
     * the reference is replaced only while it is null.
     */
    protected ArrayList<PresetField> _presetFields = null;

    /**
     * Null until a scale is set; getTemperatureScale treats null as Fahrenheit and stores that
     * default.
     */
    protected Scale                   _temperatureScale;
    /**
     * Hold end time. It is created on demand by getHoldUntilTime, by updateHoldUntilTime or by a
     * dated hold mode string.
     */
    protected HoldUntilTime         _holdUntilTime;
    private DirectorExtras.Extras   _extras;
    /**
     * Current preset name. It is null until set, and getCurrentPreset turns null into the empty
     * string.
     */
    protected String                _currentPreset;

    private String                  _currentMessage;
    protected double                _currentHumidity;
    protected double                _humidifySetpoint;
    protected double                _dehumidifySetpoint;
    protected int                   _fanState;
    protected int                   _holdMode;
    protected String                _hvacMode;
    protected int                   _hvacState;
    /**
     * Raw HVAC state text as reported, kept beside the derived _hvacState id.
     */
    private String                  _hvacStateString;
    protected String                _fanMode;
    protected int                   _humidifierMode;
    protected int                   _humidifierState;

    /**
     * Setpoint limits and steps. The defaults hold until capabilities or limit replies replace
     * them. The setpoint runnables check requests against these limits, in the scale current at
     * the moment they run.
     */
    protected double _setpointHeatMin_f = 38.0;
    protected double _setpointHeatMin_c = 3.0;
    protected double _setpointHeatMax_f = 88.0;
    protected double _setpointHeatMax_c = 31.0;
    protected double _setpointHeatRes_f = 1.0;
    protected double _setpointHeatRes_c = 1.0;
    /**
     * Minimum gap between the heat and cool setpoints for each scale. The deadband replies set it,
     * and getSetpointDeadband reads it.
     */
    protected double _setpointHeatCoolDeadband_f = 1.0;
    protected double _setpointHeatCoolDeadband_c = 1.0;
    protected double _setpointCoolMin_f = 41.0;
    protected double _setpointCoolMin_c = 5.0;
    protected double _setpointCoolMax_f = 90.0;
    protected double _setpointCoolMax_c = 32.0;
    protected double _setpointCoolRes_f = 1.0;
    protected double _setpointCoolRes_c = 1.0;
    protected double _setpointSingleMin_f = 38.0;
    protected double _setpointSingleMin_c = 3.0;
    protected double _setpointSingleMax_f = 90.0;
    protected double _setpointSingleMax_c = 32.0;
    protected double _setpointSingleRes_f = 1.0;
    protected double _setpointSingleRes_c = 1.0;
    /**
     * Humidity setpoint ranges. changeHumidifySetpoint and changeDehumidifySetpoint clamp requests
     * into these ranges.
     */
    protected double _setpointHumidifyMin = 0.0;
    protected double _setpointHumidifyMax = 100.0;
    protected double _setpointHumidifyRes = 1.0;
    protected double _setpointHumidifyDeadband = 1.0;
    protected double _setpointDehumidifyMin = 0.0;
    protected double _setpointDehumidifyMax = 100.0;
    protected double _setpointDehumidifyRes = 1.0;

    /**
     * Current temperature resolutions start at 0; getCurrentTemperatureRes treats anything under
     * 0.1 as 1.0.
     */
    protected double _currentTemperatureRes_f;
    protected double _currentTemperatureRes_c;     

    /**
     * Humidifier mode words as used in presets, produced by humidifierModeEnumToPresetString.
     */
    public static final String presetHumidifierMode_OFF = "Off";
    public static final String presetHumidifierMode_AUTO = "Auto";
    public static final String presetHumidifierMode_HUMIDIFY = "Humidify";
    public static final String presetHumidifierMode_DEHUMIDIFY = "Dehumidify";

    /**
     * Conversion constants: C = K - 273.15 and F = C x 9/5 + 32. For example, 297.15 K gives 24.0
     * C and 75.2 F.
     */
    private static final double C_TO_K_OFFSET = 273.15;
    private static final double C_TO_F_OFFSET = 32.0;
    private static final double C_TO_F_RATIO = 9.0/5.0;

    /**
     * A _director version below this one disables the v2 calls in canUseV2Calls, and it makes
     * onDataToUI accept the tenths-of-kelvin tags.
     */
    private static final SystemVersion DIAL_EPOCH_DIRECTOR_VERSION = SystemVersion.VERSION_2_7;

    /**
     * Starts true, and the first v2-style tag switches it off for good. While it is true,
     * temperature_info and settings variables run through the XML parser. disableLegacyParser
     * clears it from outside.
     */
    protected boolean _useLegacyParser = true;
    /**
     * The Handlers are created on the first change call. The no-argument Handler binds to the
     * calling thread's Looper, so the setpoint runnables run on that thread, and the change
     * methods must be called from a thread that has a Looper.
     */
    private Handler mCoolSetpointSetHandler = null;
    private Handler mHeatSetpointSetHandler = null;
    private Handler mSingleSetpointSetHandler = null;
    /**
     * Latest requested setpoints. Each change call overwrites its value, and the runnable reads it
     * only when it finally runs, so only the last value within the 750 ms window is sent.
     */
    private double mRequestedCoolSetpoint;
    private double mRequestedHeatSetpoint;
    private double mRequestedSingleSetpoint;
    /**
     * Tag names of variables still expected back after a change request. The changed flag stays
     * set until all of them have arrived. A change enters its names before it sends the request,
     * so an answer that comes back at once finds them.
     */
    private HashSet<String> mChangeResponseSet = new HashSet<String>();

    /**
     * Sends the requested cool setpoint when the debounce delay ends. It checks the value against
     * the cool limits of the current scale, and logs and drops a value out of range. For example,
     * with the Fahrenheit defaults a request of 95 exceeds the 90 maximum, so nothing is sent.
     */
    private final Runnable mCoolSetpointSetRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                if (_director == null) {
                    Ln.e(TAG, "No Director - unable to change the cool set point.");
                }
                else {
                    double maxSetpoint = isCelsius() ? _setpointCoolMax_c : _setpointCoolMax_f;
                    double minSetpoint = isCelsius() ? _setpointCoolMin_c : _setpointCoolMin_f;
                    if (mRequestedCoolSetpoint > maxSetpoint) {
                        Ln.v(TAG, "Unable to change cool set point to be: " + mRequestedCoolSetpoint +
                              ".  That is greater than the max set point temperature of: " + maxSetpoint);
                    }
                    else if (mRequestedCoolSetpoint < minSetpoint) {
                        Ln.v(TAG, "Unable to change cool set point to be: " + mRequestedCoolSetpoint +
                              ".  That is less than the min set point temperature of: " + minSetpoint);
                    }
                    else {
                        // On v2-capable setups the setpoint goes out as SET_SETPOINT_COOL, with
                        // the scale name as the parameter name; older setups use SET_COOL_SETPOINT
                        // with SETPOINT. A Fahrenheit request of 74 on v2 becomes a FAHRENHEIT
                        // parameter whose static value is 74.0, as Double.toString writes it.
                        String cmdName = canUseV2Calls() ? "SET_SETPOINT_COOL" : "SET_COOL_SETPOINT";
                        String paramName = canUseV2Calls()?getTemperatureScaleString() : "SETPOINT";
                        String value = "<param><name>"+paramName+"</name><value type=\"STRING\"><static>" + Double.toString(mRequestedCoolSetpoint) + "</static></value></param>";
                        // The result is not checked here; changeCoolSetPoint has already shown the
                        // value locally.
                        sendCommand(cmdName, true, false, value);
                    }
                }
            }
            catch (Exception e) {
                Ln.e(TAG, e);
            }
        }
    };

    /**
     * Sends the requested heat setpoint after the debounce delay, checked against the heat limits
     * of the current scale. On v2-capable setups, a thermostat with a single setpoint gets
     * SET_SETPOINT_SINGLE instead of SET_SETPOINT_HEAT.
     */
    private final Runnable mHeatSetpointSetRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String cmdName,paramName;
                if (_director == null) {
                    Ln.e(TAG, "No Director - unable to change the heat set point.");
                }
                else {
                    double maxSetpoint = isCelsius() ? _setpointHeatMax_c : _setpointHeatMax_f;
                    double minSetpoint = isCelsius() ? _setpointHeatMin_c : _setpointHeatMin_f;
                    if (mRequestedHeatSetpoint > maxSetpoint) {
                        Ln.v(TAG, "Unable to change heat set point to be: " + mRequestedHeatSetpoint +
                              ".  That is greater than the max set point temperature of: " + maxSetpoint);
                    }
                    else if (mRequestedHeatSetpoint < minSetpoint) {
                        Ln.v(TAG, "Unable to change heat set point to be: " + mRequestedHeatSetpoint +
                              ".  That is less than the min set point temperature of: " + minSetpoint);
                    }
                    else {
                        if(canUseV2Calls()) {
                            cmdName = _hasSingleSetpoint ? "SET_SETPOINT_SINGLE" : "SET_SETPOINT_HEAT";
                            paramName = getTemperatureScaleString();
                        } else {
                            cmdName = "SET_HEAT_SETPOINT";
                            paramName = "SETPOINT";
                        }
                        String value = "<param><name>"+paramName+"</name><value type=\"STRING\"><static>" + Double.toString(mRequestedHeatSetpoint) + "</static></value></param>";
                        sendCommand(cmdName, true, false, value);
                    }
                }
            }
            catch (Exception e) {
                Ln.e(TAG, e);
            }
        }
    };

    /**
     * Sends the requested single setpoint after the debounce delay, checked against
     * getSingleSetPointMin and getSingleSetPointMax. The command choice matches the heat runnable:
     * a v2-capable setup with a single setpoint gets SET_SETPOINT_SINGLE, one without gets
     * SET_SETPOINT_HEAT, and older setups get SET_HEAT_SETPOINT.
     */
    private final Runnable mSingleSetpointSetRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                String cmdName,paramName;
                if (_director == null) {
                    Ln.e(TAG, "No Director - unable to change the heat set point.");
                }
                else {
                    double maxSetpoint = getSingleSetPointMax();
                    double minSetpoint = getSingleSetPointMin();
                    if (mRequestedSingleSetpoint > maxSetpoint) {
                        Ln.v(TAG, "Unable to change heat set point to be: " + mRequestedSingleSetpoint +
                              ".  That is greater than the max set point temperature of: " + maxSetpoint);
                    }
                    else if (mRequestedSingleSetpoint < minSetpoint) {
                        Ln.v(TAG, "Unable to change heat set point to be: " + mRequestedSingleSetpoint +
                              ".  That is less than the min set point temperature of: " + minSetpoint);
                    }
                    else {
                        if(canUseV2Calls()) {
                            cmdName = _hasSingleSetpoint ? "SET_SETPOINT_SINGLE" : "SET_SETPOINT_HEAT";
                            paramName = getTemperatureScaleString();
                        } else {
                            cmdName = "SET_HEAT_SETPOINT";
                            paramName = "SETPOINT";
                        }
                        String value = "<param><name>"+paramName+"</name><value type=\"STRING\"><static>" + Double.toString(mRequestedSingleSetpoint) + "</static></value></param>";
                        sendCommand(cmdName, true, false, value);
                    }
                }
            }
            catch (Exception e) {
                Ln.e(TAG, e);
            }

        }
    };

    /**
     * Listener lists. Each add method fills its list without duplicates, and the matching
     * notifiers walk it in order. They are separate from the inherited single _onUpdateListener,
     * which receives onDeviceUpdated.
     */
    private ArrayList<OnUpdateListener> _onUpdateListeners = new ArrayList<OnUpdateListener>();
    private ArrayList<OnScaleUpdateListener> _onScaleUpdateListeners = new ArrayList<OnScaleUpdateListener>();
    private ArrayList<OnHumidifierUpdateListener> _onHumidifierUpdateListeners = new ArrayList<OnHumidifierUpdateListener>();
    private ArrayList<OnScheduleUpdateListener> _onScheduleUpdateListeners = new ArrayList<OnScheduleUpdateListener> ();
    private ArrayList<DirectorExtras.OnExtrasUpdateListener> _onExtrasUpdateListener = new ArrayList<DirectorExtras.OnExtrasUpdateListener> ();
    private ArrayList<OnCapabilityChangeListener> _onCapabilityChangeListeners = new ArrayList<OnCapabilityChangeListener>();
    /**
     * Schedule events keyed by day of week, then by minute of the day. An event at 7:30 on day 2
     * sits under key 2, then under key 450.
     */
    protected SparseArray<SparseArray<ScheduleEvent>> _scheduleEvents = null;
    /**
     * Entry schedule keyed by day of week, then by entry index; getScheduleEntry fills it lazily.
     */
    private SparseArray<SparseArray<ScheduleEntry>> _schedule;

    /**
     * One slot of the entry schedule. updateScheduleEntry fills every field except singleSetpoint.
     */
    public class ScheduleEntry
    {
        public    String          name;
        public    int             time;
        public    boolean         enabled;
        public    int             heatSetpoint;
        public    int             coolSetpoint;
        public    int             singleSetpoint;
    }

    public enum Scale
    {
       fahrenheit, celsius
    }

    /**
     * A preset being viewed or edited. name and fields hold the working values. mOrigName and
     * mOrigFields are the snapshot taken by clearDirtyFlag, which isDirty compares against and
     * revertChanges restores.
     */
    public class SchedulePreset
    {
        public    String          name;
        private   String          mOrigName;
        public    HashMap<String,String> fields;
        private   HashMap<String,String> mOrigFields;

        /**
         * mOrigName stays null until the first clearDirtyFlag.
         */
        public SchedulePreset()
        {
            name = "";
            mOrigFields  = new HashMap<String,String>();
            fields = new HashMap<String,String>();
        }

        /**
         * Takes a snapshot of the current name and fields. Call it once the values match what the
         * device holds, so later edits show up as dirty.
         */
        public void clearDirtyFlag()
        {
            mOrigName = name;
            mOrigFields.clear();
            for (String key : fields.keySet())
                mOrigFields.put(key, fields.get(key));
        }

        /**
         * Checks the name first, then compares each field present in the snapshot with its current
         * value, and stops at the first difference.
         */
        public boolean isDirty()
        {
            boolean isDirty = mOrigName != name;
            if (!isDirty)
            {
                for (String key : mOrigFields.keySet())
                {
                    isDirty = !fields.get(key).contentEquals(mOrigFields.get(key));
                    if (isDirty)
                        break;
                }
            }

            return isDirty;
        }

        /**
         * Restores the snapshot. Fields added since clearDirtyFlag are dropped, because the
         * working map is cleared first.
         */
        public void revertChanges()
        {
            this.name = mOrigName;
            fields.clear();
            for (String key : mOrigFields.keySet())
            {
                fields.put(key, mOrigFields.get(key));
            }
        }
    }

    /**
     * Describes one editable preset field. id is the key used by getPresetFieldWithId and by the
     * update methods that rebuild field descriptions.
     */
    public abstract class PresetField
    {
        public String id;
        public String label;
        public String type;
    }

    /**
     * A numeric field with an allowed range and step.
     */
    public class PresetNumberField extends PresetField
    {
        public double rangeMin;
        public double rangeMax;
        public double resolution;
    }

    /**
     * Two numbers in one field, each with its own label, range and step, plus a deadband value
     * stored alongside them.
     */
    public class PresetDoubleNumberField extends PresetNumberField
    {
        public String label2;
        public double rangeMin2;
        public double rangeMax2;
        public double resolution2;
        public double deadband;
    }

    /**
     * A choice field. Each list item is a pair whose two strings are copied from the option list
     * given to updatePresetListField.
     */
    public class PresetListField extends PresetField
    {
        public ArrayList<Pair<String,String>> listItems;
        public String                         defaultValue;
    }

    /**
     * A preset switch at a weekly time. dayOfWeek, hour and minute repeat the keys under which the
     * event is stored in _scheduleEvents.
     */
    public class ScheduleEvent
    {
        public int    dayOfWeek;
        public int    hour;
        public int    minute;
        public String presetName;
    }

    /**
     * End of a timed hold. When filled from the current time, month runs 1 to 12, because
     * getHoldUntilTime adds 1 to the zero-based Time month.
     */
    public class HoldUntilTime
    {
        public    int           year;
        public    int           month;
        public    int           day;
        public    int           hour;
        public    int           minute;
        public    int           second;
    }

    /**
     * Finds where an element starting at startIndex ends. If a self-closing /> comes before the
     * first >, it returns the position of the />; otherwise it returns the position of the closing
     * tag for tag. From the start of <a x="1"/> it returns the index of />, and from <a>v</a> the
     * index of </a.
     */
    private int      getEndIndex(String xmlInput, String tag, int startIndex)
    {
        int endIndex = xmlInput.indexOf(">", startIndex);
        int nextTagIndex = xmlInput.indexOf("</" + tag, startIndex);
        int shortTagIndex = xmlInput.indexOf("/>", startIndex);
        if ( shortTagIndex > -1 && shortTagIndex < endIndex ) { endIndex=shortTagIndex; }
        else { endIndex=nextTagIndex; }

        return endIndex;
    }

    /**
     * Variable tag names handled by onDataToUI through valueOf, so a name must match exactly.
     * Pairs such as cool_setpoint_min_c and setpoint_cool_min_c share one case, and names without
     * a case are ignored.
     */
    enum dataToUITag
    {
        // Used for readXmlInParser
        thermostat_info, temperature_info, current_settings, settings,
        is_connected, message, hvac_mode, hvacstate, hvac_state, hold_mode, hvac_modes, fan_modes, hold_modes, hold_until,
        humidity_mode, humidity_state, scale,
        fan_mode, fanstate, fan_state, vacation_mode,
        current_temperature_f, current_temperature_c, humidity,
        setpoint_single_f, setpoint_single_c,
        heat_setpoint, setpoint_heat_f, setpoint_heat_c,
        cool_setpoint, setpoint_cool_f, setpoint_cool_c,
        vacation_heat_setpoint_f, vacation_heat_setpoint_c,
        vacation_cool_setpoint_f, vacation_cool_setpoint_c,
        setpoint_heatcool_deadband_f, setpoint_heatcool_deadband_c,
        setpoint_humidify, setpoint_dehumidify,
        preset_names,
        preset_schedule_current_preset,
        preset, current_preset,
        schedule, schedule_defaults, scheduleV2,
        single_schedule_entry, presets, preset_fields, events,
        extras_setup, extras_state,
        temperature, current_temperature, setpoint_heat, setpoint_cool,
        vacation_heat_setpoint, vacation_cool_setpoint,
        cool_setpoint_min_c, cool_setpoint_max_c, cool_setpoint_resolution_c,
        cool_setpoint_min_f, cool_setpoint_max_f, cool_setpoint_resolution_f,
        heat_setpoint_min_c, heat_setpoint_max_c, heat_setpoint_resolution_c,
        heat_setpoint_min_f, heat_setpoint_max_f, heat_setpoint_resolution_f,
        single_setpoint_min_c, single_setpoint_max_c, single_setpoint_resolution_c,
        single_setpoint_min_f, single_setpoint_max_f, single_setpoint_resolution_f,
        setpoint_cool_min_c, setpoint_cool_max_c, setpoint_cool_resolution_c,
        setpoint_cool_min_f, setpoint_cool_max_f, setpoint_cool_resolution_f,
        setpoint_heat_min_c, setpoint_heat_max_c, setpoint_heat_resolution_c,
        setpoint_heat_min_f, setpoint_heat_max_f, setpoint_heat_resolution_f,
        setpoint_single_min_c, setpoint_single_max_c, setpoint_single_resolution_c,
        setpoint_single_min_f, setpoint_single_max_f, setpoint_single_resolution_f,
        has_single_setpoint        
    }

    @Override
    public Device.DeviceType getDeviceType()    { return Device.DeviceType.thermostatDeviceType; }

    /**
     * A device counts as v2 only when its control string is exactly thermostatv2.
     */
    private boolean isV2Device() { return (getControl().equals("thermostatv2")); }
    /**
     * True when the version reported through _director is at least DIAL_EPOCH_DIRECTOR_VERSION.
     */
    private boolean isVersion27Minimum()
    {
        SystemVersion version = SystemVersion.getParsedVersion(_director.getOpenSystem().getDirectorVersion());
        return version.compareTo(DIAL_EPOCH_DIRECTOR_VERSION) >= 0;
    }
    /**
     * V2 calls need both a v2 device and a new enough version. The query, schedule and setpoint
     * paths switch on this test.
     */
    private boolean canUseV2Calls() { return isV2Device() && isVersion27Minimum(); }
    
    /**
     * Requests a fresh copy of the device's data after the base class refresh. Older setups get
     * three plain query commands. V2 setups get setup and state through GetThermostatInfoCommand,
     * plus the extras setup and state only while no extras object exists yet.
     */
    @Override
    public void getUpdatedInfo()
    {
        super.getUpdatedInfo();
        
        // Forgets any replies still expected, so the next variable that arrives clears the changed
        // flag in onDataToUI.
        mChangeResponseSet.clear();
        
        try {
            if (_director == null)
                Ln.e(TAG, "No Director!  Unable to get updated information on this device");

            if(!canUseV2Calls()) {
                sendCommand("QUERY_THERMOSTAT_INFO");
                sendCommand("QUERY_CURRENT_SETTINGS");
                sendCommand("CURRENT_SETTINGS");
            } else {
                GetThermostatInfoCommand setupCmd = CommandFactory.GetThermostatInfoProvider.get();
                setupCmd.setDeviceID(getId());
                setupCmd.setCommand(GetThermostatInfoCommand.GetSetup);
                _director.sendCommand(setupCmd);

                GetThermostatInfoCommand stateCmd = CommandFactory.GetThermostatInfoProvider.get();
                stateCmd.setDeviceID(getId());
                stateCmd.setCommand(GetThermostatInfoCommand.GetState);
                _director.sendCommand(stateCmd);

                // _extras is created by newExtras or getExtras, so once extras exist they are not
                // requested again on later refreshes.
                if (_extras == null) {
                    GetThermostatInfoCommand setupExtrasCmd = CommandFactory.GetThermostatInfoProvider.get();
                    setupExtrasCmd.setDeviceID(getId());
                    setupExtrasCmd.setCommand(GetThermostatInfoCommand.GetExtrasSetup);
                    _director.sendCommand(setupExtrasCmd);

                    GetThermostatInfoCommand stateExtrasCmd = CommandFactory.GetThermostatInfoProvider.get();
                    stateExtrasCmd.setDeviceID(getId());
                    stateExtrasCmd.setCommand(GetThermostatInfoCommand.GetExtrasState);
                    _director.sendCommand(stateExtrasCmd);
                }
            }
        }
        catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    /**
     * Loads the schedule only if it isn't held yet. Older setups query the entry schedule. V2
     * setups that can preset-schedule fetch presets and preset events separately, each only while
     * empty. Other v2 setups fetch the entry schedule.
     */
    public void initializeSchedule()
    {
        try {
            if (_director == null)
                Ln.e(TAG, "No Director!  Unable to get updated information on this device");

            if(!canUseV2Calls()) {
                if (_schedule == null || _schedule.size() == 0)
                    sendCommand("QUERY_SCHEDULE");
            } else if (canPresetSchedule()) {
                if (_presets == null || _presets.size() == 0 || _presetNames == null || _presetNames.size() == 0) {
                    GetThermostatInfoCommand presetsCmd = CommandFactory.GetThermostatInfoProvider.get();
                    presetsCmd.setDeviceID(getId());
                    presetsCmd.setCommand(GetThermostatInfoCommand.GetPresets);
                    _director.sendCommand(presetsCmd);
                }
                if (_scheduleEvents == null || _scheduleEvents.size() == 0) {
                    GetThermostatInfoCommand eventsCmd = CommandFactory.GetThermostatInfoProvider.get();
                    eventsCmd.setDeviceID(getId());
                    eventsCmd.setCommand(GetThermostatInfoCommand.GetPresetEvents);
                    _director.sendCommand(eventsCmd);
                }
            } else if (_schedule == null || _schedule.size() == 0) {
                GetThermostatInfoCommand scheduleCmd = CommandFactory.GetThermostatInfoProvider.get();
                scheduleCmd.setDeviceID(getId());
                scheduleCmd.setCommand(GetThermostatInfoCommand.GetSchedule);
                _director.sendCommand(scheduleCmd);
            }
        }
        catch (Exception e) {
            Ln.e(TAG, e);
        }
    }


    /**
     * Handles one variable from the device. The first tag name becomes the variable name and is
     * removed from the pending reply set. The text between the first > and the last < becomes the
     * value, and the name selects a case below. Full XML blocks go to readXmlInParser, and single
     * values go through the setters. Afterwards the device listener gets one onDeviceUpdated if
     * data changed, and capability listeners are told if a capability flipped.
     */
    @Override
    public void onDataToUI(Variable newValue, boolean isInitialVar)
    {
        if (newValue == null)
            return;

        try
        {
            String xmlString = newValue.getValue();
            if (xmlString != null && xmlString.length() > 0)
            {
                String tagName = null;
                String tagValue = null;

                // grab the XML tag name so we can remove it from the change response set
                Pattern regex = Pattern.compile("< *(.+?) *>");
                Matcher regexMatcher = regex.matcher(xmlString);
                if (regexMatcher.find()) {
                    tagName = regexMatcher.group(1);
                }
                // Every arriving tag, known or not, is struck from the pending set, and an empty
                // set clears the changed flag. For example, changeHvacMode enters hvac_mode, and a
                // reply of <hvac_mode>Heat</hvac_mode> empties the set.
                mChangeResponseSet.remove(tagName);
                if(mChangeResponseSet.size()==0) {
                    setChanged(false);
                }

                // Grab the inner text of the XML so we can parse out the variable value
                regex = Pattern.compile(">((.|\\n|\\r)+)<");
                // The greedy match runs from the first > to the last <, across line breaks. So
                // <scale>C</scale> yields C, and a nested block yields all its inner markup. An
                // empty element has no match and leaves tagValue null.
                regexMatcher = regex.matcher(xmlString);
                if (regexMatcher.find()) {
                    tagValue = regexMatcher.group(1);
                }

                try {
                    boolean capabilitiesChanged = false;
                    boolean dataChanged = false;
                    // Directors older than the dial epoch report some temperatures in tenths of a kelvin
                    boolean isLegacyDirector = SystemVersion.getParsedVersion(_director.getOpenSystem().getDirectorVersion()).compareTo(DIAL_EPOCH_DIRECTOR_VERSION) < 0;

                    // A tag name outside dataToUITag throws IllegalArgumentException here and is
                    // logged as ignored below.
                    dataToUITag tag = dataToUITag.valueOf(tagName);
                    // processTag is false for a null or empty value, and most cases then keep the
                    // stored value rather than clearing it.
                    boolean processTag = tagValue!=null && tagValue.length() > 0;
                    Ln.v(TAG, "Thermostat OnDataToUI: " + tagName + ": " + tagValue);

                    switch(tag)
                    {
                        // These whole blocks are parsed on every arrival.
                        case thermostat_info:
                        case scheduleV2:
                            readXmlInParser(xmlString);
                            dataChanged = true;
                            break;

                        // These blocks are parsed only until the first v2-style tag switches off
                        // the legacy parser.
                        case temperature_info:
                        case settings:
                            if (_useLegacyParser)
                                readXmlInParser(xmlString);
                            dataChanged = true;
                            break;

                        // Only v2 setups send these tags, so seeing one switches off the legacy
                        // parser before its block is parsed.
                        case current_settings:
                        case hold_until:
                        case single_schedule_entry:
                        case presets:
                        case preset_fields:
                        case events:
                        case extras_setup:
                        case extras_state:
                            _useLegacyParser = false;
                            readXmlInParser(xmlString);
                            dataChanged = true;
                            break;

                        // Only the first letter counts: a value starting with c or C selects
                        // Celsius, and anything else selects Fahrenheit.
                        case scale:
                            if (processTag) {
                                Scale scale = tagValue.toLowerCase().charAt(0) == 'c' ? Scale.celsius : Scale.fahrenheit;
                                setTemperatureScale(scale);
                                dataChanged = true;
                            }
                            break;
                            
                        case is_connected:
                            if (processTag) {
                                setIsConnected(BooleanUtil.parseBoolean(tagValue));
                                dataChanged = true;
                            }
                            break;

                        // Unlike the other cases, an empty message is stored too, as the empty
                        // string.
                        case message:
                            setCurrentMessage(tagValue != null ? tagValue : "");
                            dataChanged = true;
                            break;

                        case current_temperature_f:
                            if (processTag) {
                                setCurrentTemperatureF(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;
                            
                        case current_temperature_c:
                            if (processTag) {
                                setCurrentTemperatureC(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case hvac_mode:
                            if (processTag) {
                                setHvacMode(tagValue);
                                dataChanged = true;
                            }
                            break;

                        // List replies are not counted as data changes. updateHVACModes notifies
                        // the device listener on its own, and updateFanModes and updateHoldModes
                        // send their own list callbacks.
                        case hvac_modes:
                            _useLegacyParser = false;
                            updateHVACModes(tagValue);
                            break;

                        case fan_mode:
                            if (processTag) {
                                setFanMode(tagValue);
                                dataChanged = true;
                            }
                            break;

                        case fan_modes:
                            _useLegacyParser = false;
                            updateFanModes(tagValue);
                            break;

                        // Cool is tested before heat, each ignoring case and matching anywhere in
                        // the text; anything else counts as off. A reply of Heating gives
                        // hvacState_HEAT, and the raw text is kept as well.
                        case hvacstate:
                        case hvac_state:
                            if (processTag) {
                                int state = tagValue.toLowerCase().contains(hvacCmdMode_COOL.toLowerCase()) ? hvacState_COOL :
                                            tagValue.toLowerCase().contains(hvacCmdMode_HEAT.toLowerCase()) ? hvacState_HEAT : hvacState_OFF;
                                setHvacState(state);
                                setHvacStateString(tagValue);
                                dataChanged = true;
                            }
                            break;

                        case fanstate:
                        case fan_state:
                            if (processTag) {
                                setFanState(tagValue);
                                dataChanged = true;
                            }
                            break;
                            
                        // Only the value On, ignoring case, turns vacation mode on; any other
                        // non-empty value turns it off.
                        case vacation_mode:
                            if (processTag) {
                                setVacationMode(tagValue.equalsIgnoreCase("On"));
                                dataChanged = true;
                            }
                            break;

                        case hold_modes:
                            _useLegacyParser = false;
                            updateHoldModes(tagValue);
                            break;

                        case hold_mode:
                            if (processTag) {
                                setHoldMode(tagValue);
                                dataChanged = true;
                            }
                            break;

                        // The value must be a whole number. A decimal throws
                        // NumberFormatException, which is an IllegalArgumentException, so the
                        // variable ends up logged as an ignored tag.
                        case humidity:
                            if (processTag) {
                                setCurrentHumidity(Integer.parseInt(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case humidity_mode:
                            if (processTag) {
                                setHumidifierMode(tagValue);
                                dataChanged = true;
                            }
                            break;

                        // Dehumidify is tested before humidify because the longer word contains
                        // the shorter one. Testing humidify first would report every dehumidifying
                        // state as humidifying.
                        case humidity_state:
                            if (processTag) {
                                int state = tagValue.toLowerCase().contains(hvacCmdMode_DEHUMIDIFY.toLowerCase()) ? humidifierState_DEHUMIDIFY :
                                            tagValue.toLowerCase().contains(hvacCmdMode_HUMIDIFY.toLowerCase()) ? humidifierState_HUMIDIFY : humidifierState_OFF;
                                setHumidifierState(state);
                                dataChanged = true;
                            }
                            break;

                        case setpoint_single_f:
                            if (processTag) {
                                setSingleSetpointF(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case setpoint_single_c:
                            if (processTag) {
                                setSingleSetpointC(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case setpoint_heat_f:
                            if (processTag) {
                                setHeatSetPointF(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case setpoint_heat_c:
                            if (processTag) {
                                setHeatSetPointC(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case setpoint_cool_f:
                            if (processTag) {
                                setCoolSetPointF(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case setpoint_cool_c:
                            if (processTag) {
                                setCoolSetPointC(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case vacation_heat_setpoint_f:
                            if (processTag) {
                                setVacationHeatSetPointF(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case vacation_heat_setpoint_c:
                            if (processTag) {
                                setVacationHeatSetPointC(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case vacation_cool_setpoint_f:
                            if (processTag) {
                                setVacationCoolSetPointF(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        case vacation_cool_setpoint_c:
                            if (processTag) {
                                setVacationCoolSetPointC(Double.parseDouble(tagValue));
                                dataChanged = true;
                            }
                            break;

                        // Deadband replies update the value without notifying anyone. Unlike most
                        // cases, they parse the value without checking processTag.
                        case setpoint_heatcool_deadband_f:
                            _useLegacyParser = false;
                            setSetpointDeadbandF(Double.parseDouble(tagValue));
                            break;

                        case setpoint_heatcool_deadband_c:
                            _useLegacyParser = false;
                            setSetpointDeadbandC(Double.parseDouble(tagValue));
                            break;

                        // The value is stored directly and announced on every non-empty reply,
                        // bypassing the change check in setHumidifySetpoint.
                        case setpoint_humidify:
                            if (processTag) {
                                _humidifySetpoint = Integer.parseInt(tagValue);
                                humidifySetpointChanged(_humidifySetpoint);
                                dataChanged = true;
                            }
                            break;

                        case setpoint_dehumidify:
                            if (processTag) {
                                _dehumidifySetpoint = Integer.parseInt(tagValue);
                                dehumidifySetpointChanged(_dehumidifySetpoint);
                                dataChanged = true;
                            }
                            break;

                        // Rebuilds the name list and drops presets that are no longer named; this
                        // is not counted as a data change.
                        case preset_names:
                            updatePresetList(tagValue);
                            break;

                        // Any of the three preset tags sets the current preset. An empty element
                        // leaves tagValue null, which clears the preset to the empty string.
                        case preset:
                        case preset_schedule_current_preset:
                        case current_preset:
                            if (processTag) {
                                setCurrentPreset(tagValue);
                                dataChanged = true;
                            }
                            else if (tagValue == null) {
                                setCurrentPreset("");
                                dataChanged = true;
                            }
                            break;

                        // The legacy tags are honored only when the version is below
                        // DIAL_EPOCH_DIRECTOR_VERSION. The value is divided by 10 and passed to
                        // the kelvin setter, so 2951 becomes 295.1 K, stored as 22 C and 72 F.
                        case current_temperature:
                            if (isLegacyDirector && processTag) {
                                setCurrentTemperature(Double.parseDouble(tagValue) / 10.0);
                                dataChanged = true;
                            }
                            break;

                        case setpoint_heat:
                            if (isLegacyDirector && processTag) {
                                setHeatSetPoint(Double.parseDouble(tagValue) / 10.0);
                                dataChanged = true;
                            }
                            break;

                        case setpoint_cool:
                            if (isLegacyDirector && processTag) {
                                setCoolSetPoint(Double.parseDouble(tagValue) / 10.0);
                                dataChanged = true;
                            }
                            break;

                        case vacation_heat_setpoint:
                            if (isLegacyDirector && processTag) {
                                setVacationHeatSetPoint(Double.parseDouble(tagValue) / 10.0);
                                dataChanged = true;
                            }
                            break;

                        case vacation_cool_setpoint:
                            if (isLegacyDirector && processTag) {
                                setVacationCoolSetPoint(Double.parseDouble(tagValue) / 10.0);
                                dataChanged = true;
                            }
                            break;

                        // Limit replies notify the setpoint-limit listeners only when the parsed
                        // value differs from the stored one. Both spellings of each tag share this
                        // case.
                        case cool_setpoint_min_c:
                        case setpoint_cool_min_c:
                            if (processTag)
                            {
                                double originalVal = _setpointCoolMin_c;
                                _setpointCoolMin_c = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointCoolMin_c)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case cool_setpoint_max_c:
                        case setpoint_cool_max_c:
                            if (processTag)
                            {
                                double originalVal = _setpointCoolMax_c;
                                _setpointCoolMax_c = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointCoolMax_c)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        // Resolution replies are stored without any listener callback.
                        case cool_setpoint_resolution_c:
                        case setpoint_cool_resolution_c:
                            if (processTag)
                            {
                                _setpointCoolRes_c = Double.parseDouble(tagValue);
                                dataChanged = true;
                            }
                            break;

                        case cool_setpoint_min_f:
                        case setpoint_cool_min_f:
                            if (processTag)
                            {
                                double originalVal = _setpointCoolMin_f;
                                _setpointCoolMin_f = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointCoolMin_f)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case cool_setpoint_max_f:
                        case setpoint_cool_max_f:
                            if (processTag)
                            {
                                double originalVal = _setpointCoolMax_f;
                                _setpointCoolMax_f = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointCoolMax_f)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case cool_setpoint_resolution_f:
                        case setpoint_cool_resolution_f:
                            if (processTag)
                            {
                                _setpointCoolRes_f = Double.parseDouble(tagValue);
                                dataChanged = true;
                            }
                            break;

                        case heat_setpoint_min_c:
                        case setpoint_heat_min_c:
                            if (processTag)
                            {
                                double originalVal = _setpointHeatMin_c;
                                _setpointHeatMin_c = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointHeatMin_c)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case heat_setpoint_max_c:
                        case setpoint_heat_max_c:
                            if (processTag)
                            {
                                double originalVal = _setpointHeatMax_c;
                                _setpointHeatMax_c = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointHeatMax_c)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case heat_setpoint_resolution_c:
                        case setpoint_heat_resolution_c:
                            if (processTag)
                            {
                                _setpointHeatRes_c = Double.parseDouble(tagValue);
                                dataChanged = true;
                            }
                            break;

                        case heat_setpoint_min_f:
                        case setpoint_heat_min_f:
                            if (processTag)
                            {
                                double originalVal = _setpointHeatMin_f;
                                _setpointHeatMin_f = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointHeatMin_f)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case heat_setpoint_max_f:
                        case setpoint_heat_max_f:
                            if (processTag)
                            {
                                double originalVal = _setpointHeatMax_f;
                                _setpointHeatMax_f = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointHeatMax_f)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case heat_setpoint_resolution_f:
                        case setpoint_heat_resolution_f:
                            if (processTag)
                            {
                                _setpointHeatRes_f = Double.parseDouble(tagValue);
                                dataChanged = true;
                            }
                            break;

                        case single_setpoint_min_c:
                        case setpoint_single_min_c:
                            if (processTag)
                            {
                                double originalVal = _setpointSingleMin_c;
                                _setpointSingleMin_c = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointSingleMin_c)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case single_setpoint_max_c:
                        case setpoint_single_max_c:
                            if (processTag)
                            {
                                double originalVal = _setpointSingleMax_c;
                                _setpointSingleMax_c = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointSingleMax_c)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case single_setpoint_resolution_c:
                        case setpoint_single_resolution_c:
                            if (processTag)
                            {
                                _setpointSingleRes_c = Double.parseDouble(tagValue);
                                dataChanged = true;
                            }
                            break;

                        case single_setpoint_min_f:
                        case setpoint_single_min_f:
                            if (processTag)
                            {
                                double originalVal = _setpointSingleMin_f;
                                _setpointSingleMin_f = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointSingleMin_f)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case single_setpoint_max_f:
                        case setpoint_single_max_f:
                            if (processTag)
                            {
                                double originalVal = _setpointSingleMax_f;
                                _setpointSingleMax_f = Double.parseDouble(tagValue);
                                if(originalVal!=_setpointSingleMax_f)
                                    setpointLimitsChanged();
                                dataChanged = true;
                            }
                            break;

                        case single_setpoint_resolution_f:
                        case setpoint_single_resolution_f:
                            if (processTag)
                            {
                                _setpointSingleRes_f = Double.parseDouble(tagValue);
                                dataChanged = true;
                            }
                            break;

                        // Only a flip of the flag counts as a capability change; a reply that
                        // repeats the current value does nothing.
                        case has_single_setpoint:
                            if (processTag)
                            {
                                boolean hasSingleSetpoint = BooleanUtil.parseBoolean(tagValue);
                                if(hasSingleSetpoint != _hasSingleSetpoint) {
                                    setHasSingleSetpoint(hasSingleSetpoint);
                                    capabilitiesChanged = true;
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    // One device-level notification per variable, sent after the individual field
                    // callbacks from the setters.
                    if (dataChanged && _onUpdateListener!=null) {
                        _onUpdateListener.onDeviceUpdated(this);
                    }

                    if (capabilitiesChanged)
                        notifyCapabilityChangeListeners();
                }
                catch (IllegalArgumentException e) {
                    // Reached for unknown tag names, and also for any number parse failure inside
                    // a case, since NumberFormatException is an IllegalArgumentException.
                    Ln.d(TAG, "Ignoring dataToUI XML tag: " + tagName);
                }


            }
        }
        catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    public boolean useLegacyParser() { return _useLegacyParser; }
    public void disableLegacyParser() { _useLegacyParser = false; }

    /**
     * Returns the text that follows the first occurrence of paramName, between the next > and the
     * following <. For <year>24</year> and year, it finds the name at index 1 and returns 24. A
     * name found at index 0, a missing name, or a name followed by no text gives null.
     */
    private String parseXmlParamValue(String xmlString, String paramName) {
        int startTag = xmlString.indexOf(paramName);
        if(startTag>0) {
            int valueStart = xmlString.indexOf('>', startTag);
            if(valueStart>startTag) {
                valueStart++;
                int endTag = xmlString.indexOf('<', valueStart);
                if(endTag>valueStart)
                    return xmlString.substring(valueStart, endTag);
            }
        }

        return null;
    }

    /**
     * Passes the whole XML variable, after StringUtil.encodeAttributeValues, to a ThermostatParser
     * that was given this thermostat through setThermostat. A parse or read error stops parsing
     * and is logged.
     */
    private void readXmlInParser(String xmlString)
    {
        XmlPullParser parser = null;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
            parser.setInput( new StringReader( StringUtil.encodeAttributeValues(xmlString) ) );

            ThermostatParser thermostatParser = ParserFactory.ThermostatProvider.get();
            thermostatParser.setThermostat(this);
            try {
                thermostatParser.parse(parser);
            }
            catch (IOException e) {
                Ln.e(TAG, e);
            }
        }
        catch (XmlPullParserException e)
        {
            Ln.e(TAG, e);
        }
    }

    /**
     * Applies one capability after the base class has recorded it. Empty or null values are
     * ignored here. A Device State value is scanned for preset entries; every other name goes
     * through capabilitiesTag, and unknown names are logged and skipped.
     */
    @Override
    public void addCapability (String capability, String value)
    {
        super.addCapability(capability, value);
        Ln.v(TAG, "Thermostat Capability: " + capability + ", value: " + value);

        if (value != null && value.length() > 0) {
            if(capability.equals( "Device State")) {
                String presets = "";
                String events = "";
                // Takes the text between the first <presets> and the first </presets>; the events
                // block is cut out the same way.
                if (value.indexOf("<presets>") > -1) {
                    int startIndex = value.indexOf("<presets>") + "<presets>".length();
                    int endIndex = value.indexOf("</presets>");
                    presets = value.substring(startIndex, endIndex);
                }
                if (value.indexOf("<events>") > -1) {
                    int startIndex = value.indexOf("<events>") + "<events>".length();
                    int endIndex = value.indexOf("</events>");
                    events = value.substring(startIndex, endIndex);
                }

                if (presets != "") {
                    // Entries are split at />, and attributes at a quote followed by a space. From
                    // <preset name="Home" /> the field <preset name="Home remains. The part after
                    // its first space is name="Home, so the attribute is name and the value is
                    // Home.
                    String[] presetEntries = presets.split("/>");

                    for (int i = 0; i < presetEntries.length; i++) {
                        String entryParts = presetEntries[i];
                        String[] entryFields = entryParts.split("\" ");
                        SchedulePreset schedulePreset = new SchedulePreset();

                        for (int j = 0; j < entryFields.length; j++) {
                            String field = entryFields[j];

                            if (field.indexOf(" ") > -1) {
                                field = field.substring(field.indexOf(" ") + 1, field.length());
                            }

                            String name = field.substring(0, field.indexOf("="));
                            String value2 = field.substring(field.indexOf("\"") + 1, field.length());
                            try {  // check element names
                                presetEventsTag tag = presetEventsTag.valueOf(name);

                                switch (tag) {
                                    case name:
                                        schedulePreset.name = value2;
                                        schedulePreset.mOrigName = schedulePreset.name;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            catch( IllegalArgumentException e )
                            {
                                Ln.d(TAG, "Ignoring preset tag: " + name, new Object[0]);
                            }
                        }
                    }
                }
            }
            else {
                try {
                    capabilitiesTag tag = capabilitiesTag.valueOf(capability);
                    switch(tag) {
                        case setpoint_heat_min_f:
                            _setpointHeatMin_f = Double.parseDouble(value);
                            break;
                        case setpoint_heat_min_c:
                            _setpointHeatMin_c = Double.parseDouble(value);
                            break;

                        case setpoint_heat_max_f:
                            _setpointHeatMax_f = Double.parseDouble(value);
                            break;
                        case setpoint_heat_max_c:
                            _setpointHeatMax_c = Double.parseDouble(value);
                            break;

                        case setpoint_heat_resolution_f:
                            _setpointHeatRes_f = Double.parseDouble(value);
                            break;

                        case setpoint_heat_resolution_c:
                            _setpointHeatRes_c = Double.parseDouble(value);
                            break;

                        case setpoint_cool_min_f:
                            _setpointCoolMin_f = Double.parseDouble(value);
                            break;
                        case setpoint_cool_min_c:
                            _setpointCoolMin_c = Double.parseDouble(value);
                            break;

                        case setpoint_cool_max_f:
                            _setpointCoolMax_f = Double.parseDouble(value);
                            break;
                        case setpoint_cool_max_c:
                            _setpointCoolMax_c = Double.parseDouble(value);
                            break;

                        case setpoint_cool_resolution_f:
                            _setpointCoolRes_f = Double.parseDouble(value);
                            break;
                        case setpoint_cool_resolution_c:
                            _setpointCoolRes_c = Double.parseDouble(value);
                            break;

                        case setpoint_single_min_c:
                            _setpointSingleMin_c = Double.parseDouble(value);
                            break;
                        case setpoint_single_min_f:
                            _setpointSingleMin_f = Double.parseDouble(value);
                            break;

                        case setpoint_single_max_c:
                            _setpointSingleMax_c = Double.parseDouble(value);
                            break;
                        case setpoint_single_max_f:
                            _setpointSingleMax_f = Double.parseDouble(value);
                            break;

                        case setpoint_single_resolution_c:
                            _setpointSingleRes_c = Double.parseDouble(value);
                            break;

                        case setpoint_single_resolution_f:
                            _setpointSingleRes_f = Double.parseDouble(value);
                            break;

                            //---------------------------------
                            // Modes and states changes
                            //---------------------------------

                        case hvac_modes:
                            updateHVACModes(value);
                            break;

                        case fan_modes:
                            updateFanModes(value);
                            break;

                        case hold_modes:
                            // updateHoldModes reads _hasVacationMode, so vacation is listed only
                            // if the has_vacation_mode capability arrived before this one.
                            updateHoldModes(value);
                            break;

                        case hvac_states:
                            updateHVACStates(value);
                            break;

                        case fan_states:
                            updateFanStates(value);
                            break;

                            //---------------------------------
                            // Hardware Configurations
                            //---------------------------------

                        case has_vacation_mode:
                            _hasVacationMode = BooleanUtil.parseBoolean(value);
                            break;

                        case has_temperature:
                            _hasTemperature = BooleanUtil.parseBoolean(value);
                            break;

                        case has_remote_sensor:
                            _hasRemoteSensor = BooleanUtil.parseBoolean(value);
                            break;

                        case has_humidity:
                            _hasHumidity = BooleanUtil.parseBoolean(value);
                            break;

                        case humidity_modes:
                            updateHumidifierModes(value);
                            break;

                        case humidity_states:
                            updateHumidifierStates(value);
                            break;

                        case has_outdoor_temperature:
                            _hasOutdoorTemperature = BooleanUtil.parseBoolean(value);
                            break;

                        case can_inc_dec_setpoints:
                            _hasIncDecSetpoints = BooleanUtil.parseBoolean(value);
                            break;

                            //---------------------------------
                            // Resolutions
                            //---------------------------------

                        case current_temperature_resolution_f:
                            _currentTemperatureRes_f = Double.parseDouble(value);
                            break;
                        case current_temperature_resolution_c:
                            _currentTemperatureRes_c = Double.parseDouble(value);
                            break;

                        case outdoor_temperature_resolution_f:
                            _outdoorTemperatureRes_f = Double.parseDouble(value);
                            break;
                        case outdoor_temperature_resolution_c:
                            _outdoorTemperatureRes_c = Double.parseDouble(value);
                            break;

                            //---------------------------------
                            // Scheduling
                            //---------------------------------

                        case scheduling:
                            _canSchedule = BooleanUtil.parseBoolean(value);
                            break;

                        case can_preset:
                            _canPreset = BooleanUtil.parseBoolean(value);
                            break;

                        case can_preset_schedule:
                            _canPresetSchedule = BooleanUtil.parseBoolean(value);
                            break;

                        case can_change_scale:
                            _canChangeScale = BooleanUtil.parseBoolean(value);
                            break;

                        case has_single_setpoint:
                            // Unlike the has_single_setpoint variable in onDataToUI, this path
                            // does not notify capability listeners.
                            setHasSingleSetpoint(BooleanUtil.parseBoolean(value));
                            break;

                        default:
                            break;
                    }
                }
                catch (IllegalArgumentException e) {
                    Ln.v(TAG, "Ignoring capability tag: " + capability);
                }
            }
        }
    }

    // ----------------------------------------------------
    // Process XML
    // ----------------------------------------------------
    private ArrayList<String> generateList(String csvList)
    {
        // Splits a comma-separated list, trims each entry and drops empty ones; null gives an
        // empty list. For example, "Auto, ,On" becomes Auto and On.
        ArrayList<String> arrayList = new ArrayList<String>();

        try
        {
            String[] entries = csvList!=null?csvList.split(",") : new String[]{""};

            for (String entryTemp: entries)
            {
                String entry = entryTemp.trim();

                if ((entry != null) && (entry.length() > 0))
                    arrayList.add(entry);
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }

        return arrayList;
    }

    /**
     * Replaces the fan mode list and tells the update listeners; the current fan mode is not
     * rechecked against the new list.
     */
    public void updateFanModes(String fanModeListXml) {
        _fanModes = generateList(fanModeListXml);
        fanModesListChanged();
    }

    /**
     * Replaces the fan state names without any notification.
     */
    public void updateFanStates(String fanStateListXml) {
        _fanStates = generateList(fanStateListXml);
    }

    /**
     * Rebuilds the hold ids and custom names. With vacation supported, "Permanent, Two Hours"
     * gives ids 0, 1 and 2 with names Permanent and Two Hours; without vacation it gives ids 1 and
     * 2. A null list leaves only the vacation id, if there is one.
     */
    public void updateHoldModes(String holdModeListXml) {
        String[] entries = holdModeListXml!=null?holdModeListXml.split(",") : new String[]{""};

        if (_holdModes == null) {
            _holdModes = new ArrayList<Integer>();
        }
        else {
            _holdModes.clear();
        }

        if (_holdCustomModes == null) {
            _holdCustomModes = new ArrayList<String>();
        }
        else {
            _holdCustomModes.clear();
        }

        // Vacation is added before any custom mode, so its id 0 leads the list.
        if (_hasVacationMode) {
            _holdModes.add(holdMode_VACATION);
        }

        for (String entryTemp : entries) {
            String entry = entryTemp.trim();

            if ((entry != null) && (entry.length() > 0)) {
                // The id is the offset plus the number of names already added, which keeps each id
                // one above its name's index.
                _holdModes.add((holdMode_CustomOffset + _holdCustomModes.size()));
                _holdCustomModes.add(entry);
            }
        }

        holdModesListChanged();
    }

    /**
     * Rebuilds the HVAC mode list from a comma list, trimming entries, and recomputes the has-mode
     * flags by substring. "Off, Heat, Cool, Auto" sets all three flags.
     */
    public void updateHVACModes(String hvacModeListXml) {
        String[] entries = hvacModeListXml!=null?hvacModeListXml.split(",") : new String[]{""};

        if (_hvacModes == null)
            _hvacModes = new ArrayList<String>();
        else
            _hvacModes.clear();

        String coolMode = hvacCmdMode_COOL.toLowerCase();
        String heatMode = hvacCmdMode_HEAT.toLowerCase();
        String autoMode = hvacCmdMode_AUTO.toLowerCase();
        
        _hasCoolMode = false;
        _hasHeatMode = false;
        _hasAutoMode = false;

        for (String entryTemp : entries) {
            String entry = entryTemp.trim();

            if ((entry != null) && (entry.length() > 0)) {
                // The list keeps the original spelling; only the flag tests use lowercase.
                _hvacModes.add(entry);
                entry = entry.toLowerCase();

                if (entry.contains(coolMode))
                    _hasCoolMode = true;

                if (entry.contains(heatMode))
                    _hasHeatMode = true;

                if (entry.contains(autoMode))
                    _hasAutoMode = true;
            }
        }

        hvacModesListChanged();
    }
        
    /**
     * Rebuilds the HVAC state ids from a comma list, adding each id at most once. COOL is matched
     * as a case-sensitive substring, while HEAT and OFF match only as whole entries, ignoring
     * case. Entries are not trimmed, so "OFF, HEAT" keeps only OFF because of the space before
     * HEAT. Null or empty input leaves the old list.
     */
    public void updateHVACStates(String hvacStateListXml)
    {
        try
        {
            if (hvacStateListXml!=null && hvacStateListXml.length() > 0)
            {
                String[] entryList = hvacStateListXml.split(",");
                
                if (entryList.length > 0)
                {
                    if (_hvacStates == null)
                        _hvacStates = new ArrayList<Integer>();
                    else
                        _hvacStates.clear();
                    
                    for ( String state : entryList)
                    {
                        if((state!=null) && (state.length() > 0))
                        {
                            if(state.contains(hvacCmdMode_COOL) && !_hvacStates.contains(hvacState_COOL))
                                _hvacStates.add(hvacState_COOL);
                            else if(state.equalsIgnoreCase(hvacCmdMode_HEAT) && !_hvacStates.contains(hvacState_HEAT))
                                _hvacStates.add(hvacState_HEAT);
                            else if(state.equalsIgnoreCase(hvacCmdMode_OFF) && !_hvacStates.contains(hvacState_OFF))
                                _hvacStates.add(hvacState_OFF);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
    }

    /**
     * Rebuilds the humidifier mode ids from whole entries matched ignoring case. Unknown entries
     * are skipped, and null or empty input keeps the old list.
     */
    public void updateHumidifierModes(String humidifierModeListXml)
    {
        try
        {
            if (humidifierModeListXml!=null && humidifierModeListXml.length() > 0)
            {
                String[] entryList = humidifierModeListXml.split(",");
                
                if (entryList.length > 0)
                {
                    if (_humidifierModes == null)
                        _humidifierModes = new ArrayList<Integer>();
                    else
                        _humidifierModes.clear();
             
                    for (String entry: entryList)
                    {
                        if((entry!=null) && (entry.length() > 0))
                        {
                            if(entry.equalsIgnoreCase(hvacCmdMode_HUMIDIFY))
                                _humidifierModes.add(humidifierMode_HUMIDIFY);
                            else if(entry.equalsIgnoreCase(hvacCmdMode_DEHUMIDIFY))
                                _humidifierModes.add(humidifierMode_DEHUMIDIFY);
                            else if(entry.equalsIgnoreCase(hvacCmdMode_AUTO))
                                _humidifierModes.add(humidifierMode_AUTO);
                            else if(entry.equalsIgnoreCase(hvacCmdMode_OFF))
                                _humidifierModes.add(humidifierMode_OFF);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
    }

    /**
     * Works like the humidifier mode update, except that states have no AUTO entry.
     */
    public void updateHumidifierStates(String humidifierStatesListXml)
    {
        try
        {
            if (humidifierStatesListXml!=null && humidifierStatesListXml.length() > 0)
            {
                String[] entryList = humidifierStatesListXml.split(",");
                
                if (entryList.length > 0)
                {
                    if (_humidifierStates == null)
                        _humidifierStates = new ArrayList<Integer>();
                    else
                        _humidifierStates.clear();
             
                    for (String entry: entryList)
                    {
                        if((entry!=null) && (entry.length() > 0))
                        {
                            if(entry.equalsIgnoreCase(hvacCmdMode_HUMIDIFY))
                                _humidifierStates.add(humidifierState_HUMIDIFY);
                            else if(entry.equalsIgnoreCase(hvacCmdMode_DEHUMIDIFY))
                                _humidifierStates.add(humidifierState_DEHUMIDIFY);
                            else if(entry.equalsIgnoreCase(hvacCmdMode_OFF))
                                _humidifierStates.add(humidifierState_OFF);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
    }

    /**
     * Fills one slot of the entry schedule and notifies the schedule listeners; a negative day or
     * index is ignored.
     */
    public void updateScheduleEntry(int dayOfWeek, int entryIndex, String entryName, int entryTime, boolean isEnabled, int heatSetpoint, int coolSetpoint)
    {
        if( (dayOfWeek >= 0) && (entryIndex >= 0) )
        {
            ScheduleEntry schedEntry = getScheduleEntry(dayOfWeek, entryIndex);
            schedEntry.name = entryName;
            schedEntry.time = entryTime;
            schedEntry.enabled = isEnabled;
            schedEntry.heatSetpoint = heatSetpoint;
            schedEntry.coolSetpoint = coolSetpoint;

            scheduleChanged();
        }
    }

    /**
     * Returns the slot, creating the day map and the entry on first access, so reading a slot also
     * adds it.
     */
    public ScheduleEntry getScheduleEntry(int dayOfWeek, int entryIndex)
    {
        if( _schedule == null)
            _schedule = new SparseArray<SparseArray<ScheduleEntry>>();

        SparseArray<ScheduleEntry> daySchedule = _schedule.get(dayOfWeek);
        if(daySchedule==null)
        {
            daySchedule = new SparseArray<ScheduleEntry>();
            _schedule.put(dayOfWeek, daySchedule);
        }

        ScheduleEntry entry = daySchedule.get(entryIndex);
        if( entry==null)
        {
            entry = new ScheduleEntry();
            daySchedule.put(entryIndex,entry);
        }

        return entry;
    }

    /**
     * Returns one day's events keyed by minute of day, adding an empty day map if there was none.
     */
    public SparseArray<ScheduleEvent> getScheduleEventsForDay(int dayOfWeek)
    {
        SparseArray<SparseArray<ScheduleEvent>> scheduleEvents = getScheduleEvents();

        SparseArray<ScheduleEvent> daySchedule = scheduleEvents.get(dayOfWeek);
        if(daySchedule==null)
        {
            daySchedule = new SparseArray<ScheduleEvent>();
            scheduleEvents.put(dayOfWeek, daySchedule);
        }

        return daySchedule;
    }

    public ScheduleEvent getScheduleEvent(int dayOfWeek, int time)
    {
        return getScheduleEventsForDay(dayOfWeek).get(time);
    }

    /**
     * Converts the time to the minute-of-day key, so 7:30 looks up 450.
     */
    public ScheduleEvent getScheduleEvent(int day, int hour, int minute)
    {
        return getScheduleEvent(day, hour * 60 + minute);
    }

    private SparseArray<SparseArray<ScheduleEvent>> getScheduleEvents()
    {
        if(_scheduleEvents==null)
            _scheduleEvents = new SparseArray<SparseArray<ScheduleEvent>>();
        return _scheduleEvents;
    }

    // Returns true when the event was added or its preset changed
    private boolean putScheduleEvent(String presetName, int dayOfWeek, int hour, int minute)
    {
        // The minute-of-day key. An existing event at that time has its preset replaced rather
        // than a second event being added.
        int time = hour * 60 + minute;
        SparseArray<ScheduleEvent> daySchedule = getScheduleEventsForDay(dayOfWeek);
        boolean changed = true;
        ScheduleEvent event = daySchedule.get(time);
        if (event == null)
        {
            event = new ScheduleEvent();
            event.presetName = presetName;
            event.dayOfWeek = dayOfWeek;
            event.hour = hour;
            event.minute = minute;
            daySchedule.put(time, event);
        }
        else if (event.presetName != presetName)
        {
            event.presetName = presetName;
        }
        else
        {
            changed = false;
        }
        return changed;
    }

    // The keys of the map are minutes since the start of the week
    public void updateScheduleEvents(HashMap<Integer, String> events)
    {
        // Makes the local events match the map. It first removes events whose week minute is
        // missing from the map, then adds or updates every entry. Listeners hear once, and only if
        // something changed.
        SparseArray<SparseArray<ScheduleEvent>> scheduleEvents = getScheduleEvents();
        int dayCount = scheduleEvents.size();
        boolean changed = false;
        for (int i = 0; i < dayCount; i++)
        {
            int dayOfWeek = scheduleEvents.keyAt(i);
            SparseArray<ScheduleEvent> daySchedule = scheduleEvents.get(dayOfWeek);
            // Minutes before the start of this day in the week, at 1440 per day, so day 2 starts
            // at 2880.
            int dayOffset = dayOfWeek * 1440;
            // Walks each day from its last index down, so removing an entry does not shift the
            // ones still to be visited.
            for (int j = daySchedule.size() - 1; j >= 0; j--)
            {
                int time = daySchedule.keyAt(j);
                if (events.get(time + dayOffset) == null)
                {
                    daySchedule.remove(time);
                    changed = true;
                }
            }
        }
        for (Integer key : events.keySet())
        {
            int weekMinute = key;
            // Splits the week minute back into day, hour and minute: 3330 is day 2, hour 7, minute
            // 30.
            changed |= putScheduleEvent(events.get(weekMinute), weekMinute / 1440, weekMinute % 1440 / 60, weekMinute % 60);
        }
        if (changed)
            scheduleEventsChanged();
    }

    /**
     * Stores a preset as received. The fields are replaced, the snapshot is taken so the preset
     * counts as unchanged, and putPreset adds the name to the list if it is new.
     */
    public void updateSchedulePreset(String presetName, HashMap<String, String> fields)
    {
        SchedulePreset preset = getPreset(presetName);
        if (preset == null)
        {
            preset = new SchedulePreset();
            preset.name = presetName;
        }
        preset.fields.clear();
        for (String key : fields.keySet())
        {
            preset.fields.put(key, fields.get(key));
        }
        preset.clearDirtyFlag();
        putPreset(preset);
    }

    // ----------------------------------------------------
    // Public methods
    // ----------------------------------------------------

    public int getScheduleEntriesPerDay() { return _scheduleEntriesPerDay; }
    public void setScheduleEntriesPerDay(int scheduleEntries) { _scheduleEntriesPerDay = scheduleEntries; }

    /**
     * The thermostat can hold or run the fan once the matching list has at least one entry.
     */
    public boolean canHold() { return _holdModes != null && _holdModes.size() > 0; }
    public boolean canFan() { return _fanModes != null && _fanModes.size() > 0; }

    public boolean canHumidify() { return _canHumidify; }
    public boolean canDehumidify() { return _canDehumidify; }
    public boolean canSchedule() { return _canSchedule; }
    public boolean canPreset() { return _canPreset; }
    public boolean canPresetSchedule() { return _canPresetSchedule; }

    public boolean canChangeScale() { return _canChangeScale; }
    /**
     * Extras are offered when the scale can change, or when extras are enabled and loaded with at
     * least one visible component.
     */
    public boolean hasExtras() { return canChangeScale() || (_hasExtras && _extras!=null && _extras.hasVisibleComponents()); }
    public boolean hasVacationMode() { return _hasVacationMode; }
    public boolean hasCoolMode() { return _hasCoolMode; }
    public boolean hasHeatMode() { return _hasHeatMode; }
    public boolean hasAutoMode() { return _hasAutoMode; }
    public boolean hasTemperature() { return _hasTemperature; }
    public boolean hasHumidity() { return _hasHumidity; }
    public boolean hasEmergencyHeat() { return _hasEmergencyHeat; }
    public boolean hasSingleSetpoint() { return _hasSingleSetpoint; }

    public boolean  isInAutoMode()      { return _inAutoMode; }
    public boolean  isInHeatMode()      { return _inHeatMode; }
    public boolean  isInCoolMode()      { return _inCoolMode; }
    public boolean  getVacationMode()   { return _inVacationMode; }
    public boolean  isInOffMode()       { return _inOffMode; }

    public boolean isFahrenheit() { return getTemperatureScale() == Scale.fahrenheit; }
    public boolean isCelsius()    {return getTemperatureScale() == Scale.celsius; }

    /**
     * Defaults to Fahrenheit on first read when no scale has been set.
     */
    public Scale getTemperatureScale() { if( _temperatureScale== null) _temperatureScale = Scale.fahrenheit; return _temperatureScale; }
    public String getTemperatureScaleCharacter() { return isCelsius() ? "C" : "F"; }
    /**
     * The scale name doubles as the parameter name of the v2 setpoint commands.
     */
    public String getTemperatureScaleString() { return isCelsius() ? "CELSIUS" : "FAHRENHEIT"; }

    /**
     * Returns the heat setpoint in the current scale; the vacation setpoint takes over while
     * vacation mode is on.
     */
    public double   getHeatSetPoint()
    {
        double curSetPoint = isCelsius() ? _heatSetPoint_c : _heatSetPoint_f;
        if ((_inVacationMode))
            curSetPoint = isCelsius() ? _vacationHeatSetPoint_c : _vacationHeatSetPoint_f;
        
        return curSetPoint;
    }

    public double getSetpointDeadband() {
        return (isCelsius() ? _setpointHeatCoolDeadband_c : _setpointHeatCoolDeadband_f);
    }
    
    public double getVacationHeatSetPoint() {
        return (isCelsius() ? _vacationHeatSetPoint_c : _vacationHeatSetPoint_f);
    }

    public double getVacationCoolSetPoint() {
        return (isCelsius() ? _vacationCoolSetPoint_c : _vacationCoolSetPoint_f);
    }

    public double getCurrentTemperature() {
        return (isCelsius() ? _currentTemperature_c : _currentTemperature_f);        
    }
    
    /**
     * Resolutions below 0.1, including the unset 0, are treated as 1.0, while 0.5 stays 0.5.
     */
    public double getCurrentTemperatureRes() {
    	double res = (isCelsius() ? _currentTemperatureRes_c : _currentTemperatureRes_f);
    	if (res < 0.1)
    		res = 1.0;
        return res;     
    }

    public double getCoolSetPoint() {
        double curSetPoint = isCelsius() ? _coolSetPoint_c : _coolSetPoint_f;
        if ((_inVacationMode))
            curSetPoint = isCelsius() ? _vacationCoolSetPoint_c : _vacationCoolSetPoint_f;

        return curSetPoint;
    }

    /**
     * Picks the Fahrenheit field when the scale is Fahrenheit and the Celsius field otherwise; no
     * vacation override applies here.
     */
    public double getSingleSetpoint() {
        return (isFahrenheit() ? _singleSetPoint_f : _singleSetPoint_c);
    }

    public double getHeatSetpointRes() {
        double res = (isCelsius() ? _setpointHeatRes_c : _setpointHeatRes_f);
        if (res < 0.1)
            res = 1.0;

        return res;
    }

    public double getCoolSetpointRes() {
        double res= (isCelsius() ? _setpointCoolRes_c : _setpointCoolRes_f);
        if (res < 0.1)
            res = 1.0;

        return res;
    }

    /**
     * Unlike the heat and cool steps, the single setpoint step has no floor.
     */
    public double getSingleSetpointRes() {
        return (isFahrenheit() ? _setpointSingleRes_f : _setpointSingleRes_c);
    }

    public int getHoldMode()
    {
        return _holdMode;
    }

    public ArrayList<Integer> getHoldModes()
    {
        if (_holdModes == null)
        {
            _holdModes = new ArrayList<Integer>();
        }
        return _holdModes;
    }
    
    public int getFanState()
    {
        return _fanState;
    }
    
    public String getFanMode()
    {
        return _fanMode;
    }

    public ArrayList<String> getFanModes()
    {
        if (_fanModes == null)
        {
            _fanModes = new ArrayList<String>();
        }
        return _fanModes;
    }

    /**
     * Exact, case-sensitive lookup that returns -1 when the list is missing or lacks the name.
     */
    public int getFanModeIndex(String fanModeString)
    {
        int index = -1;

        if (_fanModes != null)
        {
            index = _fanModes.indexOf(fanModeString);
        }

        return index;
    }

    /**
     * Returns the mode at that position, or null when the position is out of range.
     */
    public String getFanModeString(int fanModeIndex)
    {
        if ((fanModeIndex >= 0) && (fanModeIndex < _fanModes.size()))
            return _fanModes.get(fanModeIndex);

        return null;
    }

    public String getCurrentMessage()
    {
        return _currentMessage;
    }

    public String getHvacMode()
    {
        return _hvacMode;
    }

    public ArrayList<String> getHvacModes()
    {
        if (_hvacModes == null)
        {
            _hvacModes = new ArrayList<String>();
        }
        return _hvacModes;
    }

    public int getHvacState()
    {
        return _hvacState;
    }

    public String getHvacStateString()
    {
        return _hvacStateString;
    }

    public int getHvacModeIndex(String hvacMode)
    {
        int index = -1;

        if (_hvacModes != null)
        {
            index = _hvacModes.indexOf(hvacMode);
        }
        return index;
    }
    
    /**
     * Turns a hold id back into its custom name, so id 2 gives _holdCustomModes entry 1. Vacation
     * and unknown ids give the empty string.
     */
    public String   getHoldCustomModeString(int holdModeIndex)
    {
        holdModeIndex -= holdMode_CustomOffset;

        String customMode = "";

        if( (holdModeIndex >= 0) && (holdModeIndex <  _holdCustomModes.size()) )
            customMode = _holdCustomModes.get(holdModeIndex);

        return customMode;
    }

    /**
     * Creates the hold end on first use from the current local time, turning Time's zero-based
     * month into 1 to 12.
     */
    public HoldUntilTime    getHoldUntilTime()
    {
        if( _holdUntilTime==null)
        {
            _holdUntilTime = new HoldUntilTime();
            Time date = new Time(Time.getCurrentTimezone());
            date.setToNow();

            _holdUntilTime.year = date.year;
            _holdUntilTime.month = date.month+1;
            _holdUntilTime.day = date.monthDay;
            _holdUntilTime.hour = date.hour;
            _holdUntilTime.minute = date.minute;
            _holdUntilTime.second = date.second;
        }

        return _holdUntilTime;
    }

    public int          getHumidifierMode() {return (_humidifierMode);}
    public ArrayList<Integer> getHumidifierModes() {return (_humidifierModes);}
    public int          getHumidifierState() {return (_humidifierState);}
    public double       getCurrentHumidity() {return _currentHumidity;}
    public double       getHumidifySetpoint() {return _humidifySetpoint;}
    public double       getDehumidifySetpoint() {return _dehumidifySetpoint;}

    // ----------------------------------------------------
    // String / enum conversions
    // ----------------------------------------------------

    private int fanStateStringToEnum(String stateString)
    {
        // Anything not equal to OFF, ignoring case, counts as on, unknown strings included.
        return !stateString.equalsIgnoreCase(hvacCmdMode_OFF) ? fanState_ON : fanState_OFF;
    }

    /**
     * Turns a hold string into an id: VACATION gives 0, and a custom name gives its id. Any other
     * string is read as markup holding year, month, day, hour and minute elements named by
     * ThermostatParser.holdUntilParseTag. Those values fill _holdUntilTime, the id of the custom
     * mode named hold until is returned, and the hold-until listeners are told.
     */
    private int holdModeStringToEnum(String holdModeString)
    {
        int holdMode = holdMode_VACATION;
        if (!holdModeString.equalsIgnoreCase(HVAC_HOLD_MODE_VACATION))
        {
            holdMode = -1;
            // The loop does not stop at a match, so when names repeat the last one wins.
            int size = _holdCustomModes.size();
            for (int i = 0; i < size; i++)
            {
                if (holdModeString.equalsIgnoreCase(_holdCustomModes.get(i)))
                    holdMode = i + holdMode_CustomOffset;
            }
        }

        // Unknown mode name: the string carries a hold-until date
        if (holdMode == -1)
        {
            if (_holdUntilTime == null)
                _holdUntilTime = new HoldUntilTime();
            // Seconds keep their old value; only the five parsed parts are replaced.
            _holdUntilTime.year = Integer.parseInt(parseXmlParamValue(holdModeString, ThermostatParser.holdUntilParseTag.year.toString()));
            _holdUntilTime.month = Integer.parseInt(parseXmlParamValue(holdModeString, ThermostatParser.holdUntilParseTag.month.toString()));
            _holdUntilTime.day = Integer.parseInt(parseXmlParamValue(holdModeString, ThermostatParser.holdUntilParseTag.day.toString()));
            _holdUntilTime.hour = Integer.parseInt(parseXmlParamValue(holdModeString, ThermostatParser.holdUntilParseTag.hour.toString()));
            _holdUntilTime.minute = Integer.parseInt(parseXmlParamValue(holdModeString, ThermostatParser.holdUntilParseTag.minute.toString()));
            holdMode = holdModeStringToEnum("hold until");
            holdUntilTimeChanged();
        }
        return holdMode;
    }

    /**
     * OFF, AUTO, DEHUMIDIFY and HUMIDIFY map ignoring case; anything else stays off.
     */
    private int humidifierModeStringToEnum(String modeString)
    {
        int mode = humidifierMode_OFF;
        if (!modeString.equalsIgnoreCase(hvacCmdMode_OFF))
        {
            if (modeString.equalsIgnoreCase(hvacCmdMode_AUTO))
                mode = humidifierMode_AUTO;
            else if (modeString.equalsIgnoreCase(hvacCmdMode_DEHUMIDIFY))
                mode = humidifierMode_DEHUMIDIFY;
            else if (modeString.equalsIgnoreCase(hvacCmdMode_HUMIDIFY))
                mode = humidifierMode_HUMIDIFY;
        }
        return mode;
    }

    private int humidifierStateStringToEnum(String stateString)
    {
        return stateString.equalsIgnoreCase(humidifierStateToUI_DEHUMIDIFYING) ? humidifierState_DEHUMIDIFY
                : stateString.equalsIgnoreCase(humidifierStateToUI_HUMIDIFYING) ? humidifierState_HUMIDIFY : 3;
    }

    /**
     * Cool is tested first, and heat counts only if the text does not also contain off. For
     * example, Heat Off gives off while Heating gives heat.
     */
    private int hvacStateStringToEnum(String stateString)
    {
        int state = hvacState_OFF;
        if (stateString.toLowerCase().contains(hvacCmdMode_COOL.toLowerCase()))
            state = hvacState_COOL;
        else if (!stateString.toLowerCase().contains(hvacCmdMode_OFF.toLowerCase()) && stateString.toLowerCase().contains(hvacCmdMode_HEAT.toLowerCase()))
            state = hvacState_HEAT;
        return state;
    }

    /**
     * Maps a humidifier mode id to its preset word; unknown ids give Off.
     */
    private String humidifierModeEnumToPresetString(int mode)
    {
        return mode == humidifierMode_AUTO ? presetHumidifierMode_AUTO
                : mode == humidifierMode_DEHUMIDIFY ? presetHumidifierMode_DEHUMIDIFY
                : mode == humidifierMode_HUMIDIFY ? presetHumidifierMode_HUMIDIFY : presetHumidifierMode_OFF;
    }

    // ----------------------------------------------------
    // Listener methods
    // ----------------------------------------------------

    public void addOnThermostatUpdateListener(OnUpdateListener listener) {     
        // Adding the same listener twice has no effect.
        if (!_onUpdateListeners.contains(listener))
        {
            _onUpdateListeners.add(listener);
        }    
    }
    
    public void removeOnThermostatUpdateListener(OnUpdateListener listener) {     
        _onUpdateListeners.remove(listener);
    }

    public void addOnCapabilityChangeListener(OnCapabilityChangeListener listener) {
        if( !_onCapabilityChangeListeners.contains(listener))
            _onCapabilityChangeListeners.add(listener);
    }

    public void removeOnCapabilityChangeListener(OnCapabilityChangeListener listener) {
        _onCapabilityChangeListeners.remove(listener);
    }

    public void addOnHumidifierUpdateListener(OnHumidifierUpdateListener listener)
    {
        if (!_onHumidifierUpdateListeners.contains(listener))
            _onHumidifierUpdateListeners.add(listener);
    }

    public void removeOnHumidifierUpdateListener(OnHumidifierUpdateListener listener)
    {
        _onHumidifierUpdateListeners.remove(listener);
    }

    public void addOnScaleUpdateListener(OnScaleUpdateListener listener)
    {
        if (!_onScaleUpdateListeners.contains(listener))
            _onScaleUpdateListeners.add(listener);
    }

    public void removeOnScaleUpdateListener(OnScaleUpdateListener listener)
    {
        _onScaleUpdateListeners.remove(listener);
    }

    public void addOnThermostatScheduleUpdateListener(OnScheduleUpdateListener listener){
        if( !(_onScheduleUpdateListeners.contains(listener)) )
            _onScheduleUpdateListeners.add(listener);
    }

    public void removeOnThermostatScheduleUpdateListener(OnScheduleUpdateListener listener){
        _onScheduleUpdateListeners.remove(listener);
    }
    public void addOnExtrasUpdateListener(DirectorExtras.OnExtrasUpdateListener listener) {
        if (!_onExtrasUpdateListener.contains(listener))
            _onExtrasUpdateListener.add(listener);
    }
    public void removeOnExtrasUpdateListener(DirectorExtras.OnExtrasUpdateListener listener) {
        _onExtrasUpdateListener.remove(listener);
    }

    /**
     * Moves the update, scale, humidifier, schedule and extras listeners to another thermostat and
     * empties this object's lists. A null target or this object itself is ignored. Capability
     * listeners are not moved.
     */
    public void transferListenersTo(Thermostat thermostat)
    {
        if (thermostat != null && thermostat != this)
        {
            for (OnUpdateListener listener : _onUpdateListeners)
                thermostat.addOnThermostatUpdateListener(listener);
            _onUpdateListeners.clear();

            for (OnScaleUpdateListener listener : _onScaleUpdateListeners)
                thermostat.addOnScaleUpdateListener(listener);
            _onScaleUpdateListeners.clear();

            for (OnHumidifierUpdateListener listener : _onHumidifierUpdateListeners)
                thermostat.addOnHumidifierUpdateListener(listener);
            _onHumidifierUpdateListeners.clear();

            for (OnScheduleUpdateListener listener : _onScheduleUpdateListeners)
                thermostat.addOnThermostatScheduleUpdateListener(listener);
            _onScheduleUpdateListeners.clear();

            for (DirectorExtras.OnExtrasUpdateListener listener : _onExtrasUpdateListener)
                thermostat.addOnExtrasUpdateListener(listener);
            _onExtrasUpdateListener.clear();
        }
    }

    // ----------------------------------------------------
    // Update listeners
    // ----------------------------------------------------
    private void singleSetpointChanged(double singleSetpoint) {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onSingleSetpointChanged(singleSetpoint);
        }
    }
    /**
     * Besides the per-field callback, temperature, connection, HVAC mode, HVAC mode list, HVAC
     * state and message changes also send onDeviceUpdated to the device listener.
     */
    private void temperatureChanged(double currentTemp) {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onTemperatureChanged(currentTemp);
        }
        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    private void connectionChanged(boolean isConnected) {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onConnectionChanged(isConnected);
        }
        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    private void holdModeChanged(int holdMode) {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onHoldModeChanged(holdMode);
        }
    }

    private void fanModeChanged(int fanMode)
    {
        for(OnUpdateListener listener : _onUpdateListeners)
            listener.onFanModeChanged(fanMode);
    }
    
    private void coolSetpointChanged(double coolSetPoint) {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onCoolSetpointChanged(coolSetPoint);
        }
    }
    
    private void heatSetpointChanged(double heatSetPoint) 
    {  
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onHeatSetpointChanged(heatSetPoint);
        }
    }
    
    private void hvacModeChanged(int hvacMode)
    {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onHvacModeChanged(hvacMode);
        }
        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    private void hvacModesListChanged() {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onHvacModesListChanged();
        }
        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    private void fanModesListChanged() {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onFanModesListChanged();
        }
    }

    private void holdModesListChanged() {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onHoldModesListChanged();
        }
    }
    
    private void holdUntilTimeChanged() {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onHoldUntilTimeChanged();
        }
    }

    private void hvacStateChanged(int hvacState) {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onHvacStateChanged(hvacState);
        }
        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    private void fanStateChanged(int fanState)
    {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onFanStateChanged(fanState);
        }
    }
    
    private void vacationModeChanged(boolean vacationMode)
    {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onVacationModeChanged(vacationMode);
        }
    }
    
    private void messageChanged(String message)
    {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onMessageChanged(message);
        }
        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    private void setpointLimitsChanged() {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onSetpointLimitsChanged();
        }
    }

    private void presetModeChanged(String currentPreset) {
        for(OnUpdateListener listener : _onUpdateListeners) {
            listener.onPresetChanged(currentPreset);
        }
    }

    private void dehumidifySetpointChanged(double setpoint) {
        for(OnHumidifierUpdateListener listener : _onHumidifierUpdateListeners) {
            listener.onDehumidifySetpointChanged(setpoint);
        }
    }

    private void humidifySetpointChanged(double setpoint) {
        for(OnHumidifierUpdateListener listener : _onHumidifierUpdateListeners) {
            listener.onHumidifySetpointChanged(setpoint);
        }
    }

    private void humidifierModeChanged(int mode) {
        for(OnHumidifierUpdateListener listener : _onHumidifierUpdateListeners) {
            listener.onHumidifierModeChanged(mode);
        }
    }

    private void humidifierStateChanged(int state) {
        for(OnHumidifierUpdateListener listener : _onHumidifierUpdateListeners) {
            listener.onHumidifierStateChanged(state);
        }
    }

    private void humidityChanged(double humidity) {
        for(OnHumidifierUpdateListener listener : _onHumidifierUpdateListeners) {
            listener.onHumidityChanged(humidity);
        }
    }

    private void scaleChanged(Scale scale) {
        for(OnScaleUpdateListener listener : _onScaleUpdateListeners) {
            listener.onScaleChanged(scale);
        }
    }

    //--------------------------------------------------------------------------------
    // Infrastructure connection issues
    //--------------------------------------------------------------------------------
    public boolean  getHasConnectionStatus()      { return _hasConnectionStatus; }
    /**
     * Setting whether the status is reported re-announces the current connection state, even when
     * neither value changed.
     */
    public void     setHasConnectionStatus(boolean status)
    {
        _hasConnectionStatus = status;
        connectionChanged(getIsConnected());
    }
    
    public boolean  getIsConnected()      
    {
        return _isConnected;
    }
    
    /**
     * Stores and announces the state on every call.
     */
    public void     setIsConnected(boolean status)
    {
        _isConnected = status;
        connectionChanged(_isConnected);
    }

    /**
     * These return the limits in the current scale.
     */
    public double   getMinHeatSetpointTemp() { return isCelsius() ? _setpointHeatMin_c : _setpointHeatMin_f; }
    public double   getMaxHeatSetpointTemp() { return isCelsius() ? _setpointHeatMax_c : _setpointHeatMax_f; }
    public double   getMinCoolSetpointTemp() { return isCelsius() ? _setpointCoolMin_c : _setpointCoolMin_f; }
    public double   getMaxCoolSetpointTemp() { return isCelsius() ? _setpointCoolMax_c : _setpointCoolMax_f; }
    public double   getSingleSetPointMin() { return isFahrenheit() ? _setpointSingleMin_f : _setpointSingleMin_c; }
    public double   getSingleSetPointMax() { return isFahrenheit() ? _setpointSingleMax_f : _setpointSingleMax_c; }
    public double   getMinHumidifySetpoint() { return (_setpointHumidifyMin); }
    public double   getMaxHumidifySetpoint() { return (_setpointHumidifyMax); }
    public double   getHumidifyRes() { return _setpointHumidifyRes; }
    public double   getMinDehumidifySetpoint() { return (_setpointDehumidifyMin); }
    public double   getMaxDehumidifySetpoint() { return (_setpointDehumidifyMax); }
    public double   getDehumidifyRes() { return (_setpointDehumidifyRes); }

    /**
     * Replaces any existing extras with a fresh empty set; getExtras creates one only when none
     * exists.
     */
    public DirectorExtras.Extras newExtras( ) {
        _extras = new DirectorExtras.Extras(  );
        return _extras;
    }
    public DirectorExtras.Extras getExtras( ) {
        if ( _extras == null ) {
            _extras = new DirectorExtras.Extras(  );
        }
        return _extras;
    }

    // ----------------------------------------------------
    // Setters
    // ----------------------------------------------------

    public void setCanCalibrate(boolean canCalibrate) { _canCalibrate = canCalibrate; }
    public void setCanChangeScale(boolean canChangeScale) { _canChangeScale = canChangeScale; }
    public void setCanDehumidify(boolean canDehumidify) { _canDehumidify = canDehumidify; }
    public void setCanHumidify(boolean canHumidify) { _canHumidify = canHumidify; }
    public void setCanPreset(boolean canPreset) { _canPreset = canPreset; }
    public void setCanPresetSchedule(boolean canPresetSchedule) { _canPresetSchedule = canPresetSchedule; }
    public void setCanSchedule(boolean canSchedule) { _canSchedule = canSchedule; }

    public void setHasExtras(boolean hasExtras) { _hasExtras = hasExtras; }
    public void setHasHumidity(boolean hasHumidity) { _hasHumidity = hasHumidity; }
    public void setHasOutdoorTemperature(boolean hasOutdoorTemperature) { _hasOutdoorTemperature = hasOutdoorTemperature; }
    public void setHasRemoteSensor(boolean hasRemoteSensor) { _hasRemoteSensor = hasRemoteSensor; }
    /**
     * Changes the flag without telling the capability listeners; onDataToUI sends that notice
     * itself.
     */
    public void setHasSingleSetpoint(boolean hasSingleSetpoint) { _hasSingleSetpoint = hasSingleSetpoint; }
    public void setHasTemperature(boolean hasTemperature) { _hasTemperature = hasTemperature; }
    public void setHasVacationMode(boolean hasVacationMode) { _hasVacationMode = hasVacationMode; }

    // Value is in kelvin
    public void setCoolSetPoint(double kelvin)
    {
        // Derives both scales from kelvin first, then rounds each to a whole degree, so 297.15 K
        // gives 24 C and 75.2 F, rounded to 75. Listeners get the value in the current scale.
        _coolSetPoint_c = kelvin - C_TO_K_OFFSET;
        double celsius = _coolSetPoint_c;
        _coolSetPoint_f = C_TO_F_RATIO * celsius + C_TO_F_OFFSET;
        _coolSetPoint_c = Math.round(celsius);
        _coolSetPoint_f = Math.round(_coolSetPoint_f);
        if (isFahrenheit())
            coolSetpointChanged(_coolSetPoint_f);
        else
            coolSetpointChanged(_coolSetPoint_c);
    }

    /**
     * Updates only the Celsius field, so the Fahrenheit field keeps its old value until its own
     * reply arrives. Listeners hear only when Celsius is the scale being shown.
     */
    public void setCoolSetPointC(double setpoint)
    {
        _coolSetPoint_c = setpoint;
        if (isCelsius())
            coolSetpointChanged(_coolSetPoint_c);
    }

    public void setCoolSetPointF(double setpoint)
    {
        _coolSetPoint_f = setpoint;
        if (isFahrenheit())
            coolSetpointChanged(_coolSetPoint_f);
    }

    public void setCoolSetpointResC(double res) { _setpointCoolRes_c = res; }
    public void setCoolSetpointResF(double res) { _setpointCoolRes_f = res; }

    /**
     * Notifies only on a new value.
     */
    public void setCurrentHumidity(double humidity)
    {
        if (_currentHumidity != humidity)
        {
            _currentHumidity = humidity;
            humidityChanged(humidity);
        }
    }

    public void setCurrentMessage(String message)
    {
        _currentMessage = message;
        messageChanged(message);
    }

    /**
     * A null current preset counts as different, so the first name set notifies.
     */
    public void setCurrentPreset(String presetName)
    {
        String currentPreset = _currentPreset;
        if (currentPreset == null || !currentPreset.contentEquals(presetName))
        {
            _currentPreset = presetName;
            presetModeChanged(presetName);
        }
    }

    // Value is in kelvin
    public void setCurrentTemperature(double kelvin)
    {
        // Uses the same rounding as the cool kelvin setter: 295.1 K gives 21.95 C and 71.51 F,
        // stored as 22 and 72.
        _currentTemperature_c = kelvin - C_TO_K_OFFSET;
        double celsius = _currentTemperature_c;
        _currentTemperature_f = C_TO_F_RATIO * celsius + C_TO_F_OFFSET;
        _currentTemperature_c = Math.round(celsius);
        _currentTemperature_f = Math.round(_currentTemperature_f);
        if (isFahrenheit())
            temperatureChanged(_currentTemperature_f);
        else
            temperatureChanged(_currentTemperature_c);

        // When the device reports no connection status, readings of 322.0 K or more mark it
        // disconnected and lower readings mark it connected.
        if (!_hasConnectionStatus)
            setIsConnected(kelvin < 322.0);
    }

    public void setCurrentTemperatureC(double temperature)
    {
        _currentTemperature_c = temperature;
        if (isCelsius())
            temperatureChanged(_currentTemperature_c);
    }

    public void setCurrentTemperatureF(double temperature)
    {
        _currentTemperature_f = temperature;
        if (isFahrenheit())
            temperatureChanged(_currentTemperature_f);
    }

    public void setCurrentTemperatureResC(double res) { _currentTemperatureRes_c = res; }
    public void setCurrentTemperatureResF(double res) { _currentTemperatureRes_f = res; }

    public void setDehumidifyRes(double res) { _setpointDehumidifyRes = res; }

    public void setDehumidifySetpoint(double setpoint)
    {
        if (_dehumidifySetpoint != setpoint)
        {
            _dehumidifySetpoint = setpoint;
            dehumidifySetpointChanged(setpoint);
        }
    }

    /**
     * Accepts a mode only if the list holds it, ignoring case, and stores the caller's spelling.
     * An unknown mode is stored as empty with index -1. Listeners hear only when the stored string
     * changes.
     */
    public void setFanMode(String fanMode)
    {
        int index = -1;
        for (String mode : _fanModes)
        {
            if (fanMode.equalsIgnoreCase(mode))
            {
                index = _fanModes.indexOf(mode);
                break;
            }
        }
        if (index < 0)
            fanMode = "";

        String currentFanMode = _fanMode;
        if (currentFanMode == null || !currentFanMode.contentEquals(fanMode))
        {
            _fanMode = fanMode;
            fanModeChanged(index);
        }
    }

    public void setFanState(String fanState)
    {
        setFanState(fanStateStringToEnum(fanState));
    }

    public void setFanState(int fanState)
    {
        if (_fanState != fanState)
        {
            _fanState = fanState;
            fanStateChanged(fanState);
        }
    }

    // Value is in kelvin
    public void setHeatSetPoint(double kelvin)
    {
        // Unlike the cool setter, this rounds Celsius first and derives Fahrenheit from the
        // rounded value. So 294.9 K gives 22 C, then 71.6 F rounded to 72, whereas converting
        // 21.75 C directly would round to 71.
        _heatSetPoint_c = Math.round(kelvin - C_TO_K_OFFSET);
        _heatSetPoint_f = Math.round(_heatSetPoint_c * C_TO_F_RATIO + C_TO_F_OFFSET);
        heatSetpointChanged(isFahrenheit() ? _heatSetPoint_f : _heatSetPoint_c);
    }

    public void setHeatSetPointC(double setpoint)
    {
        _heatSetPoint_c = setpoint;
        if (isCelsius())
            heatSetpointChanged(_heatSetPoint_c);
    }

    public void setHeatSetPointF(double setpoint)
    {
        _heatSetPoint_f = setpoint;
        if (isFahrenheit())
            heatSetpointChanged(_heatSetPoint_f);
    }

    public void setHeatSetpointResC(double res) { _setpointHeatRes_c = res; }
    public void setHeatSetpointResF(double res) { _setpointHeatRes_f = res; }

    /**
     * Resolves the string with holdModeStringToEnum, which may also update the hold end time, then
     * stores the id.
     */
    public void setHoldMode(String holdMode)
    {
        setHoldMode(holdModeStringToEnum(holdMode));
    }

    /**
     * Notifies only when the id differs; changeHoldMode calls this with the id it has just sent.
     */
    private void setHoldMode(int holdMode)
    {
        if (_holdMode != holdMode)
        {
            _holdMode = holdMode;
            holdModeChanged(holdMode);
        }
    }

    public void setHumidifierMode(String mode)
    {
        setHumidifierMode(humidifierModeStringToEnum(mode));
    }

    public void setHumidifierMode(int mode)
    {
        if (_humidifierMode != mode)
        {
            _humidifierMode = mode;
            humidifierModeChanged(mode);
        }
    }

    public void setHumidifierState(String state)
    {
        setHumidifierState(humidifierStateStringToEnum(state));
    }

    public void setHumidifierState(int state)
    {
        if (_humidifierState != state)
        {
            _humidifierState = state;
            humidifierStateChanged(state);
        }
    }

    public void setHumidifyDeadband(double deadband)
    {
        if (_setpointHumidifyDeadband != deadband)
            _setpointHumidifyDeadband = deadband;
    }

    public void setHumidifyRes(double res) { _setpointHumidifyRes = res; }

    public void setHumidifySetpoint(double setpoint)
    {
        if (_humidifySetpoint != setpoint)
        {
            _humidifySetpoint = setpoint;
            humidifySetpointChanged(setpoint);
        }
    }

    /**
     * Accepts only a name found exactly in the mode list and stores the empty string otherwise. It
     * then sets at most one in-mode flag and reports the list position, or -1.
     */
    public void setHvacMode(String hvacMode)
    {
        int index = _hvacModes.indexOf(hvacMode);
        if (index < 0)
            hvacMode = "";

        String currentHvacMode = _hvacMode;
        if (currentHvacMode == null || !currentHvacMode.contentEquals(hvacMode))
        {
            _hvacMode = hvacMode;
            String autoMode = hvacCmdMode_AUTO.toLowerCase();
            String coolMode = hvacCmdMode_COOL.toLowerCase();
            String heatMode = hvacCmdMode_HEAT.toLowerCase();
            String offMode = hvacCmdMode_OFF.toLowerCase();
            String mode = hvacMode.toLowerCase();
            _inAutoMode = false;
            _inCoolMode = false;
            _inHeatMode = false;
            _inOffMode = false;
            // Auto is checked first, so a name that mentions auto together with heat or cool
            // counts as auto; an empty name sets no flag.
            if (mode.contains(autoMode))
                _inAutoMode = true;
            else if (mode.contains(coolMode))
                _inCoolMode = true;
            else if (mode.contains(heatMode))
                _inHeatMode = true;
            else if (mode.contains(offMode))
                _inOffMode = true;
            hvacModeChanged(index);
        }
    }

    /**
     * Derives the state id with hvacStateStringToEnum and keeps the raw text.
     */
    public void setHvacState(String hvacState)
    {
        setHvacState(hvacStateStringToEnum(hvacState));
        setHvacStateString(hvacState);
    }

    public void setHvacState(int hvacState)
    {
        if (_hvacState != hvacState)
        {
            _hvacState = hvacState;
            hvacStateChanged(hvacState);
        }
    }

    public void setHvacStateString(String hvacState) { _hvacStateString = hvacState; }

    public void setMaxCoolSetpointC(double setpoint) { _setpointCoolMax_c = setpoint; }
    public void setMaxCoolSetpointF(double setpoint) { _setpointCoolMax_f = setpoint; }
    public void setMaxDehumidifySetpoint(double setpoint) { _setpointDehumidifyMax = setpoint; }
    public void setMaxHeatSetpointC(double setpoint) { _setpointHeatMax_c = setpoint; }
    public void setMaxHeatSetpointF(double setpoint) { _setpointHeatMax_f = setpoint; }
    public void setMaxHumidifySetpoint(double setpoint) { _setpointHumidifyMax = setpoint; }
    public void setMaxSingleSetpointC(double setpoint) { _setpointSingleMax_c = setpoint; }
    public void setMaxSingleSetpointF(double setpoint) { _setpointSingleMax_f = setpoint; }
    public void setMinCoolSetpointC(double setpoint) { _setpointCoolMin_c = setpoint; }
    public void setMinCoolSetpointF(double setpoint) { _setpointCoolMin_f = setpoint; }
    public void setMinDehumidifySetpoint(double setpoint) { _setpointDehumidifyMin = setpoint; }
    public void setMinHeatSetpointC(double setpoint) { _setpointHeatMin_c = setpoint; }
    public void setMinHeatSetpointF(double setpoint) { _setpointHeatMin_f = setpoint; }
    public void setMinHumidifySetpoint(double setpoint) { _setpointHumidifyMin = setpoint; }
    public void setMinSingleSetpointC(double setpoint) { _setpointSingleMin_c = setpoint; }
    public void setMinSingleSetpointF(double setpoint) { _setpointSingleMin_f = setpoint; }

    public void setOutdoorTemperatureResC(double res) { _outdoorTemperatureRes_c = res; }
    public void setOutdoorTemperatureResF(double res) { _outdoorTemperatureRes_f = res; }

    public void setSetpointDeadbandC(double deadband) { _setpointHeatCoolDeadband_c = deadband; }
    public void setSetpointDeadbandF(double deadband) { _setpointHeatCoolDeadband_f = deadband; }

    /**
     * Stores the value only in the field for the current scale and notifies on every call.
     */
    public void setSingleSetpoint(double setpoint)
    {
        if (isFahrenheit())
            _singleSetPoint_f = setpoint;
        else
            _singleSetPoint_c = setpoint;
        singleSetpointChanged(setpoint);
    }

    public void setSingleSetpointC(double setpoint)
    {
        _singleSetPoint_c = setpoint;
        if (isCelsius())
            singleSetpointChanged(_singleSetPoint_c);
    }

    public void setSingleSetpointF(double setpoint)
    {
        _singleSetPoint_f = setpoint;
        if (isFahrenheit())
            singleSetpointChanged(_singleSetPoint_f);
    }

    public void setSingleSetpointResC(double res) { _setpointSingleRes_c = res; }
    public void setSingleSetpointResF(double res) { _setpointSingleRes_f = res; }

    public void setTemperatureScale(Scale scale)
    {
        if (_temperatureScale != scale)
        {
            _temperatureScale = scale;
            scaleChanged(scale);
        }
    }

    // Value is in kelvin
    public void setVacationCoolSetPoint(double kelvin)
    {
        // Converts like the cool kelvin setter. Listeners hear only during vacation mode, when
        // getCoolSetPoint returns this value.
        _vacationCoolSetPoint_c = kelvin - C_TO_K_OFFSET;
        double celsius = _vacationCoolSetPoint_c;
        _vacationCoolSetPoint_f = C_TO_F_RATIO * celsius + C_TO_F_OFFSET;
        _vacationCoolSetPoint_c = Math.round(celsius);
        _vacationCoolSetPoint_f = Math.round(_vacationCoolSetPoint_f);
        if (getVacationMode())
        {
            if (isFahrenheit())
                coolSetpointChanged(_vacationCoolSetPoint_f);
            else
                coolSetpointChanged(_vacationCoolSetPoint_c);
        }
    }

    public void setVacationCoolSetPointC(double setpoint)
    {
        _vacationCoolSetPoint_c = setpoint;
        if (getVacationMode() && isCelsius())
            coolSetpointChanged(_vacationCoolSetPoint_c);
    }

    public void setVacationCoolSetPointF(double setpoint)
    {
        _vacationCoolSetPoint_f = setpoint;
        if (getVacationMode() && isFahrenheit())
            coolSetpointChanged(_vacationCoolSetPoint_f);
    }

    // Value is in kelvin
    public void setVacationHeatSetPoint(double kelvin)
    {
        _vacationHeatSetPoint_c = kelvin - C_TO_K_OFFSET;
        double celsius = _vacationHeatSetPoint_c;
        _vacationHeatSetPoint_f = C_TO_F_RATIO * celsius + C_TO_F_OFFSET;
        _vacationHeatSetPoint_c = Math.round(celsius);
        _vacationHeatSetPoint_f = Math.round(_vacationHeatSetPoint_f);
        if (getVacationMode())
        {
            if (isFahrenheit())
                heatSetpointChanged(_vacationHeatSetPoint_f);
            else
                heatSetpointChanged(_vacationHeatSetPoint_c);
        }
    }

    public void setVacationHeatSetPointC(double setpoint)
    {
        _vacationHeatSetPoint_c = setpoint;
        if (getVacationMode() && isCelsius())
            heatSetpointChanged(_vacationHeatSetPoint_c);
    }

    public void setVacationHeatSetPointF(double setpoint)
    {
        _vacationHeatSetPoint_f = setpoint;
        if (getVacationMode() && isFahrenheit())
            heatSetpointChanged(_vacationHeatSetPoint_f);
    }

    /**
     * Announces on every call, even when the mode is unchanged; getHeatSetPoint and
     * getCoolSetPoint switch to the vacation values while it is on.
     */
    public void setVacationMode(boolean vacationMode)
    {
        _inVacationMode = vacationMode;
        vacationModeChanged(vacationMode);
    }

    // ----------------------------------------------------
    // Director Call methods
    // ----------------------------------------------------

    public boolean changeScheduleEntry(int dayOfWeek, int entryIndex, int entryTime, boolean isEnabled, double heatTemp, double coolTemp)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the schedule entry.");
            else
            {
                // Builds one ScheduleEntryUpdate element. Day 1, index 2, time 480, enabled, 68.0
                // and 76.0 give DayOfWeek="1" EntryIndex="2" IsEnabled="true" EntryTime="480"
                // HeatSetpoint="68.0" CoolSetpoint="76.0" inside ScheduleUpdate, sent as the
                // ENTRIES parameter. The local slots are not changed.
                String scheduleUpdateXML= "<ScheduleUpdate><ScheduleEntryUpdate DayOfWeek=\"" + dayOfWeek + "\" ";
                String entryIndexString = "EntryIndex=\"" + entryIndex + "\" ";
                String isEnabledString = "IsEnabled=\"" + isEnabled + "\" ";
                String entryTimeString = "EntryTime=\"" + entryTime + "\" ";
                String heatSetpointString = "HeatSetpoint=\"" + heatTemp + "\" ";
                String coolSetpointString = "CoolSetpoint=\"" + coolTemp + "\"/></ScheduleUpdate>";

                scheduleUpdateXML = scheduleUpdateXML + entryIndexString + isEnabledString + entryTimeString + heatSetpointString + coolSetpointString;

                success = sendCommand("UPDATE_SCHEDULE_ENTRIES", true, false, "<param><name>ENTRIES</name><value type=\"STRING\"><static>" + scheduleUpdateXML + "</static></value></param>"); 
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        
        return success;
    }

    /**
     * Reassigns an event's preset while keeping its day and time.
     */
    public boolean changeScheduleEvent(ScheduleEvent event, String presetName)
    {
        final int day = event.dayOfWeek;
        final int hour = event.hour;
        final int minute = event.minute;
        return changeScheduleEvent(day,hour,minute,presetName,day,hour,minute);
    }

    /**
     * Moves an event to a new time on the same day and gives it the preset.
     */
    public boolean changeScheduleEvent(ScheduleEvent event, String presetName, int newHour, int newMinute)
    {
        final int day = event.dayOfWeek;
        return changeScheduleEvent(day, event.hour, event.minute, presetName, day, newHour, newMinute);
    }

    /**
     * Sends the old and new weekday, hour and minute together with the preset. The local event map
     * is not changed here; only the listeners are told.
     */
    public boolean changeScheduleEvent(int dayOfWeek, int hour, int minute, String presetName, int newDay, int newHour, int newMinute)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the schedule entry.");
            else
            {
                success = sendCommand("PRESET_EVENT_MODIFY", true, false, "<param><name>PRESET</name><value type='STRING'><static>" + presetName + "</static></value></param><param><name>WEEKDAY</name><value type='STRING'><static>" + dayOfWeek + "</static></value></param><param><name>HOUR</name><value type='STRING'><static>" + hour + "</static></value></param><param><name>MINUTE</name><value type='STRING'><static>" + minute + "</static></value></param><param><name>NEW_WEEKDAY</name><value type='STRING'><static>" + newDay + "</static></value></param><param><name>NEW_HOUR</name><value type='STRING'><static>" + newHour + "</static></value></param><param><name>NEW_MINUTE</name><value type='STRING'><static>" + newMinute + "</static></value></param>");

                scheduleEventsChanged();
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }

        return success;
    }

    /**
     * Shows the new heat setpoint locally at once and schedules the send 750 ms later, cancelling
     * any send still waiting, so dragging a control sends only the final value. The device stays
     * marked changed until both heat setpoint replies arrive.
     */
    public void changeHeatSetPoint(double heatTemp) {
        mRequestedHeatSetpoint = heatTemp;
        if (mHeatSetpointSetHandler == null) {
            mHeatSetpointSetHandler = new Handler();
        }
        mHeatSetpointSetHandler.removeCallbacks(mHeatSetpointSetRunnable);
        mHeatSetpointSetHandler.postDelayed(mHeatSetpointSetRunnable, 750);
        if(isFahrenheit()) {
            setHeatSetPointF(heatTemp);
        }
        else if(isCelsius()) {
            setHeatSetPointC(heatTemp);
        }

        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }

        mChangeResponseSet.add("setpoint_heat_f");
        mChangeResponseSet.add("setpoint_heat_c");
        setChanged(true);
    }

    /**
     * The single setpoint counterpart of changeHeatSetPoint; it waits for both single setpoint
     * replies.
     */
    public void changeSingleSetpoint(double heatTemp) {
        mRequestedSingleSetpoint = heatTemp;
        if (mSingleSetpointSetHandler == null) {
            mSingleSetpointSetHandler = new Handler();
        }
        mSingleSetpointSetHandler.removeCallbacks(mSingleSetpointSetRunnable);
        mSingleSetpointSetHandler.postDelayed(mSingleSetpointSetRunnable, 750);
        setSingleSetpoint(heatTemp);

        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }

        mChangeResponseSet.add("setpoint_single_f");
        mChangeResponseSet.add("setpoint_single_c");
        setChanged(true);
    }

    /**
     * The cool setpoint counterpart of changeHeatSetPoint; it waits for both cool setpoint
     * replies.
     */
    public void changeCoolSetPoint(double coolTemp) {
        mRequestedCoolSetpoint = coolTemp;
        if (mCoolSetpointSetHandler == null) {
            mCoolSetpointSetHandler = new Handler();
        }
        mCoolSetpointSetHandler.removeCallbacks(mCoolSetpointSetRunnable);
        mCoolSetpointSetHandler.postDelayed(mCoolSetpointSetRunnable, 750);

        if(isFahrenheit()) {
            setCoolSetPointF(coolTemp);
        }
        else if(isCelsius()) {
            setCoolSetPointC(coolTemp);
        }

        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }

        mChangeResponseSet.add("setpoint_cool_f");
        mChangeResponseSet.add("setpoint_cool_c");
        setChanged(true);
    }
    /**
     * Marks fan_mode as expected and the device as changed before sending. On success the local
     * fan mode is set at once instead of waiting for the reply.
     */
    public boolean changeFanMode(String fanMode)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the fan mode.");
            else
            {
                mChangeResponseSet.add("fan_mode");
                setChanged(true);
                success = sendCommand("SET_MODE_FAN", true, false, "<param><name>MODE</name><value  type=\"STRING\"><static>" + fanMode + "</static></value></param>");
                if(success) {
                    setFanMode(fanMode);
                    
                    if(_onUpdateListener!=null) {
                        _onUpdateListener.onDeviceUpdated(this);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        
        return(success);
    }

    /**
     * Id 0 turns vacation on. Any other id first turns vacation off if it is on, then sends the
     * custom name for that id, or OFF when the id matches no custom name. The local mode is set
     * only if the send succeeded.
     */
    public boolean changeHoldMode(int holdModeIndex)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the hold mode.");
            else
            {
                if (holdModeIndex == holdMode_VACATION)
                {
                    mChangeResponseSet.add("vacation_mode");
                    setChanged(true);
                    success = sendCommand("SET_VACATION_MODE", true, false, "<param><name>MODE</name><value type=\"STRING\"><static>On</static></value></param>");
                    
                    if(success)
                    {
                        setVacationMode(true);
                        
                        if(_onUpdateListener!=null)
                            _onUpdateListener.onDeviceUpdated(this);
                    }
                }
                else
                {
                    // Vacation must end before a custom hold is set; the local vacation flag
                    // clears only if that send succeeds.
                    if(_inVacationMode && sendCommand("SET_VACATION_MODE", true, false, "<param><name>MODE</name><value type=\"STRING\"><static>Off</static></value></param>"))
                        setVacationMode(false);

                    String holdModeName = "OFF";
                    int index = holdModeIndex - holdMode_CustomOffset;

                    if ((index >= 0) && (index < _holdCustomModes.size()))
                        holdModeName = _holdCustomModes.get(index);

                    mChangeResponseSet.add("hold_mode");
                    setChanged(true);
                    success = sendCommand("SET_MODE_HOLD", true, false, "<param><name>MODE</name><value  type=\"STRING\"><static>" + holdModeName + "</static></value></param>");
                    
                    if(success)
                    {
                        setHoldMode(holdModeIndex);
                        
                        if(_onUpdateListener!=null) {
                            _onUpdateListener.onDeviceUpdated(this);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        
        return(success);
    }
    
    /**
     * Sets a timed hold. Vacation is turned off first if it is on, then the mode name and end time
     * are sent with seconds fixed at 0. On success the end time is stored and the mode name is
     * resolved to an id.
     */
    public boolean changeHoldUntilMode(String modeNameString, int year, int month, int day, int hour, int minute)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the hold mode.");
            else
            {
                if (_inVacationMode && sendCommand("SET_VACATION_MODE", true, false, "<param><name>MODE</name><value type=\"STRING\"><static>Off</static></value></param>"))
                    setVacationMode(false);

                // The year is sent as two digits
                int converted_year = year;
                // Keeps the last two digits: 4321 gives 43.21, whose whole part 43 times 100 is
                // subtracted to leave 21.
                double intd=(double)converted_year/100.0;
                converted_year -= ((int)intd) * 100;

                mChangeResponseSet.add("hold_mode");
                setChanged(true);
                success = sendCommand("SET_MODE_HOLD", true, false, "<param><name>MODE</name><value type=\"STRING\"><static>" + modeNameString + "</static></value></param><param><name>YEAR</name><value type=\"INT\"><static>" + converted_year + "</static></value></param><param><name>MONTH</name><value type=\"INT\"><static>" + month + "</static></value></param><param><name>DAY</name><value type=\"INT\"><static>" + day + "</static></value></param><param><name>HOUR</name><value type=\"INT\"><static>" + hour + "</static></value></param><param><name>MINUTE</name><value type=\"INT\"><static>" + minute + "</static></value></param><param><name>SECOND</name><value type=\"INT\"><static>0</static></value></param>");

                if(success) {
                    updateHoldUntilTime(year, month, day, hour, minute, 0 );
                    setHoldMode(modeNameString);
                    if(_onUpdateListener!=null) {
                        _onUpdateListener.onDeviceUpdated(this);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        
        return(success);
    }

    /**
     * Maps the id to its command word, keeping AUTO for an unknown id, and stores the id on
     * success.
     */
    public boolean changeHumidifierMode(int modeType)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the mode.");
            else
            {
                String modeString = "AUTO";

                switch (modeType)
                {
                    case humidifierMode_AUTO :
                        modeString = hvacCmdMode_AUTO;
                        break;

                    case humidifierMode_DEHUMIDIFY :
                        modeString = hvacCmdMode_DEHUMIDIFY;
                        break;

                    case humidifierMode_HUMIDIFY :
                        modeString = hvacCmdMode_HUMIDIFY;
                        break;

                    case humidifierMode_OFF :
                        modeString = hvacCmdMode_OFF;
                        break;

                    default :
                        break;
                }
                
                mChangeResponseSet.add("humidity_mode");
                setChanged(true);
                success = sendCommand("SET_MODE_HUMIDITY", true, false, "<param><name>MODE</name><value  type=\"STRING\"><static>" + modeString + "</static></value></param>");
                
                if(success) {
                    setHumidifierMode(modeType);
                    if(_onUpdateListener!=null) {
                        _onUpdateListener.onDeviceUpdated(this);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        
        return(success);
    }

    public boolean changeHumidifySetpoint(double setpoint)
    {
        boolean success = false;

        try
        {
            if (_director == null)
            {
                Ln.e(TAG, "No Director - unable to change the cool set point.");
            }
            else
            {
                // Out-of-range requests are clamped, not refused, so with the defaults 105 becomes
                // 100. The sent value is rounded to a whole number while the stored value keeps
                // its fraction, so 45.6 is sent as 46 and stored as 45.6.
                if (setpoint > _setpointHumidifyMax)
                {
                    setpoint = _setpointHumidifyMax;
                }
                else if (setpoint < _setpointHumidifyMin)
                {
                    setpoint = _setpointHumidifyMin;
                }
                
                mChangeResponseSet.add("setpoint_humidify");
                setChanged(true);
                success = sendCommand("SET_SETPOINT_HUMIDIFY", true, false, "<param><name>SETPOINT</name><value  type=\"INT\"><static>" + Math.round(setpoint) + "</static></value></param>");
                
                if(success)
                {
                    setHumidifySetpoint(setpoint);
                    
                    if(_onUpdateListener!=null) {
                        _onUpdateListener.onDeviceUpdated(this);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        
        return(success);
    }

    public boolean changeDehumidifySetpoint(double setpoint)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the cool set point.");
            else
            {
                // Uses the same clamping and rounding as changeHumidifySetpoint, against the
                // dehumidify range.
                if (setpoint > _setpointDehumidifyMax)
                {
                    setpoint = _setpointDehumidifyMax;
                }
                else if (setpoint < _setpointDehumidifyMin)
                {
                    setpoint = _setpointDehumidifyMin;
                }
                
                mChangeResponseSet.add("setpoint_dehumidify");
                setChanged(true);
                success = sendCommand("SET_SETPOINT_DEHUMIDIFY", true, false, "<param><name>SETPOINT</name><value  type=\"INT\"><static>" + Math.round(setpoint) + "</static></value></param>");
                
                if(success)
                {
                    setDehumidifySetpoint(setpoint);
                    
                    if(_onUpdateListener!=null) {
                        _onUpdateListener.onDeviceUpdated(this);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        
        return(success);
    }

    /**
     * The local mode is updated only on success, and only if the name is in the mode list;
     * otherwise setHvacMode stores the empty string.
     */
    public boolean changeHvacMode(String hvacModeString)
    {
        boolean success  = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the mode.");
            else
            {
                mChangeResponseSet.add("hvac_mode");
                setChanged(true);
                success = sendCommand("SET_MODE_HVAC", true, false, "<param><name>MODE</name><value  type=\"STRING\"><static>" + hvacModeString + "</static></value></param>");
                
                if(success) {
                    setHvacMode(hvacModeString);
                    
                    if(_onUpdateListener!=null) {
                        _onUpdateListener.onDeviceUpdated(this);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        
        return(success);
    }

    /**
     * Sends the scale name, and on success changes the local scale at once. No reply is entered as
     * expected, so the changed flag is untouched.
     */
    public boolean changeTemperatureScale(Scale scale)
    {
        boolean success = false;

        try
        {
            success = sendCommand("SET_SCALE", true, false, "<param><name>SCALE</name><value  type=\"STRING\"><static>" + (scale == Scale.celsius ? "CELSIUS" : "FAHRENHEIT")+ "</static></value></param>");
            
            if(success) {
                setTemperatureScale(scale);
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        
        return(success);
    }

    /**
     * Sends an extras command only if it has a command name. When the object has a value, an id
     * parameter and a value parameter are added; the value parameter is named by paramName, or
     * value when paramName is empty. Each extra parameter then takes its value from the linked
     * object when it has a link id, else its own literal. Empty values are left out. Extras state
     * listeners hear about a successful send.
     */
    public boolean sendThermostatExtrasCommand(DirectorExtras.ExtraObject extraObject)
    {
        StringBuilder params = new StringBuilder();
        String command = extraObject.command;
        boolean success = command != null && command.length() > 0;

        if (success)
        {
            String extrasValue = extraObject.getExtrasValue();
            if (extrasValue != null && extrasValue.length() > 0)
            {
                params.append("<param>");
                params.append("<name>id</name>");
                params.append("<value  type=\"STRING\"><static>" + extraObject.id + "</static></value></param>");
                params.append("<param>");
                String paramName = extraObject.paramName;
                params.append("<name>" + (paramName != null && paramName.length() > 0 ? extraObject.paramName : "value") + "</name>");
                params.append("<value  type=\"STRING\"><static>");
                params.append(StringUtil.addEncodedXMLCharacters(extrasValue));
                params.append("</static></value></param>");
            }

            for (DirectorExtras.ExtraParam param : extraObject.params)
            {
                String objectLinkId = param.objectLinkId;
                String paramValue = "";
                if (objectLinkId != null)
                {
                    // Linked values come from the current extras object by id; a missing object
                    // leaves the parameter empty, so it is skipped.
                    DirectorExtras.ExtraObject linkedObject = _extras.getObjectWithId(objectLinkId);
                    if (linkedObject != null)
                        paramValue = StringUtil.addEncodedXMLCharacters(linkedObject.getExtrasValue());
                }
                else if (param.value != null)
                {
                    // Literal parameter values go in as given, without the XML encoding applied to
                    // linked values.
                    paramValue = param.value;
                }

                if (paramValue != null && paramValue.length() > 0)
                {
                    params.append("<param>");
                    params.append("<name>" + param.name + "</name>");
                    params.append("<value  type=\"STRING\"><static>" + paramValue + "</static></value></param>");
                }
            }

            success = sendCommand(extraObject.command, true, false, params.toString());
        }

        if (success)
            extrasStateChanged();

        return success;
    }
    
    // Presets
    
    public   String          getCurrentPreset()
    {
        // Never returns null: a missing preset is stored as the empty string.
        if( _currentPreset==null)
            _currentPreset = "";
        return _currentPreset;
    }

    public boolean hasPreset()
    {
        return( (getPresetNames() != null) && (getPresetNames().size() != 0) );
    }
    
    public boolean hasHoldModes()
    {
        return( (getHoldModes() != null) && (getHoldModes().size() != 0) );
    }

    /**
     * Wraps a value as a STRING parameter. The value is inserted as given, so callers encode it
     * first when needed.
     */
    private String buildXmlParamValue( String paramName, String paramValue )
    {
        return "<param><name>" + paramName + "</name><value type='STRING'><static>" + paramValue + "</static></value></param>";
    }

    /**
     * Turns the field map into a preset_fields block with one field element per entry and encoded
     * attribute values. It then encodes the whole block again so it can sit as text inside a
     * static element. A null or empty map gives the empty string.
     */
    private String getFieldPresetsString( HashMap<String,String> fields )
    {
        String presetStr = "";
        if(fields!=null && fields.size()>0)
        {
            StringBuilder xmlPresets = new StringBuilder( "<preset_fields>" );

            for( String key : fields.keySet() )
            {
                xmlPresets.append( "<field id=\"" + StringUtil.addEncodedXMLCharacters(key) + "\" value=\"" + StringUtil.addEncodedXMLCharacters(fields.get(key)) + "\"/>");
            }

            xmlPresets.append("</preset_fields>");
            presetStr = StringUtil.addEncodedXMLCharacters(xmlPresets.toString());
        }

        return presetStr;
    }

    /**
     * Sends PRESET_MODIFY for every preset changed since its last snapshot. The snapshot is
     * retaken after each send whatever its result, and the return value reflects only the last
     * send. With nothing changed it is false.
     */
    public boolean changePresetPendingValues()
    {
        boolean success = false;

        try
        {
            if (_director == null)
            {
                Ln.e(TAG, "No Director - unable to updates presets to director.");
            }
            else
            {
                // Send every preset that changed since it was last synchronized
                HashMap<String, SchedulePreset> presets = getPresets();
                for (String entry : presets.keySet())
                {
                    SchedulePreset schedulePreset = presets.get(entry);
                    if (schedulePreset.isDirty())
                    {
                        StringBuilder presetUpdateXml = new StringBuilder();
                        presetUpdateXml.append( buildXmlParamValue("NAME",schedulePreset.name) );

                        HashMap<String,String> fields = schedulePreset.fields;
                        String fieldPresetsXML = getFieldPresetsString(fields);
                        presetUpdateXml.append( "<param><name>PRESET_FIELDS</name><value type='XML'><static>" + fieldPresetsXML + "</static></value></param>" );

                        success = sendCommand("PRESET_MODIFY", true, false, presetUpdateXml.toString());
                        schedulePreset.clearDirtyFlag();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
        return(success);
    }

    /**
     * The reply may come under any of three preset tags, so all three are expected before the
     * changed flag clears. On success the local preset is set at once.
     */
    public boolean changeCurrentPreset(String newPreset)
    {
        boolean success = false;

        try
        {
            if (_director == null)
            {
                Ln.e(TAG, "No Director - unable to change the preset mode.");
            }
            else
            {
                mChangeResponseSet.add("preset_schedule_current_preset");
                mChangeResponseSet.add("current_preset");
                mChangeResponseSet.add("preset");
                setChanged(true);
                success = sendCommand("SET_PRESET", true, false, "<param><name>NAME</name><value type=\"STRING\"><static>" + newPreset + "</static></value></param>");

                if(success==true)
                {
                    setCurrentPreset(newPreset);

                    if(_onUpdateListener!=null) {
                        _onUpdateListener.onDeviceUpdated(this);
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
            success = false;
        }
        return(success);
    }

    /**
     * Sends a new preset with its fields. On success it stores the preset locally, makes it the
     * current preset (which sends SET_PRESET) and tells the schedule listeners.
     */
    public boolean addPreset(String presetName, HashMap<String, String> fields )
    {
        boolean success = false;

        try
        {
            if (_director == null)
            {
                Ln.e(TAG, "No Director - unable to change the schedule entry.");
            }
            else
            {
                SchedulePreset preset = new SchedulePreset();
                preset.name = presetName;
                for (String key : fields.keySet())
                {
                    String value = fields.get(key);
                    preset.fields.put(key, value );
                }

                String encodedName = StringUtil.addEncodedXMLCharacters(presetName);
                StringBuilder presetUpdateXml = new StringBuilder("<param><name>NAME</name><value type=\"STRING\"><static>" + encodedName + "</static></value></param>");
                String fieldPresets = getFieldPresetsString(fields);
                presetUpdateXml.append( "<param><name>PRESET_FIELDS</name><value type='XML'><static>" ).append( fieldPresets ).append( "</static></value></param>" );

                success = sendCommand("PRESET_ADD", true, false, presetUpdateXml.toString());

                if(success==true)
                {
                    putPreset(preset);
                    // changeCurrentPreset runs its own command, so a failure there does not change
                    // this method's result.
                    changeCurrentPreset(preset.name);

                    schedulePresetAdded(preset.name);
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
        return(success);
    }

    /**
     * Sends the preset's fields under its old name, adding NEW_NAME only when the names differ
     * exactly. A rename re-keys the local map, replaces the name in place in the list and makes
     * the new name current. The stored fields then drop the setpoint keys of the other scale,
     * while the request carries the fields as passed. Listeners are told even when the send fails.
     */
    public boolean changePreset(String oldName, String newName, HashMap<String, String> fields)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the schedule entry.");
            else
            {
                String encodedOldName = StringUtil.addEncodedXMLCharacters(oldName);
                StringBuilder presetUpdateXML = new StringBuilder("<param><name>NAME</name><value type=\"STRING\"><static>" + encodedOldName + "</static></value></param>");

                // Only identical names count as the same, and then no NEW_NAME is sent.
                if( !(oldName.equals( newName ) ))
                {
                    String encodedNewName = StringUtil.addEncodedXMLCharacters(newName);
                    presetUpdateXML.append( buildXmlParamValue( "NEW_NAME", encodedNewName ) );

                    SchedulePreset schedulePreset = _presets.get(oldName);
                    schedulePreset.name = newName;
                    _presets.put( newName, schedulePreset );
                    _presets.remove( oldName );

                    ArrayList<String> presetNames = getPresetNames();
                    int presetIndex = presetNames.indexOf( oldName );
                    presetNames.set(presetIndex,newName);

                    changeCurrentPreset(newName);
                }

                {
                    // Both paths look the preset up under newName, which is where it now lives
                    // after a rename.
                    SchedulePreset schedulePreset = _presets.get(newName);
                    schedulePreset.fields.clear();

                    for( String key : fields.keySet() )
                    {
                        schedulePreset.fields.put( key, fields.get(key) );
                    }

                    if(isCelsius()) {
                        if(schedulePreset.fields.containsKey("heat_setpoint_f")) {
                            schedulePreset.fields.remove("heat_setpoint_f");
                        }
                        if(schedulePreset.fields.containsKey("cool_setpoint_f")) {
                            schedulePreset.fields.remove("cool_setpoint_f");
                        }
                    }
                    else if(isFahrenheit()) {
                        if(schedulePreset.fields.containsKey("heat_setpoint_c")) {
                            schedulePreset.fields.remove("heat_setpoint_c");
                        }
                        if(schedulePreset.fields.containsKey("cool_setpoint_c")) {
                            schedulePreset.fields.remove("cool_setpoint_c");
                        }
                    }

                    String fieldPresets = getFieldPresetsString( fields );
                    presetUpdateXML.append( "<param><name>PRESET_FIELDS</name><value type='XML'><static>" ).append( fieldPresets ).append( "</static></value></param>" );

                    success = sendCommand("PRESET_MODIFY", true, false, presetUpdateXML.toString());
                }

                schedulePresetChanged(oldName,newName);
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
        return(success);
    }

    /**
     * On success, removes the preset locally, clears the current preset if it was this one, and
     * tells the schedule listeners.
     */
    public boolean deletePreset(String presetName)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the schedule entry.");
            else
            {
                success = sendCommand("PRESET_DELETE", true, false, "<param><name>NAME</name><value type=\"STRING\"><static>" + StringUtil.addEncodedXMLCharacters(presetName) + "</static></value></param>");

                if(success==true)
                {
                    removePreset(presetName);
                    schedulePresetRemoved(presetName);
                }
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
        return(success);
    }

    /**
     * The current preset is compared ignoring case, unlike the exact-match removal from the map
     * and the list.
     */
    private void removePreset(String presetName)
    {
        getPresets().remove(presetName);
        _presetNames.remove(presetName);
        if (getCurrentPreset().equalsIgnoreCase(presetName))
            setCurrentPreset("");
    }

    /**
     * Encodes the preset name and sends the new event; the local event map and the listeners are
     * untouched.
     */
    public boolean addScheduleEvent(String presetName, int day, int hour, int minute)
    {
        boolean success = false;
        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the schedule entry.");
            else
            {
                presetName = StringUtil.addEncodedXMLCharacters(presetName);
                success = sendCommand("PRESET_EVENT_ADD", true, false, "<param><name>PRESET</name><value type=\"STRING\"><static>" + presetName + "</static></value></param><param><name>WEEKDAY</name><value type='STRING'><static>" + day + "</static></value></param><param><name>HOUR</name><value type='STRING'><static>" + hour + "</static></value></param><param><name>MINUTE</name><value type='STRING'><static>" + minute + "</static></value></param>");
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
        return(success);
    }

    public boolean deleteScheduleEvent(ScheduleEvent event)
    {
        return deleteScheduleEvent(event.dayOfWeek, event.hour, event.minute);
    }

    /**
     * Listeners are told after the send whatever its result; local events are not removed here.
     */
    public boolean deleteScheduleEvent(int day, int hour, int minute)
    {
        boolean success = false;

        try
        {
            if (_director == null)
                Ln.e(TAG, "No Director - unable to change the schedule entry.");
            else
            {
                success = sendCommand("PRESET_EVENT_DELETE", true, false, "<param><name>WEEKDAY</name><value type='STRING'><static>" + day + "</static></value></param><param><name>HOUR</name><value type='STRING'><static>" + hour + "</static></value></param><param><name>MINUTE</name><value type='STRING'><static>" + minute + "</static></value></param>");

                scheduleEventsChanged();
            }
        }
        catch (Exception e)
        {
            Ln.e(TAG, e);
        }
        return(success);
    }

    public ArrayList<String> getPresetNames()
    {
        if(_presetNames==null)
            _presetNames = new ArrayList<String>();
        return _presetNames;
    }

    private HashMap<String,SchedulePreset> getPresets()
    {
        if(_presets==null)
            _presets = new HashMap<String,SchedulePreset>();
        return _presets;
    }

    /**
     * Adds or replaces the preset under its name, and appends the name to the list only if it is
     * new, which keeps the list order.
     */
    private void putPreset(SchedulePreset preset)
    {
        getPresets().put(preset.name, preset);

        ArrayList<String> presetNames = getPresetNames();
        if(!presetNames.contains(preset.name))
            presetNames.add(preset.name);
    }

    public SchedulePreset getPreset( String presetName)
    {
        HashMap<String,SchedulePreset> presets = getPresets();
        return presets.get(presetName);
    }

    /**
     * Reads the size under the list's lock.
     */
    public int getNumPresetFields()
    {
        int numFields = 0;
        if(_presetFields!=null) {
            synchronized (_presetFields) {
                numFields = _presetFields.size();
            }
        }
        return numFields;
    }

    public PresetField getPresetFieldAt( int index)
    {
        if (_presetFields!=null) {
            synchronized (_presetFields) {
                return _presetFields.get(index);
            }
        }
        else {
            return null;
        }
    }

    /**
     * Scans the whole list, so if two fields share an id the last one is returned.
     */
    public PresetField getPresetFieldWithId(String id)
    {
        PresetField field = null;

        if (_presetFields!=null) {
            synchronized (_presetFields) {
                for (PresetField iter : _presetFields) {
                    if (iter.id.contentEquals(id)) {
                        field = iter;
                    }
                }
            }
        }

        return field;
    }

    public void schedulePresetAdded(String presetName)
    {
        for(OnScheduleUpdateListener listener : _onScheduleUpdateListeners) {
            listener.onSchedulePresetAdded(presetName);
        }
    }

    public void schedulePresetRemoved(String presetName)
    {
        for(OnScheduleUpdateListener listener : _onScheduleUpdateListeners) {
            listener.onSchedulePresetRemoved(presetName);
        }
   }

    public void schedulePresetChanged(String oldName, String newName)
    {
        for(OnScheduleUpdateListener listener : _onScheduleUpdateListeners) {
            listener.onSchedulePresetChanged(oldName, newName);
        }
   }

     private void clearScheduleEvents()
     {
         getScheduleEvents().clear();
     }

    /**
     * Empties the field descriptions under the lock, or creates the list if it does not exist.
     */
    public void clearPresetFields()
    {
        if(_presetFields == null)
            _presetFields = new ArrayList<PresetField>();
        else
        {
            synchronized (_presetFields) {
                _presetFields.clear();
            }
        }
    }

    /**
     * Restores every preset to its last snapshot.
     */
    public void revertPresetPendingChanges()
    {
        if(_presets!=null)
            for ( String key : _presets.keySet() )
                _presets.get(key).revertChanges();
    }

    private void scheduleChanged() {
        for(OnScheduleUpdateListener listener : _onScheduleUpdateListeners) {
            listener.onScheduleChanged();
        }
    }

    private void scheduleEventsChanged() {
        for(OnScheduleUpdateListener listener : _onScheduleUpdateListeners) {
            listener.onScheduleEventsChanged();
        }
    }

    public void extrasSetupChanged() {
        for(DirectorExtras.OnExtrasUpdateListener listener : _onExtrasUpdateListener) {
            listener.onExtrasSetupChanged();
        }
    }

    public void extrasStateChanged() {
        for(DirectorExtras.OnExtrasUpdateListener listener : _onExtrasUpdateListener) {
            listener.onExtrasStateChanged();
        }
    }

    public void notifyCapabilityChangeListeners() {
        for (OnCapabilityChangeListener listener : _onCapabilityChangeListeners)
            listener.onCapabilityChanged(this);
    }

   /**
    * Sends onDeviceUpdated to the device listener if one is set.
    */
   public void notifyDeviceUpdated()
    {
        if(_onUpdateListener!=null) {
            _onUpdateListener.onDeviceUpdated(this);
        }
    }

    /**
     * Stores the hold end and notifies only when at least one part differs. A first call creates
     * the time from the current moment before comparing.
     */
    public void updateHoldUntilTime(int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond) {
        HoldUntilTime untilMode = getHoldUntilTime();
        if(untilMode.year != endYear || untilMode.month != endMonth || untilMode.day != endDay ||
           untilMode.hour != endHour || untilMode.minute != endMinute || untilMode.second != endSecond) 
        {
            untilMode.year = endYear;
            untilMode.month = endMonth;
            untilMode.day = endDay;
            untilMode.hour = endHour;
            untilMode.minute = endMinute;
            untilMode.second = endSecond;

            holdUntilTimeChanged();
        }
    }

    /**
     * Rebuilds the name list from a comma list without trimming, then removes presets whose names
     * are no longer listed. The names to remove are collected first, because removing entries
     * while iterating the key set would fail.
     */
    public void updatePresetList(String presetListXml) {
        try {
            ArrayList<String> presetNames = getPresetNames();
            presetNames.clear();

            if(presetListXml!=null && presetListXml.length() > 0) {
                String[] list = presetListXml.split(",");
                if(list.length > 0) {
                    for (String preset : list) {
                        if((preset!=null) && (preset.length() > 0)) {
                            presetNames.add(preset);
                        }
                    }
                }
            }

            HashMap<String,SchedulePreset> presets = getPresets();
            ArrayList<String> values = new ArrayList<String>();
            for (String presetName : presets.keySet())
            {
                if(!presetNames.contains(presetName)) {
                    values.add(presetName);
                }
            }
            for (String presetName : values)
                presets.remove(presetName);
        }
        catch (Exception e) {
            Ln.e(TAG, e);
        }
    }

    /**
     * Updates or creates a list field by id. An existing list field is updated in place, while a
     * field of another type with the same id is removed and a new list field is added at the end.
     * The options are copied into a new list that replaces the old items.
     */
    public void updatePresetListField(String id, String type, String label, 
    		String defaultValue, ArrayList<Pair<String,String>> optionList ) {
    	PresetListField presetListField = null;
    	PresetField field = null;
    	if(_presetFields == null)
    		_presetFields = new ArrayList<PresetField>();

    	if(_presetFields!=null) {
    		synchronized (_presetFields) {
    			for( PresetField iter : _presetFields ){
    				if(iter.id.contentEquals(id)) {
    					field = iter;
    					if(field instanceof PresetListField) {
    						presetListField = (PresetListField) field;
    						field = null;
    					}
    					break;
    				}
    			}
    		}
    	}

    	if(field!=null && _presetFields!=null) {
    		synchronized (_presetFields) {
    			_presetFields.remove(field);
    		}
    	}

    	if(presetListField==null) {
    		presetListField = new PresetListField();
    		presetListField.id = id;
    		if(_presetFields!=null) {
    			synchronized (_presetFields) {
    				_presetFields.add(presetListField);
    			}
    		}
    	}

    	presetListField.type = type;
    	presetListField.label = label;
    	presetListField.defaultValue = defaultValue;
    	presetListField.listItems = new ArrayList<Pair<String,String>>();

    	for (Pair<String,String> optionItem : optionList) {
    		presetListField.listItems.add( new Pair<String,String>(optionItem.first, optionItem.second) );
    	}
    }

    /**
     * Uses the same lookup as updatePresetListField, for a number field. Because
     * PresetDoubleNumberField extends PresetNumberField, a double field with this id is updated in
     * place rather than replaced.
     */
    public void updatePresetNumberField(String id, String type, String label, double minimum, double maximum, double resolution) {
        PresetNumberField numberField = null;
        PresetField field = null;

        if(_presetFields == null)
        {
            _presetFields = new ArrayList<PresetField>();
        }

        if(_presetFields!=null) {
            synchronized (_presetFields) {
                for (PresetField iter : _presetFields) {
                    if (iter.id.contentEquals(id)) {
                        field = iter;
                        if (field instanceof PresetNumberField) {
                            numberField = (PresetNumberField) field;
                            field = null;
                        }
                        break;
                    }
                }
            }
        }
        if(field!=null && _presetFields!=null) {
            synchronized (_presetFields) {
                _presetFields.remove(field);
            }
        }

        if(numberField==null)
        {
            numberField = new PresetNumberField();
            numberField.id = id;
            if(_presetFields!=null) {
                synchronized (_presetFields) {
                    _presetFields.add(numberField);
                }
            }
        }

        numberField.type = type;
        numberField.label = label;
        numberField.rangeMin = minimum;
        numberField.rangeMax = maximum;
        numberField.resolution = resolution;
    }

    /**
     * Uses the same lookup for a double number field; a plain number field with this id is
     * replaced by a new double field.
     */
    public void updatePresetDoubleNumberField( String id, String type, String label1, double minimum1, double maximum1,
                                                      double resolution1, String label2, double minimum2, double maximum2,
                                                      double resolution2, double deadband)
    {
        PresetDoubleNumberField doubleNumberField = null;
        PresetField field = null;

        if(_presetFields == null)
            _presetFields = new ArrayList<PresetField>();

        if(_presetFields!=null) {
            synchronized (_presetFields) {
                for (PresetField iter : _presetFields) {
                    if (iter.id.contentEquals(id)) {
                        field = iter;
                        if (field instanceof PresetDoubleNumberField) {
                            doubleNumberField = (PresetDoubleNumberField) field;
                            field = null;
                        }
                        break;
                    }
                }
            }
        }
        if(field!=null && _presetFields!=null) {
            synchronized (_presetFields) {
                _presetFields.remove(field);
            }
        }

        if(doubleNumberField==null)
        {
            doubleNumberField = new PresetDoubleNumberField();
            doubleNumberField.id = id;
            if(_presetFields!=null) {
                synchronized (_presetFields) {
                    _presetFields.add(doubleNumberField);
                }
            }
        }

        doubleNumberField.type = type;

        doubleNumberField.label = label1;
        doubleNumberField.rangeMin = minimum1;
        doubleNumberField.rangeMax = maximum1;
        doubleNumberField.resolution = resolution1;

        doubleNumberField.label2 = label2;
        doubleNumberField.rangeMin2 = minimum2;
        doubleNumberField.rangeMax2 = maximum2;
        doubleNumberField.resolution2 = resolution2;

        doubleNumberField.deadband = deadband;
    }

    /**
     * Accepts the value and keeps nothing.
     */
    public void setCanLockButtons(boolean canLockButtons) { }
}

/*
 * Turns a thermostat response from Director into updates on a Thermostat device by splitting the
 * XML into sections and giving each section to a small tag handler. didStartTag looks the tag name
 * up in mParserMap. A hit becomes mCurrentParser, gets didStartParsing, and then receives every
 * nested start and end tag until an end tag whose name maps to that same handler instance triggers
 * didEndParsing. Handlers read either tag text from _currentTextBuilder, after flagging the tag
 * with setParseCurrentTag, or tag attributes, and write into the Thermostat that getThermostat
 * resolves from the request's device id and caches. Preset values embedded as escaped XML go
 * through a second pull parser, and ThermostatParserUtil builds or updates the extras objects
 * shared by the two extras handlers.
 */
package com.galdetix.director.parser;

import android.util.Pair;

import com.galdetix.director.command.GetThermostatInfoCommand;
import com.galdetix.director.data.DirectorExtras;
import com.galdetix.director.data.Project;
import com.galdetix.director.device.DirectorDevice;
import com.galdetix.director.device.Thermostat;
import com.galdetix.util.Ln;
import com.galdetix.util.StringUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Scanner;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Calls ResponseParser's didStartTag before routing a start tag and its didEndTag after routing an
 * end tag, so the base handling wraps every tag the section handlers see.
 */
public class ThermostatParser extends ResponseParser {

    /**
     * Names of the tags that open a section; each one is a key of mParserMap, and hold_until is
     * also compared by name in didStartTag.
     */
    static final String THERMOSTAT_INFO = "thermostat_info";
    static final String THERMOSTAT_SETUP = "thermostat_setup";
    static final String THERMOSTAT_STATE = "thermostat_state";
    static final String SETTINGS = "settings";
    static final String CURRENT_SETTINGS = "current_settings";
    static final String PRESETS = "presets";
    static final String PRESET_FIELDS = "preset_fields";
    static final String EVENTS = "events";
    static final String EXTRAS_SETUP = "extras_setup";
    static final String EXTRAS_STATE = "extras_state";
    static final String SCHEDULE_V2 = "scheduleV2";
    static final String HOLD_UNTIL = "hold_until";
    static final String SINGLE_SCHEDULE_ENTRY = "single_schedule_entry";
    private HashSet<String> mLegacyDisableMap;
    /**
     * Cache for getThermostat. It stays null until a Thermostat is found for the request's device
     * id or setThermostat is called, so the lookup is retried on every call until then.
     */
    private Thermostat mThermostat;

    /**
     * Maps a section tag name to its handler. Several names share one handler instance, and
     * didEndTag relies on that identity: an end tag closes the current section when its name maps
     * to the very same instance, so either </current_settings> or </thermostat_state> closes the
     * state handler.
     */
    private HashMap<String, BaseParser> mParserMap;
    /**
     * Handler of the open section, which receives all nested tags; null when no section is open.
     */
    private BaseParser mCurrentParser;

    /**
     * Each handler is created once per ThermostatParser and reused for every section it serves, so
     * handler fields that didStartParsing doesn't reset carry over from one section to the next.
     */
    public ThermostatParser() {
        // parsers
        SetupParser setupParser = new SetupParser();
        StateParser stateParser = new StateParser();
        ScheduleParser scheduleParser = new ScheduleParser();
        HoldUntilParser holdUntilParser = new HoldUntilParser();
        PresetsParser presetsParser = new PresetsParser();
        PresetsFieldsParser presetFieldsParser = new PresetsFieldsParser();
        EventsParser eventsParser = new EventsParser();
        ExtrasSetupParser extrasSetupParser = new ExtrasSetupParser();
        ExtrasStateParser extrasStateParser = new ExtrasStateParser();

        mLegacyDisableMap = new HashSet<String>();
        mLegacyDisableMap.add(THERMOSTAT_SETUP);
        mLegacyDisableMap.add(THERMOSTAT_STATE);
        mLegacyDisableMap.add(PRESETS);
        mLegacyDisableMap.add(PRESET_FIELDS);
        mLegacyDisableMap.add(EVENTS);
        mLegacyDisableMap.add(EXTRAS_SETUP);
        mLegacyDisableMap.add(EXTRAS_STATE);

        mParserMap = new HashMap<String, BaseParser>();
        // This thermostat_info entry is replaced further down, because HashMap.put overwrites the
        // value for a key already present; the setup handler stays reachable through
        // thermostat_setup.
        mParserMap.put(THERMOSTAT_INFO, setupParser);
        mParserMap.put(THERMOSTAT_SETUP, setupParser);
        mParserMap.put(CURRENT_SETTINGS, stateParser);
        mParserMap.put(THERMOSTAT_STATE, stateParser);
        mParserMap.put(SCHEDULE_V2, scheduleParser);
        mParserMap.put(HOLD_UNTIL, holdUntilParser);
        mParserMap.put(SINGLE_SCHEDULE_ENTRY, scheduleParser);
        mParserMap.put(PRESETS, presetsParser);
        mParserMap.put(PRESET_FIELDS, presetFieldsParser);
        mParserMap.put(EVENTS, eventsParser);
        mParserMap.put(EXTRAS_SETUP, extrasSetupParser);
        mParserMap.put(EXTRAS_STATE, extrasStateParser);

        LegacyTemperatureInfoParser infoParser = new LegacyTemperatureInfoParser();
        LegacySettingsParser settingsParser = new LegacySettingsParser();
        // Registered after the earlier put, so thermostat_info resolves to the legacy info handler
        // and not to the setup handler.
        mParserMap.put(THERMOSTAT_INFO, infoParser);
        mParserMap.put(SETTINGS, settingsParser);
    }

    // Parses the legacy temperature values
    private class LegacyTemperatureInfoParser extends BaseParser {
        /**
         * Tag name to text for the current section; recreated in didStartParsing so values from an
         * earlier section don't leak into the next one.
         */
        private HashMap<String, String> mParsedValues;

        /**
         * Applies setpoints only when a scale was received: "f" or "F" routes both values through
         * the Fahrenheit setters, and any other scale text, such as "C", through the Celsius ones.
         * Without a scale nothing is written, and each setpoint is skipped on its own when absent.
         * Unlike the settings handler, it neither changes the thermostat's scale nor calls
         * notifyDeviceUpdated.
         */
        @Override
        public void didEndParsing() {
            Thermostat thermostat = getThermostat();
            if (thermostat == null) {
                Ln.w(this.getClass().getName(), "No thermostat!");
                return;
            }

            String scale = mParsedValues.get("scale");
            String heatSetpoint = mParsedValues.get("heat_setpoint");
            String coolSetpoint = mParsedValues.get("cool_setpoint");

            if (scale != null) {
                if (scale.equalsIgnoreCase("f")) {
                    if (heatSetpoint != null) {
                        thermostat.setHeatSetPointF(Double.parseDouble(heatSetpoint));
                    }
                    if (coolSetpoint != null) {
                        thermostat.setCoolSetPointF(Double.parseDouble(coolSetpoint));
                    }
                } else {
                    if (heatSetpoint != null) {
                        thermostat.setHeatSetPointC(Double.parseDouble(heatSetpoint));
                    }
                    if (coolSetpoint != null) {
                        thermostat.setCoolSetPointC(Double.parseDouble(coolSetpoint));
                    }
                }
            }
        }

        @Override
        public void didStartParsing() {
            mParsedValues = new HashMap<String, String>();
        }

        @Override
        public void didEndTag(String name, XmlPullParser xpp) {
            try {
                if (_currentTextBuilder.toString().length() == 0) {
                    return; // something weird happened where we have no content.
                }

                String valueString = _currentTextBuilder.toString();
                mParsedValues.put(name, valueString);
            } catch (Exception e) {
                Ln.d(this.getClass().getName(),
                     "Received unsupported tag from Director: '%s'", name);
            }
        }
    }

    /**
     * Tag names the legacy settings handler accepts. valueOf on any other name throws
     * IllegalArgumentException, which didEndTag catches and logs, so unknown tags are skipped.
     */
    enum legacySettingsParseTag {
        //parse settings values here
        scale,
        heat_setpoint,
        cool_setpoint,
        temperature,
        hvacmode,
        fanmode,
        holdmode,
        fanstate,
        hvacstate,
        fanlist,
        modelist
    }

    private class LegacySettingsParser extends BaseParser {
        private HashMap<String, String> mParsedValues;

        /**
         * Reads the stored numbers only after the whole section is in, because the scale decides
         * which setters apply and may arrive after the setpoints and temperature. Any scale text
         * starting with "f", ignoring case, selects Fahrenheit; anything else selects Celsius.
         */
        @Override
        public void didEndParsing() {
            Thermostat thermostat = getThermostat();
            if (thermostat == null) {
                Ln.w(this.getClass().getName(), "No thermostat!");
                return;
            }

            String scale = mParsedValues.get("scale");
            String heatSetpoint = mParsedValues.get("heat_setpoint");
            String coolSetpoint = mParsedValues.get("cool_setpoint");
            String temp = mParsedValues.get("temperature");
            thermostat.setTemperatureScale(scale.toLowerCase().startsWith("f") ?
                    Thermostat.Scale.fahrenheit : Thermostat.Scale.celsius);
            if (thermostat.isFahrenheit()) {
                thermostat.setHeatSetPointF(Double.parseDouble(heatSetpoint));
                thermostat.setCoolSetPointF(Double.parseDouble(coolSetpoint));
                // For example, 72.5 marks the device connected while 120 or more marks it
                // disconnected, and this only happens when setup did not report
                // has_connection_status as true.
                final double tempF = Double.parseDouble(temp);
                thermostat.setCurrentTemperatureF(tempF);
                //without a connection status, assume connected while the temperature is plausible
                if (!thermostat.getHasConnectionStatus())
                    thermostat.setIsConnected(tempF < 120);
            } else {
                thermostat.setHeatSetPointC(Double.parseDouble(heatSetpoint));
                thermostat.setCoolSetPointC(Double.parseDouble(coolSetpoint));
                // The Celsius cut-off is 49: a reading of 22.0 counts as connected, 49.0 does not.
                final double tempC = Double.parseDouble(temp);
                thermostat.setCurrentTemperatureC(tempC);
                //without a connection status, assume connected while the temperature is plausible
                if (!thermostat.getHasConnectionStatus())
                    thermostat.setIsConnected(tempC < 49);
            }
            // Called once, after the scale, setpoints and temperature above are all written.
            thermostat.notifyDeviceUpdated();
        }

        @Override
        public void didStartParsing() {
            mParsedValues = new HashMap<String, String>();
        }

        /**
         * Mode, state and list tags are applied as soon as they end. scale, heat_setpoint,
         * cool_setpoint and temperature fall to the default case and are kept for didEndParsing. A
         * thermostat lookup failure skips the tag without storing it.
         */
        @Override
        public void didEndTag(String name, XmlPullParser xpp) {
            try {
                if (_currentTextBuilder.toString().length() == 0) {
                    return; // something weird happened where we have no content.
                }
                Thermostat thermostat = getThermostat();
                if (thermostat == null) {
                    Ln.w(this.getClass().getName(), "No thermostat!");
                    return;
                }
                String valueString = _currentTextBuilder.toString();
                switch (legacySettingsParseTag.valueOf(name)) {
                case hvacmode:
                    thermostat.setHvacMode(valueString);
                    break;
                case fanmode:
                    thermostat.setFanMode(valueString);
                    break;
                case holdmode:
                    thermostat.setHoldMode(valueString);
                    break;
                case fanstate:
                    thermostat.setFanState(valueString);
                    break;
                case hvacstate:
                    thermostat.setHvacState(valueString);
                    break;
                case fanlist:
                    thermostat.updateFanModes(valueString);
                    break;
                case modelist:
                    thermostat.updateHVACModes(valueString);
                    break;
                default:
                    mParsedValues.put(name, valueString);
                    break;
                }
            } catch (Exception e) {
                Ln.d(this.getClass().getName(),
                     "Received unsupported tag from Director: '%s'", name);
            }
        }
    }

    /**
     * Tag names used by both extras handlers; the state handler acts on extra and object only.
     */
    enum extrasSetupParseTag {
        //parse settings values here
        extra,
        section,
        object,
        extraparameters,
        param,
        buttontext,
        list,
        item
    }

    /**
     * Updates existing extras objects from extras_state. It never creates objects or sections and
     * collects no tag text. mExtras is set only by an extra tag and is not cleared between
     * sections, so an object tag seen before any extra tag is ignored.
     */
    private class ExtrasStateParser extends BaseParser {
        private DirectorExtras.Extras mExtras;

        @Override
        public void didEndParsing() {
            // Lets the thermostat react once, after every object in the section has been updated.
            Thermostat thermostat = getThermostat();
            if (thermostat != null) {
                thermostat.extrasStateChanged();
            }
        }

        /*
         * In the extras_state, we only have to care about the extra
         * and object tags.  The objects should already be defined from the extras_setup.
         */
        @Override
        public void didStartTag(String name, XmlPullParser xpp) {
            Thermostat thermostat = getThermostat();
            if (thermostat == null) {
                return;
            }

            // Attributes are copied into a map so populateExtrasObject can look them up by name; a
            // repeated attribute name keeps the last value.
            HashMap<String, String> attributes = new HashMap<String, String>();
            int attributeCount = xpp.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
            }

            try {
                switch (extrasSetupParseTag.valueOf(name)) {
                case extra:
                    mExtras = thermostat.getExtras();
                    break;
                case object:
                    if (mExtras != null) {
                        // With create false and no section, populateExtrasObject only updates an
                        // object whose id the setup already registered and returns null otherwise.
                        // Each call replaces the object's value list, and empties it when the
                        // value attribute is absent.
                        ThermostatParserUtil.populateExtrasObject(mExtras, null, attributes, false);
                    }
                    break;
                default:
                    break;
                }

            } catch (IllegalArgumentException e) {
                Ln.d(this.getClass().getName(),
                        "Received unsupported tag from Director: '%s'", name);
            }
        }
    }

    /**
     * Rebuilds the extras tree from extras_setup: sections, objects in the current section, and
     * each object's params, button text and list items. mSection and mExtraObject record where the
     * next nested tag belongs.
     */
    private class ExtrasSetupParser extends BaseParser {
        private DirectorExtras.Extras mExtras;
        private DirectorExtras.ExtraSection mSection;
        private DirectorExtras.ExtraObject mExtraObject;

        @Override
        public void didEndParsing() {
            Thermostat thermostat = getThermostat();
            if (thermostat != null) {
                thermostat.extrasSetupChanged();
            }
        }

        /**
         * Clears all sections and adds an unlabelled section first, so objects outside any section
         * tag still have a home. With no thermostat both trackers become null, and didStartTag
         * returns before using them.
         */
        @Override
        public void didStartParsing() {
            Thermostat thermostat = getThermostat();
            if (thermostat != null) {
                mExtras = thermostat.getExtras();
                mExtras.clearSections();
                mSection = mExtras.addSection("");
            } else {
                mExtras = null;
                mSection = null;
            }
        }

        /**
         * Only buttontext asks for its text in didStartTag. The empty-text return runs before the
         * switch, so it also governs the section case.
         */
        @Override
        public void didEndTag(String name, XmlPullParser xpp) {
            try {
                if (_currentTextBuilder.toString().length() == 0) {
                    return; // something weird happened where we have no content.
                }
                String valueString = _currentTextBuilder.toString();
                switch (extrasSetupParseTag.valueOf(name)) {
                case buttontext:
                    if (mExtraObject != null) {
                        mExtraObject.buttonText = valueString;
                    }
                    break;
                case section:
                    // Objects after a closed section fall back to the first section in
                    // didStartTag.
                    mSection = null;
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                Ln.d(this.getClass().getName(),
                     "Received unsupported tag from Director: '%s'", name);
            }
        }

        /**
         * Reacts to attributes at start tags. Integer.parseInt failures are NumberFormatException,
         * a subclass of IllegalArgumentException, so they land in the same catch as unknown tag
         * names and only the rest of that one tag is skipped.
         */
        @Override
        public void didStartTag(String name, XmlPullParser xpp) {
            Thermostat thermostat = getThermostat();
            if (thermostat == null) {
                return;
            }

            HashMap<String, String> attributes = new HashMap<String, String>();
            int attributeCount = xpp.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
            }

            try {
                String param_name, value;
                switch (extrasSetupParseTag.valueOf(name)) {
                case section:
                    if (mExtras != null) {
                        String label = attributes.get("label");
                        String hidden = attributes.get("hidden");
                        // Appends a labelled section after the unlabelled one.
                        // Boolean.parseBoolean gives false for a missing hidden attribute, so a
                        // section is visible unless hidden is "true" in any case.
                        mSection = thermostat.getExtras().addSection(label);
                        mSection.hidden = Boolean.parseBoolean(hidden);
                    }
                    break;
                case object:
                    if (mExtras != null) {
                        if (mSection == null) {
                            // sections.get(0) is the first section in the list, which is the
                            // unlabelled one from didStartParsing whenever clearSections left the
                            // list empty.
                            mSection = mExtras.sections.get(0);
                        }
                        // With create true, the object is added to mSection when its id is new, or
                        // else updated in place. A null result leaves mExtraObject null, and the
                        // object's params, list and button text are then dropped.
                        mExtraObject = ThermostatParserUtil
                                .populateExtrasObject(mExtras, mSection, attributes, true);
                    }
                    break;
                case param:
                    if (mExtraObject != null) {
                        param_name = attributes.get("name");
                        value = attributes.get("value");
                        String obj_link_id = attributes.get("object_link_id");
                        // The object_link_id attribute may be absent; it is passed along as null
                        // in that case.
                        mExtraObject.addParam(param_name, value, obj_link_id);
                    }
                    break;
                case extraparameters:
                    if (mExtraObject != null) {
                        // Clearing here means the param tags that follow replace, rather than add
                        // to, the params an object reused from an earlier setup already had.
                        mExtraObject.params.clear();
                    }
                    break;
                case buttontext:
                    // Flags buttontext for text collection; didEndTag then copies the text into
                    // the current object.
                    setParseCurrentTag(true);
                    break;
                case list:
                    if (mExtraObject != null) {
                        // A missing minSelections or maxSelections becomes -1. A non-numeric value
                        // throws in parseInt and goes to the catch, so the later assignment and
                        // the clearing of the item list don't happen.
                        String min = attributes.get("minSelections");
                        String max = attributes.get("maxSelections");
                        mExtraObject.minimumListItemSelections = min != null ?
                                Integer.parseInt(min) : -1;
                        mExtraObject.maximumListItemSelections = max != null ? Integer.parseInt(max)
                                : -1;
                        mExtraObject.listItems.clear();
                    }
                    break;
                case item:
                    if (mExtraObject != null) {
                        String text = attributes.get("text");
                        value = attributes.get("value");
                        // Items are appended in document order after the list tag cleared the old
                        // ones.
                        mExtraObject.addListItem(text, value);
                    }
                    break;
                default:
                    break;
                }
            } catch (IllegalArgumentException e) {
                Ln.d(this.getClass().getName(),
                        "Received unsupported tag from Director: '%s'", name);
            }
        }
    }

    /**
     * valueOf on any other name throws IllegalArgumentException, which didStartTag catches and
     * logs.
     */
    enum eventsParseTag {
        c4soap,
        event
    }

    /**
     * Collects a weekly schedule from event attributes into a fresh map for each section and hands
     * the complete map to the thermostat at the end. No tag text is collected.
     */
    private class EventsParser extends BaseParser {
        HashMap<Integer, String> mParsedEvents;

        @Override
        public void didEndParsing() {
            Thermostat thermostat = getThermostat();
            if (thermostat != null) {
                // The map holds every event of the section, keyed by minute of the week; an events
                // section without event tags passes an empty map.
                thermostat.updateScheduleEvents(mParsedEvents);
            }
        }

        @Override
        public void didStartParsing() {
            mParsedEvents = new HashMap<Integer, String>();
        }

        @Override
        public void didStartTag(String name, XmlPullParser xpp) {
            Thermostat thermostat = getThermostat();
            if (thermostat == null) {
                return;
            }

            HashMap<String, String> attributes = new HashMap<String, String>();
            int attributeCount = xpp.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
            }
            try {
                switch (eventsParseTag.valueOf(name)) {
                case event:
                    // Events are keyed by their minute within the week
                    String preset = attributes.get("preset");
                    // A missing or non-numeric weekday, hour or minute makes parseInt throw
                    // NumberFormatException, caught below as IllegalArgumentException, so that
                    // event is logged and skipped.
                    int day = Integer.parseInt(attributes.get("weekday"));
                    int hour = Integer.parseInt(attributes.get("hour"));
                    int minute = Integer.parseInt(attributes.get("minute"));
                    // Example: weekday 2, hour 6, minute 30 gives 2*1440 + 6*60 + 30 = 3270. Two
                    // events at the same minute keep only the later preset.
                    int time = day * 1440 + hour
                            * 60 + minute;
                    mParsedEvents.put(time, preset);
                    break;
                default:
                    break;
                }
            } catch (IllegalArgumentException e) {
                Ln.d(this.getClass().getName(), "Received unsupported tag from Director: '%s'",
                     name);
            }
        }
    }

    enum presetFieldsParseTag {
        //parse settings values here
        field,
        list,
        item
    }

    /**
     * Values of a field's type attribute. Any other type makes valueOf throw in didEndTag, so that
     * field is logged and never registered.
     */
    enum presetFieldTypeParseTag {
        number,
        doublenumber,
        list,
    }

    /**
     * Describes the editable fields of presets. A field's attributes are held in the fields below
     * from its start tag until its end tag, where they are passed to the thermostat by type; item
     * tags in between add choices for a list field.
     */
    private class PresetsFieldsParser extends BaseParser {
        private ArrayList<Pair<String, String>> listItems;
        private String id;
        private String label;
        private String label2;
        private String defaultValue;
        private String type;
        /**
         * Numbers of the field being read. Their defaults for missing attributes are set in
         * didStartTag.
         */
        private double min, min2;
        private double max, max2;
        private double resolution, resolution2;
        private double deadband;

        /**
         * Runs on every end tag, but only a field end registers anything, using the attributes
         * captured at that field's start and the items gathered since. Other known names reach the
         * default case; unknown ones go to the logging catch.
         */
        @Override
        public void didEndTag(String name, XmlPullParser xpp) {
            Thermostat thermostat = getThermostat();
            if (thermostat == null) {
                Ln.w(this.getClass().getName(), "No thermostat!");
                return;
            }

            try {
                switch (presetFieldsParseTag.valueOf(name)) {
                case field:
                    // A type outside presetFieldTypeParseTag throws IllegalArgumentException here;
                    // the catch below logs it and the field is not registered.
                    switch (presetFieldTypeParseTag.valueOf(type)) {
                    case number:
                        thermostat.updatePresetNumberField(id, type, label, min, max, resolution);
                        break;
                    case doublenumber:
                        thermostat.updatePresetDoubleNumberField(id, type, label, min, max,
                                                                 resolution, label2, min2, max2,
                                                                 resolution2, deadband);
                        break;
                    case list:
                        thermostat.updatePresetListField(id, type, label, defaultValue, listItems);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
                }
            } catch (IllegalArgumentException e) {
                Ln.d(this.getClass().getName(),
                    "Received unsupported tag from Director: '%s'", name);
            }
        }

        /**
         * Clears the thermostat's preset fields before any field arrives, so each section replaces
         * the previous set instead of merging with it.
         */
        @Override
        public void didStartParsing() {
            listItems = new ArrayList<Pair<String, String>>();
            
            Thermostat thermostat = getThermostat();
            if (thermostat != null) {
                thermostat.clearPresetFields();
            }                
        }

        @Override
        public void didStartTag(String name, XmlPullParser xpp) {
            HashMap<String, String> attributes = new HashMap<String, String>();
            int attributeCount = xpp.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
            }
            try {
                switch (presetFieldsParseTag.valueOf(name)) {
                case field:
                    // A new list per field keeps the items of an earlier list field out of this
                    // one.
                    listItems = new ArrayList<Pair<String, String>>();

                    id = attributes.get("id");
                    type = attributes.get("type");
                    defaultValue = attributes.containsKey("default") ?
                            (String) attributes.get("default") : "";
                    label = attributes.get("label");
                    // Defaults: min, max, min2 and max2 become -1, res and res2 become 1, deadband
                    // 0, and default and label2 the empty string. A malformed number throws
                    // NumberFormatException, which the catch below logs.
                    min = attributes.containsKey("min") ?
                            Double.parseDouble(attributes.get("min")) : -1;
                    max = attributes.containsKey("max") ?
                            Double.parseDouble(attributes.get("max")) : -1;
                    resolution = attributes.containsKey("res") ?
                            Double.parseDouble(attributes.get("res")) : 1;
                    label2 = attributes.containsKey("label2") ?
                            (String) attributes.get("label2") : "";
                    min2 = attributes.containsKey("min2") ?
                            Double.parseDouble(attributes.get("min2")) : -1;
                    max2 = attributes.containsKey("max2") ?
                            Double.parseDouble(attributes.get("max2")) : -1;
                    resolution2 = attributes.containsKey("res2") ?
                            Double.parseDouble(attributes.get("res2")) : 1;
                    deadband = attributes.containsKey("deadband") ?
                            Double.parseDouble(attributes.get("deadband")) : 0;
                    break;
                case list:
                    break;
                case item:
                    // Each item becomes a pair of its text and value attributes, in document
                    // order.
                    String value = attributes.get("text");
                    String param = attributes.get("value");
                    Pair<String, String> listItem = new Pair<String, String>(value, param);
                    listItems.add(listItem);
                    break;
                default:
                    break;
                }
            } catch (IllegalArgumentException e) {
                Ln.d(this.getClass().getName(),
                     "Received unsupported tag from Director: '%s'", name);
            }
        }
    }

    /**
     * valueOf on any other name throws IllegalArgumentException, which both hooks catch and log.
     */
    enum presetsParseTag {
        c4soap,
        preset_schedule,
        preset_schedule_preset_names,
        preset_schedule_current_preset,
        preset_schedule_presets,
        preset,
        preset_schedule_events,
        preset_fields,
        preset_schedule_next_event
    }

    /**
     * Reads the current preset and the preset name list from tag text, and each preset's field
     * values from its attributes.
     */
    private class PresetsParser extends BaseParser {
        @Override
        public void didEndTag(String name, XmlPullParser xpp) {
            try {
                if (_currentTextBuilder.toString().length() == 0) {
                    return; // something weird happened where we have no content.
                }
                Thermostat thermostat = getThermostat();
                if (thermostat == null) {
                    Ln.w(this.getClass().getName(), "No thermostat!");
                    return;
                }

                String valueString = _currentTextBuilder.toString();
                switch (presetsParseTag.valueOf(name)) {
                // Both cases take the collected text exactly as received; tags without text
                // returned early above.
                case preset_schedule_current_preset:
                    thermostat.setCurrentPreset(valueString);
                    break;
                case preset_schedule_preset_names:
                    thermostat.updatePresetList(valueString);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                Ln.d(this.getClass().getName(),
                     "Received unsupported tag from Director: '%s'", name);
            }
        }

        @Override
        public void didStartTag(String name, XmlPullParser xpp) {
            Thermostat thermostat = getThermostat();
            if (thermostat == null) {
                return;
            }

            HashMap<String, String> attributes = new HashMap<String, String>();
            int attributeCount = xpp.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
            }
            try {
                switch (presetsParseTag.valueOf(name)) {
                // Only these two tags ask for text, and didEndTag reads it for them alone.
                case preset_schedule_preset_names:
                case preset_schedule_current_preset:
                    setParseCurrentTag(true);
                    break;
                case preset:
                    String presetName = attributes.get("name");
                    // The preset_fields attribute is passed through
                    // StringUtil.stripEncodedXMLCharacters before parsePresetValues reads it as
                    // XML. A missing attribute leaves the map empty.
                    String dirtyEncoded = attributes.get("preset_fields");
                    String fieldsValues = StringUtil.stripEncodedXMLCharacters(dirtyEncoded);
                    HashMap<String, String> map = new HashMap<String, String>();
                    parsePresetValues(fieldsValues, map);
                    // Checked before updateSchedulePreset, so the added or changed notification
                    // below reflects whether the name existed before this tag was applied.
                    boolean isNew = thermostat.getPreset(presetName) == null;
                    thermostat.updateSchedulePreset(presetName, map);
                    if (isNew)
                        thermostat.schedulePresetAdded(presetName);
                    else
                        thermostat.schedulePresetChanged(presetName, presetName);
                    break;
                default:
                    break;
                }
            } catch (IllegalArgumentException e) {
                Ln.d(this.getClass().getName(),
                     "Received unsupported tag from Director: '%s'", name);
            }
        }
    }

    /**
     * Shared by both extras handlers: setup calls it with create true and a section, state with
     * create false and no section.
     */
    protected static class ThermostatParserUtil {
        /**
         * Finds the extras object by its id attribute and, with create true, adds it to section
         * when missing, then copies the attributes onto it and checks slider ranges. Returns null
         * when attributes or extras is null, when create is true and section is null, or when
         * create is false and no object has that id.
         */
        public static DirectorExtras.ExtraObject populateExtrasObject(DirectorExtras.Extras extras,
                DirectorExtras.ExtraSection section, HashMap<String, String> attributes, boolean create) {

            if ((attributes == null) || (extras == null) || (create && (section == null))) {
                return null;
            }

            // If we are creating, add a new object to the section.
            // Otherwise, try to find the object identified by id.  If we haven't created it
            // yet, bail.
            String type = DirectorExtras.valueOfFromParser(attributes.get("type"));
            String id = attributes.get("id");
            String label = attributes.get("label");
            String command = attributes.get("command");
            String hidden = attributes.get("hidden");
            String param_name = attributes.get("param_name");
            String value = attributes.get("value");
            String buttontext = attributes.get("buttontext");
            String mode = attributes.get("mode");

            // getObjectWithId searches the whole extras by id, so with create true an id that is
            // already known is updated where it is and not added to section.
            DirectorExtras.ExtraObject object = extras.getObjectWithId(id);
            boolean newItem = object == null;
            if (object == null) {
                if (create) {
                    // the id is new for this driver, so add it to the extras
                    object = extras.addObject(section, type, id, label, command);
                } else {
                    return null;
                }
            } else {
                // An existing object keeps its type, id, label and command unless the new value is
                // non-empty, so a later update can leave those attributes out.
                if ((type != null) && (!type.isEmpty())) {
                    object.type = type;
                }
                if ((id != null) && (!id.isEmpty())) {
                    object.id = id;
                }
                if ((label != null) && (!label.isEmpty())) {
                    object.label = label;
                }
                if ((command != null) && (!command.isEmpty())) {
                    object.command = command;
                }
            }

            // These four are overwritten whenever the attribute is present, even when it is empty;
            // hidden becomes true only for "true" in any case.
            if (param_name != null) {
                object.paramName = param_name;
            }
            if (hidden != null) {
                object.hidden = Boolean.parseBoolean(hidden);
            }
            if (buttontext != null) {
                object.buttonText = buttontext;
            }

            if (mode != null) {
                object.mode = mode;
            }

            if (value != null) {
                // Example: "a,b,c" gives [a, b, c], and "a,,b," gives [a, "", b] because
                // String.split drops trailing empty strings. A missing value attribute leaves an
                // empty list in place of any earlier values.
                object.value = new ArrayList<String>(Arrays.asList(value.split(",")));
            } else {
                object.value = new ArrayList<String>();
            }

            // if the object is a slider, its min, max and resolution attributes are processed here
            if ((object.type.equalsIgnoreCase(Integer.toString(5))) ||
                (object.type.equalsIgnoreCase(Integer.toString(9)))) {
                // A missing min, max or resolution only invalidates an object seen for the
                // first time.
                boolean verifyParams = false;
                // For an object seen before, a missing min, max or resolution keeps its stored
                // numbers and validity, and only the checks below run on them.
                if (attributes.get("min") == null ||
                    attributes.get("max") == null ||
                    attributes.get("resolution") == null) {
                    if (newItem) {
                        object.isValidComponent = false;
                    }
                } else {
                    verifyParams = true;
                }

                // Each parse runs only while isValidComponent is still true, and nothing in this
                // method sets it back to true, so an object invalidated earlier stays invalid
                // here.
                if (verifyParams) {
                    // Each value is only parsed while the object is still valid.
                    if (object.isValidComponent) {
                        // Scanner reads only the first whitespace-separated token and uses the
                        // default locale's number format, so "10 degrees" yields 10 and a
                        // non-number marks the object invalid.
                        Scanner sc = new Scanner(attributes.get("min"));
                        if (sc.hasNextDouble()) {
                            object.minimumValue = sc.nextDouble();
                        } else {
                            object.isValidComponent = false;
                        }
                    }

                    if (object.isValidComponent) {
                        Scanner sc = new Scanner(attributes.get("max"));
                        if (sc.hasNextDouble()) {
                            object.maximumValue = sc.nextDouble();
                        } else {
                            object.isValidComponent = false;
                        }
                    }

                    if (object.isValidComponent) {
                        Scanner sc = new Scanner(attributes.get("resolution"));
                        if (sc.hasNextDouble()) {
                            object.resolutionValue = sc.nextDouble();
                        } else {
                            object.isValidComponent = false;
                        }
                    }
                }

                // Normalize the range and check the resolution of a valid object
                if (object.isValidComponent) {
                    // Swapping lets a reversed range pass: min 90 and max 60 become 60 and 90.
                    if (object.minimumValue > object.maximumValue) {
                        double temp = object.minimumValue;
                        object.minimumValue = object.maximumValue;
                        object.maximumValue = temp;
                    }

                    // The resolution must be positive and at most max - min - 1. With 60 to 90, a
                    // resolution of 29 stays valid and 30 invalidates the object; a range of 0 to
                    // 1 allows no positive resolution at all.
                    if ((object.resolutionValue <= 0) ||
                            (object.resolutionValue > (object.maximumValue -
                                    object.minimumValue - 1))) {
                        object.isValidComponent = false;
                    }
                }
            }

            // The object is returned even when marked invalid; callers learn its validity only
            // through isValidComponent.
            return object;
        }
    }

    /**
     * Applies schedule_entry attributes one entry at a time; any other tag, including the
     * section's own, is ignored, and no tag text is collected. The same instance serves scheduleV2
     * and single_schedule_entry.
     */
    private class ScheduleParser extends BaseParser {
        @Override
        public void didStartTag(String name, XmlPullParser xpp) {
            if (name.equalsIgnoreCase("schedule_entry")) {
                Thermostat thermostat = getThermostat();
                if (thermostat != null) {
                    HashMap<String, String> values = new HashMap<String, String>();
                    int attributeCount = xpp.getAttributeCount();
                    for (int i = 0; i < attributeCount; i++) {
                        values.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                    }

                    // An entry missing any of these five attributes is skipped without a log; a
                    // missing HeatSetpoint or CoolSetpoint becomes 0.
                    if (values.containsKey("DayOfWeek")
                        && values.containsKey("EntryIndex")
                        && values.containsKey("EntryName")
                        && values.containsKey("EntryTime")
                        && values.containsKey("IsEnabled")) {
                        thermostat.updateScheduleEntry(
                        Integer.parseInt(values.get("DayOfWeek")),
                        Integer.parseInt(values.get("EntryIndex")),
                        values.get("EntryName"),
                        Integer.parseInt(values.get("EntryTime")),
                        Boolean.parseBoolean(values.get("IsEnabled")),
                        values.containsKey("HeatSetpoint") ? Integer.parseInt(values.get("HeatSetpoint")) : 0,
                        values.containsKey("CoolSetpoint") ? Integer.parseInt(values.get("CoolSetpoint")) : 0);
                    }
                }
            }
        }

        @Override
        public void didEndTag(String name, XmlPullParser pp) {
        }
    }

    /**
     * Tag names of a hold time; valueOf on any other name throws, and didEndTag's catch logs it.
     */
    public enum holdUntilParseTag { year, month, day, hour, minute, second }
    /**
     * Gathers the six date and time parts of a hold from tag text and passes them together when
     * the hold_until section closes.
     */
    private class HoldUntilParser extends BaseParser {
        /**
         * Kept between sections: there is no didStartParsing reset, so a part missing from a later
         * hold_until keeps its last value, or 0 before any was read.
         */
        private int year;
        private int month;
        private int day;
        private int hour;
        private int minute;
        private int second;

        @Override
        public void didEndParsing() {
            Thermostat thermostat = getThermostat();
            if (thermostat == null) {
                Ln.w(this.getClass().getName(), "No thermostat!");
                return;
            }
            thermostat.updateHoldUntilTime(year, month, day, hour, minute, second);
        }

        @Override
        public void didEndTag(String name, XmlPullParser xpp) {
            try {
                if (_currentTextBuilder.toString().length() == 0) {
                    return; // something weird happened where we have no content
                }
            
                // Values potentially parsed
                String valueString = _currentTextBuilder.toString();

                // A non-numeric value or a tag outside holdUntilParseTag throws and is logged by
                // the catch, which leaves that part unchanged.
                switch (holdUntilParseTag.valueOf(name)) {
                case year: year = Integer.parseInt(valueString); break;
                case month: month = Integer.parseInt(valueString); break;
                case day: day = Integer.parseInt(valueString); break;
                case hour: hour = Integer.parseInt(valueString); break;
                case minute: minute = Integer.parseInt(valueString); break;
                case second: second = Integer.parseInt(valueString); break;
                default:
                    break;
                }
            } catch(Exception e) {
                 Ln.d(this.getClass().getName(),
                    "Received unsupported tag from Director: '%s'", name);
            }
        }
    }

    /**
     * State tag names; valueOf on any other name throws IllegalArgumentException, which
     * StateParser's catch logs.
     */
    enum stateParseTag {
        scale,
        current_temperature,
        current_temperature_f,
        current_temperature_c,
        setpoint_heat,
        setpoint_heat_f,
        setpoint_heat_c,
        setpoint_cool,
        setpoint_cool_f,
        setpoint_cool_c,
        setpoint_single_f,
        setpoint_single_c,
        message,
        hvac_mode,
        fan_mode,
        hold_mode,
        hvac_state,
        fan_state,
        buttons_locked,
        calibration,
        using_remote_sensor,
        humidity,
        humidity_mode,
        humidity_state,
        setpoint_humidity_deadband,
        setpoint_humidify,
        setpoint_dehumidify,
        outdoor_temperature_f,
        outdoor_temperature_c,
        preset,
        vacation_mode,
        vacation_heat_setpoint,
        vacation_heat_setpoint_f,
        vacation_heat_setpoint_c,
        vacation_cool_setpoint,
        vacation_cool_setpoint_f,
        vacation_cool_setpoint_c,
        in_drlc_event
    }

    /**
     * Applies each state tag to the thermostat as soon as its end tag arrives and notifies once
     * when the section closes; current_settings and thermostat_state both lead here.
     */
    private class StateParser extends BaseParser {
        @Override
        public void didEndParsing() {
            Thermostat thermostat = getThermostat();
            if (thermostat == null) {
                Ln.w(this.getClass().getName(), "No thermostat!");
                return;
            }
            thermostat.notifyDeviceUpdated();
        }

        @Override
        public void didEndTag(String name, XmlPullParser xpp) {
            try {
                if (_currentTextBuilder.toString().length() == 0) {
                    return; // something weird happened where we have no content.
                }
                Thermostat thermostat = getThermostat();
                if (thermostat == null) {
                    Ln.w(this.getClass().getName(), "No thermostat!");
                    return;
                }

                String valueString = _currentTextBuilder.toString();
                // Unknown names and unparsable numbers both end in the catch below, so one bad tag
                // is logged and the rest of the section still applies.
                switch (stateParseTag.valueOf(name)) {
                case scale:
                    // Only a leading c or C selects Celsius: "Celsius" gives Celsius, while "F",
                    // "fahrenheit" or any other text gives Fahrenheit.
                    if (valueString.length() > 0 && valueString.toLowerCase().charAt(0) == 'c')
                        thermostat.setTemperatureScale(Thermostat.Scale.celsius);
                    else
                        thermostat.setTemperatureScale(Thermostat.Scale.fahrenheit);
                    break;
                case current_temperature:
                    // Unsuffixed temperatures arrive in tenths of a degree, so "725" becomes 72.5;
                    // the _f and _c variants are passed unchanged.
                    thermostat.setCurrentTemperature(Double.parseDouble(valueString) / 10.0);
                    break;
                case current_temperature_f:
                    final double currentTemperatureF = Double.parseDouble(valueString);
                    thermostat.setCurrentTemperatureF(currentTemperatureF);
                    break;
                case current_temperature_c:
                    final double currentTemperatureC = Double.parseDouble(valueString);
                    thermostat.setCurrentTemperatureC(currentTemperatureC);
                    break;
                case setpoint_heat:
                    thermostat.setHeatSetPoint(Double.parseDouble(valueString)
                            / 10.0);
                    break;
                case setpoint_heat_f:
                    thermostat.setHeatSetPointF(Double.parseDouble(valueString));
                    break;
                case setpoint_heat_c:
                    thermostat.setHeatSetPointC(Double.parseDouble(valueString));
                    break;
                case setpoint_cool:
                    thermostat.setCoolSetPoint(Double.parseDouble(valueString)
                            / 10.0);
                    break;
                case setpoint_cool_f:
                    thermostat.setCoolSetPointF(Double.parseDouble(valueString));
                    break;
                case setpoint_cool_c:
                    thermostat.setCoolSetPointC(Double.parseDouble(valueString));
                    break;
                case setpoint_single_f:
                    thermostat.setSingleSetpointF(Double.parseDouble(valueString));
                    break;
                case setpoint_single_c:
                    thermostat.setSingleSetpointC(Double.parseDouble(valueString));
                    break;
                case message:
                    thermostat.setCurrentMessage(valueString);
                    break;
                case hvac_mode:
                    thermostat.setHvacMode(valueString);
                    break;
                case fan_mode:
                    thermostat.setFanMode(valueString);
                    break;
                case hold_mode:
                    thermostat.setHoldMode(valueString);
                    break;
                case hvac_state:
                    thermostat.setHvacState(valueString);
                    break;
                case fan_state:
                    thermostat.setFanState(valueString);
                    break;
                case humidity:
                    thermostat.setCurrentHumidity(Double.parseDouble(valueString));
                    break;
                case humidity_mode:
                    thermostat.setHumidifierMode(valueString);
                    break;
                case humidity_state:
                    thermostat.setHumidifierState(valueString);
                    break;
                case setpoint_humidity_deadband:
                    thermostat.setHumidifyDeadband(Double.parseDouble(valueString));
                    break;
                case setpoint_humidify:
                    thermostat.setHumidifySetpoint(Double.parseDouble(valueString));
                    break;
                case setpoint_dehumidify:
                    thermostat.setDehumidifySetpoint(Double.parseDouble(valueString));
                    break;
                case preset:
                    thermostat.setCurrentPreset(valueString);
                    break;
                case vacation_mode:
                    // Only "On", in any case, turns vacation mode on; every other text turns it
                    // off.
                    thermostat.setVacationMode(valueString.equalsIgnoreCase("On"));
                    break;
                case vacation_heat_setpoint:
                    thermostat.setVacationHeatSetPoint(Double.parseDouble(valueString) / 10.0);
                    break;
                case vacation_heat_setpoint_f:
                    thermostat.setVacationHeatSetPointF(Double.parseDouble(valueString));
                    break;
                case vacation_heat_setpoint_c:
                    thermostat.setVacationHeatSetPointC(Double.parseDouble(valueString));
                    break;
                case vacation_cool_setpoint:
                    thermostat.setVacationCoolSetPoint(Double.parseDouble(valueString) / 10.0);
                    break;
                case vacation_cool_setpoint_f:
                    thermostat.setVacationCoolSetPointF(Double.parseDouble(valueString));
                    break;    
                case vacation_cool_setpoint_c:
                    thermostat.setVacationCoolSetPointC(Double.parseDouble(valueString));
                    break;
                // buttons_locked, calibration, using_remote_sensor, outdoor_temperature_f,
                // outdoor_temperature_c and in_drlc_event pass valueOf but reach this default and
                // change nothing.
                default:
                    break;
                }
            } catch (Exception e) {
                Ln.d(this.getClass().getName(),
                     "Received unsupported tag from Director: '%s'", name);
            }
        }
    }

    /**
     * Setup tag names; SetupParser flags each of them for text and acts on most of them at the end
     * tag.
     */
    enum setupParseTag {
        hvac_modes,
        fan_modes,
        hold_modes,
        hvac_states,
        fan_states,
        can_heat,
        can_cool,
        can_lock_buttons,
        can_calibrate,
        can_change_scale,
        has_temperature,
        has_remote_sensor,
        has_vacation_mode,
        has_outdoor_temperature,
        has_connection_status,
        has_humidity,
        can_humidify,
        can_dehumidify,
        humidity_modes,
        humidity_states,
        can_preset,
        can_preset_schedule,
        preset,
        preset_names,
        preset_fields,
        has_extras,
        has_single_setpoint,
        is_connected,
        current_temperature_res_f,
        current_temperature_resolution_f,
        current_temperature_res_c,
        current_temperature_resolution_c,
        setpoint_heat_min_f,
        setpoint_heat_min_c,
        setpoint_heat_max_f,
        setpoint_heat_max_c,
        setpoint_heat_resolution_f,
        setpoint_heat_resolution_c,
        setpoint_heatcool_deadband_f,
        setpoint_heatcool_deadband_c,
        setpoint_cool_min_f,
        setpoint_cool_min_c,
        setpoint_cool_max_f,
        setpoint_cool_max_c,
        setpoint_cool_resolution_f,
        setpoint_cool_resolution_c,
        setpoint_single_min_f,
        setpoint_single_min_c,
        setpoint_single_max_f,
        setpoint_single_max_c,
        setpoint_single_resolution_f,
        setpoint_single_resolution_c,
        setpoint_humidify_min,
        setpoint_humidify_max,
        setpoint_humidify_resolution,
        setpoint_dehumidify_min,
        setpoint_dehumidify_max,
        setpoint_dehumidify_resolution,
        outdoor_temperature_res_f,
        outdoor_temperature_res_c,
        schedule_entries_per_day,
        modelist,
        fanlist,
        heat_setpoint_min,
        heat_setpoint_max,
        cool_setpoint_min,
        cool_setpoint_max            
    }

    /**
     * Reads capabilities, mode lists and setpoint limits from tag text. A nested preset_fields
     * block goes to its own PresetsFieldsParser, because while this handler is current the outer
     * parser forwards preset_fields to it instead of switching sections, and the end tag's map
     * entry is a different instance.
     */
    private class SetupParser extends BaseParser {
        /**
         * Non-null only between the start and end of a nested preset_fields block; while it is
         * set, every tag is passed to it.
         */
        private PresetsFieldsParser presetsFieldsParser = null;

        @Override
        public void didEndTag(String name, XmlPullParser xpp) {
            // Declared outside the try so both catches can include it in their logs.
            String valueString = "";
            if (presetsFieldsParser != null) {
                if (name.contentEquals(setupParseTag.preset_fields.toString())
                        ) {
                    // This is BaseParser's empty default, since the fields were already passed to
                    // the thermostat at each field end tag.
                    presetsFieldsParser.didEndParsing();
                    presetsFieldsParser = null;
                } else {
                    presetsFieldsParser.didEndTag(name, xpp);
                }
            } else {
                try {
                    Thermostat thermostat = getThermostat();
                    if (thermostat == null) {
                        Ln.w(this.getClass().getName(), "No thermostat!");
                        return;
                    }
        
                    // No empty-text check here: Boolean.parseBoolean("") gives false, and empty
                    // text for a number fails in parseDouble or parseInt and is logged with its
                    // text by the first catch.
                    valueString = _currentTextBuilder.toString();
                    switch (setupParseTag.valueOf(name)) {
                    // hvac_modes and modelist, like fan_modes and fanlist, are two names that fill
                    // the same list.
                    case hvac_modes:
                    case modelist:
                        thermostat.updateHVACModes(valueString);
                        break;
                    case fan_modes:
                    case fanlist:
                        thermostat.updateFanModes(valueString);
                        break;
                    case hold_modes:
                        thermostat.updateHoldModes(valueString);
                        break;
                    case hvac_states:
                        thermostat.updateHVACStates(valueString);
                        break;
                    case fan_states:
                        thermostat.updateFanStates(valueString);
                        break;
                    case has_single_setpoint:
                        thermostat.setHasSingleSetpoint(Boolean.parseBoolean(valueString));
                        break;
                    case can_lock_buttons:
                        thermostat.setCanLockButtons(Boolean.parseBoolean(valueString));
                        break;
                    case can_calibrate:
                        thermostat.setCanCalibrate(Boolean.parseBoolean(valueString));
                        break;
                    case has_remote_sensor:
                        thermostat.setHasRemoteSensor(Boolean.parseBoolean(valueString));
                        break;
                    case has_vacation_mode:
                        thermostat.setHasVacationMode(Boolean.parseBoolean(valueString));
                        break;
                    case has_outdoor_temperature:
                        thermostat.setHasOutdoorTemperature(Boolean.parseBoolean(valueString));
                        break;
                    case has_connection_status:
                        thermostat.setHasConnectionStatus(Boolean.parseBoolean(valueString));
                        break;
                    case has_humidity:
                        thermostat.setHasHumidity(Boolean.parseBoolean(valueString));
                        break;
                    case can_humidify:
                        thermostat.setCanHumidify(Boolean.parseBoolean(valueString));
                        break;
                    case can_dehumidify:
                        thermostat.setCanDehumidify(Boolean.parseBoolean(valueString));
                        break;
                    case humidity_modes:
                        thermostat.updateHumidifierModes(valueString);
                        break;
                    case humidity_states:
                        thermostat.updateHumidifierStates(valueString);
                        break;
                    case setpoint_humidify_min:
                        thermostat.setMinHumidifySetpoint(Double.parseDouble(valueString));
                        break;
                    case setpoint_humidify_max:
                        thermostat.setMaxHumidifySetpoint(Double.parseDouble(valueString));
                        break;
                    case setpoint_humidify_resolution:
                        thermostat.setHumidifyRes(Double.parseDouble(valueString));
                        break;
                    case setpoint_dehumidify_min:
                        thermostat.setMinDehumidifySetpoint(Double.parseDouble(valueString));
                        break;
                    case setpoint_dehumidify_max:
                        thermostat.setMaxDehumidifySetpoint(Double.parseDouble(valueString));
                        break;
                    case setpoint_dehumidify_resolution:
                        thermostat.setDehumidifyRes(Double.parseDouble(valueString));
                        break;
                    case can_preset:
                        thermostat.setCanPreset(Boolean.parseBoolean(valueString));
                        break;
                    case can_preset_schedule:
                        thermostat.setCanPresetSchedule(Boolean.parseBoolean(valueString));
                        break;
                    case preset:
                        thermostat.setCurrentPreset(valueString);
                        break;
                    case preset_names:
                        thermostat.updatePresetList(valueString);
                        break;
                    case has_extras:
                        thermostat.setHasExtras(Boolean.parseBoolean(valueString));
                        break;
                    case is_connected:
                        thermostat.setIsConnected(Boolean.parseBoolean(valueString));
                        break;
                    case current_temperature_res_f:
                    case current_temperature_resolution_f:
                        thermostat.setCurrentTemperatureResF(Double.parseDouble(valueString));
                        break;
                    case current_temperature_res_c:
                    case current_temperature_resolution_c:
                        thermostat.setCurrentTemperatureResC(Double.parseDouble(valueString));
                        break;
                    case setpoint_heat_min_f:
                        thermostat.setMinHeatSetpointF(Double.parseDouble(valueString));
                        break;
                    case setpoint_heat_min_c:
                        thermostat.setMinHeatSetpointC(Double.parseDouble(valueString));
                        break;
                    case setpoint_heat_max_f:
                        thermostat.setMaxHeatSetpointF(Double.parseDouble(valueString));
                        break;
                    case setpoint_heat_max_c:
                        thermostat.setMaxHeatSetpointC(Double.parseDouble(valueString));
                        break;
                    case setpoint_heat_resolution_f:
                        thermostat.setHeatSetpointResF(Double.parseDouble(valueString));
                        break;
                    case setpoint_heat_resolution_c:
                        thermostat.setHeatSetpointResC(Double.parseDouble(valueString));
                        break;
                    case setpoint_heatcool_deadband_f:
                        thermostat.setSetpointDeadbandF(Double.parseDouble(valueString));
                        break;
                    case setpoint_heatcool_deadband_c:
                        thermostat.setSetpointDeadbandC(Double.parseDouble(valueString));
                        break;
                    case setpoint_cool_min_f:
                        thermostat.setMinCoolSetpointF(Double.parseDouble(valueString));
                        break;
                    case setpoint_cool_min_c:
                        thermostat.setMinCoolSetpointC(Double.parseDouble(valueString));
                        break;
                    case setpoint_cool_max_f:
                        thermostat.setMaxCoolSetpointF(Double.parseDouble(valueString));
                        break;
                    case setpoint_cool_max_c:
                        thermostat.setMaxCoolSetpointC(Double.parseDouble(valueString));
                        break;
                    case setpoint_cool_resolution_f:
                        thermostat.setCoolSetpointResF(Double.parseDouble(valueString));
                        break;
                    case setpoint_cool_resolution_c:
                        thermostat.setCoolSetpointResC(Double.parseDouble(valueString));
                        break;
                    case setpoint_single_min_f:
                        thermostat.setMinSingleSetpointF(Double.parseDouble(valueString));
                        break;
                    case setpoint_single_min_c:
                        thermostat.setMinSingleSetpointC(Double.parseDouble(valueString));
                        break;
                    case setpoint_single_max_f:
                        thermostat.setMaxSingleSetpointF(Double.parseDouble(valueString));
                        break;
                    case setpoint_single_max_c:
                        thermostat.setMaxSingleSetpointC(Double.parseDouble(valueString));
                        break;
                    case setpoint_single_resolution_f:
                        thermostat.setSingleSetpointResF(Double.parseDouble(valueString));
                        break;
                    case setpoint_single_resolution_c:
                        thermostat.setSingleSetpointResC(Double.parseDouble(valueString));
                        break;
                    case outdoor_temperature_res_f:
                        thermostat.setOutdoorTemperatureResF(Double.parseDouble(valueString));
                        break;
                    case outdoor_temperature_res_c:
                        thermostat.setOutdoorTemperatureResC(Double.parseDouble(valueString));
                        break;
                    case schedule_entries_per_day:
                        thermostat.setScheduleEntriesPerDay(Integer.parseInt(valueString));
                        break;
                    // Names such as can_heat, can_cool, can_change_scale, has_temperature and the
                    // heat_ and cool_setpoint_min or max names are listed in the enum but change
                    // nothing here.
                    default:
                        break;
                    }
        
                } catch (NumberFormatException e) {
                    // This catch must come before the Exception one: NumberFormatException is a
                    // subclass of Exception, and Java rejects a catch whose type an earlier catch
                    // already covers.
                    Ln.d(this.getClass().getName(),
                         "Received unsupported number from Director for the tag: '%s' and string: " +
                         "'%s'", name, valueString);
                } catch (Exception e) {
                    Ln.d(this.getClass().getName(),
                        "Received unsupported tag from Director: '%s' and string: '%s'",
                        name, valueString);
                }
            }
        }

        /**
         * Every tag named in setupParseTag other than preset_fields is flagged for text; an
         * unknown name throws in valueOf before the flag is set and is only logged.
         */
        @Override
        public void didStartTag(String name, XmlPullParser xpp) {
            if (presetsFieldsParser != null) {
                presetsFieldsParser.didStartTag(name, xpp);
            } else {
                try {
                    switch (setupParseTag.valueOf( name)) {
                    case preset_fields:
                        // A fresh instance, separate from the one in mParserMap for top-level
                        // preset_fields sections; its didStartParsing clears the thermostat's
                        // preset fields first.
                        presetsFieldsParser = new PresetsFieldsParser();
                        presetsFieldsParser.didStartParsing();
                        break;
                    default:
                        setParseCurrentTag(true);
                        break;
                    }
                } catch (Exception e) {
                    Ln.d(this.getClass().getName(),
                         "Received unsupported tag from Director: '%s'", name);
                }
            }
        }
    }

    /**
     * Hooks a section handler may override: didStartParsing and didEndParsing bracket a section,
     * and the tag hooks see every nested tag. The default start hook flags each tag with
     * setParseCurrentTag(true), which the handlers pair with reading _currentTextBuilder in
     * didEndTag.
     */
    private abstract class BaseParser {
        public void didStartParsing() { }
        public void didEndParsing() { }
        public void didStartTag(String name, XmlPullParser xpp) {
            setParseCurrentTag(true);
        }
        public void didEndTag(String name, XmlPullParser xpp) { }
    }

    /**
     * Reads id and value from the field tag the pull parser is on, matching attribute names
     * without regard to case. An entry is stored only if both are non-empty, and a repeated id
     * overwrites the earlier value.
     */
    private void parsePresetValueItem(XmlPullParser xpp, HashMap<String, String> out) {
        String id = "";
        String val = "";
        try {
            // A null namespace is not checked. If the parser is not on a field start tag, require
            // throws before any attribute is read, the exception is swallowed, and with id and
            // value still empty nothing is stored.
            xpp.require(XmlPullParser.START_TAG, null, "field");
            int attributeCount = xpp.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                String attrName = xpp.getAttributeName(i);
                String attrVal = xpp.getAttributeValue(i);
                if (attrName.equalsIgnoreCase("id")) {
                    id = attrVal;
                } else if (attrName.equalsIgnoreCase("value")) {
                    val = attrVal;
                }
            }
        } catch (XmlPullParserException e) {

        } catch (IOException e) {

        }

        if (id.length() > 0 && val.length() > 0) {
            out.put(id, val);
        }
    }

    /*
     * The preset_fields attribute of a preset holds an xml fragment of
     * <field id="..." value="..." /> entries, collected here into a map of id to value.
     */
    private void parsePresetValues(String valueString, HashMap<String, String> out) {
        // Returns with out unchanged for null or empty text or for a null map.
        if (valueString == null || valueString.length() <= 0 || out == null) {
            return;
        }
        try {
            // A separate parser reads the fragment, so the parser that drives the response keeps
            // its position.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(valueString));
            int event = xpp.getEventType();
            // Walks every event to the end of the fragment; only field start tags matter, wherever
            // they sit. Example: <field id="a" value="1"/> adds a=1 to out.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = xpp.getName();
                    if (XmlParserUtils.isCorrectTag("field", name)) {
                        parsePresetValueItem(xpp, out);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.TEXT:
                    break;
                }
                // next() can throw on malformed markup; the catches below end the walk quietly,
                // and entries already stored stay in out.
                event = xpp.next();
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Resolves the device lazily from the project, using the device id of the
     * GetThermostatInfoCommand that made this request. The result is cached only when it is a
     * Thermostat, so a missing project or device gives null now and is looked up again on the next
     * call. Handlers call this before writing and skip their work when it returns null.
     */
    protected Thermostat getThermostat() {
        if (mThermostat == null) {
            Project project = _director.getProject();
            if (project != null) {
                GetThermostatInfoCommand command = (GetThermostatInfoCommand)_requestCommand;
                DirectorDevice device =
                        (DirectorDevice) project.deviceWithID(command.getDeviceID(), false, null);
                if (device != null && device instanceof Thermostat) {
                    mThermostat = (Thermostat)device;
                }
            }
        }
        return mThermostat;
    }

    /**
     * Sets the cache so getThermostat skips the project lookup; passing null brings the lookup
     * back.
     */
    public void setThermostat (Thermostat thermostat) {
        mThermostat = thermostat;
    }

    /**
     * An end tag whose name maps to the current handler instance closes the section with
     * didEndParsing; other end tags go to that handler. With no section open, a name absent from
     * the map also compares equal, because both sides are null, and only leaves mCurrentParser
     * null.
     */
    @Override
    public void didEndTag(String name, XmlPullParser xpp) {
        if (mParserMap.get(name) == mCurrentParser) {
            if (mCurrentParser != null) {
                mCurrentParser.didEndParsing();
            }
            mCurrentParser = null;
        } else if (mCurrentParser != null) {
            mCurrentParser.didEndTag(name, xpp);
        }
        super.didEndTag(name, xpp);
    }

    /**
     * Inside a section, tags go to the current handler, except hold_until, which always starts
     * HoldUntilParser; the section it interrupts is replaced without its didEndParsing. Outside a
     * section, a name missing from the map leaves mCurrentParser null, so each nested tag is
     * looked up in the map in turn.
     */
    @Override
    public void didStartTag(String name, XmlPullParser xpp) {
        super.didStartTag(name, xpp);

        if (mCurrentParser != null && !name.equals(HOLD_UNTIL)) {
            mCurrentParser.didStartTag(name, xpp);
        } else {
            mCurrentParser = mParserMap.get(name);
            if (mCurrentParser != null) {
                mCurrentParser.didStartParsing();
            }
        }
    }
}

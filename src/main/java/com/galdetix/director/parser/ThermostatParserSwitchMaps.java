/*
 * Builds nine int arrays, once when the class is first used, that turn each tag enum constant of
 * ThermostatParser into a fixed case number. Each array is sized by its enum's values().length and
 * indexed by a constant's ordinal(). A switch on array[tag.ordinal()] therefore picks a case
 * number that does not change if the enum's declaration order changes. The constants listed here
 * receive 1, 2, 3 and so on in the order written, and any constant not listed keeps Java's default
 * of 0. Each store sits in its own try, so a constant missing from the enum at runtime leaves only
 * its own slot at 0 and does not stop the others from being filled.
 */
package com.galdetix.director.parser;

// Maps the ordinals of ThermostatParser's tag enums to their case indices in the parser's switch statements.
class ThermostatParserSwitchMaps {
    /**
     * This array is created in its field initializer, which Java runs before the static block
     * below because it comes first in the text, so it already exists when the block writes into
     * it. Its length follows the enum, not the seven entries set here, so every ordinal of the
     * enum is a valid index.
     */
    static final int[] legacySettingsParseTagMap = new int[ThermostatParser.legacySettingsParseTag.values().length];
    /**
     * These eight are blank finals, so the static block must assign each exactly once. That is why
     * each one is created with new just before its own entries are written, and why none of them
     * can be read until that point.
     */
    static final int[] extrasSetupParseTagMap;
    static final int[] eventsParseTagMap;
    static final int[] presetFieldTypeParseTagMap;
    static final int[] presetFieldsParseTagMap;
    static final int[] presetsParseTagMap;
    static final int[] holdUntilParseTagMap;
    static final int[] stateParseTagMap;
    static final int[] setupParseTagMap;

    static {
        // The JVM runs this block once, on the first active use of the class, and other threads
        // that touch the class wait until it finishes. Naming a constant resolves it as a field of
        // the enum class, and if that field is absent at runtime the JVM throws NoSuchFieldError.
        // The empty catch absorbs that error, so the slot stays 0 and the next try still runs.
        try {
            // Example: if hvacmode were declared third (ordinal 2), slot 2 would hold 1, and a
            // switch on legacySettingsParseTagMap[tag.ordinal()] would reach case 1 wherever
            // hvacmode is declared.
            legacySettingsParseTagMap[ThermostatParser.legacySettingsParseTag.hvacmode.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            legacySettingsParseTagMap[ThermostatParser.legacySettingsParseTag.fanmode.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            legacySettingsParseTagMap[ThermostatParser.legacySettingsParseTag.holdmode.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            legacySettingsParseTagMap[ThermostatParser.legacySettingsParseTag.fanstate.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            legacySettingsParseTagMap[ThermostatParser.legacySettingsParseTag.hvacstate.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            legacySettingsParseTagMap[ThermostatParser.legacySettingsParseTag.fanlist.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            // modelist gets 7, the last number used for this enum, so any further constants of
            // legacySettingsParseTag read 0 from this array.
            legacySettingsParseTagMap[ThermostatParser.legacySettingsParseTag.modelist.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        // The numbering restarts at 1 for each enum, so the same case number in two maps stands
        // for unrelated constants. For example, item is 6 here but 2 in presetFieldsParseTagMap.
        extrasSetupParseTagMap = new int[ThermostatParser.extrasSetupParseTag.values().length];
        try {
            extrasSetupParseTagMap[ThermostatParser.extrasSetupParseTag.section.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            extrasSetupParseTagMap[ThermostatParser.extrasSetupParseTag.object.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            extrasSetupParseTagMap[ThermostatParser.extrasSetupParseTag.extraparameters.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            extrasSetupParseTagMap[ThermostatParser.extrasSetupParseTag.param.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            extrasSetupParseTagMap[ThermostatParser.extrasSetupParseTag.list.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            extrasSetupParseTagMap[ThermostatParser.extrasSetupParseTag.item.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            extrasSetupParseTagMap[ThermostatParser.extrasSetupParseTag.buttontext.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            // extra takes 8, after buttontext's 7, so this map holds eight nonzero entries
            // numbered 1 through 8.
            extrasSetupParseTagMap[ThermostatParser.extrasSetupParseTag.extra.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        // Only event is mapped, to 1, so any other ordinal this enum may have reads 0 from the
        // array.
        eventsParseTagMap = new int[ThermostatParser.eventsParseTag.values().length];
        try {
            eventsParseTagMap[ThermostatParser.eventsParseTag.event.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // number, doublenumber and list map to 1, 2 and 3. The constant list here belongs to
        // presetFieldTypeParseTag and is separate from the list in extrasSetupParseTag, which maps
        // to 5 in its own array.
        presetFieldTypeParseTagMap = new int[ThermostatParser.presetFieldTypeParseTag.values().length];
        try {
            presetFieldTypeParseTagMap[ThermostatParser.presetFieldTypeParseTag.number.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            presetFieldTypeParseTagMap[ThermostatParser.presetFieldTypeParseTag.doublenumber.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            presetFieldTypeParseTagMap[ThermostatParser.presetFieldTypeParseTag.list.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // field and item become cases 1 and 2, and every other slot of this array stays 0.
        presetFieldsParseTagMap = new int[ThermostatParser.presetFieldsParseTag.values().length];
        try {
            presetFieldsParseTagMap[ThermostatParser.presetFieldsParseTag.field.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            presetFieldsParseTagMap[ThermostatParser.presetFieldsParseTag.item.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // preset is 3 here, 30 in stateParseTagMap and 22 in setupParseTagMap. Each enum's ordinal
        // indexes only its own array, so these values never clash.
        presetsParseTagMap = new int[ThermostatParser.presetsParseTag.values().length];
        try {
            presetsParseTagMap[ThermostatParser.presetsParseTag.preset_schedule_preset_names.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            presetsParseTagMap[ThermostatParser.presetsParseTag.preset_schedule_current_preset.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            presetsParseTagMap[ThermostatParser.presetsParseTag.preset.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // The six entries from year through second get 1 through 6 in the order listed, whatever
        // order holdUntilParseTag declares them in.
        holdUntilParseTagMap = new int[ThermostatParser.holdUntilParseTag.values().length];
        try {
            holdUntilParseTagMap[ThermostatParser.holdUntilParseTag.year.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            holdUntilParseTagMap[ThermostatParser.holdUntilParseTag.month.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            holdUntilParseTagMap[ThermostatParser.holdUntilParseTag.day.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            holdUntilParseTagMap[ThermostatParser.holdUntilParseTag.hour.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            holdUntilParseTagMap[ThermostatParser.holdUntilParseTag.minute.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            holdUntilParseTagMap[ThermostatParser.holdUntilParseTag.second.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        // stateParseTagMap uses the consecutive numbers 1 through 38. A new case would need a
        // number not yet used here, such as 39, plus a matching store in its own try.
        stateParseTagMap = new int[ThermostatParser.stateParseTag.values().length];
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.scale.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.current_temperature.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // current_temperature, current_temperature_f and current_temperature_c are three
            // separate constants with cases 2, 3 and 4. None of them shares a slot or a case
            // number with another.
            stateParseTagMap[ThermostatParser.stateParseTag.current_temperature_f.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.current_temperature_c.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_heat.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_heat_f.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_heat_c.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_cool.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_cool_f.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_cool_c.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_single_f.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_single_c.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            // message is case 13 and sits between the setpoint entries and the mode entries. Its
            // number comes only from its position in this list, not from its ordinal.
            stateParseTagMap[ThermostatParser.stateParseTag.message.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.hvac_mode.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.fan_mode.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.hold_mode.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.hvac_state.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.fan_state.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.buttons_locked.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.calibration.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.using_remote_sensor.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.humidity.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.humidity_mode.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.humidity_state.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_humidity_deadband.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_humidify.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.setpoint_dehumidify.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.outdoor_temperature_f.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.outdoor_temperature_c.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            // preset is case 30 in this map. Its ordinal is that of stateParseTag.preset, so it
            // cannot overwrite the preset entries of the other enums.
            stateParseTagMap[ThermostatParser.stateParseTag.preset.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.vacation_mode.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.vacation_heat_setpoint.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.vacation_heat_setpoint_f.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.vacation_heat_setpoint_c.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.vacation_cool_setpoint.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.vacation_cool_setpoint_f.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            stateParseTagMap[ThermostatParser.stateParseTag.vacation_cool_setpoint_c.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            // in_drlc_event closes this map with 38, matching the count of stores made into
            // stateParseTagMap.
            stateParseTagMap[ThermostatParser.stateParseTag.in_drlc_event.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        // setupParseTagMap takes the largest set, 59 stores numbered 1 through 59, and is the last
        // array built in this block.
        setupParseTagMap = new int[ThermostatParser.setupParseTag.values().length];
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.preset_fields.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // modelist and fanlist also appear in legacySettingsParseTag, as 7 and 6. Here they
            // are 2 and 4 because each name is a constant of a different enum with its own ordinal
            // and its own array.
            setupParseTagMap[ThermostatParser.setupParseTag.modelist.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.hvac_modes.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.fanlist.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.fan_modes.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.hold_modes.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.hvac_states.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.fan_states.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.can_lock_buttons.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.can_calibrate.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.has_remote_sensor.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.has_vacation_mode.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.has_outdoor_temperature.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.has_connection_status.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.has_humidity.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.can_humidify.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.can_dehumidify.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.humidity_modes.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.humidity_states.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.can_preset.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.can_preset_schedule.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.preset.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.preset_names.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            // has_extras gets 24. Like every entry, it reads 0 instead if that constant cannot be
            // resolved when the class is set up.
            setupParseTagMap[ThermostatParser.setupParseTag.has_extras.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.has_single_setpoint.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.is_connected.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.current_temperature_res_f.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        // current_temperature_res_f and current_temperature_resolution_f are distinct constants
        // with cases 27 and 28. The same split holds for the _c pair at 29 and 30.
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.current_temperature_resolution_f.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.current_temperature_res_c.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.current_temperature_resolution_c.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_heat_min_f.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_heat_min_c.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_heat_max_f.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_heat_max_c.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_heat_resolution_f.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_heat_resolution_c.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
        try {
            // The deadband pair takes 37 and 38, between the heat resolution pair (35, 36) and the
            // cool minimum pair (39, 40).
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_heatcool_deadband_f.ordinal()] = 37;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_heatcool_deadband_c.ordinal()] = 38;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_cool_min_f.ordinal()] = 39;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_cool_min_c.ordinal()] = 40;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_cool_max_f.ordinal()] = 41;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_cool_max_c.ordinal()] = 42;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_cool_resolution_f.ordinal()] = 43;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_cool_resolution_c.ordinal()] = 44;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_single_min_f.ordinal()] = 45;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_single_min_c.ordinal()] = 46;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_single_max_f.ordinal()] = 47;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_single_max_c.ordinal()] = 48;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_single_resolution_f.ordinal()] = 49;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_single_resolution_c.ordinal()] = 50;
        } catch (NoSuchFieldError e) {}
        try {
            // The humidify and dehumidify limits, 51 through 56, carry no suffix, so each has a
            // single entry instead of a pair.
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_humidify_min.ordinal()] = 51;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_humidify_max.ordinal()] = 52;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_humidify_resolution.ordinal()] = 53;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_dehumidify_min.ordinal()] = 54;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_dehumidify_max.ordinal()] = 55;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.setpoint_dehumidify_resolution.ordinal()] = 56;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.outdoor_temperature_res_f.ordinal()] = 57;
        } catch (NoSuchFieldError e) {}
        try {
            setupParseTagMap[ThermostatParser.setupParseTag.outdoor_temperature_res_c.ordinal()] = 58;
        } catch (NoSuchFieldError e) {}
        try {
            // schedule_entries_per_day is the final entry, 59. Each ordinal is below
            // values().length, so no store here can go out of bounds. Only NoSuchFieldError is
            // caught, so any other throwable would escape this block and fail initialization of
            // the class.
            setupParseTagMap[ThermostatParser.setupParseTag.schedule_entries_per_day.ordinal()] = 59;
        } catch (NoSuchFieldError e) {}
    }
}

/*
 * Maps remote-control key commands to the string tags that name them, and back again. Each Command
 * constant carries one of the tag constants declared below. toString returns that tag, and
 * fromString searches values() in order for a matching tag, returning null when none matches. Many
 * keys come as a single pulse plus a start and stop pair. Several tags do not echo their constant
 * names, such as SELECT, DVR and the coloured buttons.
 */
package com.galdetix.android.ui.recycler.controller;

public class RoomKeyCommand
{
    /**
     * Declaration order fixes both ordinal() and the order in which fromString scans the
     * constants.
     */
    public enum Command
    {
        /**
         * The tags referenced here are compile-time constant strings, so their values are inlined
         * into the enum even though they are declared after it in the outer class.
         */
        COMMAND_PIP(RoomKeyCommand.COMMAND_PIP_TAG),
        COMMAND_MENU(RoomKeyCommand.COMMAND_MENU_TAG),
        COMMAND_MUTE_TOGGLE(RoomKeyCommand.COMMAND_MUTE_TOGGLE_TAG),
        COMMAND_MUTE_ON(RoomKeyCommand.COMMAND_MUTE_ON_TAG),
        COMMAND_MUTE_OFF(RoomKeyCommand.COMMAND_MUTE_OFF_TAG),
        /**
         * Volume, channel and aspect-ratio keys use a "PULSE_" prefix for the single step, while
         * page and navigation pulses use bare tags such as "PAGE_UP" and "UP".
         */
        COMMAND_VOLUME_UP_PULSE(RoomKeyCommand.COMMAND_VOLUME_UP_PULSE_TAG),
        COMMAND_VOLUME_UP_START(RoomKeyCommand.COMMAND_VOLUME_UP_START_TAG),
        COMMAND_VOLUME_UP_STOP(RoomKeyCommand.COMMAND_VOLUME_UP_STOP_TAG),
        COMMAND_VOLUME_DOWN_PULSE(RoomKeyCommand.COMMAND_VOLUME_DOWN_PULSE_TAG),
        COMMAND_VOLUME_DOWN_START(RoomKeyCommand.COMMAND_VOLUME_DOWN_START_TAG),
        COMMAND_VOLUME_DOWN_STOP(RoomKeyCommand.COMMAND_VOLUME_DOWN_STOP_TAG),
        COMMAND_PAGE_UP_PULSE(RoomKeyCommand.COMMAND_PAGE_UP_PULSE_TAG),
        COMMAND_PAGE_UP_START(RoomKeyCommand.COMMAND_PAGE_UP_START_TAG),
        COMMAND_PAGE_UP_STOP(RoomKeyCommand.COMMAND_PAGE_UP_STOP_TAG),
        COMMAND_PAGE_DOWN_PULSE(RoomKeyCommand.COMMAND_PAGE_DOWN_PULSE_TAG),
        COMMAND_PAGE_DOWN_START(RoomKeyCommand.COMMAND_PAGE_DOWN_START_TAG),
        COMMAND_PAGE_DOWN_STOP(RoomKeyCommand.COMMAND_PAGE_DOWN_STOP_TAG),
        COMMAND_CHANNEL_UP_PULSE(RoomKeyCommand.COMMAND_CHANNEL_UP_PULSE_TAG),
        COMMAND_CHANNEL_UP_START(RoomKeyCommand.COMMAND_CHANNEL_UP_START_TAG),
        COMMAND_CHANNEL_UP_STOP(RoomKeyCommand.COMMAND_CHANNEL_UP_STOP_TAG),
        COMMAND_CHANNEL_DOWN_PULSE(RoomKeyCommand.COMMAND_CHANNEL_DOWN_PULSE_TAG),
        COMMAND_CHANNEL_DOWN_START(RoomKeyCommand.COMMAND_CHANNEL_DOWN_START_TAG),
        COMMAND_CHANNEL_DOWN_STOP(RoomKeyCommand.COMMAND_CHANNEL_DOWN_STOP_TAG),
        COMMAND_GUIDE(RoomKeyCommand.COMMAND_GUIDE_TAG),
        /**
         * Selecting sends the tag "ENTER", so fromString("ENTER") returns COMMAND_SELECT, and
         * fromString("SELECT") returns null.
         */
        COMMAND_SELECT(RoomKeyCommand.COMMAND_SELECT_TAG),
        /**
         * Navigation pulses have the bare direction as their tag. fromString("UP") returns
         * COMMAND_NAVIGATE_UP_PULSE, and "START_UP" gives the start form.
         */
        COMMAND_NAVIGATE_UP_PULSE(RoomKeyCommand.COMMAND_NAVIGATE_UP_PULSE_TAG),
        COMMAND_NAVIGATE_UP_START(RoomKeyCommand.COMMAND_NAVIGATE_UP_START_TAG),
        COMMAND_NAVIGATE_UP_STOP(RoomKeyCommand.COMMAND_NAVIGATE_UP_STOP_TAG),
        COMMAND_NAVIGATE_DOWN_PULSE(RoomKeyCommand.COMMAND_NAVIGATE_DOWN_PULSE_TAG),
        COMMAND_NAVIGATE_DOWN_START(RoomKeyCommand.COMMAND_NAVIGATE_DOWN_START_TAG),
        COMMAND_NAVIGATE_DOWN_STOP(RoomKeyCommand.COMMAND_NAVIGATE_DOWN_STOP_TAG),
        COMMAND_NAVIGATE_RIGHT_PULSE(RoomKeyCommand.COMMAND_NAVIGATE_RIGHT_PULSE_TAG),
        COMMAND_NAVIGATE_RIGHT_START(RoomKeyCommand.COMMAND_NAVIGATE_RIGHT_START_TAG),
        COMMAND_NAVIGATE_RIGHT_STOP(RoomKeyCommand.COMMAND_NAVIGATE_RIGHT_STOP_TAG),
        COMMAND_NAVIGATE_LEFT_PULSE(RoomKeyCommand.COMMAND_NAVIGATE_LEFT_PULSE_TAG),
        COMMAND_NAVIGATE_LEFT_START(RoomKeyCommand.COMMAND_NAVIGATE_LEFT_START_TAG),
        COMMAND_NAVIGATE_LEFT_STOP(RoomKeyCommand.COMMAND_NAVIGATE_LEFT_STOP_TAG),
        COMMAND_RECALL(RoomKeyCommand.COMMAND_RECALL_TAG),
        COMMAND_INFO(RoomKeyCommand.COMMAND_INFO_TAG),
        COMMAND_CANCEL(RoomKeyCommand.COMMAND_CANCEL_TAG),
        COMMAND_BACK(RoomKeyCommand.COMMAND_BACK_TAG),
        /**
         * The DVR command uses the tag "PVR".
         */
        COMMAND_DVR(RoomKeyCommand.COMMAND_DVR_TAG),
        COMMAND_SKIP_BACK(RoomKeyCommand.COMMAND_SKIP_BACK_TAG),
        COMMAND_SKIP_FORWARD(RoomKeyCommand.COMMAND_SKIP_FORWARD_TAG),
        /**
         * Rewind and forward use "SCAN_REV" and "SCAN_FWD" for the pulse. The skip commands beside
         * them use "SKIP_REV" and "SKIP_FWD", which are different tags.
         */
        COMMAND_REWIND_PULSE(RoomKeyCommand.COMMAND_REWIND_PULSE_TAG),
        COMMAND_REWIND_START(RoomKeyCommand.COMMAND_REWIND_START_TAG),
        COMMAND_REWIND_STOP(RoomKeyCommand.COMMAND_REWIND_STOP_TAG),
        COMMAND_FORWARD_PULSE(RoomKeyCommand.COMMAND_FORWARD_PULSE_TAG),
        COMMAND_FORWARD_START(RoomKeyCommand.COMMAND_FORWARD_START_TAG),
        COMMAND_FORWARD_STOP(RoomKeyCommand.COMMAND_FORWARD_STOP_TAG),
        COMMAND_PAUSE(RoomKeyCommand.COMMAND_PAUSE_TAG),
        /**
         * The tag "STOP" matches only this constant. fromString uses whole-string equals, so it is
         * never confused with the "STOP_" forms such as "STOP_UP".
         */
        COMMAND_STOP(RoomKeyCommand.COMMAND_STOP_TAG),
        COMMAND_RECORD(RoomKeyCommand.COMMAND_RECORD_TAG),
        COMMAND_PLAY(RoomKeyCommand.COMMAND_PLAY_TAG),
        COMMAND_OPEN_CLOSE(RoomKeyCommand.COMMAND_OPEN_CLOSE_TAG),
        COMMAND_EJECT(RoomKeyCommand.COMMAND_EJECT_TAG),
        /**
         * Digit constants map to "NUMBER_" tags. For example, COMMAND_1 carries "NUMBER_1".
         */
        COMMAND_1(RoomKeyCommand.COMMAND_1_TAG),
        COMMAND_2(RoomKeyCommand.COMMAND_2_TAG),
        COMMAND_3(RoomKeyCommand.COMMAND_3_TAG),
        COMMAND_4(RoomKeyCommand.COMMAND_4_TAG),
        COMMAND_5(RoomKeyCommand.COMMAND_5_TAG),
        COMMAND_6(RoomKeyCommand.COMMAND_6_TAG),
        COMMAND_7(RoomKeyCommand.COMMAND_7_TAG),
        COMMAND_8(RoomKeyCommand.COMMAND_8_TAG),
        COMMAND_9(RoomKeyCommand.COMMAND_9_TAG),
        COMMAND_0(RoomKeyCommand.COMMAND_0_TAG),
        COMMAND_DASH(RoomKeyCommand.COMMAND_DASH_TAG),
        COMMAND_STAR(RoomKeyCommand.COMMAND_STAR_TAG),
        COMMAND_POUND(RoomKeyCommand.COMMAND_POUND_TAG),
        COMMAND_CONTROL4(RoomKeyCommand.COMMAND_CONTROL4_TAG),
        /**
         * The four coloured buttons carry the tags "PROGRAM_A" to "PROGRAM_D", in the order red,
         * green, yellow, blue.
         */
        COMMAND_RED_BUTTON(RoomKeyCommand.COMMAND_RED_BUTTON_TAG),
        COMMAND_GREEN_BUTTON(RoomKeyCommand.COMMAND_GREEN_BUTTON_TAG),
        COMMAND_YELLOW_BUTTON(RoomKeyCommand.COMMAND_YELLOW_BUTTON_TAG),
        COMMAND_BLUE_BUTTON(RoomKeyCommand.COMMAND_BLUE_BUTTON_TAG),
        COMMAND_TV_OFF(RoomKeyCommand.COMMAND_TV_OFF_TAG),
        COMMAND_ORDER(RoomKeyCommand.COMMAND_ORDER_TAG),
        COMMAND_CLOSED_CAPTIONED(RoomKeyCommand.COMMAND_CLOSED_CAPTIONED_TAG),
        COMMAND_EXIT(RoomKeyCommand.COMMAND_EXIT_TAG),
        COMMAND_FUNCTION(RoomKeyCommand.COMMAND_FUNCTION_TAG),
        COMMAND_POWER(RoomKeyCommand.COMMAND_POWER_TAG),
        COMMAND_TV_VIDEO(RoomKeyCommand.COMMAND_TV_VIDEO_TAG),
        /**
         * Aspect ratio follows the volume pattern of a pulse plus a start and stop pair.
         */
        COMMAND_ASPECT_RATIO_PULSE(RoomKeyCommand.COMMAND_ASPECT_RATIO_PULSE_TAG),
        COMMAND_ASPECT_RATIO_START(RoomKeyCommand.COMMAND_ASPECT_RATIO_START_TAG),
        COMMAND_ASPECT_RATIO_STOP(RoomKeyCommand.COMMAND_ASPECT_RATIO_STOP_TAG),
        COMMAND_ROOM_OFF(RoomKeyCommand.COMMAND_ROOM_OFF_TAG),
        COMMAND_ON(RoomKeyCommand.COMMAND_ON_TAG),
        /**
         * The last constant ends with a semicolon because fields and methods follow inside the
         * enum.
         */
        COMMAND_OFF(RoomKeyCommand.COMMAND_OFF_TAG);

        /**
         * Holds the tag text. It is set once in the constructor and is the only value toString and
         * fromString compare against.
         */
        private String commandTag;

        private Command(final String cmd)
        {
            commandTag = cmd;
        }

        /**
         * Returns the tag instead of the constant name, so logging or concatenating COMMAND_SELECT
         * shows "ENTER". name() and valueOf still work on the declared constant names.
         */
        @Override
        public String toString()
        {
            return commandTag;
        }

        /**
         * The match is exact and case-sensitive: "enter" returns null. A null argument also
         * returns null, because equals(null) is false for every tag. Each lookup walks a fresh
         * copy of values(), so its cost grows with the number of constants.
         */
        public static Command fromString(final String command)
        {
            for (final Command c : Command.values())
            {
                // The first constant with an equal tag wins. All current tags are distinct, but if
                // a new constant repeated a tag, the later constant could never be returned.
                if (c.toString().equals(command))
                {
                    return c;
                }
            }
            // null means "unknown tag", so callers must check for it before using the result.
            return null;
        }
    }

    /**
     * Each tag constant is public, so other code can compare raw tag strings without going through
     * the enum.
     */
    public static final String COMMAND_PIP_TAG = "PIP";
    public static final String COMMAND_MENU_TAG = "MENU";
    public static final String COMMAND_MUTE_TOGGLE_TAG = "MUTE_TOGGLE";
    public static final String COMMAND_MUTE_ON_TAG = "MUTE_ON";
    public static final String COMMAND_MUTE_OFF_TAG = "MUTE_OFF";
    /**
     * The volume tags put the action first, as in "PULSE_VOL_UP" and "START_VOL_UP", which is the
     * reverse of the constant names.
     */
    public static final String COMMAND_VOLUME_UP_PULSE_TAG = "PULSE_VOL_UP";
    public static final String COMMAND_VOLUME_UP_START_TAG = "START_VOL_UP";
    public static final String COMMAND_VOLUME_UP_STOP_TAG = "STOP_VOL_UP";
    public static final String COMMAND_VOLUME_DOWN_PULSE_TAG = "PULSE_VOL_DOWN";
    public static final String COMMAND_VOLUME_DOWN_START_TAG = "START_VOL_DOWN";
    public static final String COMMAND_VOLUME_DOWN_STOP_TAG = "STOP_VOL_DOWN";
    /**
     * The page pulse tags have no "PULSE_" prefix, unlike the volume and channel tags.
     */
    public static final String COMMAND_PAGE_UP_PULSE_TAG = "PAGE_UP";
    public static final String COMMAND_PAGE_UP_START_TAG = "START_PAGE_UP";
    public static final String COMMAND_PAGE_UP_STOP_TAG = "STOP_PAGE_UP";
    public static final String COMMAND_PAGE_DOWN_PULSE_TAG = "PAGE_DOWN";
    public static final String COMMAND_PAGE_DOWN_START_TAG = "START_PAGE_DOWN";
    public static final String COMMAND_PAGE_DOWN_STOP_TAG = "STOP_PAGE_DOWN";
    /**
     * Channel tags shorten "CHANNEL" to "CH".
     */
    public static final String COMMAND_CHANNEL_UP_PULSE_TAG = "PULSE_CH_UP";
    public static final String COMMAND_CHANNEL_UP_START_TAG = "START_CH_UP";
    public static final String COMMAND_CHANNEL_UP_STOP_TAG = "STOP_CH_UP";
    public static final String COMMAND_CHANNEL_DOWN_PULSE_TAG = "PULSE_CH_DOWN";
    public static final String COMMAND_CHANNEL_DOWN_START_TAG = "START_CH_DOWN";
    public static final String COMMAND_CHANNEL_DOWN_STOP_TAG = "STOP_CH_DOWN";
    public static final String COMMAND_GUIDE_TAG = "GUIDE";
    /**
     * The select command's tag is "ENTER", not "SELECT".
     */
    public static final String COMMAND_SELECT_TAG = "ENTER";
    /**
     * The navigation pulse tags are just the direction, with "START_" and "STOP_" prefixes for the
     * held forms.
     */
    public static final String COMMAND_NAVIGATE_UP_PULSE_TAG = "UP";
    public static final String COMMAND_NAVIGATE_UP_START_TAG = "START_UP";
    public static final String COMMAND_NAVIGATE_UP_STOP_TAG = "STOP_UP";
    public static final String COMMAND_NAVIGATE_DOWN_PULSE_TAG = "DOWN";
    public static final String COMMAND_NAVIGATE_DOWN_START_TAG = "START_DOWN";
    public static final String COMMAND_NAVIGATE_DOWN_STOP_TAG = "STOP_DOWN";
    public static final String COMMAND_NAVIGATE_RIGHT_PULSE_TAG = "RIGHT";
    public static final String COMMAND_NAVIGATE_RIGHT_START_TAG = "START_RIGHT";
    public static final String COMMAND_NAVIGATE_RIGHT_STOP_TAG = "STOP_RIGHT";
    public static final String COMMAND_NAVIGATE_LEFT_PULSE_TAG = "LEFT";
    public static final String COMMAND_NAVIGATE_LEFT_START_TAG = "START_LEFT";
    public static final String COMMAND_NAVIGATE_LEFT_STOP_TAG = "STOP_LEFT";
    public static final String COMMAND_RECALL_TAG = "RECALL";
    public static final String COMMAND_INFO_TAG = "INFO";
    public static final String COMMAND_CANCEL_TAG = "CANCEL";
    public static final String COMMAND_BACK_TAG = "BACK";
    /**
     * The DVR command's tag is "PVR".
     */
    public static final String COMMAND_DVR_TAG = "PVR";
    public static final String COMMAND_SKIP_BACK_TAG = "SKIP_REV";
    public static final String COMMAND_SKIP_FORWARD_TAG = "SKIP_FWD";
    /**
     * Rewind and forward use "SCAN_" tags with a "REV" or "FWD" suffix.
     */
    public static final String COMMAND_REWIND_PULSE_TAG = "SCAN_REV";
    public static final String COMMAND_REWIND_START_TAG = "START_SCAN_REV";
    public static final String COMMAND_REWIND_STOP_TAG = "STOP_SCAN_REV";
    public static final String COMMAND_FORWARD_PULSE_TAG = "SCAN_FWD";
    public static final String COMMAND_FORWARD_START_TAG = "START_SCAN_FWD";
    public static final String COMMAND_FORWARD_STOP_TAG = "STOP_SCAN_FWD";
    public static final String COMMAND_PAUSE_TAG = "PAUSE";
    public static final String COMMAND_STOP_TAG = "STOP";
    public static final String COMMAND_RECORD_TAG = "RECORD";
    public static final String COMMAND_PLAY_TAG = "PLAY";
    public static final String COMMAND_OPEN_CLOSE_TAG = "OPEN_CLOSE";
    public static final String COMMAND_EJECT_TAG = "EJECT";
    /**
     * The digit tags are spelled "NUMBER_" plus the digit.
     */
    public static final String COMMAND_1_TAG = "NUMBER_1";
    public static final String COMMAND_2_TAG = "NUMBER_2";
    public static final String COMMAND_3_TAG = "NUMBER_3";
    public static final String COMMAND_4_TAG = "NUMBER_4";
    public static final String COMMAND_5_TAG = "NUMBER_5";
    public static final String COMMAND_6_TAG = "NUMBER_6";
    public static final String COMMAND_7_TAG = "NUMBER_7";
    public static final String COMMAND_8_TAG = "NUMBER_8";
    public static final String COMMAND_9_TAG = "NUMBER_9";
    public static final String COMMAND_0_TAG = "NUMBER_0";
    public static final String COMMAND_DASH_TAG = "DASH";
    public static final String COMMAND_STAR_TAG = "STAR";
    public static final String COMMAND_POUND_TAG = "POUND";
    public static final String COMMAND_CONTROL4_TAG = "CONTROL4";
    /**
     * The coloured buttons map to lettered "PROGRAM_" tags rather than to colour names.
     */
    public static final String COMMAND_RED_BUTTON_TAG = "PROGRAM_A";
    public static final String COMMAND_GREEN_BUTTON_TAG = "PROGRAM_B";
    public static final String COMMAND_YELLOW_BUTTON_TAG = "PROGRAM_C";
    public static final String COMMAND_BLUE_BUTTON_TAG = "PROGRAM_D";
    public static final String COMMAND_TV_OFF_TAG = "TV_OFF";
    public static final String COMMAND_ORDER_TAG = "ORDER";
    public static final String COMMAND_CLOSED_CAPTIONED_TAG = "CLOSED_CAPTIONED";
    public static final String COMMAND_EXIT_TAG = "EXIT";
    public static final String COMMAND_FUNCTION_TAG = "FUNCTION";
    public static final String COMMAND_POWER_TAG = "POWER";
    public static final String COMMAND_TV_VIDEO_TAG = "TV_VIDEO";
    /**
     * The aspect-ratio tags follow the volume pattern of an action prefix before the key name.
     */
    public static final String COMMAND_ASPECT_RATIO_PULSE_TAG = "PULSE_ASPECT_RATIO";
    public static final String COMMAND_ASPECT_RATIO_START_TAG = "START_ASPECT_RATIO";
    public static final String COMMAND_ASPECT_RATIO_STOP_TAG = "STOP_ASPECT_RATIO";
    public static final String COMMAND_ROOM_OFF_TAG = "ROOM_OFF";
    /**
     * "ON" and "OFF" are whole tags. Because fromString uses exact equality, they do not match
     * "MUTE_ON" or "TV_OFF".
     */
    public static final String COMMAND_ON_TAG = "ON";
    public static final String COMMAND_OFF_TAG = "OFF";
}

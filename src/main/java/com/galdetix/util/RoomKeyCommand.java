/*
 * Defines the string tags for remote-key commands and an enum that wraps each tag, so callers can
 * turn a received tag into a typed Command with fromString and turn a Command back into its tag
 * with toString. Each enum constant is built from the matching String constant, so the two lists
 * must be kept in step. Changing a tag value changes both the enum's text and the text that
 * fromString accepts. Several keys come in pulse, start and stop variants, while the others have a
 * single tag.
 */
package com.galdetix.util;

public class RoomKeyCommand {
	

	/**
	 * The tag text is what Command.toString returns and what fromString compares against, and it
	 * often differs from the constant name, so changing a value changes which incoming strings are
	 * recognised.
	 */
	public static final String COMMAND_PIP_TAG = "PIP";
	public static final String COMMAND_MENU_TAG = "MENU";
	public static final String COMMAND_MUTE_TOGGLE_TAG = "MUTE_TOGGLE";
	public static final String COMMAND_MUTE_ON_TAG = "MUTE_ON";
	public static final String COMMAND_MUTE_OFF_TAG = "MUTE_OFF";
	/**
	 * Volume, channel and aspect-ratio keys use a PULSE_ prefix for the single tag, alongside
	 * START_ and STOP_ variants.
	 */
	public static final String COMMAND_VOLUME_UP_PULSE_TAG = "PULSE_VOL_UP";
	public static final String COMMAND_VOLUME_UP_START_TAG = "START_VOL_UP";
	public static final String COMMAND_VOLUME_UP_STOP_TAG = "STOP_VOL_UP";
	public static final String COMMAND_VOLUME_DOWN_PULSE_TAG = "PULSE_VOL_DOWN";
	public static final String COMMAND_VOLUME_DOWN_START_TAG = "START_VOL_DOWN";
	public static final String COMMAND_VOLUME_DOWN_STOP_TAG = "STOP_VOL_DOWN";
	/**
	 * Unlike volume and channel, the page pulse tag has no PULSE_ prefix, so fromString("PAGE_UP")
	 * yields COMMAND_PAGE_UP_PULSE while fromString("PULSE_PAGE_UP") yields null.
	 */
	public static final String COMMAND_PAGE_UP_PULSE_TAG = "PAGE_UP";
	public static final String COMMAND_PAGE_UP_START_TAG = "START_PAGE_UP";
	public static final String COMMAND_PAGE_UP_STOP_TAG = "STOP_PAGE_UP";
	public static final String COMMAND_PAGE_DOWN_PULSE_TAG = "PAGE_DOWN";
	public static final String COMMAND_PAGE_DOWN_START_TAG = "START_PAGE_DOWN";
	public static final String COMMAND_PAGE_DOWN_STOP_TAG = "STOP_PAGE_DOWN";
	public static final String COMMAND_CHANNEL_UP_PULSE_TAG = "PULSE_CH_UP";
	public static final String COMMAND_CHANNEL_UP_START_TAG = "START_CH_UP";
	public static final String COMMAND_CHANNEL_UP_STOP_TAG = "STOP_CH_UP";
	public static final String COMMAND_CHANNEL_DOWN_PULSE_TAG = "PULSE_CH_DOWN";
	public static final String COMMAND_CHANNEL_DOWN_START_TAG = "START_CH_DOWN";
	public static final String COMMAND_CHANNEL_DOWN_STOP_TAG = "STOP_CH_DOWN";
	public static final String COMMAND_GUIDE_TAG = "GUIDE";
	/**
	 * The select command's tag is ENTER, so COMMAND_SELECT prints and parses as "ENTER", not
	 * "SELECT".
	 */
	public static final String COMMAND_SELECT_TAG = "ENTER";
	/**
	 * Navigation pulse tags are the bare direction words: fromString("UP") returns
	 * COMMAND_NAVIGATE_UP_PULSE, while START_UP and STOP_UP select the other two variants.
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
	 * Here too the tag text (PVR) differs from the constant name, so lookups must use the tag.
	 */
	public static final String COMMAND_DVR_TAG = "PVR";
	public static final String COMMAND_SKIP_BACK_TAG = "SKIP_REV";
	public static final String COMMAND_SKIP_FORWARD_TAG = "SKIP_FWD";
	/**
	 * Rewind and forward pulse tags are the bare SCAN_ words, with START_ and STOP_ prefixed forms
	 * for the other two variants.
	 */
	public static final String COMMAND_REWIND_PULSE_TAG = "SCAN_REV";
	public static final String COMMAND_REWIND_START_TAG = "START_SCAN_REV";
	public static final String COMMAND_REWIND_STOP_TAG = "STOP_SCAN_REV";
	public static final String COMMAND_FORWARD_PULSE_TAG = "SCAN_FWD";
	public static final String COMMAND_FORWARD_START_TAG = "START_SCAN_FWD";
	public static final String COMMAND_FORWARD_STOP_TAG = "STOP_SCAN_FWD";
	public static final String COMMAND_PAUSE_TAG = "PAUSE";
	/**
	 * The plain STOP tag matches only COMMAND_STOP; fromString compares whole strings, so it is
	 * not confused with STOP_UP or STOP_SCAN_FWD.
	 */
	public static final String COMMAND_STOP_TAG = "STOP";
	public static final String COMMAND_RECORD_TAG = "RECORD";
	public static final String COMMAND_PLAY_TAG = "PLAY";
	public static final String COMMAND_OPEN_CLOSE_TAG = "OPEN_CLOSE";
	public static final String COMMAND_EJECT_TAG = "EJECT";
	/**
	 * Digit tags spell the digit after NUMBER_, for example NUMBER_7 for COMMAND_7.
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
	 * The four colour buttons are sent as PROGRAM_A to PROGRAM_D, in red, green, yellow, blue
	 * order.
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

	public static final String COMMAND_ASPECT_RATIO_PULSE_TAG = "PULSE_ASPECT_RATIO";
	public static final String COMMAND_ASPECT_RATIO_START_TAG = "START_ASPECT_RATIO";
	public static final String COMMAND_ASPECT_RATIO_STOP_TAG = "STOP_ASPECT_RATIO";

	public static final String COMMAND_ROOM_OFF_TAG = "ROOM_OFF";

	/**
	 * ON and OFF are short, generic tags; because matching is exact and case-sensitive, "on" does
	 * not resolve to COMMAND_ON.
	 */
	public static final String COMMAND_ON_TAG = "ON";
	public static final String COMMAND_OFF_TAG = "OFF";
		
	/**
	 * Enum of the commands in the tag list above; the order of constants here is the order in
	 * which fromString scans them.
	 */
	public enum Command {
		
		/**
		 * Each constant takes its text from the String constant of the same stem, not from its own
		 * name.
		 */
		COMMAND_PIP(COMMAND_PIP_TAG),
	    COMMAND_MENU(COMMAND_MENU_TAG),
		COMMAND_MUTE_TOGGLE(COMMAND_MUTE_TOGGLE_TAG),
		COMMAND_MUTE_ON(COMMAND_MUTE_ON_TAG),
		COMMAND_MUTE_OFF(COMMAND_MUTE_OFF_TAG),
		COMMAND_VOLUME_UP_PULSE(COMMAND_VOLUME_UP_PULSE_TAG),
		COMMAND_VOLUME_UP_START(COMMAND_VOLUME_UP_START_TAG),
		COMMAND_VOLUME_UP_STOP(COMMAND_VOLUME_UP_STOP_TAG),
		COMMAND_VOLUME_DOWN_PULSE(COMMAND_VOLUME_DOWN_PULSE_TAG),
		COMMAND_VOLUME_DOWN_START(COMMAND_VOLUME_DOWN_START_TAG),
		COMMAND_VOLUME_DOWN_STOP(COMMAND_VOLUME_DOWN_STOP_TAG),
		COMMAND_PAGE_UP_PULSE(COMMAND_PAGE_UP_PULSE_TAG),
		COMMAND_PAGE_UP_START(COMMAND_PAGE_UP_START_TAG),
		COMMAND_PAGE_UP_STOP(COMMAND_PAGE_UP_STOP_TAG),
		COMMAND_PAGE_DOWN_PULSE(COMMAND_PAGE_DOWN_PULSE_TAG),
		COMMAND_PAGE_DOWN_START(COMMAND_PAGE_DOWN_START_TAG),
		COMMAND_PAGE_DOWN_STOP(COMMAND_PAGE_DOWN_STOP_TAG),
		COMMAND_CHANNEL_UP_PULSE(COMMAND_CHANNEL_UP_PULSE_TAG),
		COMMAND_CHANNEL_UP_START(COMMAND_CHANNEL_UP_START_TAG),
		COMMAND_CHANNEL_UP_STOP(COMMAND_CHANNEL_UP_STOP_TAG),
		COMMAND_CHANNEL_DOWN_PULSE(COMMAND_CHANNEL_DOWN_PULSE_TAG),
		COMMAND_CHANNEL_DOWN_START(COMMAND_CHANNEL_DOWN_START_TAG),
		COMMAND_CHANNEL_DOWN_STOP(COMMAND_CHANNEL_DOWN_STOP_TAG),
		COMMAND_GUIDE(COMMAND_GUIDE_TAG),
		COMMAND_SELECT(COMMAND_SELECT_TAG),
		COMMAND_NAVIGATE_UP_PULSE(COMMAND_NAVIGATE_UP_PULSE_TAG),
		COMMAND_NAVIGATE_UP_START(COMMAND_NAVIGATE_UP_START_TAG),
		COMMAND_NAVIGATE_UP_STOP(COMMAND_NAVIGATE_UP_STOP_TAG),
		COMMAND_NAVIGATE_DOWN_PULSE(COMMAND_NAVIGATE_DOWN_PULSE_TAG),
		COMMAND_NAVIGATE_DOWN_START(COMMAND_NAVIGATE_DOWN_START_TAG),
		COMMAND_NAVIGATE_DOWN_STOP(COMMAND_NAVIGATE_DOWN_STOP_TAG),
		COMMAND_NAVIGATE_RIGHT_PULSE(COMMAND_NAVIGATE_RIGHT_PULSE_TAG),
		COMMAND_NAVIGATE_RIGHT_START(COMMAND_NAVIGATE_RIGHT_START_TAG),
		COMMAND_NAVIGATE_RIGHT_STOP(COMMAND_NAVIGATE_RIGHT_STOP_TAG),
		COMMAND_NAVIGATE_LEFT_PULSE(COMMAND_NAVIGATE_LEFT_PULSE_TAG),
		COMMAND_NAVIGATE_LEFT_START(COMMAND_NAVIGATE_LEFT_START_TAG),
		COMMAND_NAVIGATE_LEFT_STOP(COMMAND_NAVIGATE_LEFT_STOP_TAG),
		COMMAND_RECALL(COMMAND_RECALL_TAG),
		COMMAND_INFO(COMMAND_INFO_TAG),
		COMMAND_CANCEL(COMMAND_CANCEL_TAG),
		COMMAND_BACK(COMMAND_BACK_TAG),
		COMMAND_DVR(COMMAND_DVR_TAG),
		COMMAND_SKIP_BACK(COMMAND_SKIP_BACK_TAG),
		COMMAND_SKIP_FORWARD(COMMAND_SKIP_FORWARD_TAG),
		COMMAND_REWIND_PULSE(COMMAND_REWIND_PULSE_TAG),
		COMMAND_REWIND_START(COMMAND_REWIND_START_TAG),
		COMMAND_REWIND_STOP(COMMAND_REWIND_STOP_TAG),
		COMMAND_FORWARD_PULSE(COMMAND_FORWARD_PULSE_TAG),
		COMMAND_FORWARD_START(COMMAND_FORWARD_START_TAG),
		COMMAND_FORWARD_STOP(COMMAND_FORWARD_STOP_TAG),
		COMMAND_PAUSE(COMMAND_PAUSE_TAG),
		COMMAND_STOP(COMMAND_STOP_TAG),
		COMMAND_RECORD(COMMAND_RECORD_TAG),
		COMMAND_PLAY(COMMAND_PLAY_TAG),
		COMMAND_OPEN_CLOSE(COMMAND_OPEN_CLOSE_TAG),
		COMMAND_EJECT(COMMAND_EJECT_TAG),
		COMMAND_1(COMMAND_1_TAG),
		COMMAND_2(COMMAND_2_TAG),
		COMMAND_3(COMMAND_3_TAG),
		COMMAND_4(COMMAND_4_TAG),
		COMMAND_5(COMMAND_5_TAG),
		COMMAND_6(COMMAND_6_TAG),
		COMMAND_7(COMMAND_7_TAG),
		COMMAND_8(COMMAND_8_TAG),
		COMMAND_9(COMMAND_9_TAG),
		COMMAND_0(COMMAND_0_TAG),
		COMMAND_DASH(COMMAND_DASH_TAG),
		COMMAND_STAR(COMMAND_STAR_TAG),
		COMMAND_POUND(COMMAND_POUND_TAG),
		COMMAND_CONTROL4(COMMAND_CONTROL4_TAG),
		COMMAND_RED_BUTTON(COMMAND_RED_BUTTON_TAG),
		COMMAND_GREEN_BUTTON(COMMAND_GREEN_BUTTON_TAG),
		COMMAND_YELLOW_BUTTON(COMMAND_YELLOW_BUTTON_TAG),
		COMMAND_BLUE_BUTTON(COMMAND_BLUE_BUTTON_TAG),
		COMMAND_TV_OFF(COMMAND_TV_OFF_TAG),
		COMMAND_ORDER(COMMAND_ORDER_TAG),
		COMMAND_CLOSED_CAPTIONED(COMMAND_CLOSED_CAPTIONED_TAG),
		COMMAND_EXIT(COMMAND_EXIT_TAG),
		COMMAND_FUNCTION(COMMAND_FUNCTION_TAG),
		COMMAND_POWER(COMMAND_POWER_TAG),
		COMMAND_TV_VIDEO(COMMAND_TV_VIDEO_TAG),
		
		COMMAND_ASPECT_RATIO_PULSE(COMMAND_ASPECT_RATIO_PULSE_TAG),
		COMMAND_ASPECT_RATIO_START(COMMAND_ASPECT_RATIO_START_TAG),
		COMMAND_ASPECT_RATIO_STOP(COMMAND_ASPECT_RATIO_STOP_TAG),
		
		COMMAND_ROOM_OFF(COMMAND_ROOM_OFF_TAG),
				
		COMMAND_ON(COMMAND_ON_TAG),
		COMMAND_OFF(COMMAND_OFF_TAG);
		
		/**
		 * The tag text for this constant, set once in the constructor and returned by toString.
		 */
		private String commandTag;
		
		private Command(String commandTag) {
			this.commandTag = commandTag;
		}
		
		/**
		 * Looks up a command by its tag text with a linear scan over values(), matching exactly
		 * and case-sensitively. Enum names are not accepted: fromString("COMMAND_PIP") returns
		 * null, while fromString("PIP") returns COMMAND_PIP. A null argument returns null, because
		 * equals(null) is false for every tag.
		 */
		public static Command fromString(String command) {
			for (Command commandEnum : values()) {
				// Because toString is overridden to return the tag, this compares the argument
				// with the tag rather than the enum name; if two constants ever shared a tag, the
				// one declared first would be returned.
				if (commandEnum.toString().equals(command)) {
					return commandEnum;
				}
			}
			// Unknown or null input gives null rather than an exception, so callers must check the
			// result.
			return null;
		}
		
		/**
		 * Returns the tag instead of the constant name; name() and valueOf still use the Java
		 * names, so they cannot be swapped for toString and fromString.
		 */
		@Override
		public String toString() {
			return commandTag;
		}
	}
}

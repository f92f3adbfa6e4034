package util.text.log.format;

import intercom.logging.IntercomLogFormat;

/**
 * String helpers of the same family as {@link IntercomLogFormat}.
 */
public class LogFormat extends IntercomLogFormat {
}

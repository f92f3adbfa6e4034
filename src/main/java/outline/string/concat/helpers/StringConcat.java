/*
 * Appends an int and then a suffix to the caller's builder, which keeps them, and returns the
 * builder's whole text.
 */
package outline.string.concat.helpers;

import intercom.logging.IntercomLogFormat;

/**
 * String helpers of the same family as {@link IntercomLogFormat}.
 */
public class StringConcat extends IntercomLogFormat {

    public static String joinWithInt(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }
}

/*
 * Provides static string-building helpers for log messages. Some concatenate their arguments into
 * a new String or StringBuilder. Others append to a caller's StringBuilder and return its whole
 * text, so earlier content is included and the caller's builder keeps the additions. logMibParams
 * is the only one that also writes a log entry.
 */
package intercom.logging;

import android.support.v4.app.Fragment;

import com.galdetix.intercom.service.IntercomLog;
import com.galdetix.intercom.service.signaling.IntercomMib;

import org.xmlpull.v1.XmlPullParser;

public class IntercomLogFormat {
    /**
     * Logs the builder's full text, prior content included, under tag and returns the size() of
     * mib.get_params().
     */
    public static int logMibParams(IntercomMib mib, StringBuilder builder, String suffix, String tag) {
        builder.append(mib.toPrint());
        builder.append(suffix);
        IntercomLog.d(tag, builder.toString());
        return mib.get_params().size();
    }

    /**
     * String.valueOf turns a null value into "null", so null with offset 2 gives 6, and "abc" with
     * 2 gives 5.
     */
    public static int lengthPlus(String value, int offset) {
        return String.valueOf(value).length() + offset;
    }

    public static String appendException(Exception e, StringBuilder builder, String suffix) {
        builder.append(e.toString());
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Concatenation prints null arguments as "null", and ("id=", 7, ";") gives "id=7;".
     */
    public static String joinWithInt(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static String joinWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String joinThree(String prefix, String mid, String suffix) {
        return prefix + mid + suffix;
    }

    public static String joinFour(String prefix, String mid1, String mid2, String suffix) {
        return prefix + mid1 + mid2 + suffix;
    }

    /**
     * With a builder holding "n=", value 3 and suffix "!", the result is "n=3!".
     */
    public static String appendIntAndString(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * A null initial appends the text "null" rather than failing.
     */
    public static StringBuilder newBuilder(String initial) {
        return new StringBuilder().append(initial);
    }

    /**
     * ("t=", 42L, "ms") yields a builder holding "t=42ms".
     */
    public static StringBuilder newBuilderWithLong(String prefix, long value, String suffix) {
        return new StringBuilder().append(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilderPair(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /**
     * suffix goes into builder before the whole builder is copied to buffer. The returned builder is
     * new and starts with nextPrefix, while the passed builder keeps its text.
     */
    public static StringBuilder appendToBufferAndNew(StringBuilder builder, String suffix, StringBuffer buffer, String nextPrefix) {
        // Builder "a", suffix "b", buffer "x" and nextPrefix "n" leave the buffer as "xab" and the
        // builder as "ab", and return a builder holding "n".
        builder.append(suffix);
        buffer.append(builder.toString());
        return new StringBuilder().append(nextPrefix);
    }

    /**
     * Returns nothing, so the caller reads the result from its own builder.
     */
    public static void appendIntTwo(StringBuilder builder, int value, String first, String second) {
        builder.append(value);
        builder.append(first);
        builder.append(second);
    }

    public static void appendThree(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
    }

    public static void appendFour(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }

    /**
     * ("n", 5) gives "n5".
     */
    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatStrings(String first, String second) {
        return first + second;
    }
}

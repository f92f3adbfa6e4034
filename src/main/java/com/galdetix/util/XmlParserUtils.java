package com.galdetix.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * General helper methods for parsing XML objects.
 */
public class XmlParserUtils {

	/**
	 * A convenience to use where ever an inline check of the current tag is
	 * made.
	 * 
	 * @return <code>true</code> if the constant equals the text.
	 */
	public static boolean isCorrectTag(String tagConstant, String tagText) {
		// tagConstant must not be null. A null tagText gives false.
		return tagConstant.equals(tagText);
	}

	/**
	 * @param defaultValue
	 *            value to return if numberString is not a valid integer.
	 * @return the numberString parsed as an int, or <code>defaultValue</code>
	 *         if there is an error
	 */
	public static int readInteger(String numberString, int defaultValue) {
		try {
			// A null string also raises NumberFormatException here, so null input returns
			// defaultValue.
			return Integer.parseInt(numberString);
		} catch (final NumberFormatException nfe) {
			return defaultValue;
		}
	}

	public static String readTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
		// The parser must be on the START_TAG of this name. It is left on the matching END_TAG,
		// and a mismatch at either end throws XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, null, tag);
		String nameText = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, tag);
		return nameText;
	}

	/**
	 * Read a text node and return the string. Advances past the text node entry
	 * to an end tag.
	 * 
	 * @param parser
	 *            The parser having just recently detected a start tag. Leaves
	 *            it at the end tag
	 * @return The text enclosed in the tag just prior to this current method.
	 */
	public static String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {
		String result = null;
		// advance to the TEXT element which is the next element for named tags
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// Advance to end tag
			parser.nextTag();
		}
		return StringUtil.stripEncodedXMLCharacters(result);
	}

	/**
	 * Call this method when the XmlPullParser detect a start-tag that needs to
	 * be skipped. (Or any start tag really.)
	 * 
	 * @param parser
	 *            The parser to skip the tag for. It must have detected a start
	 *            tag.
	 * @throws IllegalStateException
	 *             If the parser didn't just pull a start tag.
	 */
	public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts nesting so that nested children are skipped too. The loop ends with the parser on
		// the END_TAG that matches the starting tag.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
				case XmlPullParser.END_TAG:
					depth--;
					break;
				case XmlPullParser.START_TAG:
					depth++;
					break;
			}
		}
	}
}

/*
 * Parses trimmed text as an int, falling back to 0 or a given default, by way of
 * XmlParserUtils.readInteger.
 */
package com.galdetix.util;

public class IntegerUtil {

	public static int parseInt(String value) {
		return parseInt(value, 0);
	}

	/**
	 * Returns defaultValue for null or text that is not an integer.
	 */
	public static int parseInt(String value, int defaultValue) {
		return XmlParserUtils.readInteger(value == null ? null : value.trim(), defaultValue);
	}
}

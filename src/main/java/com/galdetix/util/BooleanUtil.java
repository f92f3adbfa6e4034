/*
 * Reads text flags as booleans: after trimming, "true" in any case or "1" is true.
 */
package com.galdetix.util;

public class BooleanUtil {

	/**
	 * Director values are "true"/"True"/"1"; null and anything else read as false.
	 */
	public static boolean parseBoolean(String value) {
		if (value == null) {
			return false;
		}
		value = value.trim();
		return value.equalsIgnoreCase("true") || value.equals("1");
	}
}

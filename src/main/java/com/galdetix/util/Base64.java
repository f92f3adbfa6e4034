/*
 * Encodes with the standard Base64 alphabet and padding, all on one line. Decoding ignores white
 * space.
 */
package com.galdetix.util;

import java.io.IOException;

/**
 * Base64 without line breaks.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(byte[] source) throws IOException {
		try {
			// White space is skipped; any other character outside Base64 fails.
			return java.util.Base64.getDecoder().decode(new String(source, "US-ASCII").replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			// Malformed input becomes a checked IOException.
			throw new IOException("Not Base64", e);
		}
	}
}

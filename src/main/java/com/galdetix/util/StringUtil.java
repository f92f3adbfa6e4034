/*
 * Escapes and unescapes the five XML entities in plain text, encodes raw markup characters inside
 * the attribute values of XML text, and reads a whole stream as UTF-8. The two entity methods walk
 * the same ENTITIES table in opposite orders, so one table keeps the ordering rule of both.
 */
package com.galdetix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

	private static final String[][] ENTITIES = { { "&", "&amp;" }, { "<", "&lt;" }, { ">", "&gt;" },
			{ "\"", "&quot;" }, { "'", "&apos;" } };

	private static final Pattern ATTRIBUTE_VALUE = Pattern.compile("=\"([^\"]*)\"");

	public static String addEncodedXMLCharacters(String text) {
		if (text == null) {
			return null;
		}
		// "&" comes first in ENTITIES, so the "&" of an entity added later isn't escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		for (String[] entity : ENTITIES) {
			text = text.replace(entity[0], entity[1]);
		}
		return text;
	}

	public static String stripEncodedXMLCharacters(String text) {
		if (text == null) {
			return null;
		}
		// "&amp;" last, so "&amp;lt;" gives "&lt;"
		for (int i = ENTITIES.length - 1; i >= 0; i--) {
			text = text.replace(ENTITIES[i][1], ENTITIES[i][0]);
		}
		return text;
	}

	/**
	 * Encodes the raw '<', '>' and '&' (one not starting an entity) inside attribute values, so
	 * a pull parser accepts them.
	 */
	public static String encodeAttributeValues(String xml) {
		if (xml == null) {
			return null;
		}
		Matcher m = ATTRIBUTE_VALUE.matcher(xml);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// The look-ahead leaves alone an "&" that already starts an entity such as "&amp;" or
			// "&#38;". For example, the value "x & y<z" becomes "x &amp; y&lt;z".
			String value = m.group(1).replaceAll("&(?!#?\\w+;)", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			// quoteReplacement keeps any "$" or "\" in the value literal, so appendReplacement
			// doesn't read them as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement("=\"" + value + "\""));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public static String convertObjectToString(Object object) {
		return object == null ? null : String.valueOf(object);
	}

	public static String convertStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Decoding only once all bytes are in keeps a multi-byte character that was split across
		// two reads intact. The stream is read to its end but is not closed here.
		return out.toString("UTF-8");
	}
}

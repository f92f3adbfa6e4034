/*
 * Formats the parser's current event, with its name, attributes or text, into one line and passes
 * it to Ln.v.
 */
package com.galdetix.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Log xml data
 */
public final class XmlLog {

	/**
	 * Log the current tag and all relevant data for the given parser
	 */
	public static void logTag(XmlPullParser parser) {
		StringBuffer sb = new StringBuffer();
		try {
			// Reads only the current event without advancing the parser, so it can be called
			// between the caller's next() calls.
			switch (parser.getEventType()) {
			case XmlPullParser.START_DOCUMENT:
				sb.append("START_DOCUMENT: ");
				sb.append(parser.getName());

				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String attrName = parser.getAttributeName(i);
					String attrValue = parser.getAttributeValue(i);
					sb.append(" " + attrName + "=" + attrValue);
				}
				break;
			case XmlPullParser.START_TAG:
				sb.append("START_TAG: ");
				sb.append('<');
				sb.append(parser.getName());

				for (int i = 0; i < parser.getAttributeCount(); i++) {
					String attrName = parser.getAttributeName(i);
					String attrValue = parser.getAttributeValue(i);
					sb.append(" " + attrName + "=" + attrValue);
				}

				sb.append('>');
				break;
			case XmlPullParser.TEXT:
				sb.append("TEXT: ");
				sb.append(parser.getText());
				break;
			case XmlPullParser.END_TAG:
				sb.append("END_TAG: ");
				sb.append("</");
				sb.append(parser.getName());
				sb.append('>');
				break;
			case XmlPullParser.END_DOCUMENT:
				sb.append("END_DOCUMENT");
				break;
			default:
				sb.append("Unknown event type: ");
				sb.append(parser.getEventType());
				break;
			}
		} catch (XmlPullParserException e) {
			Ln.d(e, "Unable to determine xml parser event type");
		}
		Ln.v(sb.toString());
	}
}

/*
 * Copies the text of the common_name element into the director as its common name, then signals
 * completion once parsing ends.
 */
package com.galdetix.director.parser;

import org.xmlpull.v1.XmlPullParser;

public class GetCommonNameParser extends ResponseParser {

	@Override
	public void didEndParsing(XmlPullParser parser) {
		super.didEndParsing(parser);
		// Notifies only after the superclass has finished its own end-of-parse handling.
		notifyComplete();
	}

	@Override
	public void didEndTag(String tagName, XmlPullParser parser) {
		if (tagName.equalsIgnoreCase("common_name")) {
			_director.setCommonName(getCurrentText());
		}

		super.didEndTag(tagName, parser);
	}

	@Override
	public void didStartTag(String tagName, XmlPullParser parser) {
		super.didStartTag(tagName, parser);
		if (tagName.equalsIgnoreCase("common_name")) {
			setParseCurrentTag(true);
		}
	}
}

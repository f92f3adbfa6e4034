/*
 * Parses a zone event in two passes with the same object. The first pass reads the event and keeps
 * its value param's text. didEndParsing then parses that text as a zone list through the inherited
 * zone hooks. The second didEndParsing applies each zone read to the zone manager, removing or
 * adding according to the response type.
 */
package com.galdetix.director.parser;

import com.galdetix.director.Control4;
import com.galdetix.director.audio.DirectorZone;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a zone event (OnZoneAdded, OnZoneChanged, OnZoneRemoved), whose value param holds the zone
 * as the zone list gives it, into the zone manager: an added or changed zone with its rooms through
 * addZone, a removed one through removeZone. The manager tells its listeners.
 */
public class ZoneUpdateEventParser extends GetZonesParser
{
	private String _paramName;
	private String _value;

	@Override
	public void didStartTag(String tag, XmlPullParser parser) {
		super.didStartTag(tag, parser);
		if (tag.equalsIgnoreCase("param")) {
			_paramName = parser.getAttributeValue(null, "name");
		}
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		// The text is read before super clears it; the inherited start-tag hook keeps collection
		// on for every tag.
		if (tag.equalsIgnoreCase("param") && "value".equalsIgnoreCase(_paramName)) {
			_value = getCurrentText();
		}
		super.didEndTag(tag, parser);
	}

	/**
	 * At the end of the event its value is read as a document of its own, at whose end the zones
	 * read from it go to the zone manager.
	 */
	@Override
	public void didEndParsing(XmlPullParser parser) {
		if (_value != null) {
			String value = _value;
			// Cleared before the nested parse so the didEndParsing it triggers takes the apply
			// branch instead of parsing again.
			_value = null;
			try {
				XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
				xpp.setInput(new StringReader(value));
				// parse() resets the buffers, and didStartParsing makes a new zone list, so only
				// zones from the value are applied.
				parse(xpp);
			} catch (XmlPullParserException e) {
				logError(getClass(), e);
			} catch (IOException e) {
				logError(getClass(), e);
			}
			return;
		}
		// GetZonesParser's didEndParsing is not called, so the manager's other zones stay.
		// _responseType comes from updateResponseTypeFromName; if that never ran, it is 0 and
		// every zone is added.
		for (DirectorZone zone : _zones) {
			if (_responseType == Control4.MediaZoneRemovedResponseType) {
				_zoneManager.removeZone(zone.getId());
			} else {
				_zoneManager.addZone(zone);
			}
		}
	}
}

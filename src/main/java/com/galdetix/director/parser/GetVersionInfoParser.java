/*
 * Copies the four version strings of a version reply onto the shared director as each closing tag
 * arrives. Once the document ends, it calls back the listener stored on the request and then
 * signals completion.
 */
package com.galdetix.director.parser;

import com.galdetix.director.Director;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the GetVersionInfo reply, &lt;version/&gt;&lt;build/&gt;&lt;media_version/&gt;&lt;media_build/&gt;, into the
 * director and then tells the request's "listener".
 */
public class GetVersionInfoParser extends ResponseParser
{
	@Override
	public void didStartTag(String tag, XmlPullParser parser) {
		super.didStartTag(tag, parser);
		// Set after super, which turns text collection off, so every element's text is gathered; a
		// tag missing from the reply leaves the director's earlier value.
		setParseCurrentTag(true);
	}

	@Override
	public void didEndTag(String tag, XmlPullParser parser) {
		// Read before super.didEndTag, which empties the collected text.
		String text = getCurrentText();
		if (tag.equalsIgnoreCase("version")) {
			_director.setVersion(text);
		} else if (tag.equalsIgnoreCase("build")) {
			_director.setBuildInfo(text);
		} else if (tag.equalsIgnoreCase("media_version")) {
			_director.setMediaVersion(text);
		} else if (tag.equalsIgnoreCase("media_build")) {
			_director.setMediaBuildInfo(text);
		}
		super.didEndTag(tag, parser);
	}

	@Override
	public void didEndParsing(XmlPullParser parser) {
		super.didEndParsing(parser);
		// Only a listener of the version-info type is called, and an event with no request command
		// skips this step.
		Object listener = _requestCommand == null ? null : _requestCommand.getMetaData("listener");
		if (listener instanceof Director.OnVersionInfoUpdateListener) {
			((Director.OnVersionInfoUpdateListener) listener).onVersionInfoRetrieved(_director);
		}
		notifyComplete();
	}
}

/*
 * Parses a ReplaceScreen response, which carries either a full Screen element or just the text id
 * of a screen, and turns it into an IScreen when asked. parse keeps an inline screen in preference
 * to text. getScreen returns that inline screen if there is one. Otherwise it maps the two system
 * ids to a new SystemScreen and looks any other id up in the device's screens.
 */
package com.galdetix.director.device.mediaservice;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseReplaceScreen extends Response
{
	protected static final String TAG = "ReplaceScreen";
	private IScreen mScreen;
	private String mScreenId;
	

	public ResponseReplaceScreen() {}

	public IScreen getScreen(MediaServiceDevice device) {
		if ( mScreen == null && mScreenId != null) {
			// The two system ids are never looked up in the device's screen map. A fresh
			// SystemScreen is built on every call, so two calls return different objects.
			if (TextUtils.equals(mScreenId, "#home") || TextUtils.equals(mScreenId, "#nowplaying"))
			{
				return new SystemScreen(mScreenId);
			}
			else
			{
				return device.getScreens().getScreenById(mScreenId);
			}
		}
		return mScreen;
	}

	public void parse( XmlPullParser parser ) throws IOException, XmlPullParserException
	{
	    parser.require( XmlPullParser.START_TAG, "", TAG );
	    while (parser.next() != XmlPullParser.END_TAG) {
	    	int eventType = parser.getEventType();
		    String name = parser.getName();
		    // Text is taken as the id only while no inline screen has been parsed. Whitespace text
		    // that comes after a Screen element is therefore ignored.
		    if ( eventType == XmlPullParser.TEXT && mScreen == null)
		    {
		    	mScreenId = parser.getText();
		    }
		    else if (eventType == XmlPullParser.START_TAG && Screens.SCREEN_TAG.equals(name))
		    {
		    	mScreen = ScreenParser.parse(parser);
		    	// Clearing the id makes getScreen return the parsed screen, even if some text was
		    	// read as an id before it.
		    	mScreenId = null;
		    }
	    }
	}
}

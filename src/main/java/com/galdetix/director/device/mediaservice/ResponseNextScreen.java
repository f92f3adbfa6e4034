/*
 * Parses a NextScreen element into either an inline screen or a screen id, plus an optional tab
 * id. getScreen turns an id into a screen when it is called: the ids #home and #nowplaying become
 * a new SystemScreen, and any other id is looked up in the device's screens.
 */
package com.galdetix.director.device.mediaservice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseNextScreen extends Response {
    protected static final String            TAG            = "NextScreen";
    protected static final String            TABID_ATTRIBUTE_TAG = "tabId";

    private String                           mScreenId;
    private IScreen                          mNextScreen;
    private String                           mTabId;

    public IScreen getScreen(final MediaServiceDevice msd) {
        // An inline screen wins. With neither an inline screen nor an id, this returns null.
        if (mNextScreen == null && mScreenId != null) {
            if ("#home".equals(mScreenId) || "#nowplaying".equals(mScreenId)) {
                return new SystemScreen(mScreenId);
            } else {
                return msd.getScreens().getScreenById(mScreenId);
            }
        } else {
            return mNextScreen;
        }
    }

    public String getTabId() {
        return mTabId;
    }

    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Throws XmlPullParserException unless the parser is on a NextScreen start tag with an
        // empty namespace.
        parser.require(XmlPullParser.START_TAG, "", TAG); // make sure we are at
        // the correct
        // node
        if (parser.getAttributeCount() > 0) {
            final String tabId = parser.getAttributeValue(null, TABID_ATTRIBUTE_TAG);
            if (tabId != null) {
                mTabId = tabId;
            }
        }
        while (parser.next() != XmlPullParser.END_TAG) {
            final int eventType = parser.getEventType();
            final String name = parser.getName();
            // Text is taken as the screen id only while no inline screen has been parsed; a later
            // text event replaces an earlier one.
            if (eventType == XmlPullParser.TEXT && mNextScreen == null) {
                mScreenId = parser.getText();
            } else {
                if (eventType == XmlPullParser.START_TAG && "Screen".equals(name)) {
                    // The id is cleared so that getScreen returns the inline screen. The loop ends
                    // at the first end tag that next() returns, so ScreenParser.parse has to
                    // consume the Screen element.
                    mNextScreen = ScreenParser.parse(parser);
                    mScreenId = null;
                }
            }
        }
    }

}

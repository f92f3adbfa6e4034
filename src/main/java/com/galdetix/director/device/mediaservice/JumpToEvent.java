/*
 * Event for a JumpTo notification, carrying a screen id and a name read from the XML that follows
 * the event's NAME.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JumpToEvent extends Event {
    private static final String NAME_TAG = "Name";
    private static final String SCREENID_TAG = "ScreenId";

    private String mName;
    private String mScreenId;

    public JumpToEvent() {
        mEventType = EventType.JUMP_TO;
    }

    public String getName() {
        return mName;
    }

    public String getScreenId() {
        return mScreenId;
    }

    @Override
    protected void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts wherever EventParser left the parser after NAME, and reads until the first end
        // tag returned by next().
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // ARGS is neither skipped nor read, so its ScreenId and Name children are handled by
            // the branches below, and the ARGS end tag is the END_TAG that ends this loop.
            if (XmlParserUtils.isCorrectTag(ARGS_TAG, name)) {
                // Step into the arguments and read their children.
            } else if (XmlParserUtils.isCorrectTag(SCREENID_TAG, name)) {
                mScreenId = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(NAME_TAG, name)) {
                mName = XmlParserUtils.readTag(parser, name);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }
}

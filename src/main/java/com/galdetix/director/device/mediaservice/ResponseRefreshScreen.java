/*
 * Reads a RefreshScreen element's text as a boolean flag, which ResponseBundle.hasRefreshScreen
 * checks.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.BooleanUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseRefreshScreen extends Response {
    protected static final String            TAG            = "RefreshScreen";

    private boolean                          mRefreshScreen = false;

    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // The flag stays false until parse runs and is then set from the element's text.
        mRefreshScreen = BooleanUtil.parseBoolean(XmlParserUtils.readTag(parser, TAG));
    }

    public boolean refreshScreen() {
        return mRefreshScreen;
    }
}

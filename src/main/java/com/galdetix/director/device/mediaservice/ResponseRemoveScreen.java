/*
 * Reads a RemoveScreen element's text as a boolean flag, which ResponseBundle.hasRemoveScreen
 * checks.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.BooleanUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseRemoveScreen extends Response {
    protected static final String            TAG            = "RemoveScreen";

    private boolean                          mRemoveScreen = false;

    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        mRemoveScreen = BooleanUtil.parseBoolean(XmlParserUtils.readTag(parser, TAG));
    }

    /**
     * Returns the remove flag, which is false until parse runs, despite the method's name.
     */
    public boolean refreshScreen() {
        return mRemoveScreen;
    }

}

/*
 * Reads a Page element's text as the last page number, which stays -1 until parse runs.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponsePage extends Response {
    protected static final String            TAG            = "Page";

    private int                              mLastPageNumber = -1;

    public int getLastPageNumber() {
        return mLastPageNumber;
    }

    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // A non-numeric value throws NumberFormatException.
        mLastPageNumber = Integer.parseInt(XmlParserUtils.readTag(parser, TAG));
    }
}

/*
 * Parses a Details element's children into the shared data map through parseCollections.
 */
package com.galdetix.director.device.mediaservice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseDetail extends Response {
    protected static final String            TAG          = "Details";

    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parseCollections(parser);
    }
}

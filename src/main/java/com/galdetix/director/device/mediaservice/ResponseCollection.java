/*
 * Parses a Collection element's children into the shared data map through parseCollections.
 */
package com.galdetix.director.device.mediaservice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseCollection extends Response {
    protected static final String            TAG          = "Collection";

    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parseCollections(parser);
    }
}

/*
 * Reads a settings reply by handing the parser to the inherited parseCollections, adding no
 * parsing of its own.
 */
package com.galdetix.director.device.mediaservice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stored under "Settings": the current values of a settings screen's properties, by property name.
 */
public class ResponseSettings extends Response {

    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        parseCollections(parser);
    }
}

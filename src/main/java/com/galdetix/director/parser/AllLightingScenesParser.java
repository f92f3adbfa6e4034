/*
 * Each of the four parse hooks is overridden only to call the base class. This class therefore
 * adds no handling of its own, and parsing runs exactly as in ResponseParser.
 */
package com.galdetix.director.parser;

import org.xmlpull.v1.XmlPullParser;

public class AllLightingScenesParser extends ResponseParser {

    
    @Override
    public void didEndParsing(XmlPullParser parser)
    {
        super.didEndParsing(parser);
    }
    
    @Override
    public void didEndTag(String tag, XmlPullParser parser)
    {
        super.didEndTag(tag, parser);
    }
    
    @Override
    public void didStartParsing(XmlPullParser parser)
    {
        super.didStartParsing(parser);
    }
    
    @Override
    public void didStartTag(String tag, XmlPullParser parser)
    {
        super.didStartTag(tag, parser);
    }
}

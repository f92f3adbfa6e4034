/*
 * Holds the Tabs of a Tabs response. Each parse builds a fresh Tabs that reads itself from the
 * parser, replacing any earlier value, and getTabs returns null until parse or setTabs has run.
 */
package com.galdetix.director.device.mediaservice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseTabs extends Response
{
    protected static final String TAG = "Tabs";
    private Tabs mTabs;

    public ResponseTabs()
    {
        mTabs = null;
    }

    public Tabs getTabs()
    {
        return mTabs;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        mTabs = new Tabs();
        mTabs.parse(parser);
    }

    public void setTabs(Tabs mTabs)
    {
        this.mTabs = mTabs;
    }
}

/*
 * Announces that a director update has started. The text of each param element is sent as an
 * "update_version" extra in a broadcast made through BroadcastFactory with the injected
 * application context. Every param element produces its own broadcast.
 */
package com.galdetix.director.parser;

import android.app.Application;
import android.os.Bundle;

import com.galdetix.factory.BroadcastFactory;
import com.google.inject.Inject;

import org.xmlpull.v1.XmlPullParser;

public class OnSystemUpdateParser extends ResponseParser
{
    /**
     * Filled by injection. It must be set before a param end tag is reached, because the broadcast
     * uses it as its context.
     */
    @Inject
    private Application _applicationContext;

    @Override
    public void didStartTag(String tag, XmlPullParser e)
    {
        super.didStartTag(tag, e);
        if (tag.equalsIgnoreCase("param"))
        {
            // Turns on text capture for param so its content is available at the end tag.
            setParseCurrentTag(true);
        }
    }

    @Override
    public void didEndTag(String tag, XmlPullParser e)
    {
        if (tag.equalsIgnoreCase("param"))
        {
            // The param text is read before the end tag is passed to the base class.
            String updateVersion = getCurrentText();

            Bundle bundle = new Bundle();
            bundle.putString("update_version", updateVersion);
            BroadcastFactory.getInstance().broadcast(_applicationContext, "com.galdetix.event.DIRECTOR_UPDATE_STARTED", -1, bundle, null);
        }
        super.didEndTag(tag, e);
    }

}

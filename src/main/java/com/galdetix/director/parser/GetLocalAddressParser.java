/*
 * Reads the text of the one element it watches, stores it on the director as the local address
 * when it is non-empty, and signals completion once parsing ends.
 */
package com.galdetix.director.parser;

import android.text.TextUtils;

import com.galdetix.util.Ln;

import org.xmlpull.v1.XmlPullParser;

public class GetLocalAddressParser extends ResponseParser {
    public static final String TAG = "GetLocalAddressParser";

    @Override
    public void didEndParsing(XmlPullParser p) {
        Ln.d(TAG, "didEndParsing: " + p);
        // Base parsing ends before listeners are notified.
        super.didEndParsing(p);
        notifyComplete();
    }

    @Override
    public void didEndTag(String name, XmlPullParser p) {
        Ln.d(TAG, "didEndTag: " + name);
        if (name.equalsIgnoreCase("c4soap")) {

            String localAddress = getCurrentText();

            // Empty or missing text leaves the director's previous local address in place.
            if (!TextUtils.isEmpty(localAddress)) {
                _director.setLocalAddress(localAddress);
            }
        }
        super.didEndTag(name, p);
    }

    @Override
    public void didStartTag(String name, XmlPullParser p) {
        Ln.d(TAG, "didStartTag: " + name);
        super.didStartTag(name, p);
        if (name.equalsIgnoreCase("c4soap")) {
            setParseCurrentTag(true);
        }
    }
}

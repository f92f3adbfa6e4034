/*
 * Parses each non-empty XML text node as an integer project version and hands it to the director's
 * version increment check.
 */
package com.galdetix.director.parser;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class ProjectVersionParser extends ResponseParser {
    
    @Override
    public void didFindText(XmlPullParser parser) {
        super.didFindText(parser);
        
        String text = parser.getText();
        if (!TextUtils.isEmpty(text)) {
            // Text such as "12" becomes 12; text that is not a whole number makes parseInt throw
            // NumberFormatException.
            getDirector().projectVersionIncrementCheck(Integer.parseInt(text), true);
        }
    }
}

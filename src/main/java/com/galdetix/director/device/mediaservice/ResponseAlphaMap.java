/*
 * Parses an AlphaMap element into an ordered map from key strings to integer indexes. parse walks
 * the entries and parseAlphaMapItem reads each entry's key and index children, adding a pair once
 * both are non-empty.
 */
package com.galdetix.director.device.mediaservice;

import android.text.TextUtils;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseAlphaMap extends Response {
    protected static final String            TAG             = "AlphaMap";
    protected static final String            ALPHAMAP_KEY_TAG   = "key";
    protected static final String            ALPHAMAP_INDEX_TAG = "index";

    private final Map<String, Integer>       mAlphaMap;

    public ResponseAlphaMap() {
        super();
        // LinkedHashMap keeps keys in the order they were first put.
        mAlphaMap = new LinkedHashMap<String, Integer>();
    }

    public Map<String, Integer> getAlphaMap() {
        return mAlphaMap;
    }

    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            parseAlphaMapItem(parser);
        }
    }

    protected void parseAlphaMapItem(final XmlPullParser parser) throws IOException, XmlPullParserException {
        String key = null;
        String index = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String name = parser.getName();
            if (XmlParserUtils.isCorrectTag(ALPHAMAP_KEY_TAG, name)) {
                key = XmlParserUtils.readTag(parser, name);
            } else if (XmlParserUtils.isCorrectTag(ALPHAMAP_INDEX_TAG, name)) {
                index = XmlParserUtils.readTag(parser, name);
            } else {
                XmlParserUtils.skip(parser);
            }

            // This runs after every child, so once both are set, any later child puts the same
            // pair again; a key that repeats keeps its first position but takes the new index. For
            // example, key A and index 0 give A→0. A non-numeric index throws
            // NumberFormatException.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(index)) {
                mAlphaMap.put(key, Integer.parseInt(index));
            }
        }
    }

}

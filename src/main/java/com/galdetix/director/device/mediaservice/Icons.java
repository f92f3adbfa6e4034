/*
 * Collects the IconGroup elements inside an Icons element into a map keyed by group id, so groups
 * can be looked up by id afterwards. Each group parses itself with the given base url.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Icons {
    public static final String ICONGROUP_TAG = "IconGroup";
    private final Map<String, IconGroup> mGroupMap = new HashMap<String, IconGroup>();

    public IconGroup getIconById(String id) {
        // Returns null for an id that was never parsed.
        return mGroupMap.get(id);
    }

    public void parse(XmlPullParser parser, String baseUrl) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Icons");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (XmlParserUtils.isCorrectTag(ICONGROUP_TAG, parser.getName())) {
                String id = parser.getAttributeValue(null, "id");
                IconGroup iconGroup = new IconGroup(id);
                iconGroup.parse(parser, baseUrl);
                // The map is keyed by getId(), not by the raw attribute. A later group with the
                // same id replaces the earlier one, and a group with no id attribute is built with
                // null.
                mGroupMap.put(iconGroup.getId(), iconGroup);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }
}

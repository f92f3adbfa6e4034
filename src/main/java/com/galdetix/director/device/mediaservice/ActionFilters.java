/*
 * Holds the filters read from a Filters element, in document order, and picks the first one that
 * matches a single item or a selection of items. Because parse appends in order, both lookups
 * return the earliest declared match, or null when none matches.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionFilters {
    private static final String FILTER_TAG = "Filter";
    private final List<ActionFilter> mFilters = new ArrayList<ActionFilter>();

    /**
     * A null item makes every filter's matchesItem return false, so the result is null.
     */
    public ActionFilter filterForItem(Map<String, Object> item) {
        for (ActionFilter filter : mFilters) {
            if (filter.matchesItem(item)) {
                return filter;
            }
        }
        return null;
    }

    public ActionFilter filterForItems(List<Map<String, Object>> items) {
        for (ActionFilter filter : mFilters) {
            if (filter.matchesItems(items)) {
                return filter;
            }
        }
        return null;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The loop stops at the closing Filters tag, because each child element is fully consumed
        // by either the filter's own parser or skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (XmlParserUtils.isCorrectTag(FILTER_TAG, name)) {
                ActionFilter filter = new ActionFilter();
                mFilters.add(filter);
                filter.parser(parser);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }
}

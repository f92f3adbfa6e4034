/*
 * Parses a List element into one map per item, along with the total item count taken from the
 * list's length attribute. parse reads the attribute from the current start tag, and then
 * parseList calls parseItem for each child element. Inside an item, attribute-bearing children are
 * gathered into lists by tag name, and text children are stored as strings, passed through
 * UrlUtil.formatImageUrlForMediaService when a director URL is set.
 */
package com.galdetix.director.device.mediaservice;

import android.util.Log;

import com.galdetix.util.UrlUtil;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResponseList extends Response {
    protected static final String            TAG          = "List";

    /**
     * Attribute of the list tag that specifies how long this list is, if there is one: <List length="xxx">
     */
    protected static final String            LIST_LENGTH_ATTRIBUTE_TAG = "length";
    protected static final String            IMAGE_TAG                 = "image";
    protected static final String            HEIGHT_ATTRIBUTE_NAME = "height";
    protected static final String            WIDTH_ATTRIBUTE_NAME  = "width";

    private final List<Map<String, Object>>  mList;
    /**
     * Stays -1 when the List element has no length attribute.
     */
    private int                              mTotalItems           = -1;

    public ResponseList() {
        super();
        mList = new ArrayList<Map<String, Object>>();
    }

    public List<Map<String, Object>> getList() {
        return mList;
    }

    public int getTotalItems() {
        return mTotalItems;
    }

    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {

        // This has to run before parseList moves the parser off the List start tag, because the
        // attribute is read from the current event; a non-numeric length throws
        // NumberFormatException.
        if (parser.getAttributeCount() > 0) {
            final String itemCount = parser.getAttributeValue(null, LIST_LENGTH_ATTRIBUTE_TAG);
            if (itemCount != null) {
                mTotalItems = Integer.parseInt(itemCount);
            }
        }
        parseList(parser);
    }

    protected void parseItem(final XmlPullParser parser) throws IOException, XmlPullParserException {

        final Map<String, Object> data = new HashMap<String, Object>();
        final Map<String, List<ValueWithAttributes>> listMap = new HashMap<String, List<ValueWithAttributes>>();
        // The map is added before it is filled, so an item whose parsing throws still appears,
        // partly filled.
        mList.add(data);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String tag = parser.getName();
            List<ValueWithAttributes> list;
            final ValueWithAttributes newValue = MediaServiceHelper.parseAttributes(tag, parser, getDirectorUrl());
            if (newValue != null) {
                // The list is stored in data on first sight and appended to afterwards, so three
                // cast children give data["cast"] as one three-element list.
                if ((list = listMap.get(tag)) == null) {
                    list = new ArrayList<ValueWithAttributes>();
                    listMap.put(tag, list);
                    data.put(tag, list);
                }
                list.add(newValue);
            } else {
                try {
                    String value = XmlParserUtils.readTag(parser, tag);
                    // Every text value, not only image values, goes through the URL formatter when
                    // a director URL is set.
                    if (getDirectorUrl() != null) {
                        value = UrlUtil.formatImageUrlForMediaService(getDirectorUrl(), value);
                    }
                    data.put(tag, value);
                } catch (final XmlPullParserException ex) {
                    Log.w("MSP RESPONSE", "Could not parse item: " + tag + " probably contains nested xml.");
                    // When the parser is still on a start tag after the failed read, it is
                    // advanced until it has seen two more end tags than start tags; otherwise the
                    // exception propagates and ends the list parse.
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        int branchCount = 2;
                        while (branchCount != 0) {
                            switch (parser.next()) {
                                case XmlPullParser.START_TAG:
                                    branchCount++;
                                    break;
                                case XmlPullParser.END_TAG:
                                    branchCount--;
                                default:
                            }
                        }
                    } else {
                        throw ex;
                    }
                }
            }
        }
    }

    protected void parseList(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Only start tags begin an item; the loop ends at the List end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            parseItem(parser);
        }
    }

}

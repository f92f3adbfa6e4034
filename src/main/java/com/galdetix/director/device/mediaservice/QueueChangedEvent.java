/*
 * Holds the details of a queue-changed event: the room id, the now-playing index, the now-playing
 * entry's fields and the list of queued items, all filled in by parse from the event's XML. parse
 * dispatches each child element to a helper: List goes to parseList, which calls parseItem for
 * each entry, and NowPlaying goes to parseData. Text values in both paths are passed through
 * UrlUtil.formatImageUrlForMediaService when a director base URL was given. Until parse runs, the
 * id and index stay -1 and both the map and the list stay null.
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

public class QueueChangedEvent extends Event {
    private static final String ROOMID_TAG            = "RoomId";
    private static final String LIST_TAG              = "List";
    private static final String NOW_PLAYING_TAG       = "NowPlaying";
    private static final String NOW_PLAYING_INDEX_TAG = "NowPlayingIndex";

    private int                 mRoomId;
    private int                 mIndex;
    /**
     * Fields of the NowPlaying element; null until a NowPlaying element is parsed.
     */
    private Map<String, Object> mData;
    /**
     * One map per queued item; created fresh by each parseList call, so parseItem depends on it
     * being set first.
     */
    private List<Map<String, Object>> mList;

    private String              mDirectorBaseUrl;

    public QueueChangedEvent(final String directorBaseUrl) {
        mEventType = EventType.QUEUE_CHANGED;
        mRoomId = -1;
        mIndex = -1;
        mDirectorBaseUrl = directorBaseUrl;
    }

    public Map<String, Object> getData() {
        return mData;
    }

    public List<Map<String, Object>> getList() {
        return mList;
    }

    public int getNowPlayingIndex() {
        return mIndex;
    }

    public int getRoomId() {
        return mRoomId;
    }

    @Override
    public void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // The loop stops at the first end tag that next() returns, so every child element must be
        // consumed in full by its branch.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String tag = parser.getName();
            // ARGS is entered rather than skipped, so the loop reads its children as if they were
            // direct children of the event.
            if (XmlParserUtils.isCorrectTag("ARGS", tag)) {
                continue;
            }
            if (XmlParserUtils.isCorrectTag(LIST_TAG, tag)) {
                parseList(parser);
            } else if (XmlParserUtils.isCorrectTag(NOW_PLAYING_TAG, tag)) {
                parseData(parser);
            } else if (XmlParserUtils.isCorrectTag(NOW_PLAYING_INDEX_TAG, tag)) {
                // A non-numeric index throws NumberFormatException out of parse; the same holds
                // for RoomId below.
                mIndex = Integer.parseInt(XmlParserUtils.readTag(parser, tag));
            } else if (XmlParserUtils.isCorrectTag(ROOMID_TAG, tag)) {
                mRoomId = Integer.parseInt(XmlParserUtils.readTag(parser, tag));
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }

    protected void parseData(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Each call replaces the previous map, so only the last NowPlaying element's fields are
        // kept.
        mData = new HashMap<String, Object>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                XmlParserUtils.skip(parser);
                continue;
            }
            final String tag = parser.getName();
            String value = XmlParserUtils.readTag(parser, tag);
            if (mDirectorBaseUrl != null) {
                value = UrlUtil.formatImageUrlForMediaService(mDirectorBaseUrl, value);
            }
            // A later child with the same tag name overwrites the earlier value.
            mData.put(tag, value);
        }
    }

    protected void parseItem(final XmlPullParser parser) throws IOException, XmlPullParserException {
        final Map<String, Object> data = new HashMap<String, Object>();
        final Map<String, List<ValueWithAttributes>> listMap = new HashMap<String, List<ValueWithAttributes>>();
        // The map is added to the list before it is filled, so an item whose parsing throws still
        // shows up, partly filled.
        mList.add(data);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            final String tag = parser.getName();
            List<ValueWithAttributes> list;
            final ValueWithAttributes newValue = MediaServiceHelper.parseAttributes(tag, parser, mDirectorBaseUrl);
            if (newValue != null) {
                // Attribute-bearing children are grouped by tag name; the list is put into data on
                // first sight and later values are appended to it, so two image children give
                // data["image"] as a two-element list.
                if ((list = listMap.get(tag)) == null) {
                    list = new ArrayList<ValueWithAttributes>();
                    listMap.put(tag, list);
                    data.put(tag, list);
                }
                list.add(newValue);
            } else {
                try {
                    String value = XmlParserUtils.readTag(parser, tag);
                    if (mDirectorBaseUrl != null) {
                        value = UrlUtil.formatImageUrlForMediaService(mDirectorBaseUrl, value);
                    }
                    data.put(tag, value);
                } catch (final XmlPullParserException ex) {
                    Log.w("MSP RESPONSE", "Could not parse item: " + tag + " probably contains nested xml.");
                    // When the parser is still on a start tag after the failed read, it is
                    // advanced until it has seen two more end tags than start tags; for example, a
                    // start, an end, then two more ends brings the count 2, 3, 2, 1, 0.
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
        // Every event up to the closing end tag is handed to parseItem, and each call adds one
        // item map.
        mList = new ArrayList<Map<String, Object>>();
        while (parser.next() != XmlPullParser.END_TAG) {
            parseItem(parser);
        }
    }

}

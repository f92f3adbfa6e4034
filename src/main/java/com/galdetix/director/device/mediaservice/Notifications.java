/*
 * Parses a DriverNotifications element into notifications indexed by id, so that any one of them
 * can later be fetched with getNotificationById. parse needs the parser on that start tag. Every
 * Notification child is parsed in full and stored, and other children are skipped.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Notifications {
    //*************************************************************************
    // Member variables
    private final Map<String, Notification> mNotificationsMap;

    //*************************************************************************
    // Tags
    private static final String NOTIFICATION_TAG = "Notification";

    //*************************************************************************
    // Constructor
    public Notifications() {
        mNotificationsMap = new HashMap<String, Notification>();
    }

    //*************************************************************************
    // Methods
    public Notification getNotificationById(String id) {
        // Returns null for an id that was never parsed.
        return mNotificationsMap.get(id);
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "DriverNotifications");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (XmlParserUtils.isCorrectTag(NOTIFICATION_TAG, parser.getName())) {
                Notification notification = new Notification();
                notification.parse(parser);
                // Keyed by the parsed id, so a later notification with the same id replaces the
                // earlier one. A notification without an Id tag is stored under the null key,
                // which HashMap allows.
                mNotificationsMap.put(notification.getId(), notification);
            } else {
                XmlParserUtils.skip(parser);
            }
        }
    }
}

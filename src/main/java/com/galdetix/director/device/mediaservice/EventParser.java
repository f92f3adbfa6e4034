/*
 * Turns a variable's XML value into at most one Event. It walks the whole document, treating the
 * EVENT wrapper as transparent, and drops the event (getEvent then returns null) when NAVID
 * differs from this parser's nav id or ROOMS does not list its room. The NAME element chooses the
 * Event subclass, which then parses the content that follows it; names not listed leave the event
 * unchanged. Parse and read errors are logged and swallowed, so callers see failure only through
 * getEvent.
 */
package com.galdetix.director.device.mediaservice;

import com.galdetix.director.data.Variable;
import com.galdetix.util.Ln;
import com.galdetix.util.XmlParserUtils;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EventParser {
    static final String CLOSE_NOTIFICATION_EVENT_NAME = "CloseDriverNotification";
    static final String DASHBOARDCHANGED_EVENT_NAME = "DashboardChanged";
    static final String JUMP_TO_EVENT_NAME = "JumpTo";
    static final String NOTIFICATION_EVENT_NAME = "DriverNotification";
    static final String PROGRESS_EVENT_NAME = "ProgressChanged";
    static final String QUEUECHANGED_EVENT_NAME = "QueueChanged";

    /**
     * Holds the result of the latest parse call; it is not cleared when a new parse starts.
     */
    private Event mEvent;

    private final String mNavId;
    private final int mRoomId;
    private final String mDirectorBaseUrl;

    public EventParser(String navId, int roomId, String directorBaseUrl) {
        mNavId = navId;
        mRoomId = roomId;
        mDirectorBaseUrl = directorBaseUrl;
    }

    public Event getEvent() {
        return mEvent;
    }

    /**
     * If var.getValue() returns null, new StringReader throws NullPointerException, which neither
     * catch clause handles.
     */
    public void parse(Variable var) {
        String varValue = var.getValue();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(varValue));

            // make sure this event is for us (nav id, current room) before using it
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                // EVENT only wraps the fields; continuing without skipping lets the loop step into
                // its children.
                if (XmlParserUtils.isCorrectTag("EVENT", name)) {
                    continue;
                }

                if (XmlParserUtils.isCorrectTag("NAVID", name)) {
                    String navId = XmlParserUtils.readTag(parser, name);
                    // A nav id mismatch clears any event already built and stops parsing at once,
                    // even if NAME came earlier.
                    if (navId.equals(mNavId)) {
                        continue;
                    } else {
                        mEvent = null;
                        return;
                    }
                } else if (XmlParserUtils.isCorrectTag("ROOMS", name)) {
                    // Example: ROOMS "3,7,12" with room id 7 matches on the second entry, so
                    // parsing continues; with room id 5 no entry matches and the event is dropped.
                    // Entries are compared through Integer.parseInt, so each must be a plain
                    // integer.
                    String rooms[] = XmlParserUtils.readTag(parser, name).split(",");
                    boolean discard = true;
                    for (String room : rooms) {
                        if (mRoomId == Integer.parseInt(room)) {
                            discard = false;
                            break;
                        }
                    }
                    if (discard) {
                        mEvent = null;
                        return;
                    } else {
                        continue;
                    }
                } else if (XmlParserUtils.isCorrectTag("NAME", name)) {
                    String eventName = XmlParserUtils.readTag(parser, name);
                    if (DASHBOARDCHANGED_EVENT_NAME.equals(eventName)) {
                        mEvent = new DashboardChangedEvent();
                    } else if (QUEUECHANGED_EVENT_NAME.equals(eventName)) {
                        mEvent = new QueueChangedEvent(mDirectorBaseUrl);
                    } else if (NOTIFICATION_EVENT_NAME.equals(eventName)) {
                        mEvent = new NotificationEvent(Event.EventType.NOTIFICATION, mDirectorBaseUrl);
                    } else if (CLOSE_NOTIFICATION_EVENT_NAME.equals(eventName)) {
                        mEvent = new NotificationEvent(Event.EventType.CLOSE_NOTIFICATION, mDirectorBaseUrl);
                    } else if (PROGRESS_EVENT_NAME.equals(eventName)) {
                        mEvent = new ProgressChangedEvent();
                    } else if (JUMP_TO_EVENT_NAME.equals(eventName)) {
                        mEvent = new JumpToEvent();
                    }
                    // Skips parsing for names not listed above; otherwise the chosen event reads
                    // the remaining content from the current position.
                    if (mEvent != null) {
                        mEvent.parse(parser);
                    }
                } else {
                    XmlParserUtils.skip(parser);
                }
            }
        } catch (XmlPullParserException e) {
            Ln.e("Media Service Proxy", "Could not parse Media Service Proxy response, error: " + e.getMessage());
        } catch (IOException e) {
            Ln.e("Media Service Proxy", "Error reading response string");
        }
    }
}

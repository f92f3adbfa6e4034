/*
 * Base for media-service events. Each subclass is expected to set mEventType, as JumpToEvent does
 * in its constructor, and to implement parse, which EventParser calls once the event's NAME has
 * been read.
 */
package com.galdetix.director.device.mediaservice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Event {
    protected static final String ARGS_TAG = "ARGS";

    protected EventType mEventType;

    public EventType getEventType() {
        return mEventType;
    }

    protected abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;

    public enum EventType {
        DASHBOARD_CHANGED,
        NOW_PLAYING_CHANGED,
        QUEUE_CHANGED,
        PROGRESS_CHANGED,
        NOTIFICATION,
        CLOSE_NOTIFICATION,
        JUMP_TO
    }
}

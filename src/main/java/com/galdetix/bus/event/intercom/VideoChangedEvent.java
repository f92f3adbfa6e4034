/*
 * An immutable event with public final fields: useCamera tells whether video is now on, and
 * sessionId names the intercom session.
 */
package com.galdetix.bus.event.intercom;

/**
 * Posted on the bus when the far end of an intercom session starts or stops sending video.
 */
public class VideoChangedEvent
{
    public final boolean useCamera;
    public final int sessionId;

    public VideoChangedEvent(boolean useCamera, int sessionId)
    {
        this.useCamera = useCamera;
        this.sessionId = sessionId;
    }
}

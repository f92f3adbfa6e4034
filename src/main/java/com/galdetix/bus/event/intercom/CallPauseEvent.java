/*
 * An immutable bus event carrying the intercom session id and that session's hold state: paused is
 * true when the call is held and false when it resumes.
 */
package com.galdetix.bus.event.intercom;

/**
 * Posted on the bus when an intercom call is put on hold or taken off it.
 */
public class CallPauseEvent
{
    private final int _sessionId;
    private final boolean _paused;

    public CallPauseEvent(int sessionId, boolean paused)
    {
        _sessionId = sessionId;
        _paused = paused;
    }

    public int getSessionId()
    {
        return _sessionId;
    }

    public boolean isPaused()
    {
        return _paused;
    }
}

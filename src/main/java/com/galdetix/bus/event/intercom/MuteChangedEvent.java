/*
 * Bus event reporting that one intercom session, identified by its ID, became muted or unmuted.
 */
package com.galdetix.bus.event.intercom;

public class MuteChangedEvent {

    private int sessionId;
    private boolean mute;

    public MuteChangedEvent(int id, boolean isMute) {
        sessionId = id;
        mute = isMute;
    }

    public int getSessionId() {
        return sessionId;
    }

    public boolean isMute() {
        return mute;
    }
}

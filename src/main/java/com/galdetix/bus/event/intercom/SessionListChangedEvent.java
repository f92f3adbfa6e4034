/*
 * Bus event with no fields that signals only that the intercom session list changed.
 */
package com.galdetix.bus.event.intercom;

public class SessionListChangedEvent {

    public SessionListChangedEvent() {
    }
}

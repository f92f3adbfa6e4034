/*
 * Bus message holding a goodnight timer value in minutes, posted when the room's goodnight scene
 * time changes.
 */
package com.galdetix.hospitality.event;

public class GoodnightTimerUpdateEvent {

    private final int minutes;

    public GoodnightTimerUpdateEvent(int minutes) {
        this.minutes = minutes;
    }

    public int getMinutes() {
        return minutes;
    }
}

/*
 * Bus message holding a goodnight settings snapshot. The settings manager keeps the last one
 * posted so its producer can hand it to new subscribers.
 */
package com.galdetix.hospitality.event;

import com.galdetix.hospitality.manager.settings.GoodnightSettings;

public class GoodnightChangedEvent {

    private final GoodnightSettings goodnightSettings;

    public GoodnightChangedEvent(GoodnightSettings goodnightSettings) {
        this.goodnightSettings = goodnightSettings;
    }

    public GoodnightSettings getGoodnightSettings() {
        return goodnightSettings;
    }
}

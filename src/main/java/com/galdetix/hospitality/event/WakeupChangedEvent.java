/*
 * Bus message holding a wakeup settings snapshot. The settings manager keeps the last one posted
 * so its producer can replay it to new subscribers.
 */
package com.galdetix.hospitality.event;

import com.galdetix.hospitality.manager.settings.WakeupSettings;

public class WakeupChangedEvent {

    private final WakeupSettings wakeupSettings;

    public WakeupChangedEvent(WakeupSettings wakeupSettings) {
        this.wakeupSettings = wakeupSettings;
    }

    public WakeupSettings getWakeupSettings() {
        return wakeupSettings;
    }
}

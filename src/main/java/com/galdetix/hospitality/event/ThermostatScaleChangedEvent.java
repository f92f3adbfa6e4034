/*
 * Bus message holding a thermostat's new temperature scale, posted when the room thermostat
 * reports a scale change.
 */
package com.galdetix.hospitality.event;

import com.galdetix.director.device.Thermostat;

public class ThermostatScaleChangedEvent {

    public ThermostatScaleChangedEvent(Thermostat.Scale newScale) {
        this.newScale = newScale;
    }

    Thermostat.Scale newScale;
}

/*
 * Carries the lights gathered from one room. The settings manager leaves out fan speed
 * controllers, so the list can be shorter than the room's light count.
 */
package com.galdetix.hospitality.event;

import com.galdetix.director.device.LightBase;

import java.util.List;

/**
 * Event produced after calling {@link com.galdetix.director.data.Room#numLights()}
 * and {@link com.galdetix.director.data.Room#lightAt(int)}
 *
 */
public class LightsRetrievedEvent {
    private List<LightBase> lights;

    public LightsRetrievedEvent(List<LightBase> lights) {
        this.lights = lights;
    }

    public List<LightBase> getLights() {
        return lights;
    }
}

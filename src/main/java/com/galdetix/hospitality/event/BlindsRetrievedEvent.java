/*
 * Carries the blind devices gathered from one room, in the order of the room's own indexes. The
 * list is kept by reference exactly as passed in.
 */
package com.galdetix.hospitality.event;

import com.galdetix.director.device.blind.BlindDevice;

import java.util.List;

/**
 * Event produced after calling {@link com.galdetix.director.data.Room#numBlindDevices()}
 * and {@link com.galdetix.director.data.Room#blindDeviceAt(int)}
 *
 */
public class BlindsRetrievedEvent {
    private List<BlindDevice> blinds;

    public BlindsRetrievedEvent(List<BlindDevice> blinds) {
        this.blinds = blinds;
    }

    public List<BlindDevice> getBlinds() {
        return blinds;
    }
}

/*
 * Wraps a broadcast channel collection for the event bus. The settings manager caches the last one
 * and reloads when it is null or empty.
 */
package com.galdetix.hospitality.event;

import com.galdetix.director.broadcast.BroadcastCollection;

public class ChannelsRetrievedEvent {
    private BroadcastCollection channels;

    public ChannelsRetrievedEvent(BroadcastCollection channels) {
        this.channels = channels;
    }

    public BroadcastCollection getChannels() {
        return channels;
    }
}

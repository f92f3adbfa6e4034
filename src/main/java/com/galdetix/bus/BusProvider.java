package com.galdetix.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Single shared bus for the whole process. Devices post from the director's response thread and
 * the subscribers move their work to the UI thread themselves, so any thread may post.
 */
public class BusProvider {
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static Bus getBus() {
        return bus;
    }
}

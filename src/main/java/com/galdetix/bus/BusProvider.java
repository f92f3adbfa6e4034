package com.galdetix.bus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Single shared bus for the whole process, created with ThreadEnforcer.MAIN.
 */
public class BusProvider {
    private static final Bus bus = new Bus(ThreadEnforcer.MAIN);

    public static Bus getBus() {
        return bus;
    }
}

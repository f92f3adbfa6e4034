/*
 * Builds a system that matches a running ControllerStandIn, connects the injector's director to it
 * and blocks until the project has been fetched. connectAndFetchProject relies on system to save
 * the address, common name and password first. The returned director stays connected, and callers
 * disconnect it themselves, as the tests do in their teardown.
 */
package com.galdetix.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galdetix.director.command.Command;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;
import standin.controller.ControllerStandIn;

/**
 * Test support: the director from the app's injector, connected to a running controller
 * stand-in with the stand-in's project fetched.
 */
public final class StandInConnection {
    private StandInConnection() {
    }

    /** The stand-in's system, saved as the last one connected to. */
    public static Control4System system(Application app, ControllerStandIn standIn) {
        // Only the fields that connect needs are set; there is no display name or email.
        Control4System system = new Control4System();
        system.setLocalAddress(ControllerStandIn.ADDRESS);
        system.setIsUserEnteredAddress(true);
        system.setCommonName(standIn.getCommonName());
        system.setSystemPassword(standIn.getPassword());
        system.save(app.getContentResolver());
        return system;
    }

    public static Control4Director connectAndFetchProject(Application app, ControllerStandIn standIn) throws Exception {
        Control4Director director = (Control4Director) RoboGuice.getInjector(app).getInstance(Director.class);
        // connect must report CONNECTED before the project update is requested.
        assertEquals(Director.ConnectStatusCode.CONNECTED, director.connect(system(app, standIn)));
        final CountDownLatch loaded = new CountDownLatch(1);
        // The update's return value must be true. Completion is signalled through onComplete,
        // which releases the latch, while start and progress notices are ignored.
        assertTrue(director.updateProject(new Command.NotificationListener() {
            public void onStart() {}
            public void onUpdate(String status) {}
            public void onComplete() { loaded.countDown(); }
        }));
        // Waits up to 20 s for the fetch and fails the assertion if it does not finish.
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        return director;
    }
}

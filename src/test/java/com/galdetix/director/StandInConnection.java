package com.galdetix.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galdetix.commonui.service.MyHomePreferenceService;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.device.DeviceFactory;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.provider.HomeControlProvider;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.FileService;
import com.galdetix.util.FileServiceImpl;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

import roboguice.RoboGuice;
import standin.controller.ControllerStandIn;

/**
 * Test support: the app's injector as the app sets it up, and its director connected to a
 * running controller stand-in with the stand-in's project fetched.
 */
public final class StandInConnection {
    private StandInConnection() {
    }

    /** A new injector of the app, which RoboGuice.getInjector(app) returns from then on. */
    public static Injector injector(Application app) {
        RoboGuice.setUseAnnotationDatabases(false);
        return RoboGuice.getOrCreateBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(app),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(Director.class).to(Control4Director.class);
                        bind(FileService.class).to(FileServiceImpl.class);
                        bind(PreferenceService.class).to(MyHomePreferenceService.class);
                        requestStaticInjection(CommandFactory.class, ParserFactory.class, DeviceFactory.class);
                    }
                });
    }

    /** The stand-in's system, saved as the last one connected to. */
    public static Control4System system(Application app, ControllerStandIn standIn) {
        Robolectric.setupContentProvider(HomeControlProvider.class, HomeControlContract.CONTENT_AUTHORITY);
        Control4System system = new Control4System();
        system.setLocalAddress("127.0.0.1");
        system.setIsUserEnteredAddress(true);
        system.setCommonName(standIn.getCommonName());
        system.setSystemPassword(standIn.getPassword());
        system.save(app.getContentResolver());
        return system;
    }

    public static Control4Director connectAndFetchProject(Application app, ControllerStandIn standIn) throws Exception {
        Control4Director director = injector(app).getInstance(Control4Director.class);
        assertEquals(Director.ConnectStatusCode.CONNECTED, director.connect(system(app, standIn)));
        final CountDownLatch loaded = new CountDownLatch(1);
        assertTrue(director.updateProject(new Command.NotificationListener() {
            public void onStart() {}
            public void onUpdate(String status) {}
            public void onComplete() { loaded.countDown(); }
        }));
        assertTrue(loaded.await(20, TimeUnit.SECONDS));
        return director;
    }
}

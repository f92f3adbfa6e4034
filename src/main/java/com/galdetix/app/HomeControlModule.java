/*
 * Guice module that binds the home-control interfaces to their implementations and requests static
 * injection into the three factory classes.
 */
package com.galdetix.app;

import com.galdetix.commonui.service.MyHomePreferenceService;
import com.galdetix.director.Control4Director;
import com.galdetix.director.Director;
import com.galdetix.director.audio.DirectorZoneManager;
import com.galdetix.director.audio.ZoneManager;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.device.DeviceFactory;
import com.galdetix.director.parser.ParserFactory;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.FileService;
import com.galdetix.util.FileServiceImpl;
import com.google.inject.AbstractModule;

public class HomeControlModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(Director.class).to(Control4Director.class);
        bind(ZoneManager.class).to(DirectorZoneManager.class);
        bind(FileService.class).to(FileServiceImpl.class);
        bind(PreferenceService.class).to(MyHomePreferenceService.class);
        // Static injection sets the @Inject static members of these classes once, when the
        // injector is created, rather than on instances; an instance binding above does not reach
        // them.
        requestStaticInjection(new Class[]{CommandFactory.class, ParserFactory.class, DeviceFactory.class});
    }
}

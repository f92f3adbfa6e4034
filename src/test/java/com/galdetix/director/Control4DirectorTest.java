/*
 * Tests Control4Director directly against a ControllerStandIn, without screens. Each test calls
 * start, optionally with one attribute of the home element in home.xml changed. It then connects a
 * saved system whose common name, password and address match the unchanged file, and checks either
 * the returned status or the ConnectionException cause. tearDown disconnects the director and
 * stops the controller after each test.
 */
package com.galdetix.director;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.galdetix.connection.ConnectionErrorCause;
import com.galdetix.connection.ConnectionException;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.GetDeviceIdCommand;
import com.galdetix.net.C4V1Environment;
import com.galdetix.director.device.Thermostat;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import roboguice.RoboGuice;
import standin.cloud.CloudStandIn;
import standin.controller.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class Control4DirectorTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ControllerStandIn mStandIn;
    private Control4Director mDirector;

    /** Starts the stand-in from its home.xml, with one attribute replaced if given, and the app's director. */
    private Control4System start(String attribute, String value) throws Exception {
        String home;
        // The resource is read from beside ControllerStandIn's class, and try-with-resources
        // closes the stream once it is read.
        try (InputStream in = ControllerStandIn.class.getResourceAsStream("home.xml")) {
            home = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (attribute != null) {
            // Replaces the first such attribute inside the home tag and keeps what precedes it, so
            // start("version", "3.0.1") turns version="..." into version="3.0.1"; the attribute
            // must follow a space within that tag to match.
            home = home.replaceFirst("(<home[^>]* )" + attribute + "=\"[^\"]*\"", "$1" + attribute + "=\"" + value + "\"");
        }
        mStandIn = new ControllerStandIn(new ByteArrayInputStream(home.getBytes(StandardCharsets.UTF_8)));
        mStandIn.listen();
        // The director comes from the RoboGuice injector, as the app gets it.
        mDirector = (Control4Director) RoboGuice.getInjector(mApp).getInstance(Director.class);
        Control4System system = new Control4System();
        system.setDisplayName("Home");
        system.setUserEmail("owner@example.com");
        system.setRealm("");
        system.setLocalAddress(ControllerStandIn.ADDRESS);
        system.setIsUserEnteredAddress(true);
        system.setCommonName("c4_standin_000FFF0C0001");
        system.setSystemPassword("standin");
        system.save(mApp.getContentResolver());
        return system;
    }

    @After
    public void tearDown() {
        if (mDirector != null) {
            mDirector.disconnect();
        }
        mStandIn.stop();
    }

    @Test
    public void connectsAuthenticatedAndReadsTheController() throws Exception {
        Control4System system = start(null, null);
        // connect returns its status code; after CONNECTED the director reports the controller's
        // common name, version and address.
        assertEquals(Director.ConnectStatusCode.CONNECTED, mDirector.connect(system));
        assertTrue(mDirector.isAuthenticated());
        assertEquals("c4_standin_000FFF0C0001", mDirector.getCommonName());
        assertEquals("2.10.0", mDirector.getVersion());
        assertEquals(ControllerStandIn.ADDRESS, mDirector.getLocalAddress());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The controller's password no longer matches the system's, so connect throws with
        // INVALID_SYSTEM_PASSWORD instead of returning a status.
        Control4System system = start("password", "other");
        try {
            mDirector.connect(system);
            fail();
        } catch (ConnectionException e) {
            assertEquals(ConnectionErrorCause.INVALID_SYSTEM_PASSWORD, e.getConnectionErrorCause());
        }
        assertFalse(mDirector.isAuthenticated());
    }

    @Test
    public void controllerOfAnotherCommonNameIsRefused() throws Exception {
        Control4System system = start("common_name", "c4_standin_000FFF0C0002");
        // Refused on the local path, the app tries the remote path: the cloud stand-in answers it.
        CloudStandIn cloud = new CloudStandIn(0).start();
        System.setProperty(C4V1Environment.PROPERTY_URL, cloud.getUrl());
        try {
            mDirector.connect(system);
            fail();
        } catch (ConnectionException e) {
            assertEquals(ConnectionErrorCause.WEB_SERVICE_EXCEPTION, e.getConnectionErrorCause());
        } finally {
            System.clearProperty(C4V1Environment.PROPERTY_URL);
            cloud.stop();
        }
        // Both the local and remote paths failed, so the director is neither connected nor holding
        // the system.
        assertFalse(mDirector.isConnected());
        assertFalse(mDirector.hasOpenSystem());
    }

    @Test
    public void controllerOutsideTheSupportedVersionsIsRefused() throws Exception {
        Control4System system = start("version", "3.0.1");
        // An unsupported version comes back as a status, not an exception, and leaves no system
        // open.
        assertEquals(Director.ConnectStatusCode.UNSUPPORTED_VERSION, mDirector.connect(system));
        assertFalse(mDirector.hasOpenSystem());
    }

    @Test
    public void aConnectionCutInTheMiddleOfAMessageEndsTheConnection() throws Exception {
        Control4System system = start(null, null);
        assertEquals(Director.ConnectStatusCode.CONNECTED, mDirector.connect(system));
        // The controller stops partway through a message; the loop then waits up to 100 × 100 ms,
        // 10 s, for the director to drop the system.
        mStandIn.stopWhileSending("<c4soap name=\"OnDataToUI\"><");
        for (int i = 0; i < 100 && mDirector.hasOpenSystem(); i++) {
            Thread.sleep(100);
        }
        assertFalse(mDirector.hasOpenSystem());
    }

    @Test
    public void deviceIdLookupByHostNameSendsTheHostName() throws Exception {
        start(null, null);
        ShadowSystemProperties.override("net.hostname", "android-5d2e");
        // Two host names are set; the request must carry the persist.c4.hostname value, not the
        // net.hostname one.
        ShadowSystemProperties.override("persist.c4.hostname", "Kitchen-Phone");
        // After a lookup by UUID finds no navigator, GetDeviceIdParser asks again by host name.
        Command command = CommandFactory.GetDeviceIdProvider.get();
        command.addMetaData("method", GetDeviceIdCommand.DeviceRequestMethod.HOST);
        assertTrue(command.getCommandString(1).contains("<iditem type=\"hostname\">Kitchen-Phone</iditem>"));
    }

    @Test
    public void deviceCommandReachesTheControllerAndItsEventTheDevice() throws Exception {
        start(null, null);
        // Connects through StandInConnection and fetches the project, so device 301 can be found
        // in it.
        StandInConnection.connectAndFetchProject(mApp, mStandIn);

        Thermostat thermostat = (Thermostat) mDirector.getProject().deviceWithID(301, true, mDirector.getProjectDatabase());
        thermostat.registerForEvents();
        // Registered for events before asking for the state; each poll below waits up to 10 s for
        // the fan mode.
        thermostat.getUpdatedInfo();
        for (int i = 0; i < 100 && !"Auto".equals(thermostat.getFanMode()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Auto", thermostat.getFanMode());
        assertTrue(thermostat.sendCommand("SET_MODE_FAN", true, false,
                "<param><name>MODE</name><value type=\"STRING\"><static>On</static></value></param>"));
        for (int i = 0; i < 100 && !"On".equals(thermostat.getFanMode()); i++) {
            Thread.sleep(100);
        }
        // The controller's own variable shows the command arrived, and the thermostat's reading
        // shows the event came back.
        assertEquals("On", mStandIn.variable(301, "fan_mode"));
        assertEquals("On", thermostat.getFanMode());
    }
}

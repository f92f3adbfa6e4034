/*
 * Robolectric tests of the project model loaded from a ControllerStandIn. Before each test the
 * director connects and fetches the project, and after each test it disconnects and the listener
 * stops, so every test starts from a freshly loaded project. The tests check the building, floor,
 * room and device hierarchy, a room's device lists by category after it fetches its details, and a
 * light's change going out as a command and coming back as an update. waitFor polls because room
 * details and events arrive on other threads.
 */
package com.galdetix.director.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galdetix.director.Control4Director;
import com.galdetix.director.StandInConnection;
import com.galdetix.director.device.Device;
import com.galdetix.director.device.DirectorLight;
import com.galdetix.director.device.DirectorSecurityCamera;
import com.galdetix.director.device.DoorLockDevice;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.controller.ControllerStandIn;

/**
 * The project the controller stand-in serves, as the app's director fetches and loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorProjectTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ControllerStandIn mStandIn;
    private Control4Director mDirector;
    private DirectorProject mProject;

    @Before
    public void connectAndFetchTheProject() throws Exception {
        mStandIn = ControllerStandIn.start();
        mDirector = StandInConnection.connectAndFetchProject(mApp, mStandIn);
        mProject = mDirector.getProject();
    }

    @After
    public void disconnect() {
        mDirector.disconnect();
        mStandIn.stop();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to about 10 s, then returns without failing, so each caller
        // asserts the result itself.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void projectLoadsIntoFloorsRoomsAndDevices() {
        assertEquals("Stand-in Home", mProject.getName());
        // Five rooms in all, four of them on the ground floor that holds the kitchen.
        assertEquals(5, mProject.numRooms());
        Room kitchen = mProject.roomWithID(12);
        assertEquals("Kitchen", kitchen.getName());
        // A room's parent id names its floor and a floor's parent id names its building; the
        // checks below walk up that chain and back down through childWithID.
        Floor ground = mProject.floorWithID(kitchen.getParentID());
        assertEquals("Ground Floor", ground.getName());
        assertEquals(4, ground.numChildren());
        assertSame(kitchen, ground.childWithID(12));
        assertSame(ground, mProject.buildingWithID(ground.getParentID()).childWithID(ground.getId()));
        assertTrue(mProject.lightWithID(101) instanceof DirectorLight);
        // The light lookup and the general device lookup return the same object for 101.
        assertSame(mProject.lightWithID(101), mProject.deviceWithID(101, true, null));
        assertEquals(2, mProject.numThermostats());
        assertTrue(mProject.getDoorLockById(502) instanceof DoorLockDevice);
        assertTrue(mProject.getCameraById(601) instanceof DirectorSecurityCamera);
        assertNotNull(mProject.getBasicLightingSceneAgent());
    }

    @Test
    public void roomSortsItsDevicesByCategory() throws Exception {
        final DirectorRoom living = (DirectorRoom) mProject.roomWithID(11);
        // getUpdatedInfo fills the room's lists asynchronously, so the wait covers all three
        // categories checked below.
        living.getUpdatedInfo();
        waitFor(() -> living.numLights() == 2 && living.numWatchDevices() > 0 && living.numSecurityDevices() > 0);
        assertEquals(2, living.numLights());
        // The room holds the same light object as the project.
        assertSame(mProject.lightWithID(101), living.lightWithID(101));
        assertTrue(living.hasComfort());
        // Device 301 is the room's comfort device, and it is a thermostat.
        assertEquals(Device.DeviceType.thermostatDeviceType, living.comfortDeviceWithID(301).getDeviceType());
        assertNotNull(living.listenDeviceWithID(100002));
        assertNotNull(living.watchDeviceWithID(702));
        assertNotNull(living.securityDeviceWithID(401));
    }

    @Test
    public void variableChangeFromTheControllerReachesTheLightAndItsListener() throws Exception {
        DirectorLight light = (DirectorLight) mProject.lightWithID(101);
        final CountDownLatch updated = new CountDownLatch(1);
        // The latch is released on the first update notice from the light.
        light.setOnUpdateListener(new Device.OnDeviceUpdateListener() {
            public void onDeviceUpdated(Device device) { updated.countDown(); }
        });
        // Registration comes before the change so that the controller's event reaches the light.
        light.registerForEvents();
        // The level is read back only after the update notice, because the new value arrives
        // asynchronously.
        assertTrue(light.changeIntensity(60));
        assertTrue(updated.await(10, TimeUnit.SECONDS));
        assertEquals(60, light.getIntensity());
        // The controller stores the level as the text "60" in LIGHT_LEVEL, which shows that the
        // command reached it.
        assertEquals("60", mStandIn.variable(101, "LIGHT_LEVEL"));
    }
}

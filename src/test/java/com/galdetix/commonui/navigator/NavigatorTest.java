/*
 * A Robolectric test of the Navigator taken from the RoboGuice injector, with the director
 * connected through StandInConnection. The listener records each navigator callback as a short
 * string in mEvents, so one equality check on the list proves both which events fired and in what
 * order. mReconnected lets the test block until the reconnect finishes. The test broadcasts a
 * director update, enters a room, cuts the connection and asks for a reconnect.
 */
package com.galdetix.commonui.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.galdetix.director.Control4Director;
import com.galdetix.director.StandInConnection;
import com.galdetix.director.data.Room;
import com.galdetix.factory.BroadcastFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;
import standin.controller.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class NavigatorTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Events are stored in arrival order, for example "room Kitchen" or "reconnected true".
     */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * A count of one, released by onReconnectFinished whatever the outcome.
     */
    private final CountDownLatch mReconnected = new CountDownLatch(1);

    private final Navigator.NavigatorListener mListener = new Navigator.NavigatorListener() {
        public void onCurrentRoomChanged(Room oldRoom, Room newRoom) { mEvents.add("room " + newRoom.getName()); }
        public void onReconnectStarted() { mEvents.add("reconnecting"); }
        public void onReconnectFinished(boolean connected) { mEvents.add("reconnected " + connected); mReconnected.countDown(); }
        public void onReconnectCanceled() { mEvents.add("canceled"); }
        public void onDirectorUpdateStarted(String version) { mEvents.add("update " + version); }
        // Cancel and disable events are recorded too, so an unexpected one breaks the final list
        // comparison.
        public void onDisableAppExecution(int code, String message) { mEvents.add("disabled"); }
    };

    @Test
    public void entersARoomAndReconnectsToTheLastSystem() throws Exception {
        ControllerStandIn standIn = ControllerStandIn.start();
        Control4Director director = StandInConnection.connectAndFetchProject(mApp, standIn);
        try {
            Navigator navigator = RoboGuice.getInjector(mApp).getInstance(Navigator.class);
            navigator.addNavigatorListener(mListener);
            // The listener is added before startup so that no event raised during start-up is
            // missed.
            navigator.startup();
            Bundle update = new Bundle();
            update.putString("update_version", "2.11");
            // The version travels under the update_version key and comes back through
            // onDirectorUpdateStarted, which records "update 2.11".
            BroadcastFactory.getInstance().broadcast(mApp, BroadcastFactory.DIRECTOR_UPDATE_STARTED, -1, update, null);
            // Broadcasts are delivered on the main looper, so it is drained before the room change
            // to keep the order of events fixed.
            shadowOf(Looper.getMainLooper()).idle();
            // Room 12 of the fetched project is the kitchen on the ground floor.
            Room kitchen = navigator.getCurrentProject().roomWithID(12);
            navigator.enterRoom(kitchen, null);
            assertSame(kitchen, navigator.getCurrentRoom());
            assertEquals("Ground Floor", navigator.getCurrentFloor().getName());
            // The current building is the parent of the current floor.
            assertEquals(navigator.getCurrentFloor().getParentID(), navigator.getCurrentBuilding().getId());

            director.disconnect();
            assertFalse(navigator.displayWelcome());
            navigator.reconnect();
            // The reconnect ends on the main thread.
            for (long deadline = System.currentTimeMillis() + 20000; !mReconnected.await(20, TimeUnit.MILLISECONDS); ) {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                // Draining the looper between short latch waits lets the main-thread callback run,
                // and the 20 s cap is checked on every turn.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The exact list rules out extra events such as "canceled" or a second room change.
            assertEquals("[update 2.11, room Kitchen, reconnecting, reconnected true]", mEvents.toString());
            assertTrue(director.isConnected());
            navigator.shutdown();
        } finally {
            // Disconnecting in finally also covers a failure that happens before the reconnect
            // check.
            director.disconnect();
            standIn.stop();
        }
    }
}

package com.galdetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.app.activity.HomeActivity;
import com.galdetix.commonui.fragment.RoomSelectorFragment;
import com.galdetix.director.data.Location;
import com.galdetix.director.video.VideoLibrary;
import com.galdetix.listenandwatch.ui.MovieActivity;
import com.galdetix.listenandwatch.ui.transport.TVActivity;
import com.galdetix.service.PreferenceService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import roboguice.RoboGuice;
import standin.controller.ControllerStandIn;

/** Jobs 7-11: the room home, picking a room, custom buttons, the nav bar's volume bar, Director-pushed screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomJobsTest {
    /**
     * Set in start and handed to stopController in stop; await and homeWithTheTvOn read and write
     * its variables.
     */
    private ControllerStandIn mStandIn;

    @Before
    public void start() throws Exception {
        mStandIn = AppTestSupport.startController();
    }

    @After
    public void stop() {
        AppTestSupport.stopController(mStandIn);
    }

    /** Job 7: the home of the default room shows the room's experiences. */
    @Test
    public void homeShowsTheRoomsExperiences() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        String text = awaitText(home, "Security");
        // Waiting for Security only marks the point where the home has drawn its buttons; every
        // other experience name must then be in the same rendered text.
        for (String experience : new String[] { "Living Room", "Watch", "Listen", "Lights", "Comfort", "Blinds", "More" }) {
            assertTrue(text, text.contains(experience));
        }
    }

    /** Job 7: with the Grid home picked in Preferences, the home settles on a grid of the room's buttons, and each opens its screen. */
    @Test
    public void gridHomeSettlesAndItsButtonsOpenTheirScreens() throws Exception {
        // Stored before the home is opened, so the home starts in layout mode 2.
        preferences().setHomeLayoutMode(2);
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        awaitText(home, "Security");
        for (String experience : new String[] { "Watch", "Listen", "Lights", "Comfort", "Blinds", "Security", "More" }) {
            // Finds the label with the experience's text inside center_row and takes its parent,
            // the view that gets the click.
            View button = (View) AppTestSupport.withText(home.findViewById(R.id.center_row), experience).getParent();
            // Advances the main looper's clock by two seconds before each check so delayed work on
            // the home runs first; the button must still be attached to the window after that.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(experience, button.isAttachedToWindow());
            button.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass only sees what
            // its own click started.
            assertNotNull(experience, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /** Job 8: the room button opens the room selector; picking a room opens its home. */
    @Test
    public void picksAnotherRoom() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        pickRoom(home, "Kitchen");
        HomeActivity kitchenHome = AppTestSupport.follow(home, HomeActivity.class);
        assertEquals("Kitchen", ((TextView) kitchenHome.findViewById(R.id.room_text)).getText().toString());
        String text = awaitText(kitchenHome, "Lights");
        // The Kitchen's home must lack Security and Watch, so the buttons come from the picked
        // room and are not carried over from the Living Room.
        assertTrue(text, !text.contains("Security") && !text.contains("Watch"));
    }

    /** Job 9: a room's custom-button screen shows as a corner button; its popup's buttons run what they are programmed for. */
    @Test
    public void pressesACustomButton() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        awaitText(home, "Movie Night");
        home.findViewById(R.id.top_left_button).performClick();
        // The corner button opens a PopupWindow; its button1 is the first programmed button and
        // must read Dim Lights.
        View dim = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.button1);
        assertEquals("Dim Lights", ((TextView) dim).getText().toString());
        // Pressed with a DOWN and UP touch pair at one pixel in from the corner instead of
        // performClick, so the button's touch handling runs; the press must make item 101's
        // LIGHT_LEVEL read 20.
        dim.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        dim.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        await("20", 101, "LIGHT_LEVEL");
    }

    /** Job 10: with the room's TV on, the nav bar shows the media bar (opening the TV) and its volume button the volume bar: mute, volume up, room off. */
    @Test
    public void roomOffAndVolumeFromTheNavBar() throws Exception {
        HomeActivity home = homeWithTheTvOn();
        View volume = home.findViewById(R.id.nav_volume);
        assertTrue(volume.isEnabled());
        volume.performClick();
        // Drains the work queued by the volume click before the cover art is clicked.
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.cover_art).performClick();
        assertEquals(TVActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        View bar = home.findViewById(R.id.nav_bar_plugin_top_container);
        // Draws the home with the volume bar open to an image under target, through
        // StartTest.show.
        StartTest.show(home, new File("target/rooms-volume.png"));
        bar.findViewById(R.id.mute).performClick();
        await("true", 11, "IS_MUTED");
        View up = bar.findViewById(R.id.volume_up);
        // Filled by getLocationOnScreen with the button's x and y; the touches below are sent one
        // pixel past that point.
        int[] at = new int[2];
        up.getLocationOnScreen(at);
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
        // One press of volume up is expected to bring item 11's VOLUME to 31.
        await("31", 11, "VOLUME");
        bar.findViewById(R.id.power).performClick();
        // Power asks for confirmation in a dialog; the Yes button is found by its text in the
        // dialog's decor view, and clicking it must set CURRENT_SELECTED_DEVICE to 0.
        ArrayList<View> yes = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(yes, "Yes", View.FIND_VIEWS_WITH_TEXT);
        yes.get(0).performClick();
        await("0", 11, "CURRENT_SELECTED_DEVICE");
        // Once the room is off the power button must leave the bar; polled for up to ten seconds,
        // idling the looper every 20 ms.
        for (long deadline = System.currentTimeMillis() + 10000; bar.findViewById(R.id.power) != null && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertNull(bar.findViewById(R.id.power));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("MediaDashboardFragment"));
    }

    /** Job 10 with the phone's volume key held: the room's volume ramps, and stops ramping when the app leaves the front. */
    @Test
    public void heldVolumeKeyStopsRampingWhenTheAppLeaves() throws Exception {
        HomeActivity home = homeWithTheTvOn();
        // Only ACTION_DOWN is dispatched, so the key counts as held; 600 ms of looper time must
        // ramp VOLUME to 36.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        await("36", 11, "VOLUME");
        // Pauses the home the way the system does when the app leaves the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // After 1.6 s more of looper time and half a second of real time, VOLUME must still read
        // 36, which shows the pause stopped the ramp.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        Thread.sleep(500);
        assertEquals("36", mStandIn.variable(11, "VOLUME"));
    }

    /** Job 11: a movie started from its screen makes the controller push the room's device screen (the TV playing it). */
    @Test
    public void controllerShowsTheDeviceOfAStartedMovie() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        // The movie library is loaded before MovieActivity is built; the retrieval callback counts
        // the latch down, and the test fails if that takes over ten seconds.
        final CountDownLatch movies = new CountDownLatch(1);
        home.getNavigator().getCurrentRoom().getVideoLibrary().retrieveAllMovies(new VideoLibrary.OnMoviesUpdateListener() {
            public void onAllMoviesRetrieved(VideoLibrary library) {
                movies.countDown();
            }
        });
        assertTrue(movies.await(10, TimeUnit.SECONDS));
        Intent intent = new Intent(home, MovieActivity.class).putExtra("MovieId", "801");
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        movie.findViewById(R.id.play).performClick();
        // Passes only if the play click leads to a TVActivity started from the movie screen.
        AppTestSupport.follow(movie, TVActivity.class);
    }

    /** Job 11: a popup the controller pushes to the phone's navigator goes out as the app's popup broadcast. */
    @Test
    public void controllerPushesAPopup() throws Exception {
        AppTestSupport.connectAndOpenHome();
        // Sends a show_popup element from item 900; its message and size attributes must come back
        // as the broadcast's extras.
        mStandIn.sendDataToUI(900, "<show_popup message=\"Dinner is ready\" size=\"2\"></show_popup>");
        Intent popup = null;
        // Each pass idles the looper, then scans every broadcast sent so far for the popup action,
        // for up to ten seconds.
        for (long deadline = System.currentTimeMillis() + 10000; popup == null && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            popup = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(sent -> "com.galdetix.event.ANNOUNCEMENT_SHOW_POPUP".equals(sent.getAction())).findFirst().orElse(null);
        }
        assertEquals("Dinner is ready", popup.getStringExtra("com.galdetix.ui.PopupMessageStr"));
        assertEquals(2, popup.getIntExtra("com.galdetix.ui.PopupSize", 0));
    }

    /** The home opens in the default room chosen in the system's settings, not the project's first room. */
    @Test
    public void homeOpensInTheDefaultRoomOfTheSettings() throws Exception {
        preferences().setDefaultRoomId(21, mStandIn.getCommonName());
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        assertEquals("Bedroom", ((TextView) home.findViewById(R.id.room_text)).getText().toString());
    }

    /** Picking the room already shown only closes the selector. */
    @Test
    public void pickingTheCurrentRoomOnlyClosesTheSelector() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        pickRoom(home, "Living Room");
        ShadowLooper.idleMainLooper();
        // The home already shows the Living Room, so picking it must start no new activity and
        // must remove the selector fragment.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(home.getFragmentManager().findFragmentByTag(RoomSelectorFragment.TAG));
    }

    /** With room-off confirmation turned off in the settings, the power button turns the room off at once. */
    @Test
    public void roomOffWithoutConfirmation() throws Exception {
        // With confirmation off no Yes dialog is expected, so one power click must set
        // CURRENT_SELECTED_DEVICE to 0.
        preferences().setConfirmRoomOff(false);
        HomeActivity home = homeWithTheTvOn();
        home.findViewById(R.id.nav_volume).performClick();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.power).performClick();
        await("0", 11, "CURRENT_SELECTED_DEVICE");
    }

    /** Opens the room selector from the nav bar's room button and picks the named room. */
    private static void pickRoom(HomeActivity home, String name) {
        home.findViewById(R.id.room_button).performClick();
        ShadowLooper.idleMainLooper();
        // The selector is a framework fragment found by its TAG, unlike the support fragments
        // checked elsewhere; its pinnedListView holds Location items.
        ListView rooms = (ListView) home.getFragmentManager().findFragmentByTag(RoomSelectorFragment.TAG).getView().findViewById(R.id.pinnedListView);
        int position = 0;
        // Walks positions from 0 until a Location has exactly this name, with no bound check, so
        // the name must be in the list.
        while (!((Location) rooms.getItemAtPosition(position)).getName().equals(name)) {
            position++;
        }
        // Clicks by position, with no view and an id equal to the position, which calls the list's
        // item click listener.
        rooms.performItemClick(null, position, position);
    }

    /** The home the user comes back to after the Living Room's TV was turned on with its remote. */
    private HomeActivity homeWithTheTvOn() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        mStandIn.setVariable(11, "CURRENT_VIDEO_DEVICE", "702");
        mStandIn.setVariable(11, "CURRENT_SELECTED_DEVICE", "702");
        for (long deadline = System.currentTimeMillis() + 10000; !home.getNavigator().getCurrentRoom().isWatching()
                && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        // Returns a newly built HomeActivity, not the one that waited, so the returned home starts
        // while the room is already watching.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static PreferenceService preferences() {
        // Fetches PreferenceService from the application's RoboGuice injector, the same injector
        // lookup the tests use before opening screens.
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferenceService.class);
    }

    /** Waits (bounded) until the stand-in's variable has the value. */
    private void await(String value, int item, String variable) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 10000; !value.equals(mStandIn.variable(item, variable))
                && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(value, mStandIn.variable(item, variable));
    }

    /** The visible text of the activity once it shows the given text (bounded wait). */
    static String awaitText(Activity activity, String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        String text;
        // Each pass draws the activity to target/rooms.png and reads back its text; after the
        // deadline the last text is returned without a check, so callers must assert on it.
        while (!(text = StartTest.show(activity, new File("target/rooms.png"))).contains(expected) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return text;
    }
}

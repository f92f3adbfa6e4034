/*
 * Drives the Watch screens end to end under Robolectric, with a ControllerStandIn started before
 * each test and stopped after it. Each test opens the home of room 11 and taps its Watch button
 * through watchList. It then picks rows, follows each activity that a tap starts, and waits until
 * the controller's variables show that the command arrived. The waits identify the video sources
 * by device id: the TV is 702, the cable box 704, the DVD player 705 and the VCR 706. The shadows
 * in Config let the tab host and the embedded activity groups of these screens run in the test.
 */
package com.galdetix.listenandwatch;

import static org.junit.Assert.assertEquals;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.listenandwatch.ui.MovieActivity;
import com.galdetix.listenandwatch.ui.MoviesActivity;
import com.galdetix.listenandwatch.ui.MyMoviesActivity;
import com.galdetix.listenandwatch.ui.TVChannelsListActivity;
import com.galdetix.listenandwatch.ui.WatchListActivity;
import com.galdetix.listenandwatch.ui.transport.CableBoxActivity;
import com.galdetix.listenandwatch.ui.transport.DVDActivity;
import com.galdetix.listenandwatch.ui.transport.TVActivity;
import com.galdetix.listenandwatch.ui.transport.VCRActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.controller.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LawTestSupport.FrameworkTabHost.class, LawTestSupport.FrameworkTabSpec.class,
        LawTestSupport.FrameworkActivityGroup.class, LawTestSupport.EmbeddedActivities.class })
public class WatchJobsTest {
    // Set in start and stopped in stop, so every test begins with a newly started controller.
    private ControllerStandIn mStandIn;

    @Before
    public void start() throws Exception {
        mStandIn = AppTestSupport.startController();
    }

    @After
    public void stop() {
        AppTestSupport.stopController(mStandIn);
    }

    // Every test starts here: the home for room 11, a click on its Watch button, and the
    // WatchListActivity that click starts. Room 11 is also the id whose CURRENT_VIDEO_DEVICE the
    // tests wait on.
    private WatchListActivity watchList() throws Exception {
        HomeActivity home = LawTestSupport.home(11);
        home.findViewById(com.galdetix.app.R.id.watch).performClick();
        return AppTestSupport.follow(home, WatchListActivity.class);
    }

    /** Jobs 29 and 30: Watch lists the video sources; the TV is selected, turned on, and its remote changes channel. */
    @Test
    public void picksTheTvAndUsesItsRemote() throws Exception {
        WatchListActivity list = watchList();
        LawTestSupport.pick(list, "Television");
        TVActivity tv = AppTestSupport.follow(list, TVActivity.class);
        // The wait comes first, and the POWER read right after it is not waited on, so the TV's
        // power must already be set by the time the device choice shows.
        LawTestSupport.await(mStandIn, 11, "CURRENT_VIDEO_DEVICE", "702");
        assertEquals("true", mStandIn.variable(702, "POWER"));
        LawTestSupport.click(tv, "CH +");
        // One press of CH + is expected to leave device 702 on channel 8.
        LawTestSupport.await(mStandIn, 702, "CHANNEL", "8");
    }

    /** Job 30: the cable box, the DVD player and the VCR open their remotes from the Watch list; their keys reach them. */
    @Test
    public void usesTheCableBoxDvdAndVcrRemotes() throws Exception {
        WatchListActivity list = watchList();
        LawTestSupport.pick(list, "Cable Box");
        CableBoxActivity cable = AppTestSupport.follow(list, CableBoxActivity.class);
        // Picking the cable box moves room 11's current video device to 704 before its keys are
        // tried.
        LawTestSupport.await(mStandIn, 11, "CURRENT_VIDEO_DEVICE", "704");
        LawTestSupport.click(cable, "CH +");
        LawTestSupport.await(mStandIn, 704, "CHANNEL", "101");
        // The same WatchListActivity takes each pick in turn, with no return from the remote
        // opened before.
        LawTestSupport.pick(list, "DVD Player");
        LawTestSupport.click(AppTestSupport.follow(list, DVDActivity.class), "Eject");
        // The DVD player's and the VCR's Eject keys are checked through the STATE variable of
        // devices 705 and 706.
        LawTestSupport.await(mStandIn, 705, "STATE", "EJECT");
        LawTestSupport.pick(list, "VCR");
        LawTestSupport.click(AppTestSupport.follow(list, VCRActivity.class), "Eject");
        LawTestSupport.await(mStandIn, 706, "STATE", "EJECT");
    }

    /** Job 31: the room's TV channels; a tap tunes the TV to it. */
    @Test
    public void tunesAFavouriteChannel() throws Exception {
        WatchListActivity list = watchList();
        LawTestSupport.pick(list, "Channels");
        TVChannelsListActivity channels = AppTestSupport.follow(list, TVChannelsListActivity.class);
        // A channel is picked by its label. The later check shows that tuning from this list
        // leaves the TV (702) as room 11's current video device.
        LawTestSupport.pick(channels, "Nature 9");
        LawTestSupport.await(mStandIn, 702, "CHANNEL", "9");
        assertEquals("702", mStandIn.variable(11, "CURRENT_VIDEO_DEVICE"));
    }

    /** Job 32: the movie library; a movie's details and Play. */
    @Test
    public void playsAMovie() throws Exception {
        WatchListActivity list = watchList();
        LawTestSupport.pick(list, "Movies");
        MyMoviesActivity movies = AppTestSupport.follow(list, MyMoviesActivity.class);
        LawTestSupport.pick(movies, "Night Train");
        MovieActivity movie = AppTestSupport.follow(movies, MovieActivity.class);
        // The description text on the movie's screen is checked before Play, so the details for
        // the picked title must have loaded.
        LawTestSupport.shown(movie.getWindow().getDecorView(), "One night, one train.");
        movie.findViewById(R.id.play).performClick();
        // Play is checked as the TV's (702) MOVIE variable holding the title.
        LawTestSupport.await(mStandIn, 702, "MOVIE", "Night Train");
    }

    /** Job 32: the movie library's Genres, Actors, Directors and Ratings each list theirs and open its movies. */
    @Test
    public void findsMoviesByGenreActorDirectorAndRating() throws Exception {
        WatchListActivity list = watchList();
        LawTestSupport.pick(list, "Movies");
        MyMoviesActivity movies = AppTestSupport.follow(list, MyMoviesActivity.class);
        // Each pair is a tab label and an entry of that tab. For example, {"Ratings", "PG"} clicks
        // Ratings, picks PG and expects "The Lighthouse Keeper", while the other three pairs
        // expect "Night Train".
        String[][] tabs = { { "Genres", "Thriller" }, { "Actors", "Sam Rowe" }, { "Directors", "Ivo Kane" }, { "Ratings", "PG" } };
        for (String[] tab : tabs) {
            // Tabs are switched on the same MyMoviesActivity each round, so a failure in one tab
            // leaves the later tabs unchecked.
            LawTestSupport.click(movies, tab[0]);
            LawTestSupport.pick(movies, tab[1]);
            MoviesActivity found = AppTestSupport.follow(movies, MoviesActivity.class);
            LawTestSupport.shown(found.getWindow().getDecorView(), tab[1].equals("PG") ? "The Lighthouse Keeper" : "Night Train");
        }
    }
}

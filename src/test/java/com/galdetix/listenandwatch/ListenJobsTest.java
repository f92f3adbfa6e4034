/*
 * Robolectric tests that drive the listen-and-watch screens against the ControllerStandIn held in
 * mStandIn. Most tests open a room's home screen, reach a screen by tapping views found by visible
 * text or by id, and then check either controller variables that the taps should change or the
 * text and drawables the screens show. Two tests rebuild home.xml in memory. They stop the running
 * controller and start listening on a new one before opening any screen, so the app loads only the
 * edited project. Two other tests build an activity directly from an intent, to check which screen
 * it starts next.
 */
package com.galdetix.listenandwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.director.Director;
import com.galdetix.director.device.XMTuner;
import com.galdetix.listenandwatch.ui.AlbumActivity;
import com.galdetix.listenandwatch.ui.AlbumsActivity;
import com.galdetix.listenandwatch.ui.ArtistsListActivity;
import com.galdetix.listenandwatch.ui.ListenListActivity;
import com.galdetix.listenandwatch.ui.MusicNowPlayingActivity;
import com.galdetix.listenandwatch.ui.MyMusicActivity;
import com.galdetix.listenandwatch.ui.PlaylistActivity;
import com.galdetix.listenandwatch.ui.QueueActivity;
import com.galdetix.listenandwatch.ui.RadioStationsListActivity;
import com.galdetix.listenandwatch.ui.ReceiverActivity;
import com.galdetix.listenandwatch.ui.iPodActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.MediaServiceActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.NowPlayingActivity;
import com.galdetix.listenandwatch.ui.mediaservice.activity.SearchActivity;
import com.galdetix.listenandwatch.ui.transport.TunerActivity;
import com.galdetix.listenandwatch.ui.zones.activity.ZonesListActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import roboguice.RoboGuice;
import standin.controller.ControllerStandIn;

/**
 * The Config swaps in LawTestSupport shadows for the framework's tab host, tab spec, activity
 * group and embedded activities, which the Listen screens are built from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { LawTestSupport.FrameworkTabHost.class, LawTestSupport.FrameworkTabSpec.class,
        LawTestSupport.FrameworkActivityGroup.class, LawTestSupport.EmbeddedActivities.class })
public class ListenJobsTest {
    // This is the controller for the running test. Tests that load an edited home.xml replace it,
    // so stop() ends whichever controller is live at that point.
    private ControllerStandIn mStandIn;

    @Before
    public void start() throws Exception {
        // It is reassigned before every test and passed to stopController after it, so each test
        // works only with the controller obtained here.
        mStandIn = AppTestSupport.startController();
    }

    @After
    public void stop() {
        AppTestSupport.stopController(mStandIn);
    }

    // Opens room 11's home screen, taps Listen and returns the ListenListActivity that the tap
    // started. Nine tests start here, so their room is 11 unless they open another home screen
    // themselves.
    private ListenListActivity listenList() throws Exception {
        HomeActivity home = LawTestSupport.home(11);
        home.findViewById(com.galdetix.app.R.id.listen).performClick();
        return AppTestSupport.follow(home, ListenListActivity.class);
    }

    /** Job 23: the Listen button lists the room's sources; picking one selects it in the room and opens it. */
    @Test
    public void picksASource() throws Exception {
        ListenListActivity list = listenList();
        // Collects all the text under the decor view, so that if the assertion fails its message
        // shows the whole source list.
        String sources = LawTestSupport.text(list.getWindow().getDecorView());
        // a 2.8 or later controller serves its music library as no entry of this list
        assertFalse(sources, sources.contains("Digital Media"));
        // Picking Radio must open TunerActivity and also set room 11's CURRENT_AUDIO_DEVICE to
        // 701. The tuner tests below use 701 as the radio.
        LawTestSupport.pick(list, "Radio");
        AppTestSupport.follow(list, TunerActivity.class);
        LawTestSupport.await(mStandIn, 11, "CURRENT_AUDIO_DEVICE", "701");
    }

    /** Job 24: a room whose only source is the music library opens it; an artist's album, a song, Play Now. */
    @Test
    public void browsesTheLibraryAndPlays() throws Exception {
        // In room 12, Listen lands straight on MyMusicActivity instead of on the
        // ListenListActivity that room 11 shows.
        HomeActivity home = LawTestSupport.home(12);
        home.findViewById(com.galdetix.app.R.id.listen).performClick();
        MyMusicActivity music = AppTestSupport.follow(home, MyMusicActivity.class);
        // Artists switches the library tab inside the same MyMusicActivity, so the artist is then
        // picked on that activity.
        LawTestSupport.click(music, "Artists");
        LawTestSupport.pick(music, "Blue Quartet");
        AlbumsActivity albums = AppTestSupport.follow(music, AlbumsActivity.class);
        LawTestSupport.pick(albums, "After Hours");
        AlbumActivity album = AppTestSupport.follow(albums, AlbumActivity.class);
        LawTestSupport.pick(album, "Slow Rain");
        // Picking a song opens a dialog, not a new activity, so Play Now is found through
        // ShadowDialog's latest dialog.
        LawTestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Play Now");
        // Device 100002 is the library player. Once its SONG reaches 202, its STATE and room 12's
        // CURRENT_AUDIO_DEVICE are read once with no further waiting, so both must already be set
        // by then.
        LawTestSupport.await(mStandIn, 100002, "SONG", "202");
        assertEquals("Play", mStandIn.variable(100002, "STATE"));
        assertEquals("100002", mStandIn.variable(12, "CURRENT_AUDIO_DEVICE"));
    }

    /** Job 24: the library's Albums open an album; Genres list a genre's artists, one opens its albums; Playlists open a playlist, whose song plays. */
    @Test
    public void browsesGenresAndPlaysAPlaylist() throws Exception {
        HomeActivity home = LawTestSupport.home(12);
        home.findViewById(com.galdetix.app.R.id.listen).performClick();
        MyMusicActivity music = AppTestSupport.follow(home, MyMusicActivity.class);
        LawTestSupport.click(music, "Albums");
        LawTestSupport.pick(music, "After Hours");
        AlbumActivity album = AppTestSupport.follow(music, AlbumActivity.class);
        // Each tab click below is made on MyMusicActivity, not on the album or artist screens
        // followed from it, because the tabs belong to the music activity.
        LawTestSupport.shown(album.getWindow().getDecorView(), "Slow Rain");
        LawTestSupport.click(music, "Genres");
        LawTestSupport.pick(music, "Rock");
        ArtistsListActivity artists = AppTestSupport.follow(music, ArtistsListActivity.class);
        LawTestSupport.shown(artists.getWindow().getDecorView(), "Rock");
        LawTestSupport.pick(artists, "The Harbour Lights");
        // The picked artist's albums must include that artist's album. withText returning null for
        // the album from the Albums tab shows the list is filtered to this artist.
        View albums = AppTestSupport.follow(artists, AlbumsActivity.class).getWindow().getDecorView();
        LawTestSupport.shown(albums, "Harbour Nights");
        assertNull(AppTestSupport.withText(albums, "After Hours"));
        LawTestSupport.click(music, "Playlists");
        LawTestSupport.pick(music, "Dinner");
        // The PlaylistActivity is held as an AlbumActivity, so this line compiles only while
        // PlaylistActivity extends AlbumActivity.
        AlbumActivity playlist = AppTestSupport.follow(music, PlaylistActivity.class);
        LawTestSupport.pick(playlist, "Lighthouse");
        LawTestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Play Now");
        // SONG 204 shows that the playlist's own song played, not the 202 from the album test.
        LawTestSupport.await(mStandIn, 100002, "SONG", "204");
    }

    /** Job 25: Now Playing shows the room's song; play, skip forward; the queue and its repeat. */
    @Test
    public void nowPlayingTransportAndQueue() throws Exception {
        // the room already plays the library, as a keypad in it would have started
        mStandIn.setVariable(11, "CURRENT_SELECTED_DEVICE", "100002");
        // The selected device and the audio device must both name the library player before the
        // list opens, so that Now Playing opens MusicNowPlayingActivity.
        mStandIn.setVariable(11, "CURRENT_AUDIO_DEVICE", "100002");
        ListenListActivity list = listenList();
        LawTestSupport.pick(list, "Now Playing");
        MusicNowPlayingActivity playing = AppTestSupport.follow(list, MusicNowPlayingActivity.class);
        View screen = playing.getWindow().getDecorView();
        LawTestSupport.shown(screen, "Late Train");
        // The transport buttons are reached as children of the queue button's parent, not by id.
        // Child 2 is play and child 3 is skip forward, so reordering that layout breaks this test.
        ViewGroup transport = (ViewGroup) playing.findViewById(R.id.queue).getParent();
        transport.getChildAt(2).performClick();
        LawTestSupport.await(mStandIn, 100002, "STATE", "Play");
        transport.getChildAt(3).performClick();
        // After the skip the screen must show the second song and its position, 2 of 6. The queue
        // screen then numbers the same song as 2.
        LawTestSupport.shown(screen, "Slow Rain");
        LawTestSupport.shown(screen, "2 of 6");
        playing.findViewById(R.id.queue).performClick();
        QueueActivity queue = AppTestSupport.follow(playing, QueueActivity.class);
        LawTestSupport.shown(queue.getWindow().getDecorView(), "2. Slow Rain");
        // The repeat button sends its change to the player, whose REPEAT must become 1.
        queue.findViewById(R.id.repeat).performClick();
        LawTestSupport.await(mStandIn, 100002, "REPEAT", "1");
    }

    /** Job 25: Now Playing of a room whose music plays shows the pause button. */
    @Test
    public void nowPlayingOfAPlayingRoomShowsPause() throws Exception {
        mStandIn.setVariable(11, "CURRENT_SELECTED_DEVICE", "100002");
        mStandIn.setVariable(11, "CURRENT_AUDIO_DEVICE", "100002");
        // STATE is already Play when the screen opens, so the pause image must come from the state
        // read on opening, with no tap involved.
        mStandIn.setVariable(100002, "STATE", "Play");
        ListenListActivity list = listenList();
        LawTestSupport.pick(list, "Now Playing");
        ImageView playPause = (ImageView) AppTestSupport.follow(list, MusicNowPlayingActivity.class).findViewById(R.id.playPause);
        // The condition compares the resource id that Robolectric's shadow records for the
        // drawable, so any other image leaves it false.
        LawTestSupport.await("the pause button", () -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.np_pause_button);
    }

    /** Job 25: Clear asks first; asked again after a Cancel, its OK clears the room's queue. */
    @Test
    public void clearsTheQueueWhenAskedAgain() throws Exception {
        mStandIn.setVariable(11, "CURRENT_SELECTED_DEVICE", "100002");
        mStandIn.setVariable(11, "CURRENT_AUDIO_DEVICE", "100002");
        // A concurrent set, because the driver lambda adds to it while the await condition reads
        // it.
        java.util.Set<String> commands = java.util.concurrent.ConcurrentHashMap.newKeySet();
        // Records the COMMAND parameter of every driver call, whatever the device id. The check is
        // therefore on the command sent, not on a variable.
        mStandIn.addDriver((id, params) -> commands.add(params.get("COMMAND")));
        ListenListActivity list = listenList();
        LawTestSupport.pick(list, "Now Playing");
        MusicNowPlayingActivity playing = AppTestSupport.follow(list, MusicNowPlayingActivity.class);
        playing.findViewById(R.id.queue).performClick();
        QueueActivity queue = AppTestSupport.follow(playing, QueueActivity.class);
        LawTestSupport.shown(queue.getWindow().getDecorView(), "2. Slow Rain");
        // Cancel is answered first, then OK. The Clear button must still ask again after a Cancel,
        // and only the OK answer is expected to produce CLEAR_QUEUE.
        for (String answer : new String[] { "Cancel", "OK" }) {
            queue.findViewById(R.id.clear).performClick();
            LawTestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), answer);
        }
        LawTestSupport.await("the queue cleared", () -> commands.contains("CLEAR_QUEUE"));
    }

    /** Job 26: a streaming service's screens come from its driver: a station plays; search, settings; now playing shows the station, its queue plays another. */
    @Test
    public void streamingServicePlaysSearchesSetsAndQueues() throws Exception {
        ListenListActivity list = listenList();
        // Stream Radio opens MediaServiceActivity for device 703. Tapping City Talk must set 703's
        // PLAYING to an args document naming id 2.
        LawTestSupport.pick(list, "Stream Radio");
        MediaServiceActivity service = AppTestSupport.follow(list, MediaServiceActivity.class);
        LawTestSupport.click(service, "City Talk");
        LawTestSupport.await(mStandIn, 703, "PLAYING", "<args><arg name=\"id\">2</arg></args>");
        LawTestSupport.click(service, "Settings");
        // shown returns the label view. Its parent is the setting's row, which holds that
        // setting's toggle.
        View setting = LawTestSupport.shown(service.getWindow().getDecorView(), "Explicit stations");
        ((View) setting.getParent()).findViewById(R.id.toggle).performClick();
        LawTestSupport.await(mStandIn, 703, "EXPLICIT", "On");
        // the toolbar's Search item, as a tap on it (in the overflow on a phone) runs it
        ((android.support.v7.widget.Toolbar) service.findViewById(com.galdetix.commonui.R.id.navBar)).getMenu()
                .performIdentifierAction(R.id.search, 0);
        // Both the menu item and the search field use the id search; this one resolves in
        // SearchActivity's own views.
        SearchActivity search = AppTestSupport.follow(service, SearchActivity.class);
        ((android.widget.EditText) search.findViewById(R.id.search)).setText("jazz");
        // The icon runs the search. The results are read from the action bar content container.
        search.findViewById(R.id.icon).performClick();
        View found = search.findViewById(R.id.c4actionbar_content_container_id);
        // Morning Jazz must be found and City Talk absent, so the container holds this search's
        // results rather than the station list.
        LawTestSupport.shown(found, "Morning Jazz");
        assertNull(AppTestSupport.withText(found, "City Talk"));
        // Now Playing is picked on the source list opened at the start, not on the search screen.
        LawTestSupport.pick(list, "Now Playing");
        // For a streaming source, Now Playing follows to the service's NowPlayingActivity, not to
        // MusicNowPlayingActivity.
        NowPlayingActivity playing = AppTestSupport.follow(list, NowPlayingActivity.class);
        // The title must be the station started earlier in this test.
        LawTestSupport.shown(playing.findViewById(R.id.song_title), "City Talk");
        // The queue opens inside the same NowPlayingActivity. Tapping Morning Jazz there must set
        // 703's STATION to 1.
        playing.findViewById(R.id.queue_button).performClick();
        LawTestSupport.click(playing, "Morning Jazz");
        LawTestSupport.await(mStandIn, 703, "STATION", "1");
    }

    /** Job 26: a numeric setting whose field the user has cleared: its up button leaves it so, and nothing breaks. */
    @Test
    public void aClearedNumericSettingIgnoresItsUpButton() throws Exception {
        String home;
        // Reads the home.xml resource that sits beside ControllerStandIn as UTF-8 text.
        try (InputStream in = ControllerStandIn.class.getResourceAsStream("home.xml")) {
            home = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Inserts a Bass numeric spinner item, range 0 to 10 in steps of 1, right after the item
        // that ends with the explicit OnOff setting. If home.xml lacks that exact text, replace
        // changes nothing and no Bass row ever appears.
        String onOff = "<OnOff propertyName=\"explicit\"/></Item>";
        home = home.replace(onOff, onOff + "<Item><Label>Bass</Label><NumericSpinner propertyName=\"bass\">"
                + "<ValueRange>0 10</ValueRange><Increment>1</Increment></NumericSpinner></Item>");
        // The controller from start() is stopped, then a new one built from the edited XML starts
        // listening before any screen opens. mStandIn is replaced so that stop() ends the new
        // controller.
        mStandIn.stop();
        mStandIn = new ControllerStandIn(new ByteArrayInputStream(home.getBytes(StandardCharsets.UTF_8)));
        mStandIn.listen();
        ListenListActivity list = listenList();
        LawTestSupport.pick(list, "Stream Radio");
        MediaServiceActivity service = AppTestSupport.follow(list, MediaServiceActivity.class);
        LawTestSupport.click(service, "Settings");
        View row = (View) LawTestSupport.shown(service.getWindow().getDecorView(), "Bass").getParent();
        EditText input = (EditText) row.findViewById(R.id.input);
        // An empty field has no number to step from. The up button must leave the text empty
        // rather than write a value, and the click must not throw.
        input.setText("");
        row.findViewById(R.id.up_button).performClick();
        assertEquals("", input.getText().toString());
    }

    /** Job 27: the radio's band button switches the tuner's band; tune up; the preset list's "Preset 3" tunes preset 3. */
    @Test
    public void tunerSwitchesBandTunesAndPicksAPreset() throws Exception {
        ListenListActivity list = listenList();
        LawTestSupport.pick(list, "Radio");
        TunerActivity tuner = AppTestSupport.follow(list, TunerActivity.class);
        // Band must switch 701 to AM. The channel is read only after CURRENT_BAND has changed and
        // must then be 1160.
        LawTestSupport.click(tuner, "Band");
        LawTestSupport.await(mStandIn, 701, "CURRENT_BAND", "AM");
        assertEquals("1160", mStandIn.variable(701, "CURRENT_CHANNEL"));
        // One tap on tuner_sf must move the AM channel one step, from 1160 to 1170.
        tuner.findViewById(R.id.tuner_sf).performClick();
        LawTestSupport.await(mStandIn, 701, "CURRENT_CHANNEL", "1170");
        // Presets opens a dialog. Preset 3 sets CURRENT_PRESET to 3, and the channel read
        // afterwards must be that preset's 98.7, not 1170.
        LawTestSupport.click(tuner, "Presets");
        LawTestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Preset 3");
        LawTestSupport.await(mStandIn, 701, "CURRENT_PRESET", "3");
        assertEquals("98.7", mStandIn.variable(701, "CURRENT_CHANNEL"));
    }

    /** Job 27: the satellite tuner's search tunes a channel; a radio station plays on the radio; the iPod's playlist song; the receiver's mode. */
    @Test
    public void usesTheSatelliteTunerStationsIpodAndReceiver() throws Exception {
        ListenListActivity list = listenList();
        LawTestSupport.pick(list, "Satellite Radio");
        TunerActivity satellite = AppTestSupport.follow(list, TunerActivity.class);
        // the search lists the channels the tuner has reported when it opens
        XMTuner tuner = (XMTuner) RoboGuice.getInjector(satellite.getApplication()).getInstance(Director.class).getProject()
                .getCurrentRoom().deviceWithID(707);
        // Waits on the device object found through the injected Director's current room, because
        // the search dialog lists only channels already reported. The cast fails if device 707 is
        // not an XMTuner.
        LawTestSupport.await("the satellite channels", () -> tuner.getNumChannels() > 0);
        LawTestSupport.click(satellite, "Search");
        LawTestSupport.pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Rock Classics");
        LawTestSupport.await(mStandIn, 707, "LAST_CHANNEL", "46");
        // A station picked from Stations must tune the radio 701 to 98.7 and make 701 room 11's
        // audio device, replacing the satellite tuner picked earlier.
        LawTestSupport.pick(list, "Stations");
        LawTestSupport.pick(AppTestSupport.follow(list, RadioStationsListActivity.class), "Jazz 98.7");
        LawTestSupport.await(mStandIn, 701, "CURRENT_CHANNEL", "98.7");
        assertEquals("701", mStandIn.variable(11, "CURRENT_AUDIO_DEVICE"));
        // Follows the tuner screen that the station pick opened, checking it is a TunerActivity,
        // before moving on to the iPod.
        AppTestSupport.follow(list, TunerActivity.class);
        LawTestSupport.pick(list, "Pocket Player");
        iPodActivity iPod = AppTestSupport.follow(list, iPodActivity.class);
        // A playlist and then a song on it are picked on the iPod screen, which must set device
        // 708's SONG to 12.
        LawTestSupport.pick(iPod, "Road Trip");
        LawTestSupport.pick(iPod, "Night Drive");
        LawTestSupport.await(mStandIn, 708, "SONG", "12");
        LawTestSupport.pick(list, "Receiver");
        // Movie on the receiver screen must set device 709's SURROUND_MODE to 2.
        LawTestSupport.click(AppTestSupport.follow(list, ReceiverActivity.class), "Movie");
        LawTestSupport.await(mStandIn, 709, "SURROUND_MODE", "2");
    }

    /** Job 27: the iPod's shuffle button shows the mode that its tap sets on the iPod. */
    @Test
    public void iPodShuffleButtonShowsItsMode() throws Exception {
        String home;
        try (InputStream in = ControllerStandIn.class.getResourceAsStream("home.xml")) {
            home = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Turns the self-closing iPod device element into one holding a SHUFFLE variable of 0 and
        // a rule that sets SHUFFLE=1 on TOGGLE_SHUFFLE. This gives the tap a state to change; if
        // the element text differs, nothing is replaced.
        String iPod = "<device id=\"708\" name=\"Pocket Player\" type=\"ipod\"";
        home = home.replace(iPod + "/>", iPod + "><var id=\"1001\" name=\"SHUFFLE\">0</var><on cmd=\"TOGGLE_SHUFFLE\" set=\"SHUFFLE=1\"/></device>");
        mStandIn.stop();
        mStandIn = new ControllerStandIn(new ByteArrayInputStream(home.getBytes(StandardCharsets.UTF_8)));
        mStandIn.listen();
        ListenListActivity list = listenList();
        LawTestSupport.pick(list, "Pocket Player");
        ImageView shuffle = (ImageView) AppTestSupport.follow(list, iPodActivity.class).findViewById(R.id.shuffle);
        shuffle.performClick();
        // The icon must become btn_ipod_shuffle_song after the tap. The screen therefore shows the
        // SHUFFLE value the controller set, not the starting 0.
        LawTestSupport.await("the shuffle songs icon", () -> shadowOf(shuffle.getDrawable()).getCreatedFromResId() == R.drawable.btn_ipod_shuffle_song);
    }

    /** Job 27: the iPod's screen, opened again once the current room (here the Kitchen) has no such iPod, goes home. */
    @Test
    public void iPodScreenOfAnotherRoomGoesHome() throws Exception {
        HomeActivity kitchen = LawTestSupport.home(12);
        // The iPod screen is built directly for device 708 while room 12 is current. The next
        // activity it starts, within the 5000 passed to nextStarted, must be HomeActivity.
        Intent intent = new Intent(kitchen, iPodActivity.class).putExtra("com.galdetix.ui.DeviceId", 708);
        iPodActivity iPod = Robolectric.buildActivity(iPodActivity.class, intent).setup().get();
        assertEquals(HomeActivity.class.getName(), AppTestSupport.nextStarted(iPod, 5000).getComponent().getClassName());
    }

    /** Job 27: the radio's screen, opened again once the current room (here the Kitchen) has no such tuner, goes home. */
    @Test
    public void tunerScreenOfAnotherRoomGoesHome() throws Exception {
        HomeActivity kitchen = LawTestSupport.home(12);
        // The same check for the radio: TunerActivity for device 701, built while room 12 is
        // current, must start HomeActivity.
        Intent intent = new Intent(kitchen, TunerActivity.class).putExtra("com.galdetix.ui.DeviceId", 701);
        TunerActivity tuner = Robolectric.buildActivity(TunerActivity.class, intent).setup().get();
        assertEquals(HomeActivity.class.getName(), AppTestSupport.nextStarted(tuner, 5000).getComponent().getClassName());
    }

    /**
     * Job 28: the nav bar's Zones lists the zones and their rooms; Add Room joins a room to a zone and
     * removes another, and the open screen shows the zone's new rooms (Bedroom then in both zones).
     */
    @Test
    public void joinsARoomToAZone() throws Exception {
        HomeActivity home = LawTestSupport.home(11);
        View zones = home.findViewById(com.galdetix.commonui.R.id.nav_zones);
        // The click waits until the Zones button is visible, since it may not be visible yet when
        // the home screen first appears.
        LawTestSupport.await("the Zones button", () -> zones.getVisibility() == View.VISIBLE);
        zones.performClick();
        ZonesListActivity list = AppTestSupport.follow(home, ZonesListActivity.class);
        View screen = list.getWindow().getDecorView();
        LawTestSupport.shown(screen, "Kitchen");
        LawTestSupport.click(list, "Add Room");
        // Add Room shows a DialogFragment tagged dialog. Its rooms are picked inside that
        // fragment's dialog window.
        android.app.DialogFragment dialog = (android.app.DialogFragment) list.getFragmentManager().findFragmentByTag("dialog");
        View rooms = dialog.getDialog().getWindow().getDecorView();
        // Picking Bedroom and Kitchen toggles them, so Bedroom joins the zone and Kitchen leaves
        // it. OK must then set device 100200's ZONE_1_ROOMS to 11,21.
        LawTestSupport.pick(rooms, "Bedroom");
        LawTestSupport.pick(rooms, "Kitchen");
        LawTestSupport.click(rooms, "OK");
        LawTestSupport.await(mStandIn, 100200, "ZONE_1_ROOMS", "11,21");
        // split with limit -1 keeps trailing empty parts, so text naming Bedroom twice splits into
        // 3 parts. Bedroom must be listed under both zones and Kitchen nowhere on the open screen.
        LawTestSupport.await("Bedroom in both zones and no Kitchen", () -> !LawTestSupport.text(screen).contains("Kitchen")
                && LawTestSupport.text(screen).split("Bedroom", -1).length == 3);
    }

    /** MediaActivityHelper: Now Playing of a room whose current source is a tuner opens the tuner. */
    @Test
    public void nowPlayingOfATunerOpensTheTuner() throws Exception {
        // With 701 as both the selected and the audio device, Now Playing must lead to
        // TunerActivity. The follow is the test's only check.
        mStandIn.setVariable(11, "CURRENT_SELECTED_DEVICE", "701");
        mStandIn.setVariable(11, "CURRENT_AUDIO_DEVICE", "701");
        ListenListActivity list = listenList();
        LawTestSupport.pick(list, "Now Playing");
        AppTestSupport.follow(list, TunerActivity.class);
    }
}

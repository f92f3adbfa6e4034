package com.galdetix.lightingandcomfort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galdetix.lightingandcomfort.LacJobsSupport.await;
import static com.galdetix.lightingandcomfort.LacJobsSupport.awaitEquals;
import static com.galdetix.lightingandcomfort.LacJobsSupport.clickItem;
import static com.galdetix.lightingandcomfort.LacJobsSupport.dialogRow;
import static com.galdetix.lightingandcomfort.LacJobsSupport.pick;
import static com.galdetix.lightingandcomfort.LacJobsSupport.tap;
import static com.galdetix.lightingandcomfort.LacJobsSupport.view;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.app.component.BlindsButton;
import com.galdetix.app.component.ComfortButton;
import com.galdetix.commonui.activity.ContactDevicesActivity;
import com.galdetix.director.Director;
import com.galdetix.director.device.Thermostat;
import com.galdetix.director.device.blind.BlindDevice;
import com.galdetix.lightingandcomfort.activity.BlindsActivity;
import com.galdetix.lightingandcomfort.activity.PoolActivity;
import com.galdetix.lightingandcomfort.activity.WakeupControlsActivity;
import com.galdetix.lightingandcomfort.activity.ComfortListActivity;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RobolectricTestRunner;

import roboguice.RoboGuice;

import standin.controller.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ComfortJobsTest {
    private ControllerStandIn mStandIn;

    @Before
    public void start() throws Exception {
        mStandIn = AppTestSupport.startController();
    }

    @After
    public void stop() {
        AppTestSupport.stopController(mStandIn);
    }

    /** Job 15: Comfort button, comfort list, thermostat: dial (a tap to edit, a tap above or below centre: set point up or down), mode, fan, hold. */
    @Test
    public void setsThermostat() throws Exception {
        ThermostatActivity thermostat = openThermostat();
        View dial = thermostat.findViewById(R.id.dial_control);
        view(thermostat, TextView.class, "Heat");
        await(dial::isEnabled);
        // the dial shows, and its centre takes taps, once its images have loaded
        await(() -> thermostat.getDialHeatStateImage() != null);
        picksMode(thermostat, "Cool", Thermostat.hvacState_COOL);
        editsSetpoint(dial, "setpoint_cool_f", "77.0", "76.0");

        picksMode(thermostat, "Heat", Thermostat.hvacState_HEAT);
        // the dial goes back to its summary 3 s (real time) after the last tap
        Thread.sleep(3500);
        editsSetpoint(dial, "setpoint_heat_f", "69.0", "68.0");
        thermostat.findViewById(R.id.fan).performClick();
        pick("On");
        awaitEquals("On", () -> mStandIn.variable(301, "fan_mode"));
        thermostat.findViewById(R.id.hold).performClick();
        pick("Permanent");
        awaitEquals("Permanent", () -> mStandIn.variable(301, "hold_mode"));
    }

    /**
     * Picks the mode; the screen shows the thermostat in its state (the mode button's active icon) once the controller's word
     * on the mode is in. Its answers to the screen's opening queries come before that word, and their values would undo a
     * step taken earlier.
     */
    private void picksMode(ThermostatActivity thermostat, String mode, int state) throws Exception {
        thermostat.findViewById(R.id.hvac_mode).performClick();
        pick(mode);
        awaitEquals(mode, () -> mStandIn.variable(301, "hvac_mode"));
        await(() -> thermostat.getThermostat().getHvacState() == state);
        view(thermostat, TextView.class, mode);
    }

    /**
     * From the dial's summary: a tap on the centre edits, a tap above it raises the set point and one below lowers it
     * (each followed by the thermostat's 750 ms wait before it sends); the controller gets each value.
     */
    private void editsSetpoint(View dial, String variable, String raised, String lowered) throws Exception {
        float x = dial.getWidth() / 2f;
        float y = dial.getHeight() / 2f;
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        tap(dial, x, y);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        tap(dial, x, y - y / 3);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        awaitEquals(raised, () -> mStandIn.variable(301, variable));
        tap(dial, x, y + y / 3);
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        awaitEquals(lowered, () -> mStandIn.variable(301, variable));
    }

    /** Job 16: the thermostat's Humidity tab: humidify one step up, dehumidify one step down; the pulsing numbers settle on the answer; a step just before leaving is sent. */
    @Test
    public void setsHumidity() throws Exception {
        ThermostatActivity thermostat = openThermostat();
        tab(thermostat, "Humidity");
        thermostat.findViewById(R.id.humidifier_mode_button).performClick();
        pick("Humidify");
        awaitEquals("HUMIDIFY", () -> mStandIn.variable(301, "humidity_mode"));
        // the controller's word on the mode follows its answers to the screen's opening queries, whose set point would undo a step taken before them
        await(() -> !thermostat.getThermostat().isChanged());
        await(() -> thermostat.findViewById(R.id.setpoint_humidify).isShown());
        thermostat.findViewById(R.id.setpoint_humidify_up).performClick();
        awaitEquals("36", () -> mStandIn.variable(301, "setpoint_humidify"));
        awaitSettled(thermostat.findViewById(R.id.setpoint_humidify_text));

        thermostat.findViewById(R.id.humidifier_mode_button).performClick();
        pick("Dehumidify");
        awaitEquals("DEHUMIDIFY", () -> mStandIn.variable(301, "humidity_mode"));
        await(() -> thermostat.findViewById(R.id.setpoint_dehumidify).isShown());
        thermostat.findViewById(R.id.setpoint_dehumidify_down).performClick();
        awaitEquals("54", () -> mStandIn.variable(301, "setpoint_dehumidify"));
        awaitSettled(thermostat.findViewById(R.id.setpoint_dehumidify_text));

        // a step taken just before the user leaves the screen still reaches the controller
        thermostat.findViewById(R.id.setpoint_dehumidify_down).performClick();
        thermostat.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(thermostat);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(thermostat);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(thermostat);
        awaitEquals("53", () -> mStandIn.variable(301, "setpoint_dehumidify"));
    }

    /**
     * Job 17: the thermostat's Schedule tab shows Monday's events, one moved to 7:00; the Presets button picks Away,
     * its edit button raises Away's heat; Monday copied to Tuesday. The stand-in keeps each change, the screen shows it.
     */
    @Test
    public void schedulesThermostat() throws Exception {
        ThermostatActivity thermostat = openThermostat();
        tab(thermostat, "Schedule");
        LacJobsSupport.<View>await(() -> thermostat.findViewById(R.id.day_of_week_monday)).performClick();
        ((View) view(thermostat, TextView.class, "6:30 am").getParent()).performClick();
        TimePicker time = (TimePicker) dialogView(TimePicker.class, null);
        time.setCurrentHour(7);
        time.setCurrentMinute(0);
        dialogView(TextView.class, "Done").performClick();
        await(() -> hasEvent("weekday=\"1\"", "hour=\"7\"", "minute=\"0\"", "preset=\"Home\""));
        view(thermostat, TextView.class, "7:00 am");
        assertFalse(hasEvent("hour=\"6\""));

        tab(thermostat, "Temperature");
        thermostat.findViewById(R.id.presets).performClick();
        pick("Away");
        awaitEquals("Away", () -> mStandIn.variable(301, "current_preset"));
        await(() -> LacJobsSupport.find(thermostat.findViewById(R.id.presets), TextView.class, "Away"));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        thermostat.findViewById(R.id.presets).performClick();
        dialogView(ImageButton.class, null).performClick();
        dialogView(TextView.class, "Edit presets");
        LacJobsSupport.row(dialogView(TextView.class, "Away")).findViewById(R.id.heat_up_button).performClick();
        dialogView(TextView.class, "Done").performClick();
        await(() -> mStandIn.variable(301, "PRESETS").contains("heat_setpoint_f&quot; value=&quot;63&quot;"));
        await(() -> LacJobsSupport.find(LacJobsSupport.row(dialogView(TextView.class, "Away")), TextView.class, "63"));
        ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).forEach(Dialog::onBackPressed);

        tab(thermostat, "Schedule");
        LacJobsSupport.<View>await(() -> thermostat.findViewById(R.id.day_of_week_monday)).performClick();
        view(thermostat, TextView.class, "7:00 am");
        view(thermostat, TextView.class, "63");
        view(thermostat, android.support.v7.widget.Toolbar.class, null).getMenu().performIdentifierAction(R.id.lac_therm_schedule_copy, 0);
        LacJobsSupport.row(dialogView(TextView.class, "Tuesday")).findViewById(R.id.checkBox).performClick();
        dialogView(TextView.class, "Done").performClick();
        await(() -> hasEvent("weekday=\"2\"", "hour=\"22\"", "minute=\"0\"", "preset=\"Sleep\""));
        thermostat.findViewById(R.id.day_of_week_tuesday).performClick();
        view(thermostat, TextView.class, "10:00 pm");

        // the system, low on memory, has the screen trim its memory while the user is on it: the add button still opens its dialog
        thermostat.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        view(thermostat, android.support.v7.widget.Toolbar.class, null).getMenu().performIdentifierAction(R.id.lac_therm_schedule_add, 0);
        dialogView(TimePicker.class, null);
    }

    /**
     * Job 17: Monday copied to Tuesday on all thermostats: Tuesday gets Monday's events, and neither this thermostat
     * nor the bedroom's (with the plain schedule) gets plain schedule entries.
     */
    @Test
    public void copiesAScheduleToAllThermostats() throws Exception {
        ThermostatActivity thermostat = openThermostat();
        tab(thermostat, "Schedule");
        LacJobsSupport.<View>await(() -> thermostat.findViewById(R.id.day_of_week_monday)).performClick();
        view(thermostat, TextView.class, "6:30 am");
        String bedroom = mStandIn.variable(302, "SCHEDULE");
        view(thermostat, android.support.v7.widget.Toolbar.class, null).getMenu().performIdentifierAction(R.id.lac_therm_schedule_copy, 0);
        LacJobsSupport.row(dialogView(TextView.class, "Tuesday")).findViewById(R.id.checkBox).performClick();
        dialogView(CheckBox.class, "Apply to all days").performClick();
        dialogView(TextView.class, "Done").performClick();
        dialogView(TextView.class, "Confirm").performClick();
        await(() -> hasEvent("weekday=\"2\"", "hour=\"22\"", "minute=\"0\"", "preset=\"Sleep\""));
        long until = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > until);
        assertNull(mStandIn.variable(301, "SCHEDULE"));
        assertEquals(bedroom, mStandIn.variable(302, "SCHEDULE"));
    }

    /**
     * Job 17: in the bedroom, the thermostat with the plain schedule: Monday's Wake moved to 6:30 with its heat a degree
     * up. The stand-in keeps the change, the screen shows it.
     */
    @Test
    public void editsAPlainSchedule() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        home.getNavigator().enterRoom(home.getNavigator().getCurrentProject().roomWithID(21), null);
        ThermostatActivity thermostat = openThermostat(home, 302, "Bedroom Thermostat");
        tab(thermostat, "Schedule");
        LacJobsSupport.<View>await(() -> thermostat.findViewById(R.id.day_of_week_monday)).performClick();
        view(thermostat, TextView.class, "6:00 am");
        view(thermostat, TextView.class, "Wake").performClick();
        TimePicker time = (TimePicker) dialogView(TimePicker.class, null);
        time.setCurrentHour(6);
        time.setCurrentMinute(6); // the minute picker steps by five: its sixth step is :30
        time.getRootView().findViewById(R.id.heat_below).findViewById(R.id.up_button).performClick();
        dialogView(TextView.class, "Done").performClick();
        awaitEquals(true, () -> mStandIn.variable(302, "SCHEDULE")
                .contains("DayOfWeek=\"1\" EntryIndex=\"0\" EntryName=\"Wake\" EntryTime=\"390\" HeatSetpoint=\"2949\" IsEnabled=\"true\""));
        View wake = (View) view(thermostat, TextView.class, "6:30 am").getParent().getParent();
        awaitEquals("71", () -> ((TextView) wake.findViewById(R.id.schedule_entry_heat_value)).getText().toString());
    }

    /** Opens the thermostat screen's tab of that title. */
    private static void tab(ThermostatActivity thermostat, String title) throws Exception {
        ((View) view(thermostat, TextView.class, title).getParent()).performClick();
    }

    /** Whether the stand-in's thermostat keeps an event with these attributes. */
    private boolean hasEvent(String... attributes) {
        return Arrays.stream(mStandIn.variable(301, "EVENTS").split("</event>")).anyMatch(event -> Arrays.stream(attributes).allMatch(event::contains));
    }

    /** The view of the type (with the text, when not null) in the shown dialog, waiting for it. */
    private static <T extends View> T dialogView(Class<T> type, String text) throws Exception {
        return await(() -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).reduce((below, above) -> above)
                .map(dialog -> LacJobsSupport.find(dialog.getWindow().getDecorView(), type, text)).orElse(null));
    }

    /** Waits until the view's alpha (the pulse of a set point being sent) stays the same for half a second. */
    private static void awaitSettled(View view) throws Exception {
        float[] last = { -1 };
        int[] same = { 0 };
        await(() -> {
            same[0] = view.getAlpha() == last[0] ? same[0] + 1 : 0;
            last[0] = view.getAlpha();
            return same[0] >= 25;
        });
    }

    /**
     * Job 19: the home's Blinds button; a blind's level slider sends it to a level and it gets there; in edit mode
     * its view pages to the buttons, where a close shows it moving and the pause button stops it; Blinds opened
     * again keeps that view.
     */
    @Test
    public void movesABlind() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        // the Blinds screen lays its pages out from the blind's setup, which a user finds there when it opens
        BlindDevice shades = (BlindDevice) RoboGuice.getInjector(home.getApplication()).getInstance(Director.class).getProject()
                .getCurrentRoom().deviceWithID(311);
        await(shades::getLevelDiscrete);
        view(home, BlindsButton.class, null).performClick();
        BlindsActivity blinds = AppTestSupport.follow(home, BlindsActivity.class);
        C4SliderView slider = (C4SliderView) await(() -> LacJobsSupport.row(blinds, "Window Shades").findViewById(R.id.c4_slider_control));
        tap(slider, slider.getWidth() / 2f, slider.getHeight() / 2f);
        awaitEquals("1", () -> mStandIn.variable(311, "moving"));
        String target = mStandIn.variable(311, "level_target");
        assertTrue(Integer.parseInt(target) > 0);
        awaitEquals(target, () -> mStandIn.variable(311, "level"));
        awaitEquals("0", () -> mStandIn.variable(311, "moving"));

        View edit = blinds.findViewById(R.id.edit_mode);
        await(edit::isShown);
        edit.performClick();
        View pager = LacJobsSupport.row(blinds, "Window Shades").findViewById(R.id.c4_viewpager);
        View pages = pager.findViewById(com.galdetix.android.ui.R.id.pager_mainLayout);
        await(() -> pages.getWidth() > 0);
        LacJobsSupport.swipeLeft(pages);
        edit.performClick();
        LacJobsSupport.<View>await(() -> LacJobsSupport.row(blinds, "Window Shades").findViewById(R.id.blind_control_button_3)).performClick();
        await(() -> LacJobsSupport.row(blinds, "Window Shades").findViewById(R.id.blind_control_button_2).isEnabled());
        await(() -> !target.equals(mStandIn.variable(311, "level")));
        LacJobsSupport.row(blinds, "Window Shades").findViewById(R.id.blind_control_button_2).performClick();
        awaitEquals("0", () -> mStandIn.variable(311, "moving"));
        int stopped = Integer.parseInt(mStandIn.variable(311, "level"));
        assertTrue(stopped > 0 && stopped < Integer.parseInt(target));
        await(() -> !LacJobsSupport.row(blinds, "Window Shades").findViewById(R.id.blind_control_button_2).isEnabled());

        view(home, BlindsButton.class, null).performClick();
        View again = LacJobsSupport.row(AppTestSupport.follow(home, BlindsActivity.class), "Window Shades");
        assertNotNull(again.findViewById(R.id.blind_control_button_3));
        assertNull(again.findViewById(R.id.c4_slider_control));
    }

    /** Job 20: in the patio, the home's Comfort button opens its one pool: heater on, set point up, pump off. */
    @Test
    public void setsPool() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        home.getNavigator().enterRoom(home.getNavigator().getCurrentProject().roomWithID(14), null);
        view(home, ComfortButton.class, null).performClick();
        PoolActivity pool = AppTestSupport.follow(home, PoolActivity.class);
        pool.findViewById(R.id.mode_btn).performClick();
        dialogRow("Heat pump").findViewById(R.id.checkbox).performClick();
        awaitEquals("ON", () -> mStandIn.variable(321, "pool_heat"));
        await(() -> pool.findViewById(R.id.setpoint_up).isShown());
        pool.findViewById(R.id.setpoint_up).performClick();
        awaitEquals("83", () -> mStandIn.variable(321, "pool_setpoint"));
        pool.findViewById(R.id.pump_btn).performClick();
        pick("Off");
        awaitEquals("Off", () -> mStandIn.variable(321, "pumpmode"));
    }

    /** Job 22: in the bedroom, the home's Comfort button, the comfort list's Wake Up, then a scene at the room's time. */
    @Test
    public void setsRoomWakeup() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        home.getNavigator().enterRoom(home.getNavigator().getCurrentProject().roomWithID(21), null);
        view(home, ComfortButton.class, null).performClick();
        ComfortListActivity comfort = AppTestSupport.follow(home, ComfortListActivity.class);
        clickItem(comfort, "Wake Up");
        WakeupControlsActivity wakeup = AppTestSupport.follow(comfort, WakeupControlsActivity.class);
        LacJobsSupport.row(wakeup, "Morning Music").performClick();
        awaitEquals("2", () -> mStandIn.variable(100104, "R21_SCENE"));
        awaitEquals("1", () -> mStandIn.variable(100104, "R21_ENABLED"));
        assertEquals("7:00", mStandIn.variable(100104, "R21_TIME"));
    }

    /** Job 21: the home's Comfort button, the comfort list's Extras (motors and sensors), then a relay's toggle. */
    @Test
    public void switchesARelay() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        view(home, ComfortButton.class, null).performClick();
        ComfortListActivity comfort = AppTestSupport.follow(home, ComfortListActivity.class);
        clickItem(comfort, "Extras");
        ContactDevicesActivity extras = AppTestSupport.follow(comfort, ContactDevicesActivity.class);
        LacJobsSupport.row(extras, "Fireplace").findViewById(R.id.toggleButton).performClick();
        awaitEquals("0", () -> mStandIn.variable(503, "STATE"));
        awaitEquals("On", () -> ((TextView) LacJobsSupport.row(extras, "Fireplace").findViewById(R.id.state)).getText().toString());
    }

    /** The thermostat screen as the home's Comfort button and the comfort list open it. */
    private static ThermostatActivity openThermostat() throws Exception {
        return openThermostat(AppTestSupport.connectAndOpenHome(), 301, "Thermostat");
    }

    private static ThermostatActivity openThermostat(HomeActivity home, int id, String name) throws Exception {
        view(home, ComfortButton.class, null).performClick();
        ComfortListActivity comfort = AppTestSupport.follow(home, ComfortListActivity.class);
        // the thermostat screen lays its tabs out from the thermostat's setup (humidity, preset schedule), which a user finds there when it opens
        Thermostat thermostat = (Thermostat) home.getNavigator().getCurrentRoom().comfortDeviceWithID(id);
        await(thermostat::hasHumidity);
        clickItem(comfort, name);
        return AppTestSupport.follow(comfort, ThermostatActivity.class);
    }
}

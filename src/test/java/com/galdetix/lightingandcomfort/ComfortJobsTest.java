package com.galdetix.lightingandcomfort;

import static org.junit.Assert.assertEquals;
import static com.galdetix.lightingandcomfort.LacJobsSupport.await;
import static com.galdetix.lightingandcomfort.LacJobsSupport.awaitEquals;
import static com.galdetix.lightingandcomfort.LacJobsSupport.clickItem;
import static com.galdetix.lightingandcomfort.LacJobsSupport.dialogRow;
import static com.galdetix.lightingandcomfort.LacJobsSupport.pick;
import static com.galdetix.lightingandcomfort.LacJobsSupport.tap;
import static com.galdetix.lightingandcomfort.LacJobsSupport.view;

import android.view.View;
import android.widget.TextView;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.app.component.BlindsButton;
import com.galdetix.app.component.ComfortButton;
import com.galdetix.commonui.activity.ContactDevicesActivity;
import com.galdetix.lightingandcomfort.activity.BlindsActivity;
import com.galdetix.lightingandcomfort.activity.PoolActivity;
import com.galdetix.lightingandcomfort.activity.WakeupControlsActivity;
import com.galdetix.lightingandcomfort.activity.ComfortListActivity;
import com.galdetix.lightingandcomfort.activity.ThermostatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    /** Job 15: Comfort button, comfort list, thermostat: dial (a tap to edit, a tap above centre: heat up), mode, fan, hold. */
    @Test
    public void setsThermostat() throws Exception {
        ThermostatActivity thermostat = openThermostat();
        LacJobsSupport.layout(thermostat);
        View dial = thermostat.findViewById(R.id.dial_control);
        tap(dial, dial.getWidth() / 2f, dial.getHeight() / 2f - 10);
        tap(dial, dial.getWidth() / 2f, dial.getHeight() / 2f - 10);
        awaitEquals("69.0", () -> mStandIn.variable(301, "setpoint_heat_f"));

        thermostat.findViewById(R.id.hvac_mode).performClick();
        pick("Cool");
        awaitEquals("Cool", () -> mStandIn.variable(301, "hvac_mode"));
        thermostat.findViewById(R.id.fan).performClick();
        pick("On");
        awaitEquals("On", () -> mStandIn.variable(301, "fan_mode"));
        thermostat.findViewById(R.id.hold).performClick();
        pick("Permanent");
        awaitEquals("Permanent", () -> mStandIn.variable(301, "hold_mode"));
    }

    /** Job 16: the thermostat's Humidity tab: humidify, then one step up. */
    @Test
    public void setsHumidity() throws Exception {
        ThermostatActivity thermostat = openThermostat();
        view(thermostat, TextView.class, "Humidity").performClick();
        thermostat.findViewById(R.id.humidifier_mode_button).performClick();
        pick("Humidify");
        awaitEquals("HUMIDIFY", () -> mStandIn.variable(301, "humidity_mode"));
        await(() -> thermostat.findViewById(R.id.setpoint_humidify).isShown());
        thermostat.findViewById(R.id.setpoint_humidify_up).performClick();
        awaitEquals("36", () -> mStandIn.variable(301, "setpoint_humidify"));
    }

    /** Job 19: the home's Blinds button, then a blind's state icon (toggle) and its close button. */
    @Test
    public void movesABlind() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        view(home, BlindsButton.class, null).performClick();
        BlindsActivity blinds = AppTestSupport.follow(home, BlindsActivity.class);
        View blind = LacJobsSupport.row(blinds, "Window Shades");
        blind.findViewById(R.id.blind_state_container).performClick();
        awaitEquals("100", () -> mStandIn.variable(311, "level"));
        blind.findViewById(R.id.blind_control_button_3).performClick();
        awaitEquals("0", () -> mStandIn.variable(311, "level"));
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
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        view(home, ComfortButton.class, null).performClick();
        ComfortListActivity comfort = AppTestSupport.follow(home, ComfortListActivity.class);
        clickItem(comfort, "Thermostat");
        return AppTestSupport.follow(comfort, ThermostatActivity.class);
    }
}

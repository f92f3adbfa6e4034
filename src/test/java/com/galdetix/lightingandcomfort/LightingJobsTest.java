package com.galdetix.lightingandcomfort;

import static com.galdetix.lightingandcomfort.LacJobsSupport.await;
import static com.galdetix.lightingandcomfort.LacJobsSupport.awaitEquals;
import static com.galdetix.lightingandcomfort.LacJobsSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.galdetix.android.ui.slider.C4SliderView;
import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.lightingandcomfort.activity.EditLightingSceneActivity;
import com.galdetix.lightingandcomfort.activity.LightsActivity;
import com.galdetix.lightingandcomfort.dialog.SceneSelectErrorDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.controller.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LightingJobsTest {
    private ControllerStandIn mStandIn;

    @Before
    public void start() throws Exception {
        mStandIn = AppTestSupport.startController();
    }

    @After
    public void stop() {
        AppTestSupport.stopController(mStandIn);
    }

    /** Job 12: the nav bar's Lights button, then a switch and a dimmer; in the bedroom a fan. */
    @Test
    public void switchesDimsAndSetsFanSpeed() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        home.findViewById(R.id.nav_lights).performClick();
        LightsActivity lights = AppTestSupport.follow(home, LightsActivity.class);

        row(lights, "Floor Lamp").findViewById(R.id.label).performClick();
        awaitEquals("1", () -> mStandIn.variable(102, "LIGHT_STATE"));
        awaitEquals(true, () -> ((Switch) row(lights, "Floor Lamp").findViewById(R.id.light_switch)).isChecked());

        C4SliderView dimmer = (C4SliderView) row(lights, "Ceiling Lights").findViewById(R.id.light_dimmer);
        LacJobsSupport.tap(dimmer, dimmer.getWidth() / 2f, 5);
        assertTrue(dimmer.getValue() > 0);
        awaitEquals("" + dimmer.getValue(), () -> mStandIn.variable(101, "LIGHT_LEVEL"));

        home.getNavigator().enterRoom(home.getNavigator().getCurrentProject().roomWithID(21), null);
        home.findViewById(R.id.nav_lights).performClick();
        View fan = row(AppTestSupport.follow(home, LightsActivity.class), "Ceiling Fan");
        ((ViewGroup) fan.findViewById(R.id.fan_speed_controller)).getChildAt(3).performClick();
        awaitEquals("3", () -> mStandIn.variable(103, "current_speed"));
    }

    /** Job 13: the Lights screen's Scenes tab, then a scene. */
    @Test
    public void runsAScene() throws Exception {
        LightsActivity lights = openScenes();
        row(lights, "Evening").findViewById(R.id.label).performClick();
        awaitEquals("1", () -> mStandIn.variable(100102, "SCENE_1_STATE"));
        awaitEquals("40", () -> mStandIn.variable(101, "LIGHT_LEVEL"));
    }

    /** Job 13: the Scenes tab's advanced scene: holding its ramp-up button ramps its light up, which its row shows at once (it can ramp down), letting go stops it. */
    @Test
    public void rampsAScene() throws Exception {
        LightsActivity lights = openScenes();
        View up = await(() -> row(lights, "Reading").findViewById(R.id.lightingSceneRampUpButton).isShown()
                ? row(lights, "Reading").findViewById(R.id.lightingSceneRampUpButton) : null);
        assertFalse(row(lights, "Reading").findViewById(R.id.lightingSceneRampDownButton).isEnabled());
        // a user looks a moment before holding it; meanwhile the answer to the scene list the screen asked for on opening
        // (whose scene state showed the button) comes and the screen shows the list again, its rows bound afresh
        long looked = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > looked);
        long down = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        await(() -> Integer.parseInt(mStandIn.variable(101, "LIGHT_LEVEL")) >= 20);
        awaitEquals(true, () -> row(lights, "Reading").findViewById(R.id.lightingSceneRampDownButton).isEnabled());
        up.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        awaitEquals("0", () -> mStandIn.variable(100103, "RAMP"));
        String stopped = mStandIn.variable(101, "LIGHT_LEVEL");
        long until = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > until);
        assertEquals(stopped, mStandIn.variable(101, "LIGHT_LEVEL"));
        assertTrue(Integer.parseInt(stopped) < 100);
    }

    /** Job 14: scene editing's error for a scene it can't load shows its message; its OK closes it. */
    @Test
    public void showsSceneSelectError() throws Exception {
        LightsActivity lights = openScenes();
        lights.onMenuItemClick(null, R.id.edit_scenes);
        EditLightingSceneActivity edit = AppTestSupport.follow(lights, EditLightingSceneActivity.class);
        SceneSelectErrorDialog.show(edit.getFragmentManager(), edit, "Reading");
        View message = await(() -> ShadowDialog.getLatestDialog() == null ? null
                : LacJobsSupport.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, "\nScene \"Reading\" could not be loaded.\n"));
        LacJobsSupport.find(message.getRootView(), TextView.class, "OK").performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The Lights screen's Scenes tab, as the nav bar's Lights button opens it. */
    private static LightsActivity openScenes() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        home.findViewById(R.id.nav_lights).performClick();
        LightsActivity lights = AppTestSupport.follow(home, LightsActivity.class);
        LacJobsSupport.view(lights, TextView.class, "Scenes").performClick();
        return lights;
    }
}

/*
 * Runs the camera screens under Robolectric with native graphics, so that snapshot bitmaps hold
 * real pixels to inspect. A ControllerStandIn and a CameraStandIn run for each test. The test
 * opens Security from the home, then Cameras, and waits for two snapshots in the list. It then
 * opens one camera and checks that its view keeps fetching frames and shows only one snapshot
 * after a turn to landscape. Snapshots are counted by walking the view tree and judging each
 * image's pixel colour.
 */
package com.galdetix.security;

import static com.galdetix.security.SecurityTestSupport.await;
import static com.galdetix.security.SecurityTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.security.activity.CameraActivity;
import com.galdetix.security.activity.CameraListActivity;
import com.galdetix.security.activity.SecurityListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.camera.CameraStandIn;
import standin.controller.ControllerStandIn;

/** Job 34: the room's cameras, listed with snapshots, and one viewed, from the home's Security button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {
    private ControllerStandIn mStandIn;
    private CameraStandIn mCamera;

    @Before
    public void start() throws Exception {
        mStandIn = AppTestSupport.startController();
        mCamera = CameraStandIn.start();
    }

    @After
    public void stop() {
        // The camera is stopped before the controller, the reverse of the order in start.
        mCamera.stop();
        AppTestSupport.stopController(mStandIn);
    }

    @Test
    public void listThenViewACamera() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        click(home, home.getString(com.galdetix.app.R.string.home_security));
        SecurityListActivity security = AppTestSupport.follow(home, SecurityListActivity.class);
        click(security, "Cameras");
        CameraListActivity list = AppTestSupport.follow(security, CameraListActivity.class);
        // The list must come to show two pictured cameras. await gives up at its bound and returns
        // false, which fails the assertion.
        assertTrue(await(() -> snapshots(list.getWindow().getDecorView()) == 2));

        click(list, "Driveway Camera");
        // The started intent is taken from the list and the CameraActivity is built from it by
        // hand, because Robolectric does not launch started activities itself. 20000 is the wait
        // given to nextStarted.
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, AppTestSupport.nextStarted(list, 20000)).setup();
        assertTrue(await(() -> snapshots(camera.get().getWindow().getDecorView()) == 1));
        // frames() counts the frames the camera has served, so a rise after this reading shows
        // that the open view fetches again rather than only once.
        int frames = mCamera.frames();
        assertTrue("the view refreshes its snapshot", await(() -> mCamera.frames() > frames));
        RuntimeEnvironment.setQualifiers("+land");   // turning the phone keeps one view of the camera
        // configurationChange applies the landscape qualifiers to the activity, and visible
        // attaches its window again so the view tree can be scanned.
        camera.configurationChange().visible();
        int turned = mCamera.frames();
        // More than two further frames after the turn show that refreshing goes on. The count
        // below shows that the turn left no second view of the camera.
        assertTrue(await(() -> mCamera.frames() > turned + 2));
        assertEquals(1, snapshots(camera.get().getWindow().getDecorView()));
    }

    /** How many image views show a picture of the camera stand-in (its blue gradient). */
    private static int snapshots(View view) {
        int count = 0;
        // Image buttons are skipped so that icons are not counted, and only BitmapDrawable
        // pictures are examined.
        if (view instanceof ImageView && !(view instanceof ImageButton) && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            // Bitmaps narrower than 160 pixels are treated as white and so never count; wider ones
            // are judged by their top-right pixel. For example, blue 200 and red 150 counts, since
            // 200 > 170, but blue 160 and red 150 does not.
            int pixel = bitmap.getWidth() >= 160 ? bitmap.getPixel(bitmap.getWidth() - 1, 0) : Color.WHITE;
            count += Color.blue(pixel) > Color.red(pixel) + 20 ? 1 : 0;
        }
        // The loop condition tests for a ViewGroup on each pass, so a leaf view adds nothing, and
        // children are summed recursively.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += snapshots(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }
}

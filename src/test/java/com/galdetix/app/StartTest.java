/*
 * A Robolectric test of the first launch. With ControllerStandIn running, HomeActivity must
 * forward to WelcomeActivity, which is then built and rendered. show draws the decor view into a
 * bitmap, writes it as a PNG and gathers the text of visible TextViews through collect; the text
 * is printed and also returned for assertions. NATIVE graphics mode makes draw render real pixels.
 */
package com.galdetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.app.activity.HomeActivity;
import com.galdetix.app.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.controller.ControllerStandIn;

/**
 * The start: the application and the launcher from the manifest, with the controller stand-in running.
 * Prints the visible text of the screen the user sees and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void firstRunShowsWelcome() throws Exception {
        ControllerStandIn standIn = ControllerStandIn.start();
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // HomeActivity does not stay on a first run, so the intent it started is read back
            // from its shadow and must name WelcomeActivity.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

            // The welcome activity is built from that same intent, so it sees whatever
            // HomeActivity put in it.
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
            String text = show(welcome, new File("target/start.png"));
            // The collected text is the failure message, so a failing run reports what was on
            // screen.
            assertTrue(text, text.contains("Connect"));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the controller listening
            // during later tests.
            standIn.stop();
        }
    }

    /** Prints the visible text of the activity's window and writes a PNG of it. */
    public static String show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the activity must already be set up;
        // a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the target directory when it is missing and leaves an existing one alone.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==\n" + text + "(screen written to " + png + ")");
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so text inside a
        // GONE or INVISIBLE container never appears.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews are left out. Each non-empty one adds its text and a newline, in
        // depth-first order by child index.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}

/*
 * Shared helpers for the security, camera and lock tests. All of them poll by running the main
 * looper and sleeping 20 ms, for up to 10 seconds, because the screens change only when the main
 * looper runs. waitFor looks for text in a showing dialog before the activity, and click climbs
 * from that text to something clickable or to a list row. keys presses a keypad one character at a
 * time, and openPanel chains these steps to reach a partition's panel.
 */
package com.galdetix.security;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.security.activity.PartitionsActivity;
import com.galdetix.security.activity.SecurityListActivity;
import com.galdetix.security.activity.SecurityPanelActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the security, camera and lock job tests. */
final class SecurityTestSupport {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private SecurityTestSupport() {
    }

    /** Clicks the list row or the clickable view that shows the text (or holds a view that does). */
    static void click(Activity activity, String text) throws InterruptedException {
        View view = waitFor(activity, text);
        assertNotNull("no view shows " + text, view);
        // Climbing stops at the first clickable ancestor or at a direct child of an AdapterView,
        // whichever comes first.
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        // List rows go through performItemClick with the row's position and id, so the list's item
        // listener fires; performClick on the row alone would not call it.
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        // Idling after the click runs what the click posted, such as showing a dialog or starting
        // an activity.
        ShadowLooper.idleMainLooper();
    }

    /** The view of the shown dialog, else of the activity, that shows the text, running the main looper until one does (bounded). */
    static View waitFor(Activity activity, String text) throws InterruptedException {
        View[] view = new View[1];
        // Each pass looks in the latest dialog first, and only while it is showing, then in the
        // activity's window. view[0] keeps whichever view matched; it is null when nothing matched
        // before await's bound.
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            view[0] = dialog != null && dialog.isShowing() ? AppTestSupport.withText(dialog.getWindow().getDecorView(), text) : null;
            return (view[0] = view[0] != null ? view[0] : AppTestSupport.withText(activity.getWindow().getDecorView(), text)) != null;
        });
        return view[0];
    }

    /** Runs the main looper until the condition holds (bounded); false if it never does. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked once more after the loop, so a condition that becomes true
        // during the last sleep still counts. For example, false at 9990 ms, a sleep to 10010 ms
        // ends the loop, and the final check returns true.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The security panel of a partition of the Living Room's panel, as the user opens it from the home's Security button. */
    static SecurityPanelActivity openPanel(String partition) throws Exception {
        // a phone's id, which the panel's commands carry as their interface id
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e3c1f0a9b7d2468");
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        click(home, home.getString(com.galdetix.app.R.string.home_security));
        SecurityListActivity list = AppTestSupport.follow(home, SecurityListActivity.class);
        // The panel's row is found by the text Home Security, and the partition by its name on the
        // next screen.
        click(list, "Home Security");
        PartitionsActivity partitions = AppTestSupport.follow(list, PartitionsActivity.class);
        click(partitions, partition);
        SecurityPanelActivity panel = AppTestSupport.follow(partitions, SecurityPanelActivity.class);
        // Waiting for Tap the circle means the panel has its state before a test uses it.
        assertNotNull("the panel's state", waitFor(panel, "Tap the circle"));
        return panel;
    }

    /** Presses the keys of the shown keypad. */
    static void keys(Activity activity, String keys) throws InterruptedException {
        // Each character is clicked by its text, so the keypad's keys must be labelled with single
        // characters such as 1 and #.
        for (char key : keys.toCharArray()) {
            click(activity, String.valueOf(key));
        }
    }
}

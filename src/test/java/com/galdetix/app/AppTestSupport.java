/*
 * Static helpers for the app's end-to-end tests under Robolectric. startController and
 * stopController bracket a test: the first fakes an active Wi-Fi network and starts
 * ControllerStandIn, and the second disconnects the app's Director before stopping it. addSystem
 * saves a system row that matches the controller, and connectAndOpenHome builds on that row. It
 * drives the real connect dialog, then follows each started activity with follow and nextStarted,
 * which run the main looper within a wall-clock bound. ResultReceiverOnItsHandler is a shadow that
 * a test class turns on through its @Config.
 */
package com.galdetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdetix.app.activity.ConfigActivity;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.app.activity.SystemInfoActivity;
import com.galdetix.app.dialog.SystemConnectionDialog;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.util.Ln;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import roboguice.RoboGuice;
import standin.controller.ControllerStandIn;

/**
 * Shared set-up of the app's job tests: the phone on the home's Wi-Fi with the controller stand-in,
 * its system saved as sign-in and discovery leave it, and the app's own connect path
 * (SystemConnectionDialog, ConfigActivity) to the home of the default room.
 */
public final class AppTestSupport {
    /**
     * The class has only static helpers and is never instantiated.
     */
    private AppTestSupport() {
    }

    /** The controller stand-in on ControllerStandIn.ADDRESS, the phone on Wi-Fi; stop() it when done. */
    public static ControllerStandIn startController() throws Exception {
        // The property is set before the controller starts and is never cleared here, so later
        // tests in the same JVM keep the same address.
        System.setProperty("galdetix.sddp.address", ControllerStandIn.ADDRESS);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The arguments are the detailed state, the network type, a subtype of 0, "available" and
        // the coarse state, so the shadow's active network reads as connected Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return ControllerStandIn.start();
    }

    /** Disconnects the app's director before the stand-in stops, so no lost-connection work runs into the next test. */
    public static void stopController(ControllerStandIn standIn) {
        // The Director is looked up through the application's RoboGuice injector, as
        // ConnectJobsTest's director() helper does.
        RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(Director.class).disconnect();
        standIn.stop();
    }

    /** The visible view under root that shows the text; null if none. */
    public static View withText(View root, String text) {
        // The search is depth-first in child order and returns the first match. An INVISIBLE or
        // GONE view hides its whole subtree, even children that are themselves visible.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters only, so styled or spanned text matches the plain
        // string, and Buttons match too because they are TextViews.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // For a view that isn't a ViewGroup, the loop condition is false at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The stand-in's system row as sign-in and discovery save it. */
    public static Control4System addSystem(Context context) throws Exception {
        // This ControllerStandIn is only read from the bundled home.xml and is never started; it
        // supplies the common name and system password that the saved row needs.
        ControllerStandIn standIn = new ControllerStandIn(ControllerStandIn.class.getResourceAsStream("home.xml"));
        Control4System system = new Control4System();
        system.setDisplayName("Home");
        system.setUserEmail("owner@example.com");
        system.setCommonName(standIn.getCommonName());
        system.setSystemPassword(standIn.getPassword());
        system.setLocalAddress(ControllerStandIn.ADDRESS);
        system.setAuthToken("token-of-the-cloud-sign-in");
        system.setIsAuthorized(true);
        system.save(context.getContentResolver());
        // The caller gets the same object that was saved, so it can change a field and save again,
        // as the unreachable-address test does.
        return system;
    }

    /** Connects to a new system row through the app's connect dialog and project download; the home of the default room, its devices loaded. */
    public static HomeActivity connectAndOpenHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Control4System system = addSystem(app);
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, system.toUri())).setup().get();
        // The dialog is given the Director from the application's injector.
        SystemConnectionDialog.show(info, system, true, false, RoboGuice.getInjector(app).getInstance(Director.class));
        // The connect leads first to ConfigActivity, which downloads the project, then to the
        // home; follow fails if either step starts a different screen.
        HomeActivity home = follow(follow(info, ConfigActivity.class), HomeActivity.class);
        long deadline = System.currentTimeMillis() + 20000;
        // The wait is bounded at 20 s and doesn't fail on timeout; the home is then returned as it
        // is. Each round sleeps so background loading can post, then runs what it posted.
        while (home.getNavigator().getCurrentRoom().isBusy() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // One more idle runs the work posted in the round where the room stopped being busy.
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Runs the main looper until the activity starts another (bounded), checks it is the given one and opens it. */
    public static <T extends Activity> T follow(Activity from, Class<T> to) throws InterruptedException {
        Intent next = nextStarted(from, 20000);
        // The copy carries the MIME type that the activity's content resolver gives the data URI,
        // so resolution also matches intent filters keyed on a type. The untyped intent is still
        // the one that starts the activity.
        Intent typed = new Intent(next).setDataAndType(next.getData(), next.resolveType(from));
        // resolveActivity gives a ComponentName whose text is "ComponentInfo{package/class}". The
        // regex drops everything up to the slash and the closing brace, which leaves the full
        // class name to compare with to. If nothing resolves, the text is "null" and the assertion
        // fails.
        assertEquals(to.getName(), String.valueOf(typed.resolveActivity(from.getPackageManager())).replaceAll(".*/|}", ""));
        return Robolectric.buildActivity(to, next).setup().get();
    }

    /** The next activity the given one starts, running the main looper until it does (bounded). */
    public static Intent nextStarted(Activity activity, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        Intent next;
        // getNextStartedActivity takes the intent off the shadow's queue, so each intent is
        // returned once and a second call gets the one after it.
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            // The sleep lets the app's background threads run and post to the main looper between
            // idles.
            Thread.sleep(20);
        }
        if (next == null) {
            // What the app was doing: its threads, and its log, where it writes the errors it catches (gone after the test).
            Thread.getAllStackTraces().forEach((thread, stack) -> System.err.println(thread + " " + Arrays.toString(stack)));
            // A null log file, or a read that fails, is only printed, so the dump always goes on
            // to the assertion.
            File log = Ln.getLogFile();
            try {
                System.err.println(log == null ? "no app log" : new String(Files.readAllBytes(log.toPath())));
            } catch (IOException e) {
                System.err.println(e);
            }
        }
        // Null reaches this only after the dump, and the failure message then names the activity
        // that started nothing.
        assertNotNull("nothing started from " + activity.getClass().getSimpleName(), next);
        return next;
    }

    /**
     * ResultReceiver as Android runs it (use with @Config(shadows=...)): send() goes to the receiver's
     * handler; Robolectric's own shadow calls onReceiveResult on the sending thread.
     */
    @Implements(ResultReceiver.class)
    public static class ResultReceiverOnItsHandler {
        /**
         * Robolectric injects the ResultReceiver that this shadow stands for.
         */
        @RealObject
        private ResultReceiver mReceiver;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // The reflector calls the framework's own send instead of this shadow's, so the real
            // code decides where the result goes; calling mReceiver.send directly would land back
            // here.
            Reflector.reflector(Real.class, mReceiver).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface Real {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }
}

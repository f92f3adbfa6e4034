/*
 * Static helpers that Robolectric tests use to drive the app's screens. until polls a condition
 * while draining the main looper, and enter and clickMenu imitate taps on a keypad and on the
 * options menu. signIn builds a system, authenticates it against the web services from
 * C4WebServicesFactory and saves it. runWork hands a work Intent straight to a JobIntentService.
 * The helpers share no state apart from the read-only KEYS table, so they can be called in any
 * order.
 */
package com.galdetix.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.Callable;

import com.galdetix.director.Control4System;
import com.galdetix.net.C4WebServicesFactory;
import com.galdetix.net.WebServices;
import com.galdetix.net.data.ClientInfo;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/** Set-up shared by the systems and settings job tests. */
final class SettingsSupport {
    /**
     * Key view ids indexed by digit value, so KEYS[3] is R.id.key_three; enter depends on this
     * order.
     */
    private static final int[] KEYS = {R.id.key_zero, R.id.key_one, R.id.key_two, R.id.key_three, R.id.key_four,
            R.id.key_five, R.id.key_six, R.id.key_seven, R.id.key_eight, R.id.key_nine};

    private SettingsSupport() {
    }

    /** Runs the main looper until the condition holds (the app works on background threads too), for at most 5 s. */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        // The deadline bounds the wait: a condition that never holds costs 5 s and then fails the
        // assertion with the given message.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            // Draining the main looper lets posted callbacks run between checks, and the 10 ms
            // sleep gives background threads time to post them.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that became true right at the
        // deadline still passes.
        assertTrue(what, condition.call());
    }


    /** Presses the digits on a keypad (PIN lock) and lets its 250 ms hand-over run. */
    static void enter(View keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each character maps to its key by subtracting '0', so "42" clicks key_four and then
            // key_two; a non-digit character indexes outside KEYS and throws.
            keypad.findViewById(KEYS[digit - '0']).performClick();
        }
        // 300 ms of looper time covers the 250 ms delayed hand-over with some margin.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Picks the options-menu item with this title, as the action bar does. */
    static void clickMenu(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        // The activity's own onCreatePanelMenu fills a fresh menu, so the items searched are the
        // ones its current state would show.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // contentEquals compares the CharSequence title by its characters, and the first
            // matching item wins.
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        // Reached only when no item has this title, which fails the test.
        throw new AssertionError("no menu item " + title);
    }

    /** Signs in to the cloud stand-in's account owner@example.com/secret as the add-system flow does, and saves its system. */
    static Control4System signIn(Context context) {
        Control4System system = new Control4System();
        system.setDisplayName("Home");
        system.setUserEmail("owner@example.com");
        system.setPassword("secret");
        WebServices ws = C4WebServicesFactory.getService(context);
        // authenticate needs the client info built for a phone, and getAccounts needs the token it
        // returns, so these two calls must run in this order.
        system.setAuthToken(ws.authenticate(ClientInfo.getClientInfo(system, context,
                ws.getEnvironment().getApplicationId(), "Phone")).getToken());
        system.setAccountDetailUrl(ws.getAccounts(system.getAuthToken()).getAccount().getHref());
        // Saving through the content resolver makes the system visible to screens that query the
        // provider.
        system.save(context.getContentResolver());
        return system;
    }

    /** Does a job the app queued with JobScheduler, as the scheduler hands it to the service (Robolectric keeps no work items). */
    static void runWork(Class<? extends JobIntentService> service, Intent work) throws Exception {
        // onHandleWork is protected, so it is looked up by reflection on JobIntentService and made
        // accessible; invoking it still dispatches to the subclass override.
        java.lang.reflect.Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // setupService creates the service and runs its onCreate, and then the work is handled on
        // the calling thread.
        onHandleWork.invoke(Robolectric.setupService(service), work);
    }
}

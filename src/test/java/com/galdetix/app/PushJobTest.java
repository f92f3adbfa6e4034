/*
 * Drives FcmListenerService with a RemoteMessage built from a single key and value, takes the
 * first notification it posted through the shadow NotificationManager, and follows that
 * notification's content intent into HomeActivity. The message the home shows is read from the
 * latest dialog's message text view, or null when no dialog was shown. Each test checks one path
 * from the push payload to what the home displays, either by opening the notification or with the
 * home already running.
 */
package com.galdetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.galdetix.app.activity.HomeActivity;
import com.galdetix.app.push.FcmListenerService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 45: a push message becomes a notification, and opening it shows the message on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    private Notification push(String key, String text) {
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage(Collections.singletonMap(key, text)));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Takes index 0, so every caller expects at least one posted notification; an empty list
        // throws an IndexOutOfBoundsException here.
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(com.galdetix.android.ui.R.id.dialog_c4_messageText)).getText().toString();
    }

    @Test
    public void openedNotificationShowsTheMessageAtHome() {
        Notification notification = push("alert", "The front door was opened");
        assertEquals("The front door was opened", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(HomeActivity.class, open).setup();
        assertEquals("The front door was opened", shownMessage());
    }

    @Test
    public void messageArrivingWhileHomeIsOpenIsShownAtOnce() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        push("alert", "Dinner is ready");
        // The message arrives while the home is already set up, so the looper is drained to let
        // the home handle it before the dialog is read.
        MiscJobsSupport.idle();
        assertEquals("Dinner is ready", shownMessage());
    }

    @Test
    public void messageWithoutAlertShowsNothing() {
        // A push keyed badge instead of alert still posts a notification, which is opened here;
        // only the alert key is expected to produce the home's dialog.
        Intent open = shadowOf(push("badge", "3").contentIntent).getSavedIntent();
        Robolectric.buildActivity(HomeActivity.class, open).setup();
        assertNull(shownMessage());
    }
}

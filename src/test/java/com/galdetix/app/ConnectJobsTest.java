/*
 * Robolectric tests that drive the app's connect screens end to end, clicking views and dialog
 * buttons as a user would. Each test runs against a ControllerStandIn and a CloudStandIn started
 * fresh for it. The cloud account is tied to the controller's common name and the cloud URL is
 * passed in a system property; stop clears the property, disconnects the director and stops both.
 * Tests reach each next screen with AppTestSupport.follow and wait on dialogs and states with
 * until, which runs the main looper between checks for at most 20 seconds. director() fetches the
 * app's Director from the RoboGuice injector.
 */
package com.galdetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdetix.android.ui.dialog.C4Dialog;
import com.galdetix.app.activity.ConfigActivity;
import com.galdetix.app.activity.DialogHelperActivity;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.app.activity.SystemAddActivity;
import com.galdetix.app.activity.SystemInfoActivity;
import com.galdetix.app.activity.SystemsActivity;
import com.galdetix.app.activity.WelcomeActivity;
import com.galdetix.app.dialog.AddSystemDialog;
import com.galdetix.app.dialog.AddSystemManuallyDialog;
import com.galdetix.app.dialog.ErrorMessagesDialog;
import com.galdetix.app.dialog.SystemConnectionDialog;
import com.galdetix.app.dialog.SystemRetryDialog;
import com.galdetix.app.dialog.SystemYesNoDialog;
import com.galdetix.commonui.dialog.ErrorMessage;
import com.galdetix.commonui.dialog.FindSystemDialog;
import com.galdetix.commonui.dialog.GeneralDialog;
import com.galdetix.commonui.dialog.ReconnectDialog;
import com.galdetix.director.Control4System;
import com.galdetix.director.Director;
import com.galdetix.factory.BroadcastFactory;
import com.galdetix.net.C4V1Environment;
import com.galdetix.provider.HomeControlContract;
import com.galdetix.service.DirectorService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;
import standin.cloud.CloudStandIn;
import standin.controller.ControllerStandIn;

/** Jobs 1, 2, 4, 5 and 6: sign in, find or type the system, connect, download the project, the room home; reconnect; the project update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ResultReceiverOnItsHandler.class)
public class ConnectJobsTest {
    private ControllerStandIn mStandIn;
    private CloudStandIn mCloud;

    @Before
    public void start() throws Exception {
        mStandIn = AppTestSupport.startController();
        mCloud = new CloudStandIn(0).start();
        // The account is linked to the controller by its common name, so signing in lists that
        // controller as the user's system.
        mCloud.addAccount("owner@example.com", "secret", "Home", mStandIn.getCommonName());
        // C4V1Environment reads this, so the app's cloud calls go to this CloudStandIn; stop
        // clears it so later tests start without it.
        System.setProperty(C4V1Environment.PROPERTY_URL, mCloud.getUrl());
    }

    @After
    public void stop() {
        // The director is disconnected before the controller and cloud it talks to stop.
        director().disconnect();
        System.clearProperty(C4V1Environment.PROPERTY_URL);
        mCloud.stop();
        mStandIn.stop();
    }

    @Test
    public void signInFindsTheSystemAsksItsPasswordAndOpensTheRoomHome() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.connect_now).performClick();
        SystemAddActivity add = AppTestSupport.follow(welcome, SystemAddActivity.class);
        // The AddSystemDialog comes up first on the add screen; its positive button leads to the
        // sign-in form.
        press(add, AddSystemDialog.TAG, C4Dialog.DIALOG_BUTTON.POSITIVE);
        ((EditText) add.findViewById(R.id.email)).setText("owner@example.com");
        ((EditText) add.findViewById(R.id.password)).setText("secret");
        add.findViewById(R.id.positive).performClick();

        // Found by discovery and saved; the controller refuses the empty system password, so the app asks for it.
        SystemInfoActivity info = AppTestSupport.follow(add, SystemInfoActivity.class);
        // dialog() waits until the fragment exists, so the password dialog may appear some time
        // after the info screen does.
        EditText password = (EditText) dialog(info, "SystemPasswordDialog").getDialog().findViewById(R.id.system_password);
        password.setText(mStandIn.getPassword());
        press(info, "SystemPasswordDialog", C4Dialog.DIALOG_BUTTON.POSITIVE);
        // The toast confirms the password was stored before connect is pressed.
        until(() -> "System password saved".equals(ShadowToast.getTextOfLatestToast()));
        info.findViewById(R.id.connect).performClick();

        HomeActivity empty = AppTestSupport.follow(info, HomeActivity.class);
        // The first home passes through ConfigActivity before the home that is checked below.
        HomeActivity home = AppTestSupport.follow(AppTestSupport.follow(empty, ConfigActivity.class), HomeActivity.class);
        // ShadowDialog keeps every dialog ever shown, so the progress dialog need not still be on
        // screen.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        Control4System system = director().getOpenSystem();
        assertEquals(ControllerStandIn.ADDRESS, system.getLocalAddress());
        assertEquals(mStandIn.getCommonName(), system.getCommonName());
        // The watch view appears only once the room home has drawn its buttons, so the text is
        // read after that.
        until(() -> home.findViewById(R.id.watch) != null);
        // StartTest.show is given target/connect-home.png and returns the screen's text, which
        // must name the room and two experiences.
        String text = StartTest.show(home, new File("target/connect-home.png"));
        assertTrue(text, text.contains("Living Room") && text.contains("Lights") && text.contains("Listen"));
    }

    @Test
    public void unreachableSystemIsTroubleshotToATypedAddress() throws Exception {
        Control4System system = AppTestSupport.addSystem(RuntimeEnvironment.getApplication());
        // An address where no controller answers, saved so the info screen connects to it and
        // fails.
        system.setLocalAddress("127.0.0.254");
        system.save(RuntimeEnvironment.getApplication().getContentResolver());
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, system.toUri())).setup().get();
        info.findViewById(R.id.connect).performClick();

        SystemAddActivity add = AppTestSupport.follow(info, SystemAddActivity.class);
        // The failed connect lands on the add screen with a retry dialog; its positive button
        // leads to the yes/no question checked next.
        press(add, SystemRetryDialog.TAG, C4Dialog.DIALOG_BUTTON.POSITIVE);
        assertEquals("Enter the system's address yourself? No saves the system, to connect to it later.",
                text(dialog(add, SystemYesNoDialog.TAG), com.galdetix.android.ui.R.id.dialog_c4_messageText));
        press(add, SystemYesNoDialog.TAG, C4Dialog.DIALOG_BUTTON.POSITIVE);
        EditText address = (EditText) dialog(add, AddSystemManuallyDialog.TAG).getDialog().findViewById(R.id.ip_address);
        // Positive with the field left empty keeps the dialog open and puts an error on the field.
        press(add, AddSystemManuallyDialog.TAG, C4Dialog.DIALOG_BUTTON.POSITIVE);
        assertEquals("Enter an address", String.valueOf(address.getError()));

        address.setText(ControllerStandIn.ADDRESS);
        // ControllerStandIn.ADDRESS is where the controller listens, so this attempt reaches it
        // and goes on through ConfigActivity to the home.
        press(add, AddSystemManuallyDialog.TAG, C4Dialog.DIALOG_BUTTON.POSITIVE);
        AppTestSupport.follow(AppTestSupport.follow(add, ConfigActivity.class), HomeActivity.class);
        assertTrue(director().isConnected());
    }

    @Test
    public void wrongAccountPasswordIsRefused() throws Exception {
        SystemAddActivity add = Robolectric.buildActivity(SystemAddActivity.class,
                new Intent(Intent.ACTION_INSERT, HomeControlContract.Systems.CONTENT_URI)).setup().get();
        press(add, AddSystemDialog.TAG, C4Dialog.DIALOG_BUTTON.POSITIVE);
        ((EditText) add.findViewById(R.id.email)).setText("owner@example.com");
        ((EditText) add.findViewById(R.id.password)).setText("guess");
        add.findViewById(R.id.positive).performClick();
        // A wrong account password brings an error dialog titled with the add screen's title, and
        // the form's positive button becomes Retry.
        assertEquals("Add new system", text(dialog(add, ErrorMessagesDialog.TAG), com.galdetix.android.ui.R.id.dialog_c4_titleText));
        assertTrue(text(dialog(add, ErrorMessagesDialog.TAG), com.galdetix.android.ui.R.id.dialog_c4_messageText).startsWith("Invalid e-mail or password"));
        assertEquals("Retry", ((Button) add.findViewById(R.id.positive)).getText().toString());
    }

    /** A system password with an ampersand, typed in the system's Advanced, opens the home. */
    @Test
    public void systemPasswordWithAnAmpersandConnects() throws Exception {
        // The controller now accepts only this password, so a connection proves the ampersand
        // reached it unchanged.
        mStandIn.setPassword("R&D-42");
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class, new Intent(Intent.ACTION_VIEW,
                AppTestSupport.addSystem(RuntimeEnvironment.getApplication()).toUri())).setup().get();
        // Advanced opens the same SystemPasswordDialog the first test gets after a refusal.
        info.findViewById(R.id.advanced).performClick();
        ((EditText) dialog(info, "SystemPasswordDialog").getDialog().findViewById(R.id.system_password)).setText("R&D-42");
        press(info, "SystemPasswordDialog", C4Dialog.DIALOG_BUTTON.POSITIVE);
        until(() -> "System password saved".equals(ShadowToast.getTextOfLatestToast()));
        info.findViewById(R.id.connect).performClick();
        // Three screens: a first home, ConfigActivity, then the home with the project.
        AppTestSupport.follow(AppTestSupport.follow(AppTestSupport.follow(info, HomeActivity.class), ConfigActivity.class), HomeActivity.class);
        assertTrue(director().isAuthenticated());
    }

    /** A controller older than 2.6 is refused: the systems list says it is too old, and no project is downloaded. */
    @Test
    public void controllerTooOldIsRefused() throws Exception {
        // Below the version the too-old message names, so the connect is refused at the version
        // check.
        mStandIn.setVersion("2.5.1");
        Control4System system = AppTestSupport.addSystem(RuntimeEnvironment.getApplication());
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, system.toUri())).setup().get();
        info.findViewById(R.id.connect).performClick();

        SystemsActivity systems = AppTestSupport.follow(info, SystemsActivity.class);
        DialogFragment tooOld = dialog(systems, "VersionCheckDialogTAG");
        assertEquals("Controller too old", text(tooOld, com.galdetix.android.ui.R.id.dialog_c4_titleText));
        assertEquals("This system's controller is too old for this app, which needs version 2.6 or later. Ask your dealer to update the controller.",
                text(tooOld, com.galdetix.android.ui.R.id.dialog_c4_messageText));
        // The too-old dialog has no positive button, only Cancel.
        assertNull(((C4Dialog) tooOld.getDialog()).getButton(C4Dialog.DIALOG_BUTTON.POSITIVE));
        assertEquals("Cancel", ((C4Dialog) tooOld.getDialog()).getButton(C4Dialog.DIALOG_BUTTON.NEGATIVE).getText().toString());
        press(systems, "VersionCheckDialogTAG", C4Dialog.DIALOG_BUTTON.NEGATIVE);
        // Pressing Cancel removes the fragment from the systems list.
        assertNull(systems.getSupportFragmentManager().findFragmentByTag("VersionCheckDialogTAG"));
        // The connect screen's search for the system ends without another attempt or the project download.
        until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Null means no further screen was started from the info screen.
        assertNull(shadowOf(info).getNextStartedActivity());
        assertFalse(director().hasOpenSystem());
    }

    /** Cancel while the app connects: the systems list opens, and the connection under way opens nothing after it. */
    @Test
    public void cancelWhileConnectingOpensOnlyTheSystemsList() throws Exception {
        Control4System system = AppTestSupport.addSystem(RuntimeEnvironment.getApplication());
        SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class,
                new Intent(Intent.ACTION_VIEW, system.toUri())).setup().get();
        info.findViewById(R.id.connect).performClick();
        // Cancel on the connection dialog while the attempt is still running.
        press(info, SystemConnectionDialog.TAG, C4Dialog.DIALOG_BUTTON.NEGATIVE);
        AppTestSupport.follow(info, SystemsActivity.class);
        // Waits for the attempt to end and every dialog to close; a further simulated second then
        // gives any late screen start time to show up before the check.
        until(() -> !director().isConnecting() && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(info).getNextStartedActivity());
        assertFalse(director().isConnected());
    }

    /** A connect request to the director service for a signed-in system connects the director. */
    @Test
    public void directorServiceConnectsTheSystem() throws Exception {
        DirectorService.connectSystem(RuntimeEnvironment.getApplication(), AppTestSupport.addSystem(RuntimeEnvironment.getApplication()));
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // connectSystem may start other services first; the loop skips them until it reaches the
        // intent for DirectorService.
        while (!DirectorService.class.getName().equals(request.getComponent().getClassName())) {
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // Creates the service and delivers the found intent with start id 1.
        Robolectric.buildService(DirectorService.class, request).create().startCommand(0, 1);
        until(() -> director().isConnected());
    }

    /** Job 5: the controller is back after the app gave up looking for it; leaving the room home and coming back reconnects. */
    @Test
    public void reconnectsAfterTheControllerRestarts() throws Exception {
        // Leaves the home as the one resumed screen, with the screens before it paused and
        // stopped.
        ActivityController<HomeActivity> home = homeLeftOpen();
        mStandIn.stop();
        // The ON_SYSTEM_NOT_FOUND broadcast shows the app has given up its search before the
        // controller comes back.
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> BroadcastFactory.ON_SYSTEM_NOT_FOUND.equals(sent.getAction())));
        mStandIn = AppTestSupport.startController();
        // A full lifecycle out and back in; success needs an authenticated open system and no
        // reconnect dialog left on the home.
        home.pause().stop().restart().resume();
        until(() -> director().hasOpenSystem() && director().isAuthenticated() && ReconnectDialog.getDialog(home.get()) == null);
    }

    /** Job 6: the controller's project gained a room while the app was away; back in the home, Update now loads it and the room home keeps its buttons. */
    @Test
    public void updatesTheChangedProject() throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        Instrumentation user = InstrumentationRegistry.getInstrumentation();
        // Pausing and stopping every resumed screen mimics leaving the app, so the calls below are
        // a return to it.
        for (Activity passed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            user.callActivityOnPause(passed);
            user.callActivityOnStop(passed);
        }
        // Room 22 is looked up by that id after the update.
        mStandIn.addRoom(20, 22, "Greenhouse");
        // Restart, start and resume in the order the platform uses when the user comes back.
        user.callActivityOnRestart(home);
        user.callActivityOnStart(home);
        user.callActivityOnResume(home);

        ConfigActivity config = AppTestSupport.follow(home, ConfigActivity.class);
        assertEquals("The project has changed. Update now?", text(dialog(config, GeneralDialog.TAG), com.galdetix.android.ui.R.id.dialog_c4_messageText));
        // The question waits for the user's answer: the screen's check every 10 s for a running update leaves it open.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(config.isFinishing());
        press(config, GeneralDialog.TAG, C4Dialog.DIALOG_BUTTON.POSITIVE);
        HomeActivity updated = AppTestSupport.follow(config, HomeActivity.class);
        // The updated project names room 22 Greenhouse, so it was loaded from the changed
        // controller.
        assertEquals("Greenhouse", updated.getNavigator().getCurrentProject().roomWithID(22).getName());
        // Waits until the home shows Security; then every listed experience must be in that same
        // text.
        String text = RoomJobsTest.awaitText(updated, "Security");
        for (String experience : new String[] { "Living Room", "Watch", "Listen", "Lights", "Comfort", "Blinds", "Security", "More" }) {
            assertTrue(text, text.contains(experience));
        }
    }

    /** Job 5: the controller goes away and is back while the app looks for it; the open home reconnects after one failed attempt. */
    @Test
    public void openHomeReconnectsWhenTheControllerIsBackDuringTheSearch() throws Exception {
        HomeActivity home = homeLeftOpen().get();
        // Drains the starts already recorded, so the loop at the end sees only screens started
        // after the controller stops.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens started on the way to the home
        }
        mStandIn.stop();
        // The app looks for the system; the controller stays away a second into the search.
        until(() -> FindSystemDialog.getDialog(home) != null);
        // Measured in real time, so the controller stays away at least one second while until
        // keeps running the looper.
        long back = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > back);
        mStandIn = AppTestSupport.startController();
        until(() -> director().hasOpenSystem() && director().isAuthenticated() && ReconnectDialog.getDialog(home) == null
                && FindSystemDialog.getDialog(home) == null);
        // One failed attempt: its remote-access error, and at most the one where the system is not found.
        List<String> errors = new ArrayList<>();
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            // Only starts that resolve to DialogHelperActivity count; each carries the
            // ErrorMessage whose text is collected.
            if (new ComponentName(home, DialogHelperActivity.class).equals(started.resolveActivity(home.getPackageManager()))) {
                ErrorMessage error = started.getParcelableExtra(ErrorMessage.EXTRA_ERROR_MESSAGE);
                errors.add(home.getString(error.getMessageId()));
            }
        }
        // One or two errors: at least the failed attempt's, and at most that one plus the
        // system-not-found one.
        assertTrue(errors.toString(), !errors.isEmpty() && errors.size() <= 2);
    }

    /** The room home, opened as a user reaches it after connecting: the screens on the way were left as the next one opened. */
    private static ActivityController<HomeActivity> homeLeftOpen() throws Exception {
        AppTestSupport.connectAndOpenHome();
        // Each screen still resumed is paused and stopped, so only the new home built below is
        // resumed.
        for (Activity passed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(passed);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(passed);
        }
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    private static Director director() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(Director.class);
    }

    /** The dialog fragment the activity shows under the tag, once it is there. */
    private static DialogFragment dialog(FragmentActivity activity, String tag) throws Exception {
        // The fragment may be added by posted work, so the lookup waits until the tag is there.
        until(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    private static void press(FragmentActivity activity, String tag, C4Dialog.DIALOG_BUTTON button) throws Exception {
        ((C4Dialog) dialog(activity, tag).getDialog()).getButton(button).performClick();
        // Runs the work the click posted, so the dialog's result is handled before the test goes
        // on.
        ShadowLooper.idleMainLooper();
    }

    private static void until(Callable<Boolean> condition) throws Exception {
        // 20 seconds of real time; each round runs the main looper and sleeps 20 ms so work on
        // other threads can go on.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Fails the test with "timed out" once the deadline has passed and the condition still
            // fails.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}

/*
 * Exercises the settings screens: the More list, Preferences with the cloud device name and home
 * layout, the log viewer, About, the error dialog helper and the app PIN lock. Activities are
 * either built directly with Robolectric or followed from the previous screen's started intent,
 * and waits go through SettingsSupport.until. A device name travels from the editor action on
 * device_name to a pending job with id 9876, whose work the tests then run by hand through
 * SettingsSupport.runWork. The PIN helpers build on each other: pinSettings opens the keypad, and
 * setPinLeaveAndReturn sets and confirms a PIN, picks Immediately and cycles the activity so the
 * lock comes up.
 */
package com.galdetix.app;

import static com.galdetix.app.SettingsSupport.enter;
import static com.galdetix.app.SettingsSupport.until;
import static com.galdetix.app.AppTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdetix.app.activity.AboutActivity;
import com.galdetix.app.activity.DialogHelperActivity;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.app.activity.MoreActivity;
import com.galdetix.app.activity.SettingsActivity;
import com.galdetix.app.activity.SettingsPinCodeActivity;
import com.galdetix.app.activity.SettingsViewLogsActivity;
import com.galdetix.app.activity.SystemsActivity;
import com.galdetix.app.activity.WelcomeActivity;
import com.galdetix.app.fragment.AboutFragment;
import com.galdetix.app.fragment.SettingsPinCodeFragment;
import com.galdetix.commonui.dialog.ErrorMessage;
import com.galdetix.commonui.dialog.PinCodeLock;
import com.galdetix.net.C4V1Environment;
import com.galdetix.provider.HomeControlContract.Systems;
import com.galdetix.provider.HomeControlProvider;
import com.galdetix.service.DeviceUpdateService;
import com.galdetix.service.PreferenceService;
import com.galdetix.util.Installation;
import com.galdetix.util.Ln;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import roboguice.RoboGuice;
import standin.cloud.CloudStandIn;
import standin.controller.ControllerStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The Robolectric application the helpers share; it supplies the JobScheduler, the content
     * resolver and the injector behind prefs.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private SystemsActivity systems() {
        // Opens SystemsActivity with a VIEW intent on the systems content URI and runs it through
        // setup.
        return Robolectric.buildActivity(SystemsActivity.class, new Intent(Intent.ACTION_VIEW, Systems.CONTENT_URI)).setup().get();
    }

    private PreferenceService prefs() {
        return RoboGuice.getInjector(mApp).getInstance(PreferenceService.class);
    }

    /** Job 41: the home's Settings button opens More, whose items open Systems, Preferences and About. */
    @Test
    public void homeSettingsOpensMoreWithSystemsPreferencesAndAbout() throws Exception {
        ControllerStandIn standIn = AppTestSupport.startController();
        // Only this test needs a controller; it is stopped in finally so a failing step doesn't
        // leave it running.
        try {
            final HomeActivity home = AppTestSupport.connectAndOpenHome();
            until("settings button", () -> home.findViewById(R.id.settings) != null);
            home.findViewById(R.id.settings).performClick();
            MoreActivity more = AppTestSupport.follow(home, MoreActivity.class);
            AbsListView list = (AbsListView) more.findViewById(R.id.list_view);
            Class<?>[] screens = {SystemsActivity.class, SettingsActivity.class, AboutActivity.class};
            // Creates the adapter's views at positions 0 to 2 and clicks each; every click must
            // start the activity at the same index in screens.
            for (int i = 0; i < screens.length; i++) {
                list.getAdapter().getView(i, null, list).performClick();
                assertEquals(screens[i].getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
            }
        } finally {
            AppTestSupport.stopController(standIn);
        }
    }

    /** Job 42: Preferences from the systems list; a new device name goes to the cloud account, the home layout is chosen. */
    @Test
    public void preferencesRenameTheDeviceInTheCloudAndPickTheHomeLayout() throws Exception {
        CloudStandIn cloud = new CloudStandIn(0).start();
        // Points the cloud URL property at the CloudStandIn; finally clears it and stops the
        // cloud, so later tests don't reach it.
        System.setProperty(C4V1Environment.PROPERTY_URL, cloud.getUrl());
        try {
            CloudStandIn.Account account = cloud.addAccount("owner@example.com", "secret", "Home", "c4_home");
            SettingsSupport.signIn(mApp);
            SystemsActivity systems = systems();
            SettingsSupport.clickMenu(systems, "Preferences");
            SettingsActivity settings = AppTestSupport.follow(systems, SettingsActivity.class);

            EditText name = (EditText) settings.findViewById(R.id.device_name);
            name.setText("Kitchen phone");
            // Done on the keyboard commits the name; the commit must leave job 9876 pending, with
            // DeviceUpdateService as its service.
            name.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(DeviceUpdateService.class.getName(), shadowOf(mApp.getSystemService(JobScheduler.class))
                    .getPendingJob(9876).getService().getClassName());
            // The pending job is not run by the scheduler here; its work is run directly with the
            // name read back from preferences, and the account must then hold that name under this
            // installation's id.
            SettingsSupport.runWork(DeviceUpdateService.class,
                    new Intent().putExtra(DeviceUpdateService.EXTRA_DEVICE_NAME, prefs().getDeviceName(mApp)));
            assertEquals("Kitchen phone", account.deviceName(Installation.id(mApp)));

            ((Spinner) settings.findViewById(R.id.layout_spinner)).setSelection(1);
            // Spinner position 1 must store home layout mode 2; polled with until rather than
            // checked once.
            until("grid layout chosen", () -> prefs().getHomeLayoutMode(mApp) == 2);
        } finally {
            System.clearProperty(C4V1Environment.PROPERTY_URL);
            cloud.stop();
        }
    }

    /** Job 42: View logs shows the app's log, to its last line. */
    @Test
    public void viewLogsShowsTheAppLog() throws Exception {
        // Logged before any screen is built, so this is the newest entry the viewer must show.
        Ln.i("SettingsJobsTest", "the last line of the log");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.view_logs).performClick();
        SettingsViewLogsActivity logs = AppTestSupport.follow(settings, SettingsViewLogsActivity.class);
        final TextView text = (TextView) logs.findViewById(R.id.txt_log);
        // The trailing newline means the marker must end a line in the view, not merely appear in
        // it.
        until("log shown, line by line", () -> text.getText().toString().contains("the last line of the log\n"));
    }

    /** Job 44: About from the systems list shows the app's version and opens a legal page in the app. */
    @Test
    public void aboutShowsTheVersionAndOpensALegalPage() throws Exception {
        SystemsActivity systems = systems();
        SettingsSupport.clickMenu(systems, "About");
        AboutActivity about = AppTestSupport.follow(systems, AboutActivity.class);
        assertEquals("2.10.11.87", ((TextView) about.findViewById(R.id.version)).getText().toString());
        about.findViewById(R.id.privacy_policy).performClick();
        ShadowLooper.idleMainLooper();
        // The privacy policy opens inside About as the fragment in container, whose view is a
        // WebView that must have loaded PRIVACY_POLICY_URL.
        WebView page = (WebView) about.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals(AboutFragment.PRIVACY_POLICY_URL, shadowOf(page).getLastLoadedUrl());
        assertEquals("Privacy policy", about.getTitle().toString());
        // Back pops that page, so the title returns from Privacy policy to About.
        about.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("About", about.getTitle().toString());
    }

    @Test
    public void withoutASystemTheErrorShowsItsCodeAndOkOnlyCloses() throws Exception {
        // The helper gets an ErrorMessage extra with the codes 403 and 22 and the no-connection
        // title and message.
        DialogHelperActivity helper = Robolectric.buildActivity(DialogHelperActivity.class, new Intent().putExtra(
                "com.galdetix.app.extras.ERROR_MESSAGE", ErrorMessage.newMessage(403, 22, R.string.com_no_connection_title,
                R.string.com_no_connection_message))).setup().get();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog must contain the com_no_sip_comm_with_controller text followed by the two
        // codes joined as (403.22).
        assertNotNull(withText(dialog, mApp.getString(R.string.com_no_sip_comm_with_controller) + " (403.22)"));
        withText(dialog, "OK").performClick();
        assertNull(shadowOf(helper).getNextStartedActivity());
        assertTrue(helper.isFinishing());
    }

    @Test
    public void anEmptyDeviceNameIsRefusedAndNotSent() throws Exception {
        EditText name = (EditText) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.device_name);
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // getError returns a CharSequence, so String.valueOf turns it into text for the
        // comparison.
        assertEquals("Enter a device name", String.valueOf(name.getError()));
        assertNull(shadowOf(mApp.getSystemService(JobScheduler.class)).getPendingJob(9876));
    }

    /** A new device name while no system is stored is tried again a few times, then no more. */
    @Test
    public void aDeviceNameWithoutASystemIsRetriedAFewTimesOnly() throws Exception {
        EditText name = (EditText) Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.device_name);
        name.setText("Hall phone");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        JobScheduler jobs = mApp.getSystemService(JobScheduler.class);
        // Each pass cancels the pending job and runs its work once by hand, and the work schedules
        // job 9876 again while retries remain; the loop ends after five runs or once no job is
        // pending, and no job may be left pending afterwards.
        for (int run = 0; run < 5 && jobs.getPendingJob(9876) != null; run++) {
            jobs.cancel(9876);
            SettingsSupport.runWork(DeviceUpdateService.class,
                    new Intent().putExtra(DeviceUpdateService.EXTRA_DEVICE_NAME, "Hall phone"));
        }
        assertNull(jobs.getPendingJob(9876));
    }

    /** Preferences -> PIN code, switch turned on: the keypad to choose a PIN. The screen left is paused and stopped, as Android does. */
    private ActivityController<SettingsPinCodeActivity> pinSettings() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings.get().findViewById(R.id.pin_code_settings).performClick();
        // Robolectric records the started intent without launching it, so the intent is taken from
        // the shadow and used to build SettingsPinCodeActivity.
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        // Settings is paused before the PIN screen is set up and stopped only after, so the PIN
        // screen resumes while settings is merely paused.
        settings.pause();
        ActivityController<SettingsPinCodeActivity> pin = Robolectric.buildActivity(SettingsPinCodeActivity.class, next).setup();
        settings.stop();
        ((CompoundButton) ((ViewGroup) pin.get().findViewById(R.id.pin_code_switch)).getChildAt(1)).performClick();
        return pin;
    }

    private static View keypad(final FragmentActivity activity) throws Exception {
        // The keypad is the dialog PinCodeLock keeps for the activity; waited for, then its view
        // is returned for key entry.
        until("keypad shown", () -> PinCodeLock.getDialog(activity) != null);
        return PinCodeLock.getDialog(activity).getView();
    }

    /** Sets PIN 2580, asked for at once, then leaves the app and comes back to it. */
    private SettingsPinCodeActivity setPinLeaveAndReturn() throws Exception {
        ActivityController<SettingsPinCodeActivity> pin = pinSettings();
        final SettingsPinCodeActivity screen = pin.get();
        // Entered twice, first to choose the PIN and then to confirm it; the keypad is looked up
        // again for the confirmation.
        enter(keypad(screen), "2580");
        enter(keypad(screen), "2580");
        until("PIN set", () -> PinCodeLock.getDialog(screen) == null);
        // pin_code_time opens a dialog of lock delays; Immediately with OK makes the lock ask as
        // soon as the screen comes back.
        screen.findViewById(R.id.pin_code_time).performClick();
        ShadowLooper.idleMainLooper();
        View time = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        withText(time, "Immediately").performClick();
        withText(time, "OK").performClick();
        // Pause and stop, then restart and resume, play leaving the app and returning; the 5 ms
        // sleep lets clock time pass between leaving and returning.
        pin.pause().stop();
        Thread.sleep(5);
        pin.restart().resume();
        return screen;
    }

    private static void enterWrong(final View keypad) throws Exception {
        enter(keypad, "1111");
        // Waits for Wrong PIN on the keypad, so each call counts as one refused attempt before the
        // next begins.
        until("wrong PIN refused", () -> withText(keypad, "Wrong PIN") != null);
    }

    /** Job 43: set an app PIN in Preferences; back in the app the lock asks for it, refuses a wrong one, opens for the right one. */
    @Test
    public void setAnAppPinThenTheLockAsksForIt() throws Exception {
        final SettingsPinCodeActivity screen = setPinLeaveAndReturn();
        // The same keypad view takes the wrong PIN and then the right one, so a refusal must leave
        // the lock on screen.
        View keypad = keypad(screen);
        enterWrong(keypad);
        enter(keypad, "2580");
        until("lock open", () -> PinCodeLock.getDialog(screen) == null);
    }

    @Test
    public void pinSetupRefusesAConfirmationThatDiffersAndCancelLeavesTheLockOff() throws Exception {
        // Only the keypad is opened; no PIN has been confirmed before the checks.
        SettingsPinCodeActivity screen = pinSettings().get();
        final View keypad = keypad(screen);
        // Until a PIN is confirmed the lock stays off, so an app killed while the keypad is up has no lock without a PIN.
        assertFalse(SettingsPinCodeFragment.getIsEnabled(screen));
        enter(keypad, "2580");
        // A confirmation that differs from the first entry must show the mismatch message on the
        // same keypad.
        enter(keypad, "1111");
        until("mismatch shown", () -> withText(keypad, "The PINs do not match") != null);
        // key_close cancels setup; after the looper runs the dialog must be gone and the lock
        // still off.
        keypad.findViewById(R.id.key_close).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(PinCodeLock.getDialog(screen));
        assertFalse(SettingsPinCodeFragment.getIsEnabled(screen));
    }

    @Test
    public void threeWrongPinsOfferToEraseTheSystemsAndSettings() throws Exception {
        // A stored system gives the erase something to remove; the test later checks the systems
        // table is empty.
        AppTestSupport.addSystem(mApp);
        SettingsPinCodeActivity screen = setPinLeaveAndReturn();
        View keypad = keypad(screen);
        enterWrong(keypad);
        enterWrong(keypad);
        enterWrong(keypad);
        // Erase Systems is clicked twice, each time in the newest dialog, so both dialogs shown in
        // turn must carry that button.
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper();
            withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Erase Systems").performClick();
        }
        // After erasing, a HomeActivity is started with no systems stored and the lock off, and
        // that home must in turn start WelcomeActivity.
        HomeActivity restart = AppTestSupport.follow(screen, HomeActivity.class);
        assertTrue(HomeControlProvider.isDatabaseSystemsEmpty(mApp.getContentResolver()));
        assertFalse(SettingsPinCodeFragment.getIsEnabled(mApp));
        AppTestSupport.follow(restart, WelcomeActivity.class);
    }
}

/*
 * Drives the door-lock screens. Before each test, the home's Security button and its Locks &
 * Sensors row lead to ContactDevicesActivity, kept in mList, and setup waits until the list shows
 * Locked. Tests then toggle the lock from its row, or open LockActivity through openLock and enter
 * 2468 and the hash key to reach users, history and settings. They check both the shown text and
 * the variables of device 502 on the controller. Each activity after the list is built by hand
 * from the intent it was started with, and the lifecycle calls a real launch makes are made around
 * it.
 */
package com.galdetix.security;

import static com.galdetix.security.SecurityTestSupport.await;
import static com.galdetix.security.SecurityTestSupport.click;
import static com.galdetix.security.SecurityTestSupport.keys;
import static com.galdetix.security.SecurityTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.support.v7.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.commonui.activity.ContactDevicesActivity;
import com.galdetix.security.activity.LockActivity;
import com.galdetix.security.activity.LockUserActivity;
import com.galdetix.security.activity.SecurityListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.controller.ControllerStandIn;

/** Job 35: the door lock, from the motors and sensors list of the home's Security button. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    private ControllerStandIn mStandIn;
    /**
     * The contact devices list opened in start; lockRow and openLock both read from it.
     */
    private ContactDevicesActivity mList;

    @Before
    public void start() throws Exception {
        mStandIn = AppTestSupport.startController();
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        click(home, home.getString(com.galdetix.app.R.string.home_security));
        SecurityListActivity security = AppTestSupport.follow(home, SecurityListActivity.class);
        click(security, "Locks & Sensors");
        mList = AppTestSupport.follow(security, ContactDevicesActivity.class);
        assertNotNull(waitFor(mList, "Locked"));
    }

    /** The lock's row of the list, as shown now. */
    private View lockRow() {
        // Precondition: the lock's name is on screen. Climbing parents up to the RecyclerView's
        // direct child gives the whole row, which holds the toggle and the more button.
        View row = AppTestSupport.withText(mList.getWindow().getDecorView(), "Front Door Lock");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    @After
    public void stop() {
        AppTestSupport.stopController(mStandIn);
    }

    private ActivityController<LockActivity> openLock() throws Exception {
        // the row's more button, which opens the lock, shows once the lock's setup has arrived, as a user finds it
        ImageButton[] more = new ImageButton[1];
        // The one-element array lets the lambda hand the found button out to the click below. The
        // row is looked up again on every pass, because the list can rebind its rows while the
        // test waits.
        assertTrue(await(() -> (more[0] = lockRow().findViewById(R.id.editLockImageButton)).isShown()
                && shadowOf(more[0].getDrawable()).getCreatedFromResId() == R.drawable.sec_lck_more));
        more[0].performClick();
        // The intent the more button started, waited for up to 20000 ms, is what LockActivity is
        // built from.
        Intent next = AppTestSupport.nextStarted(mList, 20000);
        // the list leaves the front as the lock's screen opens (its paused binding lets the lock's updates go)
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mList);
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class, next).setup();
        // Stopping the list only after the lock is set up follows the order Android uses when one
        // activity covers another.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(mList);
        return lock;
    }

    @Test
    public void unlockThenUsersHistoryAndSettingsWithTheAdminCode() throws Exception {
        // The row's toggle unlocks without opening the lock's screen. The wait checks 502's
        // lock_status on the controller first, then the row's label.
        lockRow().findViewById(R.id.toggleButton).performClick();
        assertTrue(await(() -> "unlocked".equals(mStandIn.variable(502, "lock_status"))));
        assertNotNull(waitFor(mList, "Unlocked"));

        LockActivity lock = openLock().get();
        // 2468 and then the hash key is the admin code this test uses, and the Users tab with
        // Owner and Guest appears after it.
        keys(lock, "2468");
        click(lock, lock.getString(R.string.sec_keypad_hash_1));
        assertNotNull(waitFor(lock, "Owner"));
        assertNotNull(waitFor(lock, "Guest"));
        click(lock, lock.getString(R.string.sec_tab_history));
        assertNotNull(waitFor(lock, "Unlocked by Owner"));
        assertNotNull(waitFor(lock, "Unlocked from the app"));
        click(lock, lock.getString(R.string.sec_settings));
        assertNotNull(waitFor(lock, "30 seconds"));
    }

    @Test
    public void editAUserClosesOnTheAnswer() throws Exception {
        ActivityController<LockActivity> lock = openLock();
        keys(lock.get(), "2468");
        click(lock.get(), lock.get().getString(R.string.sec_keypad_hash_1));
        // waitFor returns the view showing the name. Climbing parents until one holds an
        // editImageView finds the Guest row's edit control.
        View guest = waitFor(lock.get(), "Guest");
        while (guest.findViewById(R.id.editImageView) == null) {
            guest = (View) guest.getParent();
        }
        guest.findViewById(R.id.editImageView).performClick();
        Intent next = AppTestSupport.nextStarted(lock.get(), 20000);
        // The lock is paused and stopped before the form is built, as when the form covers it. It
        // is restarted and resumed at the end so that the new user can be seen.
        lock.pause().stop();
        ActivityController<LockUserActivity> form = Robolectric.buildActivity(LockUserActivity.class, next).setup();
        ((EditText) form.get().findViewById(R.id.usernameEditText)).setText("Cleaner");
        ((EditText) form.get().findViewById(R.id.passcodeEditText)).setText("3333");
        RuntimeEnvironment.setQualifiers("+land");   // turning the phone keeps the user being edited
        // The typed name must survive the configuration change. Idling the main looper lets the
        // restored state reach the views before the check.
        LockUserActivity editor = form.configurationChange().visible().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Cleaner", ((EditText) editor.findViewById(R.id.usernameEditText)).getText().toString());
        // The time is taken just before the click, so the 5000 ms limit covers only the save and
        // its reply, not the form's setup.
        long saved = System.currentTimeMillis();
        editor.getAcceptButton().performClick();
        assertTrue(await(editor::isFinishing));
        assertTrue("closed on the answer, not on a time-out", System.currentTimeMillis() - saved < 5000);
        // The new user is looked for in the lock's own user list before the lock screen returns,
        // and then again on screen after restart and resume.
        assertTrue(lock.get().getDoorLock().getUsers().stream().anyMatch(user -> user.userName.equals("Cleaner")));
        lock.restart().resume();
        assertNotNull(waitFor(lock.get(), "Cleaner"));
    }

    @Test
    public void aLockModeChosenInTheSettingsStaysChosen() throws Exception {
        LockActivity lock = openLock().get();
        keys(lock, "2468");
        click(lock, lock.getString(R.string.sec_keypad_hash_1));
        click(lock, lock.getString(R.string.sec_settings));
        assertNotNull(waitFor(lock, "Normal"));
        Spinner modes = lock.findViewById(R.id.lockModesSpinner);
        // Position 1 of the modes spinner is the mode the controller records as privacy. The waits
        // check the controller, then the label, then that the spinner still sits at 1 and is
        // enabled once the update has come back.
        modes.setSelection(1);
        assertTrue(await(() -> "privacy".equals(mStandIn.variable(502, "lock_mode"))));
        assertNotNull(waitFor(lock, "Privacy"));
        assertTrue(await(() -> modes.getSelectedItemPosition() == 1 && modes.isEnabled()));
    }
}

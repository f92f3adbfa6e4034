package com.galdetix.security;

import static com.galdetix.security.SecurityTestSupport.await;
import static com.galdetix.security.SecurityTestSupport.click;
import static com.galdetix.security.SecurityTestSupport.keys;
import static com.galdetix.security.SecurityTestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.support.v7.widget.RecyclerView;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.commonui.activity.ContactDevicesActivity;
import com.galdetix.security.activity.LockActivity;
import com.galdetix.security.activity.SecurityListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.controller.ControllerStandIn;

/** Job 35: the door lock, from the motors and sensors list of the home's Security button. */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    private ControllerStandIn mStandIn;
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
    private View lockRow() throws InterruptedException {
        View row = waitFor(mList, "Front Door Lock");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    @After
    public void stop() {
        AppTestSupport.stopController(mStandIn);
    }

    private LockActivity openLock() throws Exception {
        lockRow().findViewById(R.id.editLockImageButton).performClick();
        return AppTestSupport.follow(mList, LockActivity.class);
    }

    @Test
    public void unlockThenUsersHistoryAndSettingsWithTheAdminCode() throws Exception {
        lockRow().findViewById(R.id.toggleButton).performClick();
        assertTrue(await(() -> "unlocked".equals(mStandIn.variable(502, "lock_status"))));
        assertNotNull(waitFor(mList, "Unlocked"));

        LockActivity lock = openLock();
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
}

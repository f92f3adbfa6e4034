/*
 * Drives the security panel's partitions, House on device 401 and Garage on 402, through the
 * screens a user takes. It checks both the text the panel shows and ARMED_STATE and other
 * variables on the ControllerStandIn. Most tests open a partition with
 * SecurityTestSupport.openPanel, which returns once the panel shows Tap the circle; armAway then
 * taps the status view and picks Away. The last test adds a driver that delays the panel's
 * answers, to check that the list and the tap do not wait on them.
 */
package com.galdetix.security;

import static com.galdetix.security.SecurityTestSupport.await;
import static com.galdetix.security.SecurityTestSupport.click;
import static com.galdetix.security.SecurityTestSupport.keys;
import static com.galdetix.security.SecurityTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.security.activity.PartitionsActivity;
import com.galdetix.security.activity.SecurityBypassActivity;
import com.galdetix.security.activity.SecurityListActivity;
import com.galdetix.security.activity.SecurityPanelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.controller.ControllerStandIn;

/** Job 33: the security panel (arm, disarm, emergency, functions, bypass), from the home's Security button. */
@RunWith(RobolectricTestRunner.class)
public class SecurityPanelJobsTest {
    private ControllerStandIn mStandIn;
    /**
     * Set by each test before armAway, which reads it, is called.
     */
    private SecurityPanelActivity mPanel;

    @Before
    public void start() throws Exception {
        mStandIn = AppTestSupport.startController();
    }

    @After
    public void stop() {
        AppTestSupport.stopController(mStandIn);
    }

    /**
     * Waits, within await's bound, until 401's ARMED_STATE equals the given text. It returns false
     * if that never happens, so callers wrap it in assertTrue.
     */
    private boolean state(String state) throws InterruptedException {
        return await(() -> state.equals(mStandIn.variable(401, "ARMED_STATE")));
    }

    private void armAway() throws InterruptedException {
        // Tapping the status view offers the modes, and Away is then clicked by its text.
        mPanel.findViewById(R.id.statusView).performClick();
        click(mPanel, "Away");
    }

    @Test
    public void armAwayThenDisarmWithTheCode() throws Exception {
        mPanel = SecurityTestSupport.openPanel("House");
        armAway();
        assertTrue(state("ARMED"));
        assertNotNull(waitFor(mPanel, "Armed Away"));
        mPanel.findViewById(R.id.statusView).performClick();
        // Once the panel is armed, the same status view opens the keypad. 1234 then # must bring
        // 401 back to DISARMED_READY and to the idle prompt.
        keys(mPanel, "1234#");
        assertTrue(state("DISARMED_READY"));
        assertNotNull(waitFor(mPanel, "Tap the circle"));
    }

    @Test
    public void theSecondPartitionArmsItself() throws Exception {
        mPanel = SecurityTestSupport.openPanel("Garage");
        armAway();
        assertTrue(await(() -> "ARMED".equals(mStandIn.variable(402, "ARMED_STATE"))));
        // Read at once after 402 is armed: arming Garage must leave 401 disarmed.
        assertEquals("DISARMED_READY", mStandIn.variable(401, "ARMED_STATE"));
        assertNotNull(waitFor(mPanel, "Armed Away"));
    }

    @Test
    public void emergencyAfterConfirming() throws Exception {
        mPanel = SecurityTestSupport.openPanel("House");
        mPanel.findViewById(R.id.emergencyImageView).performClick();
        click(mPanel, "Fire");
        // An emergency takes the type and then a Yes confirmation, and the alarm type is stored as
        // the label Fire.
        click(mPanel, "Yes");
        assertTrue(state("ALARM"));
        assertEquals("Fire", mStandIn.variable(401, "ALARM_TYPE"));
    }

    @Test
    public void function() throws Exception {
        mPanel = SecurityTestSupport.openPanel("House");
        mPanel.findViewById(R.id.functionsImageView).performClick();
        click(mPanel, "Chime");
        assertTrue(await(() -> "true".equals(mStandIn.variable(401, "CHIME"))));
    }

    @Test
    public void aZoneOpeningWhileChoosingTheModeLeadsToBypass() throws Exception {
        mPanel = SecurityTestSupport.openPanel("House");
        mPanel.findViewById(R.id.statusView).performClick();
        assertNotNull(waitFor(mPanel, "Away"));
        // Zone 2 opens on the controller after the modes are shown but before Away is picked, so
        // arming meets an open zone and starts SecurityBypassActivity.
        mStandIn.setVariable(401, "Z2_OPEN", "true");
        click(mPanel, "Away");
        SecurityBypassActivity bypass = AppTestSupport.follow(mPanel, SecurityBypassActivity.class);
        // The expected row is matched by its whole text, the trailing " | " included.
        assertNotNull(waitFor(bypass, "Kitchen Window | "));
        click(bypass, "Continue");
        // Robolectric does not deliver the bypass screen's result by itself, so it is handed to
        // the panel here with the result code and intent that Continue set.
        shadowOf(mPanel).receiveResult(bypass.getIntent(), shadowOf(bypass).getResultCode(), shadowOf(bypass).getResultIntent());
        assertTrue(state("ARMED"));
        // The zone is read from the static SecurityPanelActivity.mPartition. The wait holds until
        // Kitchen Window is marked bypassed there.
        assertTrue(await(() -> SecurityPanelActivity.mPartition.getZones().stream().anyMatch(zone -> zone.ZoneName.equals("Kitchen Window") && zone.bypassed)));
    }

    @Test
    public void historyOfThePartition() throws Exception {
        mPanel = SecurityTestSupport.openPanel("House");
        click(mPanel, "History");
        // House's history shows its own entries, and the null check shows that Garage's entries
        // are left out.
        assertNotNull(waitFor(mPanel, "House armed Away"));
        assertNotNull(waitFor(mPanel, "Fire alarm, Kitchen"));
        assertNull(AppTestSupport.withText(mPanel.getWindow().getDecorView(), "Garage armed Stay"));
    }

    @Test
    public void theListAndThePanelOpenWhileThePanelIsSlowToAnswer() throws Exception {
        // the panel takes seconds over its setup and partitions, as one busy on its bus does
        mStandIn.addDriver((id, params) -> {
            if (id == 401 && params.get("COMMAND").matches("GET_SETUP|GET_PARTITIONS")) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        // The clock starts before the Security tap, so the 4000 ms limit below covers opening the
        // list and tapping its first row, which is under the 5000 ms delay.
        long tapped = System.currentTimeMillis();
        click(home, home.getString(com.galdetix.app.R.string.home_security));
        SecurityListActivity list = AppTestSupport.follow(home, SecurityListActivity.class);
        // the panel's row comes first; it takes the panel's own name once the panel is set up
        AbsListView rows = list.findViewById(R.id.list_view);
        assertTrue(await(() -> rows.getChildCount() > 0));
        // The first row is clicked by position, since its label may not be the panel's name yet.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        assertTrue("the list and the tap answer before the panel does", System.currentTimeMillis() - tapped < 4000);
        PartitionsActivity partitions = AppTestSupport.follow(list, PartitionsActivity.class);
        // The partitions, and then the row's final name, appear only after the delayed answers
        // arrive, within await's bound.
        assertNotNull(waitFor(partitions, "Garage"));
        assertNotNull(waitFor(list, "Home Security"));
    }
}

package com.galdetix.hospitality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.MiscJobsSupport;
import com.galdetix.app.activity.HomeActivity;
import com.galdetix.director.data.DirectorProject;
import com.galdetix.hospitality.activity.GuestServicesActivity;
import com.galdetix.hospitality.activity.WMBActivity;
import com.galdetix.hospitality.activity.WakeupGoodnightMenuActivity;
import com.galdetix.hospitality.activity.WakeupSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.controller.ControllerStandIn;

/** Jobs 36-38 (hidden on mobile): each screen started by the action the app defines for it, in the stand-in's Living Room. */
@RunWith(RobolectricTestRunner.class)
public class HospitalityJobsTest {
    /**
     * Started once per test; tests read and write its variables, and stop() must shut it down.
     */
    private ControllerStandIn mStandIn;
    /**
     * Taken from the home navigator; its agents fill in asynchronously after connect, so each test
     * polls the agent it needs before opening a screen.
     */
    private DirectorProject mProject;

    @Before
    public void enterLivingRoom() throws Exception {
        mStandIn = AppTestSupport.startController();
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        mProject = (DirectorProject) home.getNavigator().getCurrentProject();
        // Every lookup below is keyed on room 11, so nothing may run until the project has entered
        // it.
        MiscJobsSupport.await(() -> mProject.getCurrentRoomId() == 11);
    }

    @After
    public void stop() {
        AppTestSupport.stopController(mStandIn);
    }

    @Test
    public void wakeupTimeIsSetInTheRoom() throws Exception {
        // The menu is built only once room 11's wakeup scene exists, because the test clicks the
        // menu's first row (position 0).
        MiscJobsSupport.await(() -> mProject.getWakeupGoodnightAgent().wakeupSceneByRoomId(11) != null);
        ActivityController<WakeupGoodnightMenuActivity> menu = Robolectric.buildActivity(WakeupGoodnightMenuActivity.class,
                new Intent("com.galdetix.hospitality.activity.WAKEUP_GOODNIGHT_LIST_ACTIVITY")).setup();
        ((AbsListView) menu.get().findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // Waits up to 5000 ms for the intent the menu started; the settings screen is built from
        // that same intent so it gets whatever the menu put in it.
        Intent next = AppTestSupport.nextStarted(menu.get(), 5000);
        // Pauses the menu, as the system would when the settings screen comes to the front.
        menu.pause();
        WakeupSettingsActivity settings = Robolectric.buildActivity(WakeupSettingsActivity.class, next).setup().get();
        // the screen loads the room's TV channels as it opens, before a user sets a time (a load the test's end cuts off
        // holds the app's background tasks, the next connect's project update among them, for 35 s)
        MiscJobsSupport.await(() -> !mProject.getCurrentRoom().getTVChannelsLibrary().isBroadcastsDirty());
        // The switch is turned on before the time row is opened; the check on enabled="true"
        // further down depends on it.
        settings.findViewById(R.id.wg_enable_switch).performClick();
        settings.findViewById(R.id.wakeup_time_layout).performClick();
        // Lets the dialog fragment commit, so findFragmentByTag can find "time_picker".
        MiscJobsSupport.idle();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag("time_picker")).getDialog();
        // Set 6 h 30 min and confirm; the same value must then appear twice: as hour="6" min="30"
        // in WAKEUP on 100301 and as "6:30" on the screen.
        picker.updateTime(6, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MiscJobsSupport.await(() -> mStandIn.variable(100301, "WAKEUP").contains("hour=\"6\" min=\"30\""));
        // The variable's whole value is the failure message, so a failing run shows what was
        // stored.
        assertTrue(mStandIn.variable(100301, "WAKEUP"), mStandIn.variable(100301, "WAKEUP").contains("enabled=\"true\""));
        assertEquals("6:30", ((TextView) settings.findViewById(R.id.wakeup_time_text)).getText().toString());
    }

    @Test
    public void bridgePairingHandsOverToNowPlaying() throws Exception {
        // The pairing screen is opened only after the WMB agent has a device for room 11.
        MiscJobsSupport.await(() -> mProject.getWMBAgent().getDeviceForRoom(11) != null);
        WMBActivity wmb = Robolectric.buildActivity(WMBActivity.class, new Intent("com.galdetix.hospitality.activity.WMB_ACTIVITY")).setup().get();
        // The pairing steps text must name the Living Room Bridge and carry 4321.
        String steps = ((TextView) wmb.findViewById(R.id.steps2)).getText().toString();
        assertTrue(steps, steps.contains("Living Room Bridge") && steps.contains("4321"));
        // Setting MEDIA_STATE to "Connected" on 100303 is the change the screen reacts to by
        // starting Now Playing.
        mStandIn.setVariable(100303, "MEDIA_STATE", "Connected");
        Intent next = AppTestSupport.nextStarted(wmb, 5000);
        assertEquals("com.galdetix.listenandwatch.NOW_PLAYING_ACTIVITY", next.getAction());
        // The default of 0 makes a missing DeviceId extra fail, as well as a wrong one.
        assertEquals(703, next.getIntExtra("com.galdetix.ui.DeviceId", 0));
    }

    @Test
    public void guestServiceIsRequested() throws Exception {
        // The screen looks its service up by name, so Housekeeping must be loaded before the
        // screen is built.
        MiscJobsSupport.await(() -> mProject.getGuestServicesAgent().findServiceByName("Housekeeping") != null);
        // The extras give the device id 100302 and the service name; the description "Make up the
        // room" then comes from that service.
        Intent intent = new Intent("com.galdetix.hospitality.activity.GUEST_SERVICES_ACTIVITY")
                .putExtra("com.galdetix.ui.DeviceId", 100302).putExtra(GuestServicesActivity.GUEST_SERVICE_NAME, "Housekeeping");
        GuestServicesActivity services = Robolectric.buildActivity(GuestServicesActivity.class, intent).setup().get();
        final TextView request = (TextView) services.findViewById(R.id.service_request_text);
        assertEquals(services.getString(R.string.hos_request), request.getText().toString());
        assertEquals("Make up the room", ((TextView) services.findViewById(R.id.service_description)).getText().toString());
        View button = services.findViewById(R.id.service_request);
        // All four events share one timestamp, so only the action sequence matters.
        long now = SystemClock.uptimeMillis();
        // a press that the system cancels (the finger slides away) leaves the button in place
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        // After DOWN then CANCEL the button is still visible and nothing has been requested.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        // A full DOWN/UP press flips the label to the unrequest text, and S1_STATE on 100302
        // becomes "1".
        MiscJobsSupport.await(() -> request.getText().toString().equals(services.getString(R.string.hos_unrequest)));
        assertEquals("1", mStandIn.variable(100302, "S1_STATE"));
    }
}

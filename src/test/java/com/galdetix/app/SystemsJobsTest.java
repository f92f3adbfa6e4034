/*
 * Robolectric tests of the saved-systems list and the screen for a single system. Each test seeds
 * a system with AppTestSupport.addSystem, opens SystemsActivity on the systems content URI and
 * taps a row to reach SystemInfoActivity, then drives the Edit, Done and Delete menu items.
 * Results are checked both in the provider rows read back by stored and in the list text built by
 * row. Saving and reloading happen off the main thread, so checks that follow an action go through
 * until. The helpers assume one saved system, since open and row only look at position 0.
 */
package com.galdetix.app;

import static com.galdetix.app.SettingsSupport.clickMenu;
import static com.galdetix.app.SettingsSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdetix.app.activity.SystemInfoActivity;
import com.galdetix.app.activity.SystemsActivity;
import com.galdetix.director.Control4System;
import com.galdetix.provider.HomeControlContract.Systems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SystemsJobsTest {
    /**
     * Reads go to the same provider the app writes to, so stored sees exactly what the screens
     * saved.
     */
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Control4System stored(long id) {
        // The cursor is closed by try-with-resources, and its row, if there is one, is read into a
        // new system object.
        try (Cursor c = mResolver.query(Systems.buildSystemUri(id), Control4System.CONTENT_PROJECTION, null, null, null)) {
            // null means the row is gone, which the delete step waits for.
            return c.moveToFirst() ? new Control4System(c) : null;
        }
    }

    /** The saved-systems list with its rows loaded. */
    private SystemsActivity systems(final int rows) throws Exception {
        SystemsActivity systems = Robolectric.buildActivity(SystemsActivity.class,
                new Intent(Intent.ACTION_VIEW, Systems.CONTENT_URI)).setup().get();
        final ListView list = (ListView) systems.findViewById(android.R.id.list);
        // The list loads asynchronously, so the caller gives the expected row count, and the wait
        // fails after 5 s if that count never appears.
        until("list filled", () -> list.getCount() == rows);
        return systems;
    }

    /** Taps the first row of the list; the system's screen, once it shows the system. */
    private SystemInfoActivity open(SystemsActivity systems, final String name) throws Exception {
        ListView list = (ListView) systems.findViewById(android.R.id.list);
        // A row view is built from the adapter and passed to performItemClick with position 0 and
        // its id, imitating a tap on the first row.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
        SystemInfoActivity info = AppTestSupport.follow(systems, SystemInfoActivity.class);
        final EditText shown = (EditText) info.findViewById(R.id.system_name);
        // The screen fills the name field only after it has loaded the system, so waiting for the
        // name makes later edits act on loaded data.
        until("system shown", () -> name.equals(shown.getText().toString()));
        return info;
    }

    private static String row(SystemsActivity systems) {
        ListView list = (ListView) systems.findViewById(android.R.id.list);
        if (list.getCount() == 0) {
            // An empty list yields an empty string, so a comparison against expected text fails
            // instead of throwing.
            return "";
        }
        View row = list.getAdapter().getView(0, null, list);
        // Builds "text1 / text2". For a supported system the second part is the address; for an
        // unsupported one it is a warning, as the tests below expect.
        return ((TextView) row.findViewById(android.R.id.text1)).getText() + " / " + ((TextView) row.findViewById(android.R.id.text2)).getText();
    }

    /** Job 3: the saved-systems list; open a system, rename it, change its address, then delete it. */
    @Test
    public void viewRenameReaddressAndDeleteASavedSystem() throws Exception {
        final Control4System system = AppTestSupport.addSystem(RuntimeEnvironment.getApplication());
        SystemsActivity systems = systems(1);
        // The new row shows the display name set by addSystem and the system's local address.
        assertEquals("Home / " + system.getLocalAddress(), row(systems));

        SystemInfoActivity info = open(systems, "Home");
        // Edit switches the screen into editing mode, and the fields are typed into only after
        // that.
        clickMenu(info, "Edit");
        ((EditText) info.findViewById(R.id.system_name)).setText("Cabin");
        ((EditText) info.findViewById(R.id.ip_address)).setText("127.0.0.99");
        clickMenu(info, "Done");
        // Done saves in the background, so the name is polled from the provider before the other
        // fields are checked.
        until("saved", () -> "Cabin".equals(stored(system.getId()).getDisplayName()));
        assertEquals("127.0.0.99", stored(system.getId()).getLocalAddress());
        // An address typed in this screen is marked as entered by the user.
        assertTrue(stored(system.getId()).isUserEnteredAddress());
        // After the save, the app returns to the list, which has to reload to show both changes.
        final SystemsActivity changed = AppTestSupport.follow(info, SystemsActivity.class);
        until("list shows the change", () -> row(changed).equals("Cabin / 127.0.0.99"));

        info = open(changed, "Cabin");
        clickMenu(info, "Edit");
        // Delete is reached from the edit menu, so Edit comes first.
        clickMenu(info, "Delete");
        until("deleted", () -> stored(system.getId()) == null);
        AppTestSupport.follow(info, SystemsActivity.class);
    }

    @Test
    public void aBlankNameOrAddressIsFlaggedAndNotSaved() throws Exception {
        final Control4System system = AppTestSupport.addSystem(RuntimeEnvironment.getApplication());
        SystemInfoActivity info = open(systems(1), "Home");
        clickMenu(info, "Edit");
        EditText name = (EditText) info.findViewById(R.id.system_name);
        EditText address = (EditText) info.findViewById(R.id.ip_address);
        // Index 2 is the right-hand compound drawable; the address field's current one is kept for
        // comparison.
        Drawable clear = address.getCompoundDrawables()[2];
        name.setText("");
        clickMenu(info, "Done");
        // The blank name gets a different right-hand drawable while the untouched address keeps
        // its own, so only the blank field is flagged.
        assertNotSame(clear, name.getCompoundDrawables()[2]);
        assertSame(clear, address.getCompoundDrawables()[2]);
        // The name field stays editable so the user can correct it.
        assertTrue(name.isEnabled());
        // Sleeping and then draining the looper gives any save time to land, so the unchanged
        // stored name shows that nothing was written.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals("Home", stored(system.getId()).getDisplayName());
    }

    @Test
    public void aControllerTooOldIsMarkedUnsupportedAndCannotBeConnected() throws Exception {
        Control4System system = AppTestSupport.addSystem(RuntimeEnvironment.getApplication());
        // The version is saved before the list opens, so the list reads it from the provider.
        system.setDirectorVersion("2.5.1");
        system.save(mResolver);
        SystemsActivity systems = systems(1);
        // For an unsupported system the warning takes the place of the address.
        assertEquals("Home / Unsupported system. Delete it or update the controller.", row(systems));
        Button connect = (Button) open(systems, "Home").findViewById(R.id.connect);
        assertFalse(connect.isEnabled());
        // The connect button stays disabled, and its label gives the reason.
        assertEquals("Unsupported system.", connect.getText().toString());
    }
}

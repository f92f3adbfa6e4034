/*
 * Exercises the Systems table of the content provider through a ContentResolver. Two systems are
 * saved, one is updated and found by its new local address, and that one is then deleted by its
 * own URI, leaving one row. The second save, of an empty Control4System, is what leaves that row,
 * which shows that a system with no name or address is stored too.
 */
package com.galdetix.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.galdetix.director.Control4System;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeControlProviderTest {

    /**
     * Every query reads the columns of Control4System.CONTENT_PROJECTION, so a row can be turned
     * back into a Control4System. The null selection below counts every row.
     */
    private static Cursor query(ContentResolver resolver, String selection, String... args) {
        return resolver.query(HomeControlContract.Systems.CONTENT_URI, Control4System.CONTENT_PROJECTION,
                selection, args, null);
    }

    @Test
    public void insertQueryUpdateDeleteASystem() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Control4System system = new Control4System();
        system.setDisplayName("Home");
        system.setLocalAddress(standin.controller.ControllerStandIn.ADDRESS);
        system.save(resolver);
        new Control4System().save(resolver);

        system.setLocalAddress("127.0.0.2");
        system.save(resolver);
        try (Cursor c = query(resolver, "local_address = ?", "127.0.0.2")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Home", new Control4System(c).getDisplayName());
        }

        // Deleting through system.toUri removes exactly one row, and the empty system saved above
        // remains, so the query with no filter counts 1.
        assertEquals(1, resolver.delete(system.toUri(), null, null));
        try (Cursor c = query(resolver, null)) {
            assertEquals(1, c.getCount());
        }
    }
}

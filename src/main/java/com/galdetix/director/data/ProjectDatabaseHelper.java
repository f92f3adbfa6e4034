/*
 * Prepares and opens a per-connection SQLite project database that is seeded from a bundled raw
 * resource file. The constructor only checks the file on disk. It copies the resource over it when
 * the file is missing or its stored version is below 5. Later opens through the base class call
 * onOpen to enable foreign keys, and call onUpgrade to apply schema steps in order for stored
 * versions from 5 up. A static helper deletes a connection's file by the same name rule.
 */
package com.galdetix.director.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.galdetix.director.R;
import com.galdetix.util.Ln;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @desc This class is a database helper that handles the loading and upgrading
 * of the project database for the given connection.  The copy from the raw
 * resource will only occur when an update-incompatible version (older than 5)
 * of the database file is detected or the file is missing.
 */
public class ProjectDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The file name is the connection id followed by this suffix, so id "abc" gives
     * "abc_project.db3".
     */
    private static final String DATABASE_NAME = "_project.db3";
    /**
     * Raising this needs a matching oldVersion block in onUpgrade.
     */
    private static final int DATABASE_VERSION = 10;

    public ProjectDatabaseHelper(Context context, String connectionId) throws IOException {
        super(context, connectionId + DATABASE_NAME, null, DATABASE_VERSION);

        SQLiteDatabase checkDatabase = null;

        // only copy the database file from its resource when it is missing or too old to upgrade
        boolean needsCopy = false;
        File f = context.getDatabasePath(connectionId + DATABASE_NAME);

        if (f.exists()) {
            try {
                // Opened directly to read the stored user version without triggering onUpgrade. If
                // opening fails, the error is only logged and needsCopy stays false, so the file
                // is kept.
                checkDatabase = context.openOrCreateDatabase(connectionId + DATABASE_NAME, SQLiteDatabase.OPEN_READWRITE, null);
                int oldVersion = checkDatabase.getVersion();

                if (checkDatabase.getVersion() != DATABASE_VERSION) {
                    // For example, a stored version 7 is left for onUpgrade, which runs the 8, 9
                    // and 10 steps, while a stored version 3 leads to the copy below.
                    if (oldVersion >= 5) {
                        // versions 5 and later are upgraded in onUpgrade
                        Ln.i("Database version needs to be updated from " + checkDatabase.getVersion() + " to " + DATABASE_VERSION);
                    } else {
                        needsCopy = true;
                        Ln.i("Copying project database file, version changed from " + checkDatabase.getVersion() + " to " + DATABASE_VERSION);
                    }
                }
            }
            catch (SQLiteException e) {
                Ln.e(e);
            } finally {
                if (checkDatabase != null && checkDatabase.isOpen()) {
                    checkDatabase.close();
                }
            }
        }

        // Rechecked so a file that never existed is also seeded.
        if (!f.exists()) {
            needsCopy = true;
            Ln.i("Copying new project database file");
        }

        if (needsCopy) {
            // make sure the parent directory exists
            new File(f.getParent()).mkdirs();

            InputStream in = context.getResources().openRawResource(R.raw.project);
            // Opening the stream truncates any existing file, so an old database is replaced whole
            // and its rows are lost.
            FileOutputStream out = new FileOutputStream(f);
            byte[] buff = new byte[2048];
            int bytesRead;
            while ((bytesRead = in.read(buff)) >  0) {
                out.write(buff, 0, bytesRead);
            }
            out.close();
            in.close();
        }
    }

    // delete the database for this particular id
    public static void deletedConnection(Context context, String connectionId) {
        File f = context.getDatabasePath(connectionId + DATABASE_NAME);
        if (f.exists()) {
            // The delete result is ignored, so a failed delete passes silently.
            f.delete();
        }
    }

    // helper method to tell us if the version needs to be upgraded
    public static boolean needsDatabaseUpdate() {
        // Always returns false.
        boolean needsDatabaseUpdate = false;
        return needsDatabaseUpdate;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        try {
            // SQLite enforces foreign keys per connection, so this runs on every open; the version
            // 9 ON DELETE CASCADE depends on it.
            db.execSQL("PRAGMA foreign_keys=1");
        }
        catch (SQLiteException e) {
            Ln.e(e);
        }
    }


    /**
     * No tables are created here because the schema comes from the copied resource file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Ln.v("Database is upgrading!");
        // The steps are cumulative and ordered, so a stored version of 8 runs only the 9 and 10
        // blocks.
        if (oldVersion < 8) {
            Ln.i("Performing version 8 database upgrades...");
            db.execSQL("ALTER TABLE lighting_scenes ADD COLUMN scene_rampable INTEGER");
            db.execSQL("ALTER TABLE lighting_scenes ADD COLUMN is_active INTEGER");
            db.execSQL("ALTER TABLE lighting_scenes ADD COLUMN toggle_id INTEGER");
        }

        if (oldVersion < 9) {
            Ln.i("Performing version 9 database upgrades...");
            db.execSQL("CREATE TABLE driver_localization_urls (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "url TEXT UNIQUE)");
            db.execSQL("CREATE TABLE driver_localization_values (key TEXT NOT NULL," +
                    "value TEXT," +
                    "url_id INTEGER," +
                    "FOREIGN KEY(url_id) REFERENCES driver_localization_urls(_id) ON DELETE CASCADE," +
                    "PRIMARY KEY (key, url_id)," +
                    "UNIQUE (key, url_id));");
            // This refers to the devices table, which must already exist from the seeded file.
            db.execSQL(" CREATE TABLE driver_locale ( device_id INTEGER, locale_url_id INTEGER," +
                    "FOREIGN KEY (device_id) REFERENCES devices(device_id)," +
                    "FOREIGN KEY (locale_url_id) REFERENCES driver_localization_urls(_id)," +
                    "PRIMARY KEY (device_id, locale_url_id))");
        }

        if (oldVersion < 10) {
            Ln.i("Performing version 10 database upgrades...");
            db.execSQL("ALTER TABLE devices ADD COLUMN c4i TEXT");
        }
    }
}

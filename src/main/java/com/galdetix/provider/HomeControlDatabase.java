/*
 * Creates and migrates the SQLite file behind the provider, which holds one systems table built
 * from the HomeControlContract column names. A new file gets the full current schema from
 * onCreate, while a file stored at a lower version goes through onUpgrade, which adds the columns
 * introduced since. A new column therefore goes both into onCreate and into a new guarded step in
 * onUpgrade, with DATABASE_VERSION raised to match.
 */
package com.galdetix.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class HomeControlDatabase extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this with the version stored in the file to choose between
     * onCreate, onUpgrade or neither.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String DATABASE_NAME = "HomeControl.db";

    public HomeControlDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE systems ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + HomeControlContract.SystemsColumns.DISPLAY_NAME + " TEXT,"
                + HomeControlContract.SystemsColumns.REMOTE_ACCESS_ENABLED + " INTEGER NOT NULL DEFAULT 0,"
                + HomeControlContract.SystemsColumns.AVAILABLE_LICENSES + " INTEGER,"
                + HomeControlContract.SystemsColumns.ALLOCATED_LICENSES + " INTEGER,"
                + HomeControlContract.SystemsColumns.DIRECTOR_VERSION + " TEXT,"
                + HomeControlContract.SystemsColumns.LOCAL_ADDRESS + " TEXT,"
                + HomeControlContract.SystemsColumns.COMMON_NAME + " TEXT,"
                + HomeControlContract.SystemsColumns.AUTH_TOKEN + " TEXT,"
                + HomeControlContract.SystemsColumns.USER_EMAIL + " TEXT,"
                + HomeControlContract.SystemsColumns.IS_UPGRADE + " INTEGER NOT NULL DEFAULT 0,"
                + HomeControlContract.SystemsColumns.IS_CONNECTED + " INTEGER NOT NULL DEFAULT 0,"
                + HomeControlContract.SystemsColumns.IS_AUTHORIZED + " INTEGER NOT NULL DEFAULT 0,"
                + HomeControlContract.SystemsColumns.IS_LAST_CONNECTION_LOCAL + " INTEGER NOT NULL DEFAULT 0,"
                + HomeControlContract.SystemsColumns.LAST_CONNECTED + " INTEGER, "
                + HomeControlContract.SystemsColumns.ACCOUNT_DETAIL_URL + " TEXT, "
                + HomeControlContract.SystemsColumns.REALM + " TEXT,"
                + HomeControlContract.SystemsColumns.SYSTEM_PASSWORD + " TEXT,"
                + HomeControlContract.SystemsColumns.IS_USER_ENTERED_ADDRESS + " INTEGER NOT NULL DEFAULT 0"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and each is guarded only by the old version: a file at version 1
        // runs all three ALTERs in order, while one at version 3 runs only the last.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE systems ADD COLUMN "
                    + HomeControlContract.SystemsColumns.REALM + " TEXT");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE systems ADD COLUMN "
                    + HomeControlContract.SystemsColumns.SYSTEM_PASSWORD + " TEXT");
        }
        if (oldVersion < 4) {
            // SQLite only allows adding a NOT NULL column when it has a non-null default, and
            // existing rows take that 0.
            db.execSQL("ALTER TABLE systems ADD COLUMN "
                    + HomeControlContract.SystemsColumns.IS_USER_ENTERED_ADDRESS + " INTEGER NOT NULL DEFAULT 0");
        }
    }
}

/*
 * Makes sure a per-prefix media SQLite file exists on the device at the expected version by
 * copying a database bundled as a raw resource before SQLiteOpenHelper opens it. The constructor
 * does the copy; onCreate and onUpgrade do nothing, so all schema and data come from the bundled
 * file.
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

public class MediaDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION   = 4;
    private static final String DATABASE_NAME   = "media.db3";

    public MediaDatabaseHelper(Context context, String uniq) throws IOException {
        super(context, uniq + DATABASE_NAME, null, DATABASE_VERSION);

        SQLiteDatabase database = null;
        boolean copy = false;

        File f = context.getDatabasePath(uniq + DATABASE_NAME);
        if (f.exists()) {
            try {
                database = context.openOrCreateDatabase(uniq + DATABASE_NAME, Context.MODE_PRIVATE, null);
                // A version other than 4 causes the bundled file to overwrite the existing one; if
                // opening fails, copy stays false and the file is kept.
                if (database.getVersion() != DATABASE_VERSION) {
                    copy = true;
                    Ln.i("Copying media database file, version changed from " + database.getVersion() + " to " + DATABASE_VERSION);
                }
            } catch (SQLiteException e) {
                // an unreadable existing database is left in place
            } finally {
                if (database != null && database.isOpen())
                    database.close();
            }
        }

        if (!f.exists()) {
            Ln.i("Copying new media database file");
            copy = true;
        }

        if (copy) {
            new File(f.getParent()).mkdirs();
            InputStream is = context.getResources().openRawResource(R.raw.media);
            FileOutputStream os = new FileOutputStream(f);

            byte[] buffer = new byte[2048];
            int length;
            // Copies in 2048-byte chunks until read returns -1 at end of stream.
            while ( (length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }

            os.close();
            is.close();
        }
    }

    /**
     * Deleting the file makes the next construction with the same prefix copy a fresh database.
     */
    public static void deletedConnection(Context context, String uniq) {
        File f = context.getDatabasePath(uniq + DATABASE_NAME);
        if (f.exists()) {
            f.delete();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {  }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  }
}

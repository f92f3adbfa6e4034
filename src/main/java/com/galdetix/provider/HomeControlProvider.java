/*
 * Serves the systems table to other components through a ContentResolver, backed by
 * HomeControlDatabase. A URI is matched either to the whole table or to one row by id, and
 * buildSelection turns that match into a SelectionBuilder, which query, update and delete then
 * extend with the caller's own selection. Writes notify observers of the URI they were called
 * with, and query registers its cursor on that URI, so open cursors hear of later changes. The
 * helper is created in onCreate, before any other call.
 */
package com.galdetix.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.galdetix.util.SelectionBuilder;

public class HomeControlProvider extends ContentProvider {

    private static final int SYSTEMS = 100;
    private static final int SYSTEMS_ID = 101;

    /**
     * Bound in buildSelection to the id taken from a row URI.
     */
    private static final String ID_SELECTION = BaseColumns._ID + " = ?";

    private static final UriMatcher sMatcher = buildUriMatcher();

    private HomeControlDatabase mHelper;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = HomeControlContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, "systems", SYSTEMS);
        // The * matches any single segment, not only digits, so systems/abc also reaches
        // SYSTEMS_ID.
        matcher.addURI(authority, "systems/*", SYSTEMS_ID);

        return matcher;
    }

    /**
     * Returns selection builder with necessary tables
     */
    private SelectionBuilder buildSelection(Uri uri) {
        final int match = sMatcher.match(uri);
        SelectionBuilder builder = new SelectionBuilder();
        switch (match) {
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            case SYSTEMS_ID: {
                String systemId = HomeControlContract.Systems.getSystemId(uri);
                return builder.table("systems")
                        .where(ID_SELECTION, systemId);
            }
            case SYSTEMS: {
                return builder.table("systems");
            }


        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new HomeControlDatabase(getContext());
        return true;
    }

    /**
     * Queries only the _ID column of the system rows and returns true when there are none; a null
     * cursor from the resolver is also reported as empty.
     */
    public static Boolean isDatabaseSystemsEmpty(ContentResolver resolver) {
        Boolean emptyDb = true;
        final String[] projection = new String[] {
                HomeControlContract.Systems._ID
        };
        Cursor data = resolver.query(HomeControlContract.Systems.CONTENT_URI, projection, null, null, null);
        if(data != null) {
            data.moveToFirst();
            if(data.getCount() < 1)
                emptyDb = true;
            else
                emptyDb = false;

            data.close();
        }
        return emptyDb;
    }

    @Override
    public String getType(Uri uri) {
        final int match = sMatcher.match(uri);
        switch (match) {
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            case SYSTEMS_ID:
                return HomeControlContract.Systems.CONTENT_ITEM_TYPE;
            case SYSTEMS: {
                return HomeControlContract.Systems.CONTENT_TYPE;

            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        // The caller's selection and arguments are added on top of what the URI produced, so on a
        // row URI they go into the same builder as the id.
        SelectionBuilder builder = buildSelection(uri).where(selection, selectionArgs);
        int retVal =  builder.delete(db);
        Context ctx = getContext();
        ctx.getContentResolver().notifyChange(uri, null);

        return retVal;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = mHelper.getReadableDatabase();

        SelectionBuilder builder = buildSelection(uri).where(selection, selectionArgs);
        Cursor retVal = builder.query(db, projection, sortOrder);
        Context ctx = getContext();

        // Lets the returned cursor be told of notifyChange calls on this URI, such as those made
        // by insert, update and delete.
        retVal.setNotificationUri(ctx.getContentResolver(), uri);
        return retVal;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table URI accepts inserts; a row URI reaches default and throws. insertOrThrow
        // raises SQLException on failure instead of returning -1, so the returned URI names the
        // new row, for example id 12 gives .../systems/12.
        final int match = sMatcher.match(uri);
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (match) {
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            case SYSTEMS: {
                long recordId = db.insertOrThrow("systems", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                return HomeControlContract.Systems.buildSystemUri(String.valueOf(recordId));
            }


        }
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mHelper.getWritableDatabase();
        SelectionBuilder builder = buildSelection(uri).where(selection, selectionArgs);
        int retVal = builder.update(db, values);
        // Notify observers and request a network sync for the change.
        getContext().getContentResolver().notifyChange(uri, null, true);
        return retVal;
    }

}

/*
 * Collects where parts and their arguments over chained calls, then hands the joined clause and
 * the arguments, in call order, to one SQLiteDatabase query, update or delete on the table set by
 * table(). The builder is never reset, so each later run reuses everything added so far. A table
 * must be set before any of the three runs, or assertTable throws.
 */
package com.galdetix.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a where clause with its arguments from parts joined by AND, then runs a query, update or
 * delete on one table with it.
 */
public class SelectionBuilder {
	private String mTable;
	private final StringBuilder mSelection = new StringBuilder();
	private final List<String> mSelectionArgs = new ArrayList<String>();

	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}

	/**
	 * An empty selection adds nothing; then no arguments may come with it.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			if (selectionArgs != null && selectionArgs.length > 0) {
				throw new IllegalArgumentException("Valid selection required when including arguments");
			}
			return this;
		}
		if (mSelection.length() > 0) {
			mSelection.append(" AND ");
		}
		// Each part is wrapped in parentheses so an OR inside it can't bind across the AND:
		// where("a=? OR b=?", "1", "2") then where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with
		// arguments 1, 2, 3.
		mSelection.append('(').append(selection).append(')');
		if (selectionArgs != null) {
			for (String arg : selectionArgs) {
				mSelectionArgs.add(arg);
			}
		}
		return this;
	}

	private String getSelection() {
		return mSelection.toString();
	}

	private String[] getSelectionArgs() {
		// The arguments stay strings in the order they were added, and SQLite binds them to the ?
		// marks from left to right.
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}

	private void assertTable() {
		if (mTable == null) {
			throw new IllegalStateException("Table not specified");
		}
	}

	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		assertTable();
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
	}

	public int update(SQLiteDatabase db, ContentValues values) {
		assertTable();
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}

	public int delete(SQLiteDatabase db) {
		assertTable();
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}
}

/*
 * Runs every insert, update and delete in one SQLite transaction on the helper's writable database
 * and hands the work to the matching InTransaction method of the subclass. The helper is built
 * once in onCreate and shared by all three writes. A write is committed only when the subclass
 * method returns; if it throws, endTransaction in the finally block rolls the work back and the
 * exception still reaches the caller.
 */
package com.mivorio.dev768336.app859003;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite database whose writes each run in a transaction. Subclasses
 * supply the database helper and the InTransaction methods.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	protected SQLiteOpenHelper openHelper;

	public abstract SQLiteOpenHelper getDatabaseHelper(Context context);

	protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

	protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs);

	protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

	@Override
	public boolean onCreate() {
		// Set here and read by every write, so no write can run before onCreate has.
		openHelper = getDatabaseHelper(getContext());
		return true;
	}

	protected void notifyChange(Uri uri) {
		// Passing no observer excludes none of the registered observers from the notice.
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			Uri result = insertInTransaction(uri, values);
			// Skipped when insertInTransaction throws, which is what makes endTransaction roll
			// back instead of commit.
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int count = updateInTransaction(uri, values, selection, selectionArgs);
			db.setTransactionSuccessful();
			return count;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			int count = deleteInTransaction(uri, selection, selectionArgs);
			db.setTransactionSuccessful();
			return count;
		} finally {
			db.endTransaction();
		}
	}
}

/*
 * Keeps a history of search terms in one SQLite table that holds each term and the time it was
 * last added, reached through a shared helper instance. getInstance builds the helper on first
 * use, and onCreate and onUpgrade build the table; an upgrade drops the table with its rows.
 * addSearchTerm trims a term and, inside a transaction, refreshes the term's timestamp if it is
 * already stored or inserts a new row. getSearchTerms returns terms newest first. addSearchTerm
 * and deleteTableContents close the database after each call, while the read methods leave it
 * open.
 */
package com.quanetix.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDB extends SQLiteOpenHelper {

	private static final int DB_VERSION 	= 1;
	private static final String DB_NAME 	= "search_history.db";

	private enum Table {
		history
	}

	private enum Field {
		search_term, timestamp
	}

	/**
	 * Null until the first getInstance call and again after resetInstance.
	 */
	private static SearchHistoryDB instance;

	/**
	 * Synchronized so that threads racing on the first call build only one helper; the application
	 * context is stored so the helper does not hold on to an Activity.
	 */
	public static synchronized SearchHistoryDB getInstance(Context context) {

		if (instance == null)
			instance = new SearchHistoryDB(context.getApplicationContext());
		return instance;
	}

	private SearchHistoryDB(Context context) {

		// The name passed here is a full path, so the database file lives in the app's private
		// data directory rather than the default databases folder.
		super(context, UBActivity.getAppPrivateDataDir(context) + DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {

		super.onConfigure(db);
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Under SQLite's type-affinity rules neither STRING nor LONG matches a named affinity, so
		// both columns get numeric affinity and a term that looks like a number is stored as a
		// number.
		String sql;

		// history table
		sql = String.format("CREATE TABLE %s (%s)",
				Table.history.name(),
				Field.search_term.name() + " STRING, " + Field.timestamp + " LONG");

		// Errors are only logged, so a failed create leaves no table and later reads and writes
		// fail.
		try {
			db.execSQL(sql);
		}
		catch (Exception e) {
			Log.e("ub_search", "error in onCreate of SearchHistoryDB: " + e.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		String sql;

		// Any version change discards the stored history instead of migrating it.
		if (oldVersion != newVersion) {

			// delete existing tables in database
			sql = "DROP TABLE IF EXISTS " + Table.history.name();
			db.execSQL(sql);

			// create new tables
			onCreate(db);
		}
	}

	/**
	 * Returns true once the row is written and false after logging any failure; a null term throws
	 * NullPointerException at trim, which the catch turns into false.
	 */
	public boolean addSearchTerm(String term) throws IllegalArgumentException {

		SQLiteDatabase 	db = getWritableDatabase();

		db.beginTransaction();
		try {

			String 		table, whereClause;
			ContentValues values;
			Long		timestamp;

			// Trimming makes "cat " and "cat" match the same row.
			term = term.trim();
			timestamp = System.currentTimeMillis();

			values = new ContentValues();
			table = Table.history.name();

			values.put(Field.search_term.name(), term);
			values.put(Field.timestamp.name(), timestamp);

			whereClause = Field.search_term.name() + "=?";
			// Matching on the term keeps one row per term, so repeating a search only moves its
			// timestamp to now and puts it first in getSearchTerms.
			updateOrInsert(db, table, values, whereClause, new String[] { term });
			try {
				// endTransaction commits only if this was called; when updateOrInsert throws, this
				// is skipped and the write is rolled back.
				db.setTransactionSuccessful();
			}
			catch (IllegalStateException ignored) {
			}

			Log.i("ub_search", "addSearchTerm, added: " + term);

			return true;
		}
		catch (Exception e) {
			Log.e("ub_search", "error while trying to insert or update search term: " + term + ", " + e.toString());
			return false;
		}
		finally {
			db.endTransaction();
			// Closes the shared connection; the next getReadableDatabase or getWritableDatabase
			// call reopens it.
			db.close();
		}
	}

	// updates the matching rows, or inserts a new row if none match
	private void updateOrInsert(SQLiteDatabase db, String table, ContentValues values, String whereClause, String[] whereArgs) throws SQLException {

		String	sql, msg;

		// From addSearchTerm this gives "SELECT * FROM history WHERE search_term=?" with the
		// trimmed term bound to the placeholder.
		sql = String.format("SELECT * FROM %s%s", table, ((whereClause != null) && (whereClause.length() != 0)) ? " WHERE " + whereClause : "");
		msg = ("SearchHistoryDB, query: " + sql);
		Log.i("ub_search", msg);

		Cursor cursor = db.rawQuery(sql, whereArgs);
		if ((cursor != null)) {

			cursor.moveToFirst();
			// With a count above zero every matching row is updated; with zero insertOrThrow adds
			// a row and throws SQLException on failure, which reaches the caller's catch.
			int count = cursor.getCount();
			cursor.close();
			if (count > 0)
				db.update(table, values, whereClause, whereArgs);
			else
				db.insertOrThrow(table, null, values);
		}
	}

	public int getNumSearchTermsInDB() {

		SQLiteDatabase  db = getReadableDatabase();
		int				rv = 0;

		// count(*) always yields exactly one row, so moveToFirst succeeds on a readable table.
		Cursor cursor = db.rawQuery(String.format("SELECT count(*) FROM %s", Table.history.name()), null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst())
					rv = cursor.getInt(0);
			}
		}
		catch (Exception e) {
			Log.e("ub_search", "error while trying to get search terms from db, " + e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return rv;
	}

	public List<String> getSearchTerms() {

		List<String> 	ar = new ArrayList<>();
		SQLiteDatabase  db = getReadableDatabase();

		// Sorting by timestamp descending puts the most recently added or re-added term first.
		Cursor cursor = db.rawQuery(
				String.format("SELECT * FROM %s ORDER BY %s DESC", Table.history.name(), Field.timestamp.name()),
				null
		);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						ar.add(cursor.getString(cursor.getColumnIndex(Field.search_term.name())));
					} while (cursor.moveToNext());
				}
			}
		}
		catch (Exception e) {
			Log.e("ub_search", "error while trying to get search terms from db, " + e.toString());
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		return ar;
	}
	/**
	 * Removes every row but keeps the table; returns false only on SQLiteException.
	 */
	public boolean deleteTableContents()
	{
		SQLiteDatabase db = getWritableDatabase();

		db.beginTransaction();
		try
		{
			db.delete( Table.history.name(), null, null);
			try {
				db.setTransactionSuccessful();
			}
			catch (IllegalStateException ignored) {
			}
			return true;
		}
		catch (SQLiteException ex)
		{
			Log.d("UB_UserSetting", "error while trying to delete table: " + ex.toString());
			return false;
		}
		finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * Drops the shared reference without closing it, so the next getInstance call builds a new
	 * helper.
	 */
	public static void resetInstance() {

		instance = null;
	}
}

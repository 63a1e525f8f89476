/*
 * Queues command strings in a local SQLite table and sends them all in one URL. storeEntryInDB
 * adds one row per record. send builds a URL carrying the row count, the two ids and every queued
 * command, requests it, and clears the table only when the reply starts with "OK". Each call opens
 * the database, creating the table if needed, and closes it afterwards.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.utility.PalmHelper;

public class KeepDB {
	public static final String TAG = "ub-stats";
	private static final String DBNAME = "keep.db";
	private static final String TABLE_NAME = "KEEP_TABLE";
	private static final String CREATE_COLUMNS = "(command TEXT NOT NULL);";

	/**
	 * obj must be a KeepRec or the cast throws ClassCastException; each call adds exactly one row.
	 */
	public void storeEntryInDB( Context ctx, Object obj, boolean commit )
	{
		KeepRec rec = (KeepRec) obj;
		ContentValues cValues = new ContentValues();
		cValues.put( "command", rec.getRec() );
		SQLiteDatabase sqlDB = openOrCreateDB( ctx );
		sqlDB.insert(TABLE_NAME, null, cValues);
		sqlDB.close();
	}

	/**
	 * Returns null if the database cannot be opened; if only table creation fails, the error is
	 * logged and the open database is still returned.
	 */
	private SQLiteDatabase openOrCreateDB( Context ctx )
	{
		SQLiteDatabase sqlDB = null;
		try
		{
			sqlDB = ctx.openOrCreateDatabase(DBNAME, Context.MODE_PRIVATE, null);
		}
		catch (Exception ex)
		{
		}
		
		if (sqlDB != null)
		{
			String cmd;
			try
			{
				cmd = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
						+ CREATE_COLUMNS;
				sqlDB.execSQL(cmd);
			}
			catch (Exception e)
			{
				Log.e( TAG, e.toString() );
				return sqlDB;
			}
		}
		return sqlDB;
	}

	private String makeSendURL( SQLiteDatabase sqlDB, String baseURL, String pid, String androidId ) {
		String sendURL = null;

		try {

			if (sqlDB == null) {
				Log.i(TAG, "sqlDB is null in makeSendURL");
				return null;
			}

			final String columns[] = {"command"};
			Cursor dbCursor = sqlDB.query(TABLE_NAME, columns, null, null, null,
					null, null);
			// An empty queue yields null, so send makes no request.
			if (dbCursor.getCount() <= 0) {
				Log.i(TAG, "no entries in KEEP_TABLE");
				dbCursor.close();
				return null;
			}

			// baseURL needs its own trailing separator, since "cogniq" is appended directly; with
			// two rows the query reads "...&count=2&id=...&keep=a%7Cb%7C".
			sendURL = baseURL;
			sendURL += "cogniq";
			sendURL += "/update/keep?p=";
			sendURL += Uri.encode(pid);
			sendURL += "&count=";
			sendURL += dbCursor.getCount();
			sendURL += "&id=";
			sendURL += Uri.encode(androidId);
			// Each command is appended encoded and followed by an encoded '|', e.g. "a%7Cb%7C".
			sendURL += "&keep=";

			dbCursor.moveToFirst();
			// The query has no ORDER BY, so commands appear in whatever order SQLite returns the
			// rows.
			for (int i = 0; i < dbCursor.getCount(); i++) {
				sendURL += Uri.encode(dbCursor.getString(0));
				sendURL += Uri.encode("|");
				dbCursor.moveToNext();
			}

			dbCursor.close();
		}
		catch(Exception e) {
			Log.i(TAG, e.toString());
		}

		return sendURL;
	}

	public void send( ContextWrapper ctx, String baseURL, String androidId, String pid ) {
		Log.i(TAG, "KeepDB send()");

		SQLiteDatabase sqlDB = openOrCreateDB( ctx );
		String sendURL = makeSendURL( sqlDB, baseURL, pid, androidId );
		if ( sendURL != null )
		{
			Log.i( TAG, "keep URL = " + sendURL );
			String result = PalmHelper.readUrl( null, sendURL );
			// The queue is cleared only on a response starting with "OK". A failed request (null or
			// empty response) or any other response keeps the rows for the next send.
			if ( result != null && result.startsWith( "OK" )) {
				sqlDB.delete( TABLE_NAME, null, null );
			}
		}
		sqlDB.close();
	}
}

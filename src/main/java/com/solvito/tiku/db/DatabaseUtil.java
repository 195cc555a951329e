/*
 * Opens the app's SQLite database, tiku.db, at schema version 1 and creates the recordings table
 * the first time it is opened. It then reads and writes one recording's download status and file
 * path by that recording's id.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/** The app's database. Table live_vod holds one row per recording. */
public class DatabaseUtil extends SQLiteOpenHelper {

	public DatabaseUtil(Context context) {
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE live_vod (vod_id TEXT PRIMARY KEY, status TEXT, local_path TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The recording's row, or null when there is none. */
	public LiveVod queryByVodId(String vodId) {
		// The id is passed as a bound parameter, not pasted into the SQL. Columns are read by
		// position, status at 0 and path at 1, in the same order as the SELECT.
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT status, local_path FROM live_vod WHERE vod_id = ?", new String[] { vodId });
		// The try/finally closes the cursor on every path, including the early null return when no
		// row matches.
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			LiveVod vod = new LiveVod();
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
			return vod;
		} finally {
			cursor.close();
		}
	}

	/** Writes the bean's status and local path to the recording's row. */
	public void updateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("status", vod.status);
		values.put("local_path", vod.localPath);
		// Only a row that already exists changes. An unknown id updates nothing, and no row is
		// inserted.
		getWritableDatabase().update("live_vod", values, "vod_id = ?", new String[] { vodId });
	}
}

/*
 * Stores the application's settings as text values under text keys in a single SQLite table.
 * Opening the database in the constructor runs onCreate on first use, which creates and seeds the
 * default rows, or onUpgrade when the stored version is older than 6, which drops and reseeds
 * them; the start counter is then raised. putValue replaces or adds a row by key, getValue returns
 * "" when a key is absent, and incr reads, adds one and writes back.
 */
package com.pelvano.database.callsign;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key/value store for the application's settings.
 */

class databaseOpenHelper extends SQLiteOpenHelper {
	/**
	 * Opened once in the constructor and used by every read and write; getReadableDatabase
	 * normally returns a writable database, which putValue relies on.
	 */
	private SQLiteDatabase db;

	private Context myContext;
	/**
	 * True only if onCreate ran, on a first install or after an upgrade reseeded the table.
	 */
	public boolean newdb=false;

	private static final String DATABASE_NAME = "settings";
	private static final int DATABASE_VERSION = 6;
	private static final String CREATE_TABLE = "CREATE TABLE settings (_id varchar(16) not null primary key, val TEXT not null)";

	databaseOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		myContext = context;
		// Opening here runs onCreate or onUpgrade synchronously, so newdb is final before the
		// constructor returns.
		db = getReadableDatabase();
		incr("starts");		// increment number of times this app has been started
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		newdb=true;
		db.execSQL(CREATE_TABLE);
		db.execSQL("insert into settings (_id,val) VALUES ('UUID', '" + Installation.id(myContext) + "')");	// a unique ID for this specific installation
		db.execSQL("insert into settings (_id,val) VALUES ('installed', datetime('NOW'))");			// get installation date
		db.execSQL("insert into settings (_id,val) VALUES ('starts', '0')");														// reset counter
		db.execSQL("insert into settings (_id,val) VALUES ('lookups', '0')");													// reset counter
		db.execSQL("insert into settings (_id,val) VALUES ('history', '')");
				db.execSQL("insert into settings (_id,val) VALUES ('username', '')");														// username
				db.execSQL("insert into settings (_id,val) VALUES ('password', '')");														// password
					db.execSQL("insert into settings (_id,val) VALUES ('use_gps', 'true')");												// default location method
				db.execSQL("insert into settings (_id,val) VALUES ('reference_lat', '0')");					// Latitude of reference point
				db.execSQL("insert into settings (_id,val) VALUES ('reference_lon', '0')");				// Longitude of reference point
		db.execSQL("insert into settings (_id,val) VALUES ('last_callsign', 'N0CALL')");
				db.execSQL("insert into settings (_id,val) VALUES ('show_images', 'true')");
			db.execSQL("insert into settings (_id,val) VALUES ('current_page', '0')");
		db.execSQL("insert into settings (_id,val) VALUES ('heading_fix', 'false')");
		db.execSQL("insert into settings (_id,val) VALUES ('auto_load', 'true')");
		db.execSQL("insert into settings (_id,val) VALUES ('declination', '0')");				// magnetic declination
		db.execSQL("insert into settings (_id,val) VALUES ('content_version', '0')");
	}

	/**
	 * Any upgrade drops the table, so every stored value, the reference point included, goes back
	 * to the defaults seeded in onCreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(db.isOpen()) {
			db.execSQL("DROP TABLE IF EXISTS settings");
			onCreate(db);
		}
	}
	/**
	 * Bound arguments store quotes as-is; INSERT OR REPLACE overwrites the row with the same _id
	 * or adds one. String.valueOf turns a null value into the text "null". If the database is
	 * closed, nothing is written.
	 */
	public void putValue(String key, String value ) throws SQLException
	{
		if(db.isOpen()) {
			db.execSQL("INSERT OR REPLACE INTO settings (_id,val) VALUES (?,?)",
					new Object[]{String.valueOf(key), String.valueOf(value)});
		}
	}

	/**
	 * Returns "" for an absent key or a closed database, so callers comparing with "true" read
	 * those cases as false.
	 */
	public String getValue(String key) throws SQLException {
		String result="";
		if(db.isOpen()) {
			Cursor mCursor = db.rawQuery("select * from settings where _id=?", new String[]{String.valueOf(key)});
			if (mCursor != null && mCursor.moveToFirst()) {
				result = mCursor.getString(mCursor.getColumnIndex("val"));
			}
			mCursor.close();
		}
		return result;
	}

	/**
	 * Raises a numeric counter by one: "0" becomes "1", and a missing or non-numeric value (""
	 * included) becomes "1".
	 */
	public void incr(String key) {
		Integer value = 0;
		try {
			value=Integer.parseInt(getValue(key))+1;
		} catch(NumberFormatException ignored) {
			value = 1;
		}
		putValue(key,value.toString());
	}

}

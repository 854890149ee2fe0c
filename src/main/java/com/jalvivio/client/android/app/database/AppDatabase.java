package com.jalvivio.client.android.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.Date;

/**
 * The app's own store, the SQLite file "app.db": named locations (such as LAST_ME, where the
 * device last was) with the time each was saved, and the latest push notification.
 */
public class AppDatabase {
	private static final String LOCATION_TABLE_NAME = "location";
	private static final String NOTIFICATION_TABLE_NAME = "notification";

	private static final String NAME = "name";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String TIME = "time";
	private static final String MESSAGE = "message";
	private static final String EXPIRATION = "expiration";

	private final SQLiteOpenHelper databaseOpenHelper;

	public AppDatabase(Context context) {
		databaseOpenHelper = new SQLiteOpenHelper(context, "app.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + LOCATION_TABLE_NAME + " (" + NAME + " TEXT PRIMARY KEY, "
						+ LATITUDE + " REAL, " + LONGITUDE + " REAL, " + TIME + " INTEGER);");
				db.execSQL("CREATE TABLE " + NOTIFICATION_TABLE_NAME + " (" + MESSAGE + " TEXT, "
						+ EXPIRATION + " INTEGER, " + TIME + " INTEGER);");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void close() {
		databaseOpenHelper.close();
	}

	/**
	 * Saves the location under the name, replacing what was there, stamped with the current time.
	 */
	public void updateOrInsertLocation(String name, double latitude, double longitude) {
		ContentValues cols = new ContentValues();
		cols.put(NAME, name);
		cols.put(LATITUDE, latitude);
		cols.put(LONGITUDE, longitude);
		cols.put(TIME, new Date().getTime());
		databaseOpenHelper.getWritableDatabase().insertWithOnConflict(LOCATION_TABLE_NAME, null, cols,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The location saved under the name, its time being when it was saved; null if none was.
	 */
	public Location getLocation(String name) {
		Cursor c = databaseOpenHelper.getReadableDatabase().query(LOCATION_TABLE_NAME,
				new String[] { LATITUDE, LONGITUDE, TIME }, NAME + " = ?", new String[] { name },
				null, null, null);
		Location location = null;
		if (c.moveToFirst()) {
			location = new Location(name);
			location.setLatitude(c.getDouble(0));
			location.setLongitude(c.getDouble(1));
			location.setTime(c.getLong(2));
		}
		c.close();
		return location;
	}

	/**
	 * Keeps this message as the latest notification, in place of the one before.
	 */
	public void setNotification(String message, Date expiration, Date time) {
		ContentValues cols = new ContentValues();
		cols.put(MESSAGE, message);
		cols.put(EXPIRATION, expiration == null ? null : Long.valueOf(expiration.getTime()));
		cols.put(TIME, time.getTime());
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(NOTIFICATION_TABLE_NAME, null, null);
			db.insert(NOTIFICATION_TABLE_NAME, null, cols);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The latest notification, or null if none has come.
	 */
	public Notification getNotification() {
		Cursor c = databaseOpenHelper.getReadableDatabase().query(NOTIFICATION_TABLE_NAME,
				new String[] { MESSAGE, EXPIRATION, TIME }, null, null, null, null, null);
		Notification n = null;
		if (c.moveToFirst()) {
			n = new Notification(c.getString(0), c.isNull(1) ? null : new Date(c.getLong(1)),
					new Date(c.getLong(2)));
		}
		c.close();
		return n;
	}
}

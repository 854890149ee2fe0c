package com.jalvivio.client.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Wraps the SQLite file "px.db" with three tables: identities, a single default identity, and
 * short card numbers per card and location. Write methods close the connection when done, and the
 * helper reopens it on the next get...Database call.
 */
public class PxDatabase {
	protected static final String IDENTITY_TABLE_NAME = "identity";
	protected static final String DEFAULT_IDENTITY_TABLE_NAME = "default_identity";
	protected static final String SHORT_CARD_NUM_TABLE_NAME = "short_card_num";

	public static final String _ID = "_id";
	public static final String USERNAME = "username";
	public static final String CARD_NUM = "card_num";
	public static final String IS_REGISTERED = "is_registered";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String REFRESH_TOKEN = "refresh_token";
	public static final String EXPIRATION_TIME = "expiration_time";
	public static final String LOCATION_CODE = "location_code";
	public static final String SHORT_CARD_NUM = "short_card_num";

	public static final String LOC_LAST_ME = "LAST_ME";

	private final PxOpenHelper databaseOpenHelper;

	/**
	 * Creates a new PxDatabase.
	 * @param context the Context within which to work
	 */
	public PxDatabase(Context context) {
		databaseOpenHelper = new PxOpenHelper(context);
	}

	/**
	 * Closes the database.
	 */
	public void close() {
		databaseOpenHelper.close();
	}

	/**
	 * Private class used for database creation
	 *
	 */
	private class PxOpenHelper extends SQLiteOpenHelper {
		private static final String IDENTITY_TABLE_CREATE =
				"CREATE TABLE " + IDENTITY_TABLE_NAME + " (" +
						_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						USERNAME + " TEXT, " +
						CARD_NUM + " TEXT, " +
						IS_REGISTERED + " INTEGER DEFAULT 0, " +
						ACCESS_TOKEN + " TEXT, " +
						REFRESH_TOKEN + " TEXT, " +
						EXPIRATION_TIME + " INTEGER " +
				");";

		private static final String DEFAULT_IDENTITY_TABLE_CREATE =
				"CREATE TABLE " + DEFAULT_IDENTITY_TABLE_NAME + " (" +
						_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						USERNAME + " TEXT, " +
						CARD_NUM + " TEXT " +
				");";

			private static final String SHORT_CARD_NUM_TABLE_CREATE =
					"CREATE TABLE " + SHORT_CARD_NUM_TABLE_NAME + " (" +
							_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
							CARD_NUM + " TEXT, " +
							LOCATION_CODE + " TEXT, " +
							SHORT_CARD_NUM + " TEXT, " +
							EXPIRATION_TIME + " INTEGER " +
					");";

		/**
		 * onUpgrade is empty, so raising this number leaves existing tables as they are. Changes
		 * to the CREATE statements reach only databases created from scratch.
		 */
		private static final int DATABASE_VERSION = 8;

		/**
		 * Constructor for PxOpenHelper
		 * @param context for the open helper
		 */
		PxOpenHelper(Context context) {
			super(context, 
					"px.db", 
					null, 
					DATABASE_VERSION);
		}

		/**
		 * Called to create the database
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet, so all three tables are created
			// together here.
			db.execSQL(IDENTITY_TABLE_CREATE);
			db.execSQL(DEFAULT_IDENTITY_TABLE_CREATE);
			db.execSQL(SHORT_CARD_NUM_TABLE_CREATE);
		}

		/**
		 * Called when the database version is updated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
	
	/**
	 * Returns a single identity loaded from the database.
	 * @param selection a SQL selection filter to apply to the identity table
	 * @param selectionArgs arguments to the selection query
	 * @return Identity loaded from the database or null if none were found with the selection criteria
	 */
	private Identity getFirstIdentity(String selection, String[] selectionArgs) {
		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		
		Cursor c = db.query(
				IDENTITY_TABLE_NAME,
				new String[] { _ID, USERNAME, CARD_NUM, IS_REGISTERED, ACCESS_TOKEN, REFRESH_TOKEN, EXPIRATION_TIME },
				selection,
				selectionArgs,
				null, null, null);
		
		Identity identity = null;
		// Only the first matching row is used. No ORDER BY is given, so which row counts as first
		// is left to SQLite.
		if (c.moveToFirst()) {
			// Expiration is stored in whole seconds, so multiplying by 1000 restores milliseconds,
			// e.g. 1700000000 becomes 1700000000000, and NULL reads as no date. Any nonzero
			// IS_REGISTERED value reads as true.
			identity = new Identity(
					c.getInt(c.getColumnIndex(_ID)),
					c.getString(c.getColumnIndex(USERNAME)),
					c.getString(c.getColumnIndex(CARD_NUM)),
					c.getInt(c.getColumnIndex(IS_REGISTERED)) != 0,
					c.getString(c.getColumnIndex(ACCESS_TOKEN)),
					c.getString(c.getColumnIndex(REFRESH_TOKEN)),
					c.isNull(c.getColumnIndex(EXPIRATION_TIME)) ? null : new Date(c.getLong(c.getColumnIndex(EXPIRATION_TIME)) * 1000L));
		}
		c.close();
		
		return identity;
	}
	
	/**
	 * Retrieves an Identity object containing the default identity for this application if it has been set.
	 * @return the identity that is set as the default identity or null if is has not been set
	 */
	private DefaultIdentity getDefaultIdentity() {
		DefaultIdentity id = null;
		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		
		Cursor c = db.query(
				DEFAULT_IDENTITY_TABLE_NAME, 
				new String[] { _ID, USERNAME, CARD_NUM }, 
				null, null, null, null, null);
		
		if (c.moveToFirst()) {
			id = new DefaultIdentity(
					c.getInt(c.getColumnIndex(_ID)), 
					c.getString(c.getColumnIndex(USERNAME)), 
					c.getString(c.getColumnIndex(CARD_NUM)));
		}
		
		c.close();
		
		return id;
	}
	
	/**
	 * Returns the index of the default identity in the getIdentities list.
	 * @return -1 if there is no default identity else the index in the list of identities.
	 */
	public int getDefaultIdentityIndex() {
		// The index counts identity rows in the order this unordered query returns them. It
		// matches getIdentities only while both queries return rows in the same order, since
		// neither sorts.
		int defaultIndex = -1;
		DefaultIdentity defaultId = getDefaultIdentity();
		if(defaultId != null) {
			SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
			Cursor c = db.query(
					IDENTITY_TABLE_NAME,
					new String[] { USERNAME, CARD_NUM },
					null, null, null, null, null);
			if (c.moveToFirst()) {
				int i = 0;
				do {
					String id = c.getString(c.getColumnIndex(USERNAME));
					String cardNum = c.getString(c.getColumnIndex(CARD_NUM));
					// A row matches on username or on card number. A null column in the row never
					// matches.
					if((id != null && id.equals(defaultId.username)) || (cardNum != null && cardNum.equals(defaultId.cardNum))) {
						defaultIndex = i;
						break;
					}
					i++;
				} while (c.moveToNext());
			}
			c.close();
		}
		return defaultIndex;
	}
	
	/**
	 * Retrieves a list of card numbers from the identity database.
	 * @return a List is Strings where each string represents a card number.
	 */
	public List<String> getCards() {
		List<String> cards = new ArrayList<String>();

		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		Cursor c = db.query(
				IDENTITY_TABLE_NAME,
				new String[] { CARD_NUM },
				null, null, null, null, null);

		if (!c.moveToFirst()) {
			c.close();
		} else {
			do {
				String cardNum = c.getString(c.getColumnIndex(CARD_NUM));

				cards.add(cardNum);
				
			} while (c.moveToNext());

			c.close();
		}
		
		return cards;
	}

	/**
	 * Returns an Identity object loaded from the database by looking up by card number or username.
	 * @param username the username of the identity to be looked up
	 * @param cardNum the cardNum of the identity to be looked up
	 * @return an Identity object.
	 */
	public Identity getIdentity(String username, String cardNum) {
		Identity identity = null;
		// first try lookup by card
		if (cardNum != null) {
			identity = getFirstIdentity(CARD_NUM + " = ?", new String[] { cardNum });
		}
		// if card return no results, and the username is not null try looking up by username
		if (identity == null && username != null) {
			identity = getFirstIdentity(USERNAME + " = ?", new String[] { username });
		}
		return identity;
	}
	
	/**
	 * Returns an open cursor over all identity rows. The caller owns it and must close it.
	 */
	public Cursor getIdentities() {
		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		
		Cursor c = db.query(
				IDENTITY_TABLE_NAME,
				new String[] { _ID, USERNAME, CARD_NUM, IS_REGISTERED, ACCESS_TOKEN, REFRESH_TOKEN, EXPIRATION_TIME },
				null, null, null, null, null);
		return c;
	}
	
	/**
	 * Returns the first identity stored in the database.
	 * @return an Identity object
	 */
	public Identity getFirstIdentity() {
		// A null selection matches every row, so this returns whichever row SQLite yields first.
		return getFirstIdentity(null, null);
	}

	public void insertIdentity(String username, String cardNum, boolean isRegistered, String accessToken, String refreshToken, Date expirationTime) {
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

		ContentValues cols = new ContentValues();
		cols.put(USERNAME, username);
		cols.put(CARD_NUM, cardNum);
		cols.put(IS_REGISTERED, isRegistered ? 1 : 0);
		cols.put(ACCESS_TOKEN, accessToken);
		cols.put(REFRESH_TOKEN, refreshToken);
		// Milliseconds are truncated to seconds, e.g. 1700000000123 ms is stored as 1700000000 and
		// the 123 ms are lost. A null date stores NULL.
		cols.put(EXPIRATION_TIME, expirationTime == null ? null : Long.valueOf(expirationTime.getTime() / 1000L));

		db.insert(IDENTITY_TABLE_NAME, CARD_NUM, cols);

		db.close();
	}

	public void updateIdentity(Identity identity) {
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

		ContentValues cols = new ContentValues();
		cols.put(USERNAME, identity.username);
		cols.put(CARD_NUM, identity.cardNum);
		cols.put(IS_REGISTERED, identity.isRegistered ? 1 : 0);
		cols.put(ACCESS_TOKEN, identity.accessToken);
		cols.put(REFRESH_TOKEN, identity.refreshToken);
		cols.put(EXPIRATION_TIME, identity.expirationTime == null ? null : Long.valueOf(identity.expirationTime.getTime() / 1000L));

		// Every column is overwritten, including with nulls, on the row whose _id equals
		// identity.id. Nothing else identifies the row.
		db.update(
				IDENTITY_TABLE_NAME,
				cols, 
				_ID + " = ?", new String[]{ String.valueOf(identity.id) });

		db.close();
	}

	
	private void insertDefaultIdentity(String username, String cardNum) {
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

		ContentValues cols = new ContentValues();
		cols.put(USERNAME, username);
		cols.put(CARD_NUM, cardNum);

		db.insert(DEFAULT_IDENTITY_TABLE_NAME, CARD_NUM, cols);

		db.close();
	}
	
	/**
	 * Keeps at most one default row: inserts when the table is empty, otherwise overwrites the row
	 * that getDefaultIdentity found.
	 */
	public void setDefaultIdentity(String username, String cardNum) {
		DefaultIdentity id = getDefaultIdentity();
		if(id == null) {
			insertDefaultIdentity(username, cardNum);
		} else {
			SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
			
			ContentValues cols = new ContentValues();
			cols.put(USERNAME, username);
			cols.put(CARD_NUM, cardNum);
			
			db.update(
					DEFAULT_IDENTITY_TABLE_NAME,
					cols, 
					_ID + " = ?", new String[] { String.valueOf(id.id) });
			
			db.close();
		}
	}

	/**
	 * The key is the card number and location code pair. Returns null when no row has both.
	 */
	public ShortCardNum getShortCardNum(String cardNum, String locationCode) {
		SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
		
		Cursor c = db.query(
				SHORT_CARD_NUM_TABLE_NAME,
				new String[] { _ID, CARD_NUM, LOCATION_CODE, SHORT_CARD_NUM, EXPIRATION_TIME },
				CARD_NUM + " = ? AND " + LOCATION_CODE + " = ?", new String[] { cardNum, locationCode },
				null, null, null);
		
		ShortCardNum shortCardNum = null;
		if (!c.moveToFirst()) {
			c.close();
		} else {
			shortCardNum = new ShortCardNum(
					c.getInt(c.getColumnIndex(_ID)),
					c.getString(c.getColumnIndex(CARD_NUM)),
					c.getString(c.getColumnIndex(LOCATION_CODE)),
					c.getString(c.getColumnIndex(SHORT_CARD_NUM)),
					new Date(c.getLong(c.getColumnIndex(EXPIRATION_TIME)) * 1000L));
			c.close();
		}
		return shortCardNum;
	}

	private void insertShortCardNum(String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
		SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();

		ContentValues cols = new ContentValues();
		cols.put(CARD_NUM, cardNum);
		cols.put(LOCATION_CODE, locationCode);
		cols.put(SHORT_CARD_NUM, shortCardNum);
		// expirationTime must not be null here. Only whole seconds are kept.
		cols.put(EXPIRATION_TIME, expirationTime.getTime() / 1000L);

		db.insert(SHORT_CARD_NUM_TABLE_NAME, EXPIRATION_TIME, cols);

		db.close();
	}
	
	/**
	 * Insert-or-update keyed on card number and location. An update changes only the short number
	 * and the expiration, and the read and the write are separate steps.
	 */
	public void setShortCardNum(String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
		ShortCardNum scn = getShortCardNum(cardNum, locationCode);
		if(scn == null) {
			insertShortCardNum(cardNum, locationCode, shortCardNum, expirationTime);
		} else {
			SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
			
			ContentValues cols = new ContentValues();
			cols.put(SHORT_CARD_NUM, shortCardNum);
			cols.put(EXPIRATION_TIME, expirationTime.getTime() / 1000L);
			
			db.update(
					SHORT_CARD_NUM_TABLE_NAME,
					cols,
					_ID + " = ?", new String[] { String.valueOf(scn.id) });
			
			db.close();
		}
	}
}

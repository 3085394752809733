package com.draleza.eateries.library;

import java.util.HashMap;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The logged-in user, kept in one row of the login table; a row present means logged in.
 * The constructor only keeps the context, so screens may create it in field initialisers.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "eateries";
	private static final String TABLE_LOGIN = "login";
	/**
	 * Column order for both directions: values() pairs KEYS[i] with v[i] and getUserDetails reads
	 * cursor column i as KEYS[i], so both must stay in this order.
	 */
	private static final String[] KEYS = { "uid", "name", "email", "ava", "bday", "country", "purpose", "bio" };

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_LOGIN + "(id INTEGER PRIMARY KEY, uid TEXT, name TEXT, email TEXT, "
				+ "ava TEXT, bday TEXT, country TEXT, purpose TEXT, bio TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, and with it the stored user, which logs them out.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
		onCreate(db);
	}

	public void addUser(String email, String name, String uid, String avatar, String bday, String country, String purpose, String bio) {
		SQLiteDatabase db = getWritableDatabase();
		// A second insert adds a second row; getUserDetails then reads only the first row the
		// query returns.
		db.insert(TABLE_LOGIN, null, values(email, name, uid, avatar, bday, country, purpose, bio));
		db.close();
	}

	/**
	 * Rewrites the one stored row after a profile update.
	 */
	public void updateUser(String email, String name, String uid, String avatar, String bday, String country, String purpose, String bio) {
		SQLiteDatabase db = getWritableDatabase();
		// No where clause: every row in the table gets these values.
		db.update(TABLE_LOGIN, values(email, name, uid, avatar, bday, country, purpose, bio), null, null);
		db.close();
	}

	private ContentValues values(String email, String name, String uid, String avatar, String bday, String country, String purpose, String bio) {
		ContentValues values = new ContentValues();
		// Same order as KEYS. Note email and uid swap places against the parameter order.
		String[] v = { uid, name, email, avatar, bday, country, purpose, bio };
		for (int i = 0; i < KEYS.length; i++)
			values.put(KEYS[i], v[i]);
		return values;
	}

	/**
	 * The stored user under the keys uid, name, email, ava, bday, country, purpose, bio; empty
	 * when nobody is logged in.
	 */
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_LOGIN, KEYS, null, null, null, null, null);
		// With no row the map stays empty, never null.
		if (cursor.moveToFirst()) {
			for (int i = 0; i < KEYS.length; i++)
				user.put(KEYS[i], cursor.getString(i));
		}
		cursor.close();
		db.close();
		return user;
	}

	public int getRowCount() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_LOGIN, null, null, null, null, null, null);
		// Zero means nobody is logged in.
		int rowCount = cursor.getCount();
		cursor.close();
		db.close();
		return rowCount;
	}

	/**
	 * Deletes the stored user: logging out.
	 */
	public void resetTables() {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row.
		db.delete(TABLE_LOGIN, null, null);
		db.close();
	}
}

/*
 * Wraps one SQLite database that holds the favorites and weather-area tables and offers small
 * queries on them. It also keeps static helpers for network state, file locations and picture
 * names, plus the gateway addresses and the codes loaders send as Message.what. Callers must call
 * open before any query and close afterwards; each open builds a new helper and connection.
 */
package com.fenvivo.androidpad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Local storage (favorites and weather areas in SQLite, pictures and files in the app's folder)
 * and the gateway's addresses and result codes.
 */
public class FenviVoDbAdapter {

	/**
	 * The gateway's base address, ending in "/". The system property fenvivo.gateway points it at
	 * another host.
	 */
	public static final String GATEWAY_API_BASE_URL = System.getProperty("fenvivo.gateway", "https://www.realty.example/api/");
	/**
	 * image.asp takes the size digit as s and the picture name as i, as HouseLoader builds the
	 * query.
	 */
	public static final String GATEWAY_IMAGE_BASE_URL = GATEWAY_API_BASE_URL + "image.asp";

	/**
	 * Values for Message.what: a loader sets one of them and its handler switches on it.
	 */
	public static final int GATEWAY_API_SUCCESS = 1;
	public static final int GATEWAY_API_FAILURE = 2;
	public static final int NETWORK_USER_STOP = 3;

	private static final String DATABASE_NAME = "fenvivo.db";
	/**
	 * The tables are made in onCreate only when the database file does not exist yet.
	 */
	private static final int DATABASE_VERSION = 1;

	private final Context m_context;
	private DatabaseHelper m_helper;
	private SQLiteDatabase m_db;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Because house_id is UNIQUE, inserting a house that is already stored fails and
			// insert returns -1 instead of adding a duplicate. cancel is text;
			// deleteCanceledFavorites compares it with "0".
			db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, house_id INTEGER UNIQUE, json TEXT, cancel TEXT)");
			db.execSQL("CREATE TABLE weather (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public FenviVoDbAdapter(Context context) {
		m_context = context;
	}

	/**
	 * Each call makes a new helper, so it must be paired with close; returns this so calls can be
	 * chained.
	 */
	public FenviVoDbAdapter open() {
		m_helper = new DatabaseHelper(m_context);
		m_db = m_helper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes the helper and its database; m_db stays pointing at the closed database until the
	 * next open.
	 */
	public void close() {
		if (m_helper != null) {
			m_helper.close();
		}
	}

	public long insert(String table, ContentValues values) {
		return m_db.insert(table, null, values);
	}

	/**
	 * Updates the rows of the given house.
	 */
	public int update(String table, ContentValues values, int houseId) {
		// Matches on house_id rather than _id, so it fits only tables with that column, such as
		// favorites.
		return m_db.update(table, values, "house_id=?", new String[] { String.valueOf(houseId) });
	}

	public boolean isFavoriteExists(int houseId) {
		return getFavoriteJson(houseId) != null;
	}

	/**
	 * The json stored for the house, or null when it is no favorite.
	 */
	public String getFavoriteJson(int houseId) {
		Cursor c = m_db.query("favorites", new String[] { "json" }, "house_id=?",
				new String[] { String.valueOf(houseId) }, null, null, null);
		try {
			// Only the first row is read; house_id is unique, so there is at most one.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Every favorite with house_id, json and cancel, oldest first.
	 */
	public Cursor getAllFavorites() {
		// The caller must close this cursor before calling close.
		return m_db.query("favorites", new String[] { "house_id", "json", "cancel" }, null, null, null, null, "_id");
	}

	/**
	 * Removes the favorites marked for removal (cancel "0").
	 */
	public int deleteCanceledFavorites() {
		return m_db.delete("favorites", "cancel=?", new String[] { "0" });
	}

	public Cursor getAllWeatherArea() {
		return m_db.query("weather", new String[] { "name" }, null, null, null, null, "_id");
	}

	/**
	 * True when the active network is connected.
	 */
	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network at all.
		return info != null && info.isConnected();
	}

	/**
	 * The file at path inside the app's storage, with its folders made.
	 */
	public static File determineStorageLocation(Context context, String path) {
		File file = new File(context.getFilesDir(), path);
		// The folders in path are made first, so a FileOutputStream can open the returned file.
		file.getParentFile().mkdirs();
		return file;
	}

	/**
	 * The local name of one picture at one size ("s1", "s2" or "s4").
	 */
	public static String getLocalImageFileName(String name, String size) {
		// Example: "a.jpg" with "s2" gives "a.jpg_s2".
		return name + "_" + size;
	}
}

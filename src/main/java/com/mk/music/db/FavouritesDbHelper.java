/*
 * Defines the favourites table and lets SQLiteOpenHelper create it on first open. The table is
 * dropped and recreated whenever the stored version differs from DATABASE_VERSION. FavouritesEntry
 * holds the column names that FavouritesDbDataSource uses in its queries, and createTable
 * assembles the CREATE TABLE statement from them. getNumberOfEntries is a separate row count that
 * takes the database and table name from the caller.
 */
package com.mk.music.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * 
 * 
 * Favourites database
 * 
 */
public class FavouritesDbHelper extends SQLiteOpenHelper {

	// Database table name
	public static final String TABLE_NAME = "this_is_hip_hop_mixtapes_favourites";

	// create strings for sql
	private static final String COMMA_SEP = ",";
	/**
	 * Every typed column is NOT NULL, so each insert must supply title, image, link and artist.
	 */
	private static final String TEXT_TYPE = " TEXT NOT NULL";

	// sorting order
	private final String sort_order = "ASC";

	/*
	 * Database entry table
	 */
	public static abstract class FavouritesEntry implements BaseColumns {

		public static final String COLUMN_NAME_TITLE = "title";
		public static final String COLUMN_NAME_IMAGE = "image";
		public static final String COLUMN_NAME_LINK = "link";

		public static final String COLUMN_NAME_ARTIST = "artist";

		public static final String COLUMN_NAME_MISC_1 = "misc_1";
		public static final String COLUMN_NAME_MISC_2 = "misc_2";
		public static final String COLUMN_NAME_MISC_3 = "misc_3";
		public static final String COLUMN_NAME_MISC_4 = "misc_4";
		public static final String COLUMN_NAME_MISC_5 = "misc_5";
		public static final String COLUMN_NAME_MISC_6 = "misc_6";
		public static final String COLUMN_NAME_MISC_7 = "misc_7";
		public static final String COLUMN_NAME_MISC_8 = "misc_8";
		public static final String COLUMN_NAME_MISC_9 = "misc_9";
		public static final String COLUMN_NAME_MISC_10 = "misc_10";

	}

	// database name and version
	public static final String DATABASE_NAME = "favourites.db";
	/**
	 * Changing this number makes onUpgrade or onDowngrade run on existing installs, which drops
	 * the table and every stored favourite.
	 */
	private static final int DATABASE_VERSION = 1;

	// sql commands
	private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "
			+ TABLE_NAME;

	public FavouritesDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/*
	 * sql for creating favourites entry table
	 */
	private String createTable(String table) {
		// Spaces in the table name become underscores. The statement reads CREATE TABLE name (_id
		// INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, image ..., artist TEXT NOT
		// NULL,misc_1,...,misc_10 ).
		String createSql = "CREATE TABLE "
				+ " "
				+ table.replace(" ", "_")
				+ " ("
				+ FavouritesEntry._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT"
				+ COMMA_SEP + " "
				+ FavouritesEntry.COLUMN_NAME_TITLE
				+ TEXT_TYPE
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_IMAGE
				+ TEXT_TYPE
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_LINK
				+ TEXT_TYPE
				+ COMMA_SEP

				+ FavouritesEntry.COLUMN_NAME_ARTIST
				+ TEXT_TYPE
				+ COMMA_SEP

				+ FavouritesEntry.COLUMN_NAME_MISC_1
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_MISC_2
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_MISC_3
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_MISC_4
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_MISC_5
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_MISC_6
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_MISC_7
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_MISC_8
				+ COMMA_SEP
				+ FavouritesEntry.COLUMN_NAME_MISC_9
				+ COMMA_SEP + FavouritesEntry.COLUMN_NAME_MISC_10 + " )";
		return createSql;
	}

	/*
	 * sql for creating default favourites entry table
	 */
	public void createDownloads(SQLiteDatabase db) {
		db.execSQL(createTable(TABLE_NAME));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createDownloads(db);
	}

	/*
	 * Delete table
	 */
	public void deleteDownloads(SQLiteDatabase db) {
		// Drops the table without recreating it, so later queries on the table fail until the
		// create statement runs again.
		db.execSQL(SQL_DELETE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No data is carried over: the table is dropped and recreated empty.
		db.execSQL(SQL_DELETE_ENTRIES);
		onCreate(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade takes the same drop-and-recreate path as an upgrade.
		onUpgrade(db, oldVersion, newVersion);
	}

	/*
	 * Get total number of database entries
	 */
	public int getNumberOfEntries(SQLiteDatabase db, String tableName) {

		Cursor cursor = null;

		String selectQuery = "SELECT  * FROM " + tableName;
		int mCount = 0;

		try {
			cursor = db.rawQuery(selectQuery, null);
			// Counts all rows by opening a cursor over the whole table. Any failure, such as a
			// missing table, returns 0.
			mCount = cursor.getCount();
			return mCount;
		} catch (Exception e) {
			return 0;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

}

/*
 * Stores and reads favourite tracks in a SQLite table through a handle obtained from
 * FavouritesDatabaseManager, which the constructor initializes with a FavouritesDbHelper. Each
 * read or write method calls open() first when the isOpen flag is false, so callers may skip
 * open(); close() returns the handle to the manager and clears the flag. Rows hold title, image,
 * link and artist, and the title is the key used to find and delete rows. Most methods catch
 * exceptions and return null, an empty or partial list, or leave the table unchanged instead of
 * throwing.
 */
package com.mk.music.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mk.music.db.FavouritesDbHelper.FavouritesEntry;
import com.mk.music.model.MusicPlayerFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Handles Favourites database transactions.
 * 
 */
public class FavouritesDbDataSource {

	// Database objects
	private SQLiteDatabase database;

    // columns to query
    private String[] allColumns = { FavouritesEntry.COLUMN_NAME_TITLE,
			FavouritesEntry.COLUMN_NAME_IMAGE,
			FavouritesEntry.COLUMN_NAME_LINK,
			FavouritesEntry.COLUMN_NAME_ARTIST };

	/**
	 * Set only after openDatabase returns and cleared only after closeDatabase returns, so a
	 * failed open leaves it false.
	 */
	private boolean isOpen = false;

	/**
	 * Storage of liked songs. Get database manager instance and initialize
	 * favourites database.
	 */
	public FavouritesDbDataSource(Context context) {
		// A new helper is built on every construction and passed to the manager's initializer.
		FavouritesDatabaseManager.initializeInstance(new FavouritesDbHelper(
				context));

	}

	// open favourites db
	public void open() {
		try {
			// If openDatabase throws, isOpen stays false and database keeps its earlier value, so
			// the next data method tries to open again.
			database = FavouritesDatabaseManager.getInstance().openDatabase();
			isOpen = true;
		} catch (Exception e) {

		}
	}

	// close favourites db
	public void close() {
		try {
			FavouritesDatabaseManager.getInstance().closeDatabase();
			isOpen = false;
		} catch (Exception e) {
		}
	}

	// return if the db is open
	public boolean isOpen() {
		return isOpen;
	}

	/*
	 * Return row in favourites database when the title is provided
	 */
	public String getRowIdByTitle(String title) {

		if (!isOpen) {
			open();
		}

		Cursor cursor = null;
		String mRowId = null;

		try {
			String selectQuery = "SELECT _id FROM "
					+ FavouritesDbHelper.TABLE_NAME + " WHERE "
					+ FavouritesEntry.COLUMN_NAME_TITLE + "= ?";

			// The title is bound as a parameter, so it is matched exactly and needs no quoting.
			cursor = database.rawQuery(selectQuery, new String[] { title });

			if (cursor != null && !cursor.isClosed()) {
				// With no matching row, moveToFirst fails and getLong throws, which the catch
				// turns into a null result. When several rows share the title, only the first
				// row's id is returned.
				cursor.moveToFirst();
				mRowId = String.valueOf(cursor.getLong(0));
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return mRowId;
	}

	/*
	 * Add feed object to favourites database
	 */
	public void addToFavouritesDB(String title, String image, String link,
			String artist) {

		// All four columns are NOT NULL in the schema, so any null argument returns before
		// anything is written.
		if (title == null || image == null || link == null || artist == null) {
			Log.v("db", "ret");
			return;
		}

		if (!isOpen) {
			open();
		}

		try {
			database.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(FavouritesEntry.COLUMN_NAME_TITLE, title);
			values.put(FavouritesEntry.COLUMN_NAME_IMAGE, image);
			values.put(FavouritesEntry.COLUMN_NAME_LINK, link);
			values.put(FavouritesEntry.COLUMN_NAME_ARTIST, artist);
			long insertId = database.insert(FavouritesDbHelper.TABLE_NAME,
					null, values);

			Cursor cursor = database.query(FavouritesDbHelper.TABLE_NAME,
					allColumns, FavouritesEntry._ID + " = " + insertId, null,
					null, null, null);

			Log.v("db", "fav");

			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {

				}
			}

			// Reached only when the insert path threw nothing; endTransaction in finally then
			// commits, and it rolls back when this line was skipped.
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.endTransaction();
		}

		return;
	}

	/*
	 * Delete feed object to favourites database
	 */
	public void deleteFromFavouritesDB(String title) {

		if (title == null) {
			return;
		}

		if (!isOpen) {
			open();
		}

		String[] columns = { FavouritesEntry._ID };
		String selection = "title=?";
		String[] selectionArgs = { title };

		String sortOrder = null;

		// Finds the row id by exact title match; that id then selects the row to delete.
		Cursor cursor = database.query(FavouritesDbHelper.TABLE_NAME, columns,
				selection, selectionArgs, null, null, sortOrder, null);

		try {
			database.beginTransaction();
			if (cursor != null && !cursor.isClosed()) {
				// Only the first row with this title is deleted per call, so duplicate titles need
				// repeated calls. With no match, getLong throws, the transaction is never marked
				// successful and nothing changes.
				cursor.moveToFirst();
				String mRowId = String.valueOf(cursor.getLong(0));

				database.delete(FavouritesDbHelper.TABLE_NAME,
						FavouritesEntry._ID + " = " + mRowId, null);
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {

		} finally {
			database.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/*
	 * Return list of feed items from the favourites database
	 */
	public List<MusicPlayerFeed> getFavouritesItems() {

		if (!isOpen) {
			open();
		}

		List<MusicPlayerFeed> musicFeedItemList = new ArrayList<MusicPlayerFeed>();

		Cursor cursor = null;
		MusicPlayerFeed feedItem;

		try {
			// No sort order is given, so rows come back in the order SQLite returns them.
			cursor = database.query(FavouritesDbHelper.TABLE_NAME, allColumns,
					null, null, null, null, null);

			if (cursor != null && !cursor.isClosed()) {
				// On an empty table, moveToFirst leaves the cursor after the last row, so the loop
				// never runs and an empty list is returned. If a later step throws, the rows read
				// so far are still returned.
				cursor.moveToFirst();

				while (!cursor.isAfterLast()) {
					feedItem = cursorToFeed(cursor);
					musicFeedItemList.add(feedItem);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return musicFeedItemList;
	}

	/*
	 * Return feed item from favourites database cursor
	 */
	private MusicPlayerFeed cursorToFeed(Cursor cursor) {

		// Column indices 0 to 3 follow the order of allColumns: title, image, link, artist.
		MusicPlayerFeed feed = new MusicPlayerFeed();

		try {
			feed.setTitle(cursor.getString(0));
			feed.setImage(cursor.getString(1));
			// The single stored image column fills both the image and the small image.
			feed.setSmallImage(cursor.getString(1));
			feed.setLink(cursor.getString(2));
			feed.setArtist(cursor.getString(3));
		} catch (IllegalStateException e) {

		}

		return feed;
	}
}

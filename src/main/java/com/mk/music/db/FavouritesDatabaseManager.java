package com.mk.music.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Shares one {@link FavouritesDbHelper} and its database among users: the database is opened
 * by the first {@link #openDatabase()} and closed by the matching last {@link #closeDatabase()}.
 */
public class FavouritesDatabaseManager {

    private static FavouritesDatabaseManager sInstance;
    private static FavouritesDbHelper sDatabaseHelper;

    private int mOpenCounter;
    private SQLiteDatabase mDatabase;

    public static synchronized void initializeInstance(FavouritesDbHelper helper) {
        // a new App (a restarted process) brings its own helper
        if (sInstance == null || sDatabaseHelper != helper) {
            sInstance = new FavouritesDatabaseManager();
            sDatabaseHelper = helper;
        }
    }

    public static synchronized FavouritesDatabaseManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(FavouritesDatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) first.");
        }
        return sInstance;
    }

    /**
     * Every call must be matched by one closeDatabase(). Only the first open of a run opens the
     * database; later calls get the same object and only raise the count.
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            // getWritableDatabase() runs under this lock, so two threads can never both open the
            // database for one run.
            mDatabase = sDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        // The database closes only when the count returns to zero. For that, each close must pair
        // with an open; closing with no open takes the count below zero.
        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }
}

/*
 * Passes a set of paths to MediaScannerConnection.scanFile from a background task so they appear
 * in the media store. The File constructor turns files into absolute paths first.
 */
package com.mk.music.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Scans files into the media store in the background.
 */
public class AsyncMediaScannerTask extends AsyncTask<Void, Void, Void> {

    private final Context mContext;
    private final String[] mPaths;

    public AsyncMediaScannerTask(Context context, String[] paths, int mediaType, boolean isNew) {
        // The application context is kept, so the task holds no activity.
        mContext = context.getApplicationContext();
        mPaths = paths;
    }

    public AsyncMediaScannerTask(Context context, File[] files, int mediaType, boolean isNew) {
        this(context, toPaths(files), mediaType, isNew);
    }

    private static String[] toPaths(File[] files) {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        return paths;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // No MIME types and no completion callback are passed.
        MediaScannerConnection.scanFile(mContext, mPaths, null, null);
        return null;
    }
}

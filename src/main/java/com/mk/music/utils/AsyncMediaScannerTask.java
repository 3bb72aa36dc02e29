package com.mk.music.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Scans files into the media store in the background. {@code mediaType} 0 is audio; when the
 * files are not new (e.g. their tags were just rewritten), their old media store rows are
 * dropped first so the scan reads them afresh.
 */
public class AsyncMediaScannerTask extends AsyncTask<Void, Void, Void> {

    private static final int MEDIA_TYPE_AUDIO = 0;

    private final Context mContext;
    private final String[] mPaths;
    private final int mMediaType;
    private final boolean mIsNew;

    public AsyncMediaScannerTask(Context context, String[] paths, int mediaType, boolean isNew) {
        mContext = context.getApplicationContext();
        mPaths = paths;
        mMediaType = mediaType;
        mIsNew = isNew;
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
        if (!mIsNew) {
            Uri table = mMediaType == MEDIA_TYPE_AUDIO
                    ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Files.getContentUri("external");
            ContentResolver resolver = mContext.getContentResolver();
            for (String path : mPaths) {
                try {
                    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                } catch (Exception e) {
                    CrashReporting.crashReport(e);
                }
            }
        }
        MediaScannerConnection.scanFile(mContext, mPaths, null, null);
        return null;
    }
}

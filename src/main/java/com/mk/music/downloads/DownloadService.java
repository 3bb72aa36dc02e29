/*
 * Downloads tracks sent by start intents into the library folder and tags each saved file.
 * onStartCommand turns an ACTION_DOWNLOAD intent's string array into a Download, a FutureTask that
 * is added to mDownloads and queued on a single-thread executor, so files are fetched one after
 * another. fetch streams the link to an .mp3 in the album's folder. When a task ends, done() moves
 * to the main thread, removes the task from mDownloads, starts AsyncId3EditTask if the file was
 * saved, and stops the service once no download is left. Bound clients can register callbacks and
 * cancel every download.
 */
package com.mk.music.downloads;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;

import com.mk.music.Constants;
import com.mk.music.R;
import com.mk.music.utils.CrashReporting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Downloads mixtape tracks into the library folder, one at a time, then tags them.
 */
public class DownloadService extends Service {

    /**
     * The only action onStartCommand queues work for; EXTRA_DOWNLOAD carries the string array that
     * Download reads.
     */
    private static final String ACTION_DOWNLOAD = "com.mk.music.services.PlayerService..action.DOWNLOAD";
    private static final String EXTRA_DOWNLOAD = "download";

    /**
     * RemoteCallbackList drops listeners whose process has died; kill() in onDestroy unregisters
     * the rest.
     */
    private final RemoteCallbackList<IDownloadServiceCallback> mDownloadServiceListener = new RemoteCallbackList<>();
    /**
     * One worker thread, so downloads run one at a time in the order they were queued.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler through which binder calls and finished tasks reach mDownloads.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Queued and running downloads; touched on the main thread only.
     */
    private final List<Download> mDownloads = new ArrayList<>();
    /**
     * Newest start id. stopSelf(mLastStartId) does nothing if a newer start request has arrived
     * since, so a download that was just queued is not cut off.
     */
    private int mLastStartId;

    /**
     * Checks whether the Service is running
     */
    public static boolean isRunning(final WeakReference<Context> context) {

        // A cleared reference, or any failure while asking the ActivityManager, counts as not
        // running.
        Context context1 = context.get();
        if (context1 != null) {
            try {
                ActivityManager manager = (ActivityManager) context1.getSystemService(
                        Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                        Integer.MAX_VALUE)) {
                    if (DownloadService.class.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    private final IDownloadService.Stub mBinder = new IDownloadService.Stub() {
        @Override
        public void setDownloadServiceListener(IDownloadServiceCallback listener) {
            mDownloadServiceListener.register(listener);
        }

        @Override
        public void removeDownloadServiceListener(IDownloadServiceCallback listener) {
            mDownloadServiceListener.unregister(listener);
        }

        @Override
        public void loopjCancelAllRequests() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Binder calls arrive on a binder thread, which is why this work is posted.
                    // cancel(true) interrupts the running fetch and keeps queued tasks from
                    // starting. Each task's done() later removes it from mDownloads, so the loop
                    // walks a copy of the list.
                    for (Download download : new ArrayList<>(mDownloads)) {
                        download.cancel(true);
                    }
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mLastStartId = startId;
        // A null intent, another action or a missing extra queues nothing; stopIfIdle below then
        // stops the service if no download is pending.
        if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction())) {
            final String[] params = intent.getStringArrayExtra(EXTRA_DOWNLOAD);
            if (params != null) {
                final Download download = new Download(params);
                mDownloads.add(download);
                mExecutor.execute(download);
            }
        }
        stopIfIdle();
        // The service is not restarted after its process is killed, so downloads still queued at
        // that point are lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running fetch, which then deletes its partial file, and drops the queued
        // tasks.
        mExecutor.shutdownNow();
        mDownloadServiceListener.kill();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (mDownloads.isEmpty()) {
            stopSelf(mLastStartId);
        }
    }

    /**
     * The library folder, as AudioGetMyLibrary and AudioService look it up.
     */
    private File getRootDir() {
        // Tried in this order: an app-named folder at the external storage root, then one in the
        // public Downloads folder, then one under the app's internal files dir. The last is
        // returned even if it does not exist, and fetch creates it.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
        if (!file.exists()) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_name));
            if (!file.exists()) {
                file = new File(getFilesDir() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + getString(R.string.app_name));
            }
        }
        return file;
    }

    /**
     * A title as a single file name: a separator in it would make a folder.
     */
    private static String fileName(final String title) {
        // For example "AC/DC" becomes "AC_DC".
        return title.replace(File.separatorChar, '_');
    }

    /**
     * Writes the link's audio to file; deletes the part written if it fails or is cancelled.
     */
    private static boolean fetch(final String link, final File file) {
        HttpURLConnection connection = null;
        boolean done = false;
        boolean opened = false;
        try {
            connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", Constants.MOBILE_USER_AGENT);
            // Any status other than 200 fails before the file is created, so there is nothing to
            // delete.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            final File dir = file.getParentFile();
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            // From here on the file exists, so the finally block below deletes it unless the copy
            // finishes.
            opened = true;
            try {
                final byte[] buffer = new byte[8192];
                int read;
                // The interrupt flag is checked after each read, so cancel(true) or shutdownNow
                // stops the copy within one 8 KB buffer.
                while ((read = in.read(buffer)) != -1 && !Thread.currentThread().isInterrupted()) {
                    out.write(buffer, 0, read);
                }
                // True only when the stream reached its end; an interrupted copy leaves read
                // holding the last byte count.
                done = read == -1;
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            CrashReporting.crashReport(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (opened && !done) {
                file.delete();
            }
        }
        return done;
    }

    /**
     * One track: params = {title, link, image, artist, albumTitle, albumArtist, trackNumber, year, shareLink}.
     */
    private final class Download extends FutureTask<Boolean> {
        private final String[] mParams;
        private final File mFile;

        Download(final String[] params) {
            // The path is root/albumTitle/title.mp3. For example, params[4] "Live" and params[0]
            // "Intro" give root/Live/Intro.mp3. Indices 0 to 7 of params are read.
            this(params, new File(new File(getRootDir(), fileName(params[4])), fileName(params[0]) + ".mp3"));
        }

        private Download(final String[] params, final File file) {
            super(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Runs on the executor thread; isSaved reads the Boolean it returns.
                    return fetch(params[1], file);
                }
            });
            mParams = params;
            mFile = file;
        }

        @Override
        protected void done() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloads.remove(Download.this);
                    if (isSaved()) {
                        // AsyncId3EditTask reads 0 title, 1 album, 2 artist, 3 album artist,
                        // 4 file, 5 track number, 7 year, 8 image, 9 genre (none known here).
                        new AsyncId3EditTask(DownloadService.this).execute(mParams[0], mParams[4],
                                mParams[3], mParams[5], Uri.fromFile(mFile).toString(), mParams[6],
                                null, mParams[7], mParams[2], null);
                    }
                    // Stops the service once this was the last queued download.
                    stopIfIdle();
                }
            });
        }

        private boolean isSaved() {
            try {
                // get() does not block here because the task has finished. A cancelled task, an
                // exception or a false result all mean there is nothing to tag.
                return !isCancelled() && get();
            } catch (Exception e) {
                return false;
            }
        }
    }
}

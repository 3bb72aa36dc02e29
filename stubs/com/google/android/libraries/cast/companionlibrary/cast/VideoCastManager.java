// Stand-in for the Cast Companion Library's VideoCastManager and the Chromecast it talks to (neither
// is served here): ONE simulated receiver. Its route is the menu item made by addMediaRouterButton;
// choosing it connects (consumers get onApplicationConnected), choosing it again disconnects
// (consumers get onDisconnected). loadMedia fetches the media as a receiver would, to learn its
// length (MP3 frames through mp3agic, or an HLS playlist's #EXTINF total), then plays it from the
// given position on the main looper's clock; status changes reach consumers'
// onRemoteMediaPlayerStatusUpdated, and the end of the media reports IDLE / IDLE_REASON_FINISHED.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager {
    private static final String TAG = "VideoCastManager";
    /** The name of the one simulated receiver. */
    private static final String RECEIVER_NAME = "Living Room TV";

    private static VideoCastManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<VideoCastConsumerImpl> mConsumers = new CopyOnWriteArraySet<>();
    private double mVolumeStep;
    private double mVolume = 1;
    private int mFeatures;
    private int mUiCounter;
    private boolean mConnected;

    // The receiver's player; times are SystemClock.uptimeMillis(), the main looper's clock.
    private MediaInfo mMedia;
    private int mLoadCount;
    private boolean mPlayWhenLoaded;
    private int mState = MediaStatus.PLAYER_STATE_IDLE;
    private int mIdleReason = MediaStatus.IDLE_REASON_NONE;
    private long mDuration;
    private long mPosition;
    private long mStartedAt;

    private final Runnable mFinished = new Runnable() {
        @Override
        public void run() {
            synchronized (VideoCastManager.this) {
                mPosition = mDuration;
                mState = MediaStatus.PLAYER_STATE_IDLE;
                mIdleReason = MediaStatus.IDLE_REASON_FINISHED;
            }
            notifyStatus(false);
        }
    };

    private VideoCastManager(Context context) {
        mContext = context;
    }

    public static synchronized VideoCastManager initialize(Context context, String applicationId,
                                                           Class<?> targetActivity, String dataNamespace) {
        // one per app process: a new Application (a test's fresh app) gets a new manager
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new VideoCastManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public static synchronized VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return sInstance;
    }

    public void setVolumeStep(double volumeStep) {
        mVolumeStep = volumeStep;
    }

    public void enableFeatures(int capabilities) {
        mFeatures = capabilities;
    }

    /** Volume keys set the receiver's volume while connected. */
    public synchronized boolean onDispatchVolumeKeyEvent(KeyEvent event, double volumeDelta) {
        int keyCode = event.getKeyCode();
        if (!mConnected || (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only a field changes here; the library's handler sends the new volume to the
            // receiver.
            double volume = mVolume + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? volumeDelta : -volumeDelta);
            mVolume = Math.max(0, Math.min(1, volume));
        }
        return true;
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl listener) {
        mConsumers.add(listener);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl listener) {
        mConsumers.remove(listener);
    }

    public synchronized void incrementUiCounter() {
        mUiCounter++;
    }

    public synchronized void decrementUiCounter() {
        mUiCounter--;
    }

    /** No cast session outlives the app's process here, so there is never one to rejoin. */
    public void reconnectSessionIfPossible(int timeoutInSeconds) {
    }

    /** The menu item {@code menuResourceId} (added if the menu lacks it) becomes the receiver's route. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            item = menu.add(Menu.NONE, menuResourceId, Menu.NONE, RECEIVER_NAME);
        }
        item.setTitle(RECEIVER_NAME);
        // A click toggles the connection directly; the library instead gives the item a
        // MediaRouteActionProvider whose chooser dialog selects a route.
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (isConnected()) {
                    onRouteUnselected();
                } else {
                    onRouteSelected();
                }
                return true;
            }
        });
        return item;
    }

    private void onRouteSelected() {
        synchronized (this) {
            mConnected = true;
        }
        ApplicationMetadata metadata = new ApplicationMetadata();
        String sessionId = UUID.randomUUID().toString();
        for (VideoCastConsumerImpl consumer : mConsumers) {
            // Consumers hear at once, on the clicking thread, with a random session id; the
            // library calls onApplicationConnected only after the receiver application has
            // launched.
            consumer.onApplicationConnected(metadata, sessionId, true);
        }
    }

    private void onRouteUnselected() {
        synchronized (this) {
            mConnected = false;
            mLoadCount++;
            mMedia = null;
            mState = MediaStatus.PLAYER_STATE_IDLE;
            mIdleReason = MediaStatus.IDLE_REASON_NONE;
            mPosition = 0;
            mDuration = 0;
        }
        mHandler.removeCallbacks(mFinished);
        for (VideoCastConsumerImpl consumer : mConsumers) {
            consumer.onDisconnected();
        }
    }

    public synchronized String getDeviceName() {
        return mConnected ? RECEIVER_NAME : null;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    private void checkConnectivity() {
        if (!isConnected()) {
            // Each method that calls this throws IllegalStateException when disconnected, where
            // the library's methods throw NoConnectionException.
            throw new IllegalStateException("Not connected to a cast device");
        }
    }

    public void loadMedia(final MediaInfo media, boolean autoPlay, int position) {
        checkConnectivity();
        final int load;
        synchronized (this) {
            load = ++mLoadCount;
            mMedia = media;
            mPlayWhenLoaded = autoPlay;
            mPosition = position;
            mDuration = 0;
            mState = MediaStatus.PLAYER_STATE_BUFFERING;
            mIdleReason = MediaStatus.IDLE_REASON_NONE;
        }
        mHandler.removeCallbacks(mFinished);
        postStatus();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long duration;
                try {
                    duration = fetchDuration(media.getContentId());
                } catch (Exception e) {
                    Log.w(TAG, "Receiver could not load " + media.getContentId(), e);
                    duration = -1;
                }
                final long loadedDuration = duration;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(load, loadedDuration);
                    }
                });
            }
        }, "cast-receiver-load").start();
    }

    private void onLoaded(int load, long duration) {
        synchronized (this) {
            if (load != mLoadCount) {
                return;
            }
            if (duration < 0) {
                mState = MediaStatus.PLAYER_STATE_IDLE;
                mIdleReason = MediaStatus.IDLE_REASON_ERROR;
            } else {
                mDuration = duration;
                mPosition = Math.min(mPosition, duration);
                if (mPlayWhenLoaded) {
                    startClock();
                } else {
                    mState = MediaStatus.PLAYER_STATE_PAUSED;
                }
            }
        }
        notifyStatus(true);
    }

    /** The media's length in ms, read from what its URL serves. */
    private long fetchDuration(String url) throws Exception {
        // a receiver parses the URL as a browser does: spaces are sent percent-encoded
        HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        try {
            InputStream in = connection.getInputStream();
            if (url.contains(".m3u8")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                double seconds = 0;
                for (String line; (line = reader.readLine()) != null; ) {
                    if (line.startsWith("#EXTINF:")) {
                        seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                    }
                }
                return (long) (seconds * 1000);
            }
            File file = File.createTempFile("cast", ".mp3", mContext.getCacheDir());
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
                return new Mp3File(file.getPath()).getLengthInMilliseconds();
            } finally {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Plays from mPosition; call holding the lock. */
    private void startClock() {
        mState = MediaStatus.PLAYER_STATE_PLAYING;
        mStartedAt = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mFinished);
        mHandler.postAtTime(mFinished, mStartedAt + mDuration - mPosition);
    }

    private void postStatus() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyStatus(false);
            }
        });
    }

    private void notifyStatus(boolean metadataChanged) {
        for (VideoCastConsumerImpl consumer : mConsumers) {
            consumer.onRemoteMediaPlayerStatusUpdated();
            if (metadataChanged) {
                consumer.onRemoteMediaPlayerMetadataUpdated();
            }
        }
    }

    public void pause() {
        checkConnectivity();
        synchronized (this) {
            if (mState == MediaStatus.PLAYER_STATE_BUFFERING) {
                mPlayWhenLoaded = false;
                return;
            }
            if (mState != MediaStatus.PLAYER_STATE_PLAYING) {
                return;
            }
            mPosition = position();
            mState = MediaStatus.PLAYER_STATE_PAUSED;
        }
        mHandler.removeCallbacks(mFinished);
        postStatus();
    }

    public void seek(int position) {
        checkConnectivity();
        synchronized (this) {
            mPosition = mDuration > 0 ? Math.min(position, mDuration) : position;
            if (mState == MediaStatus.PLAYER_STATE_PLAYING) {
                startClock();
            }
        }
        postStatus();
    }

    private long position() {
        if (mState != MediaStatus.PLAYER_STATE_PLAYING) {
            return mPosition;
        }
        return Math.min(mPosition + SystemClock.uptimeMillis() - mStartedAt, mDuration);
    }

    public synchronized long getCurrentMediaPosition() {
        checkConnectivity();
        return position();
    }

    public synchronized long getMediaDuration() {
        checkConnectivity();
        return mDuration;
    }

    public synchronized boolean isRemoteMediaLoaded() {
        checkConnectivity();
        return mState == MediaStatus.PLAYER_STATE_PAUSED || isRemoteMediaPlaying();
    }

    public synchronized boolean isRemoteMediaPlaying() {
        checkConnectivity();
        return mState == MediaStatus.PLAYER_STATE_PLAYING || mState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public synchronized MediaInfo getRemoteMediaInformation() {
        checkConnectivity();
        return mMedia;
    }

    public synchronized int getPlaybackStatus() {
        return mState;
    }

    public synchronized int getIdleReason() {
        return mIdleReason;
    }
}

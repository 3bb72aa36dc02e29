package com.mk.music.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;
import android.view.Gravity;
import android.widget.MediaController;
import android.widget.RemoteViews;
import android.widget.SeekBar;

import com.github.johnpersano.supertoasts.SuperToast;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.mad.lib.lms.MixtapeService;
import com.mad.lib.lms.model.M3U8Stream;
import com.mk.music.App;
import com.mk.music.Constants;
import com.mk.music.R;
import com.mk.music.activities.TracklistActivity;
import com.mk.music.downloads.DownloadService;
import com.mk.music.fragments.FullscreenPlayerFragment;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.nanohttpdserver.LocalCastService;
import com.mk.music.remotecontrolclient.RemoteControlClientCompat;
import com.mk.music.remotecontrolclient.RemoteControlHelper;
import com.mk.music.utils.AsyncTask;
import com.mk.music.utils.CrashReporting;
import com.mk.music.utils.GaussianBlur;
import com.mk.music.utils.MiscUtils;
import com.mk.music.utils.NetworkUtils;
import com.mk.music.utils.TextUtils;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Background service that plays the current playlist locally or on a cast device, and keeps the
 * notification, lockscreen controls and registered listeners up to date.
 */
public class AudioService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaController.MediaPlayerControl, Playback.Callback {

    /**
     * Session extra holding the name of the connected cast device
     */
    public static final String EXTRA_CONNECTED_CAST = "com.mk.music.services.AudioService.CAST_NAME";
    /**
     * Lockscreen handler actions.
     */
    private static final int HANDLER_MESSAGE_SET_LOCKSCREEN_NETWORK = 0;
    /**
     * Codes 0 to 5 make the background handler load lockscreen or notification art, refresh the
     * lockscreen text, or call setWallpaper; the art loads are reposted to the main-thread handler
     * before they touch Picasso.
     */
    private static final int HANDLER_MESSAGE_SET_LOCKSCREEN_LOCAL = 1;
    private static final int HANDLER_MESSAGE_NOTIFICATION_ART_NETWORK = 2;
    private static final int HANDLER_MESSAGE_NOTIFICATION_ART_LOCAL = 3;
    private static final int HANDLER_MESSAGE_EDIT_LOCKSCREEN = 4;
    private static final int HANDLER_MESSAGE_SET_WALLPAPER = 5;

    /**
     * Player callback handler actions.
     */
    private static final int HANDLER_MESSAGE_ON_PLAY = 6;
    /**
     * Codes 6 to 13 become callbacks on the registered IAudioServiceCallback listeners; they must
     * stay distinct from the art codes above because a single switch in the handler dispatches on
     * all of them.
     */
    private static final int HANDLER_MESSAGE_ON_PAUSE = 7;
    private static final int HANDLER_MESSAGE_ON_STOP = 8;
    private static final int HANDLER_MESSAGE_ON_COMPLETION = 9;
    private static final int HANDLER_MESSAGE_ON_PROGRESS = 10;
    private static final int HANDLER_MESSAGE_ON_LOADING = 11;
    /**
     * SHUFFLE and REPEAT are sent only when a mode is switched on, and the handler reads the flag
     * through the getters when it handles the message, not the value at send time.
     */
    private static final int HANDLER_MESSAGE_SHUFFLE = 12;
    private static final int HANDLER_MESSAGE_REPEAT = 13;
    /**
     * The update interval for audio progress
     */
    public static final int PROGRESS_UPDATE_INTERVAL = 1000;

    /**
     * Audio effects attached to the current MediaPlayer's session; createAudioFx releases and
     * rebuilds them for each new player, and ServiceStub reads and changes them directly from
     * binder calls. mBassBoost and mVirtualizer stay null when App reports the effect as
     * unsupported.
     */
    private Equalizer mEqualizer;
    private Virtualizer mVirtualizer;
    private BassBoost mBassBoost;

    /**
     * Static, so it outlives a single service instance within the process; it turns true the first
     * time a posted playlist runnable finds a non-empty list, nothing in this class sets it back,
     * and ServiceStub.isPlaylistLoaded reports it.
     */
    private static boolean playlistLoaded = false;
    // the relative duck volume - 10% (0.1) by default
    public static final float DUCK_VOLUME = 0.1f;
    /**
     * Main-thread handler for work that has to run there: notification play/pause images, Picasso
     * loads into targets and RemoteViews, and the completion broadcast.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Background thread whose looper drives the player handler; startThread starts it from
     * onCreate and onDestroy quits it, after which messages sent to that handler are not
     * delivered.
     */
    private final HandlerThread mHandlerThread = new HandlerThread("MixtapeKingMusicPlayerHandler",
            Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * Each beginBroadcast here is followed by finishBroadcast in its own try block, because
     * RemoteCallbackList rejects a new beginBroadcast while an earlier one is still open.
     */
    private RemoteCallbackList<IAudioServiceCallback> mAudioServiceListener = new RemoteCallbackList<>();

    /**
     * Single AIDL stub handed out by every onBind; it reaches the service only through a weak
     * reference.
     */
    private final IBinder mBinder = new ServiceStub(this);
    /**
     * playlist of {@link MusicPlayerFeed} used throughout the service
     */
    private ArrayList<MusicPlayerFeed> playList;
    /**
     * MediaPlayer
     */
    private MediaPlayer mp = null;
    /**
     * Set when a data source is handed to the player or playback starts, cleared on pause; onError
     * only skips ahead to the next entry while this is true and no cast session is active.
     */
    private boolean mContinuePlaybackOnError = false;
    /**
     * Loading flag; pauseOnBackgroundThread will not pause the local player while it is set, and
     * HANDLER_MESSAGE_ON_LOADING reports it to listeners.
     */
    private boolean mLoading = false;
    /**
     * Set by the PAUSE_PHONE_CALL action, cleared by the plain PAUSE action and by a local start
     * that obtains audio focus.
     */
    private boolean mPausedFromCall;
    /**
     * Local paused flag; the cast path keeps its own mIsCastPaused, and isPaused() picks between
     * the two by mIsCasting.
     */
    private boolean isPaused = false;
    /**
     * Count of consecutive onError calls for one title; it selects which rewritten link onError
     * tries next and starts again at 1 when the title changes.
     */
    private int errorCount;
    /**
     * Title of the entry that last failed, compared in onError to decide whether errorCount grows
     * or restarts.
     */
    private String songErrorTitle;
    private boolean tryAlternate;
    private PowerManager.WakeLock wakeLock;
    /**
     * Positions already chosen in shuffle mode; playNextOnBackgroundThread adds to it, and it is
     * emptied when shuffle is switched on or when its size reaches the playlist size.
     */
    public List<Integer> alreadyPlayed = new ArrayList<Integer>();
    /**
     * The mShuffle state
     */
    private boolean mShuffle;
    /**
     * The mRepeat state
     */
    private boolean mRepeat;
    /**
     * The current song index in the playlist
     */
    private static int mSongPosition = 0;

    private boolean mPlayListState;

    /**
     * Index last drawn for shuffle playback, kept between the draw and setCurrentSongPosition.
     */
    private int mRandomSong = 0;

    /**
     * Album of the entry the notification was last fully built for, starting at the sentinel none;
     * doOnPlay rebuilds the notification only when the current album differs, ignoring case, and
     * otherwise changes only the title line.
     */
    private String mCurrentAlbumTitle = "none";
    private String mCurrentAlbumArt = "none";
    /**
     * Cleared whenever the local player is paused or started in this class.
     */
    private boolean mPausedFromFocusLoss;

    /**
     * ({@link AudioFocus#Focused}) and ({@link AudioFocus#NoFocusCanDuck}) are the two
     * primary modes of audio focus.
     */
    enum AudioFocus {
        NoFocusNoDuck,
        // we don't have audio focus and can't duck
        NoFocusCanDuck,
        // we don't have focus, but can play at a low volume ("ducking")
        Focused    // we have full audio focus
    }

    /**
     * The current Audio Focus state.
     */
    private AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    /**
     * Holds the two values mPlaylistType takes; customNotification, openFullscreenPlayer and
     * downloadCurrentSong compare with ==, so they match only these exact String instances, which
     * are what getAudioLink assigns.
     */
    public static final class PlaylistType {
        private PlaylistType() {
        }

        /**
         * Chosen by getAudioLink when NetworkUtils does not treat the entry's link as a network
         * source.
         */
        public static final String LOCAL = "local";
        /**
         * Chosen when the link is a network source; it is also the starting value, and
         * downloadCurrentSong only acts in this mode.
         */
        public static final String NETWORK = "network";
    }

    /**
     * MediaSessionCompat
     */
    private MediaSessionCompat mSession;

    /**
     * RemoteControlClient compat
     */
    private RemoteControlClientCompat mRemoteControlClient;

    /**
     * The component name of MediaButtonReceiver for start playback intent
     */
    private ComponentName mMediaButtonReceiverComponent;

    /**
     * The audio manager
     */
    private AudioManager mAudioManager;

    /**
     * WifiLock
     */
    private WifiManager.WifiLock mWifiLock;

    /**
     * The notification id
     */
    private int NOTIFICATION_ID = 1;

    public Notification mNotification = null;

    /**
     * The custom views for the notification row
     */
    private RemoteViews nowPlayingContentView;

    /**
     * The now playing notification
     */
    private Notification notification;

    /**
     * The custom {@link NotificationCompat} version of the notification
     */
    private Notification compatNotification;

    /**
     * The Toggle pending intent (notification)
     */
    private Intent toggleIntent = new Intent();
    /**
     * The Stop pending intent (notification)
     */
    private Intent stopIntent = new Intent();
    /**
     * The Next pending intent (notification)
     */
    private Intent nextIntent = new Intent();
    /**
     * The Previous pending intent (notification)
     */
    private Intent previousIntent = new Intent();

    /**
     * The isPlaylistActionIntent pending intent (broadcast)
     */
    private Intent isPlaylistActionIntent = new Intent("com.mk.music.action.ACTION_IS_FROM_PLAYLIST");
    /**
     * The playlistNameActionIntent pending intent (broadcast)
     */
    private Intent playlistNameActionIntent = new Intent("com.mk.music.action.ACTION_IS_FROM_PLAYLIST");

    /**
     * Service{@code Expanded notification}
     */
    private RemoteViews expandedNotification;

    /**
     * Lockscreen background Bitmap;
     */
    private Bitmap lockscreenBitmap;

    /**
     * Tap target of the now playing notification, rebuilt in customNotification to open either the
     * album's track list or the named playlist.
     */
    private PendingIntent mainActivityPendingIntent;

    /**
     * Fetched in onCreate before anything can post a notification; cleanUp uses it to cancel the
     * notification.
     */
    private NotificationManager mNowPlayingNotificationManager;

    /**
     * Value returned by getShareLink; setShareLink() copies the current entry's link, and the
     * stub's setShareLink can replace it with any string.
     */
    private String mShareLink;

    /**
     * The playlist type, network or local
     */
    private String mPlaylistType = PlaylistType.NETWORK;

    /**
     * Media button intent for the remote control client
     */
    private Intent mediaButtonIntent;
    /**
     * Cast playback state: mIsCastPlaying is written only in onPlaybackStatusChanged,
     * mIsCastPaused also by the pause and play paths; isPlaying and isPaused read these instead of
     * the MediaPlayer while mIsCasting is true.
     */
    private boolean mIsCastPlaying;
    private boolean mIsCastPaused;

    /*
     * Getting songs paused position
     */
    private int songPausedAtPosition = 0;
    /**
     * Position and duration in milliseconds captured just before the local player pauses, so
     * clients can show where playback stopped even though getCurrentPosition returns 0 while
     * paused.
     */
    private int songPausedAtDurration = 0;

    /**
     * Lookup client used by getM3u8Stream to search for a stream URL by title.
     */
    MixtapeService mMixtapeService = new MixtapeService();

    /**
     * Starts the local cast server and moves playback on cast session connect & disconnect
     */
    private final VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {

        // Runs when a cast receiver application connects. mIsCasting is set only at the end
        // because isPlaying() answers from the cast flags once it is true; if it were set first,
        // the check below would miss local playback and nothing would move to the receiver.
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String applicationStatus,
                                           boolean wasLaunched) {

            startLocalCastServer();
            // The connected device's name is published through the session extras under
            // EXTRA_CONNECTED_CAST; onDisconnected removes it again.
            mSessionExtras.putString(EXTRA_CONNECTED_CAST, mCastManager.getDeviceName());
            mSession.setExtras(mSessionExtras);
            // castPlay with fromResume true stops and releases the local player if it is playing
            // and starts the current entry on the receiver at mResumedStreamPosition, the last
            // position sampled while playing; with no playlist yet mCastPlayback is null, castPlay
            // throws and the catch leaves playback local.
            try {
                if (isPlaying() && !mIsCasting) {
                    castPlay(mCastPlayback, true);
                    mWasPlayingBeforeCast = true;
                }
            } catch (Exception e) {

            }

            // Hands this session to the media router while casting; onDisconnected clears it.
            mMediaRouter.setMediaSessionCompat(mSession);

            mIsCasting = true;

        }

        // Runs when the cast session ends. If playback had been moved to the receiver or the
        // receiver was playing, a local player is prepared again and resumes at the last sampled
        // position; otherwise playback stops. Reading the stream position can throw, and then
        // playback stops as well.
        @Override
        public void onDisconnected() {

            stopLocalCastServer();

            if (mWasPlayingBeforeCast || mIsCastPlaying) {
                mWasPlayingBeforeCast = false;
                try {
                    // resumeFromCast prepares the current entry's stored link asynchronously;
                    // onPrepared then leads to play, which seeks to mResumedStreamPosition first
                    // because mIsResumedFromCast is set.
                    resumeFromCast(mCastPlayback.getCurrentStreamPosition());
                } catch (Exception e) {
                    stop();
                }

            } else {
                stop();
            }

            mSessionExtras.remove(EXTRA_CONNECTED_CAST);
            mSession.setExtras(mSessionExtras);

            mMediaRouter.setMediaSession(null);

            // Cleared last, so the stop() calls above still take the casting path and leave the
            // local player alone.
            mIsCasting = false;
        }
    };


    /**
     * Whether playback currently goes to a cast device
     */
    private boolean mIsCasting;

    /**
     * The extras that will be set on the MediaSessionCompat.
     */
    private Bundle mSessionExtras;
    /**
     * The media router from support library
     */
    private MediaRouter mMediaRouter;
    /**
     * Stays null when the getInstance call in setupCastManager throws; getPlaylist then builds
     * CastPlayback with null.
     */
    private VideoCastManager mCastManager;
    /**
     * The playback that's being used for casting
     */
    private Playback mCastPlayback;
    /**
     * True after local playback was handed to the receiver in onApplicationConnected;
     * onDisconnected reads it to decide whether to resume locally, and a non-resume castPlay
     * clears it.
     */
    private boolean mWasPlayingBeforeCast;
    /**
     * Set by resumeFromCast; while it is true, each local start seeks to mResumedStreamPosition
     * before starting.
     */
    private boolean mIsResumedFromCast;

    /**
     * Shuts the service down for the STOP actions or a client: listeners are told the service is
     * going away, local playback is stopped with audio focus given up, cleanUp releases everything
     * and the system is asked to stop the service. The receiver runs it on an AsyncTask worker
     * thread.
     */
    public void killService() {
        try {
            final int N = mAudioServiceListener.beginBroadcast();

            for (int i = 0; i < N; i++) {
                mAudioServiceListener.getBroadcastItem(i).serviceKilled();
            }

        } catch (Exception e) {

        }

        try {
            // Closed in a separate try so a failing listener cannot leave the broadcast open for
            // later callers.
            mAudioServiceListener.finishBroadcast();
        } catch (Exception e) {

        }

        if (mp != null) {

            try {
                // Focus is abandoned and playback stopped only when something is playing; while
                // casting isPlaying reflects the cast flags.
                if (isPlaying()) {
                    abandonFocus();
                    stop();
                }
            } catch (Exception e) {

            }

        }


        cleanUp();

        stopSelf();

    }

    /**
     * Checks whether the Service is running
     */
    public static boolean isRunning(final WeakReference<Context> context) {

        // Compares the class name of each running service reported by ActivityManager with
        // AudioService; returns false when the context has been collected or the query throws.
        Context context1 = context.get();
        if (context1 != null) {
            try {
                ActivityManager manager = (ActivityManager) context1.getSystemService(
                        Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                        Integer.MAX_VALUE)) {
                    if (AudioService.class.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Registers a listener for the callbacks broadcast from the background handler;
     * RemoteCallbackList drops a remote listener by itself when its process dies.
     */
    public void setAudioServiceListener(IAudioServiceCallback listener) {
        try {
            if (mAudioServiceListener != null) {
                mAudioServiceListener.register(listener);
            }
        } catch (Exception e) {

        }
    }

    /**
     * An unregistered listener is left out from the next beginBroadcast on.
     */
    public void removeAudioServiceListener(IAudioServiceCallback listener) {
        try {
            if (mAudioServiceListener != null) {
                mAudioServiceListener.unregister(listener);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Creates the MediaPlayer on first bind so playback calls made right after binding find a
     * player.
     */
    @Override
    public IBinder onBind(Intent intent) {

        if (mp == null) {

            mp = createNewMediaPlayer();
        }

        return mBinder;
    }

    /**
     * Returning false means the system calls onBind, not onRebind, for later clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return false;
    }

    @Override
    public void onRebind(Intent intent) {

        if (mp == null) {
            mp = createNewMediaPlayer();
        }

    }

    @Override
    public void onDestroy() {

        // The progress loop is removed before cleanUp and the background thread quits last, so no
        // progress message runs against released resources.
        if (mMixtapeKingMusicPlayerHandler != null) {
            mMixtapeKingMusicPlayerHandler.removeCallbacks(audioProgressRunnable);
        }

        cleanUp();

        mHandlerThread.quit();

        super.onDestroy();

    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {

        // Order matters: the notification manager exists before anything notifies,
        // setupLockscreenControls also creates the media session and the cast manager that the
        // cast consumer writes to, and the background handler, needed by getPlaylist, is created
        // last.
        super.onCreate();

        mNowPlayingNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        registerGlobalBroadcasts();

        setupLockscreenControls();

        startThread();
    }

    public void getPlaylist(final List<MusicPlayerFeed> playerPlaylist, final int selectedTrack, int vibrantColor) {

        // Installs the list to play and starts the chosen track. When a list is loaded and the
        // chosen entry's album title matches the current entry's, ignoring case, the loaded list
        // is kept and the caller's list emptied; otherwise the service copies the caller's list.
        // Example: album A is playing and track 3 of album a is picked, so the old list stays and
        // only the position changes. selectedTrack must index the caller's list, or get throws
        // before the playlist changes.
        mVibrantColor = vibrantColor;

        if (playList != null) {
            if (playerPlaylist.get(selectedTrack).getAlbumTitle().equalsIgnoreCase(
                    playList.get(getCurrentSongPosition()).getAlbumTitle())) {

                // Clearing empties the list object passed in: for remote callers the unmarshalled
                // copy, for in-process callers their own list.
                playerPlaylist.clear();

            } else {
                playList.clear();
                playList = null;
                playList = new ArrayList<>(playerPlaylist);

            }
        } else {

            playList = new ArrayList<>(playerPlaylist);

        }

        if (mCastPlayback != null) {
            mCastPlayback.stop(false);
        }
        // A new CastPlayback is built on every call so the receiver plays from the list just
        // installed; the previous one is stopped first.
        mCastPlayback = new CastPlayback(this, playList, mCastManager);
        mCastPlayback.setCallback(this);

        if (mMixtapeKingMusicPlayerHandler != null) {
            // Drops every pending message and runnable, the progress loop included, so a track
            // change queued by an earlier call cannot run after this one; doOnPlay later restarts
            // the progress loop.
            mMixtapeKingMusicPlayerHandler.removeCallbacksAndMessages(null);
            setLoadingStatus(true);
            mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_LOADING);
            // Position and link resolution run on the background thread because getAudioLink can
            // make network requests.
            mMixtapeKingMusicPlayerHandler.post(mPlaylistRunnable(selectedTrack));
        }

    }

    /**
     * Builds the work posted by getPlaylist: if anything is playing, the old player is stopped,
     * reset and replaced, then the position is set and the entry resolved and started. With an
     * empty list it starts nothing.
     */
    private Runnable mPlaylistRunnable(final int position) {
        return new Runnable() {
            @Override
            public void run() {

                if (mp != null) {

                    try {
                        if (isPlaying()) {

                            try {
                                stop();
                            } catch (Exception ignored) {

                            }

                            try {
                                mp.reset();
                            } catch (Exception ignored) {

                            }

                            // createNewMediaPlayer releases the current player itself and returns
                            // the new one, which has to be stored here.
                            mp = createNewMediaPlayer();

                        }
                    } catch (Exception ignored) {

                    }
                }

                if (playList != null && playList.size() > 0) {
                    playlistLoaded = true;
                    setCurrentSongPosition(position);
                    getAudioLink(position);
                }

            }

        };
    }


    public boolean isPlaylistReady() {
        return mPlayListState;
    }

    /**
     * Color passed in with the playlist and painted as the notification background;
     * mCurrentVibrantColor holds the color last applied, so the art handler repaints only after it
     * changes.
     */
    private int mVibrantColor;
    private int mCurrentVibrantColor;

    private Bitmap createVibrantBitmap() {

        // A one-pixel bitmap filled with the vibrant color for the notification background view;
        // ARGB_4444 keeps four bits per channel, so the painted color is quantized.
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
        bmp.eraseColor(mVibrantColor);
        return bmp;
    }

    public int adjustAlpha(int color, float factor) {

        // Scales only the alpha channel and keeps red, green and blue. Example: alpha 200 with
        // factor 0.5 gives Math.round(100.0) = 100.
        final int alpha = Math.round(Color.alpha(color) * factor);
        final int red = Color.red(color);
        final int green = Color.green(color);
        final int blue = Color.blue(color);

        return Color.argb(alpha, red, green, blue);

    }

    /**
     * Background handler, null until startThread runs in onCreate; most callers check for null for
     * that reason.
     */
    private MixtapeKingMusicPlayerHandler mMixtapeKingMusicPlayerHandler;

    private void startThread() {

        // The thread has to be started before getLooper, which returns null for a thread that is
        // not alive.
        mHandlerThread.start();
        mMixtapeKingMusicPlayerHandler = new MixtapeKingMusicPlayerHandler(this, mHandlerThread.getLooper(), mUiHandler);

    }


    @SuppressLint("NewApi")
    private void setupLockscreenControls() {
        // Sets up media button routing and the lockscreen: a receiver component is registered with
        // AudioManager, a broadcast PendingIntent aimed at it backs a RemoteControlClientCompat
        // that advertises previous, next, play and pause, and the media session is created last.
        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        if (mAudioManager != null) {

            // The component name of the media button receiver
            if (mMediaButtonReceiverComponent == null) {
                mMediaButtonReceiverComponent = new ComponentName(this, MediaButtonBroadcastReceiver.class.getName());
            }

            if (mMediaButtonReceiverComponent != null) {
                mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
            }
        }

        if (mediaButtonIntent == null) {
            mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        }

        // Use the media button APIs (if available) to register ourselves for media button
        // events

        if (mediaButtonIntent != null) {
            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
        }

        // use the compatibility library
        PendingIntent mediaPendingIntent = null;

        if (mediaButtonIntent != null) {
            // Request code 0 and no flags; the explicit component on the intent is what directs
            // media button events to MediaButtonBroadcastReceiver.
            mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
        }

        if (mRemoteControlClient == null && mediaPendingIntent != null) {
            mRemoteControlClient = new RemoteControlClientCompat(mediaPendingIntent);
        }

        if (mRemoteControlClient != null && mAudioManager != null) {
            mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                    | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                    | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClient);
        }


        setupMediaSession();

    }

    private void setupMediaSession() {

        // The session's activity intent targets FullscreenPlayerFragment with request code 99, and
        // its empty callback leaves every transport method at the library's no-op default. The
        // extras bundle is kept in mSessionExtras so the cast consumer can add and remove the
        // device name; setupCastManager runs last because that consumer writes to this session.
        final Intent routerIntent = new Intent(getApplicationContext(), FullscreenPlayerFragment.class);
        final PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99 /*request code*/,
                routerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mSession = new MediaSessionCompat(this, "Mixtape King", mMediaButtonReceiverComponent, pi);
        mSession.setCallback(new MediaSessionCompat.Callback() {
        });
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setSessionActivity(pi);
        mSessionExtras = new Bundle();
        mSession.setExtras(mSessionExtras);

        setupCastManager();

    }

    public void setupCastManager() {
        // Any exception is swallowed and leaves mCastManager and mMediaRouter null.
        try {
            mCastManager = VideoCastManager.getInstance();

            mCastManager.addVideoCastConsumer(mCastConsumer);

            mMediaRouter = MediaRouter.getInstance(getApplicationContext());

        } catch (Exception e) {

        }
    }

    private void aquireWifiLock() {

        // The lock is created once and not reference counted, so the acquire from every local
        // start needs only one release.
        if (mWifiLock == null) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "audio service wifi lock");
            mWifiLock.setReferenceCounted(false);
        }
        mWifiLock.acquire();

    }

    private void releaseWifiLock() {

        // Releases only while held, so repeated calls from completion, pause and cleanup do
        // nothing once it is released.
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

    }

    void releaseResources() {

        // stop being a foreground service
        stopForeground(true);

        // Each teardown step of the player has its own try so a failure in stop or reset still
        // lets release run; the field ends null, and onBind, onRebind or requestFocus create a new
        // player when one is needed. Afterwards the cast consumer is detached and the media
        // session released.
        if (mp != null) {

            try {
                stop();
            } catch (Exception e) {

            }

            try {
                mp.reset();
            } catch (Exception e) {

            }

            try {
                mp.release();
            } catch (Exception ignored) {

            }

            mp = null;
        }

        // we can also release the Wifi lock, if we're holding it
        releaseWifiLock();

        if (mCastManager != null && mCastConsumer != null) {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
        }

        if (mSession != null) {
            mSession.release();
        }

    }

    private void setUpAsForeground(String titleLineOne, String titleLineTwo, String intentAlbumTitle) {

        customNotification(titleLineOne, titleLineTwo, intentAlbumTitle);

    }

    /**
     * Shows a plain notification that stops the service when tapped
     *
     * @param titleLineOne The Song title
     */
    private void notificationCompat(String titleLineOne, String titleLineTwo) {

        // Tapping this notification fires stopIntent, whose STOP action is set in
        // customNotification; request code 0 with FLAG_UPDATE_CURRENT reuses a matching
        // PendingIntent and replaces its extras.
        final PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        compatNotification = new NotificationCompat.Builder(this)
                .setContentIntent(stopPendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(titleLineOne)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(TextUtils.removeProductionAndFeaturingText(titleLineOne))
                .setContentInfo(getString(R.string.stop_service))
                .setContentText(titleLineTwo)
                .build();


        mNowPlayingNotificationManager.notify(NOTIFICATION_ID, compatNotification);


    }

    /**
     * Builds the custom now playing notification and starts the service in the foreground
     *
     * @param titleLineOne The Song title
     */
    @SuppressLint("NewApi")
    private void customNotification(final String titleLineOne, final String titleLineTwo, final String intentAlbumTitle) {

        // Builds the now playing notification and moves the service to the foreground. Art loads
        // are queued first on the background handler, network images for mixtape entries and files
        // for mixtape_downloads. The tap target opens TracklistActivity for the album or for the
        // named playlist, and the same choice is broadcast to the app. Nothing happens while
        // playList is null, and the current-entry lookups need at least one entry.
        if (playList != null) {

            if (playList.size() > 0) {
                if (playList.get(getCurrentSongPosition()).getType().equalsIgnoreCase("mixtape")) {
                    // The lockscreen network load is queued only when the target exists and the
                    // entry has an image URL; OutOfMemoryError is caught as well as exceptions.
                    if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getImage()) && lockScreenTarget != null) {
                        try {
                            if (mMixtapeKingMusicPlayerHandler != null) {
                                mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_SET_LOCKSCREEN_NETWORK);
                            }
                        } catch (OutOfMemoryError error) {
                        } catch (Exception e) {
                        }
                    }
                } else if (playList.get(getCurrentSongPosition()).getType().equalsIgnoreCase("mixtape_downloads")) {
                    if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getImage())) {
                        if (mMixtapeKingMusicPlayerHandler != null) {
                            mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_SET_LOCKSCREEN_LOCAL);
                        }
                    }
                }
            }

            // The collapsed layout starts with the watermark image, which the queued art load
            // replaces once Picasso delivers the bitmap.
            nowPlayingContentView = new RemoteViews(getPackageName(), R.layout.notification_custom_layout);
            nowPlayingContentView.setImageViewResource(R.id.image, R.drawable.watermark);
            nowPlayingContentView.setTextViewText(R.id.notification_base_line_one, TextUtils.removeProductionAndFeaturingText(titleLineOne));
            nowPlayingContentView.setTextViewText(R.id.notification_base_line_two, TextUtils.removeProductionAndFeaturingText(titleLineTwo));
            // isPlaylist is true for entries carrying a playlist name other than error, so album
            // playback and saved-playlist playback get different tap targets.
            if (!isPlaylist()) {
                final Intent trackListIntent = new Intent(this, TracklistActivity.class);
                trackListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                trackListIntent.putExtra("album_art", playList.get(getCurrentSongPosition()).getImage());
                trackListIntent.putExtra("album_title", playList.get(getCurrentSongPosition()).getAlbumTitle());
                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getArtist())) {
                    trackListIntent.putExtra("album_artist", playList.get(getCurrentSongPosition()).getArtist());
                } else {
                    trackListIntent.putExtra("album_artist", playList.get(getCurrentSongPosition()).getDj());
                }


                // The link extra is the share page for network playback and the file location for
                // local playback; mPlaylistType is compared by identity with the PlaylistType
                // constants.
                if (mPlaylistType == PlaylistType.NETWORK) {
                    trackListIntent.putExtra("mode", "network");
                    trackListIntent.putExtra("link", playList.get(getCurrentSongPosition()).getShareLink());
                } else if (mPlaylistType == PlaylistType.LOCAL) {
                    trackListIntent.putExtra("mode", "local");
                    trackListIntent.putExtra("link", playList.get(getCurrentSongPosition()).getLocation());
                }
                // The current time, truncated to int, serves as request code so each rebuild
                // yields a new PendingIntent rather than updating an earlier one.
                mainActivityPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), trackListIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Both broadcast intents use the same action, so receivers tell them apart by the
                // extra they carry: is_from_playlist false here, then an empty playlist_name.
                if (isPlaylistActionIntent != null) {
                    isPlaylistActionIntent.putExtra("is_from_playlist", false);
                    getApplicationContext().sendBroadcast(isPlaylistActionIntent);

                    if (playlistNameActionIntent != null) {
                        playlistNameActionIntent.putExtra("playlist_name", "");
                        getApplicationContext().sendBroadcast(playlistNameActionIntent);
                    }
                }

            } else {
                final Intent playLaylistIntent = new Intent(this, TracklistActivity.class);
                playLaylistIntent.putExtra("playlist", playList.get(getCurrentSongPosition()).getNameOfPlaylist());
                mainActivityPendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), playLaylistIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                if (isPlaylistActionIntent != null) {

                    isPlaylistActionIntent.putExtra("is_from_playlist", true);
                    getApplicationContext().sendBroadcast(isPlaylistActionIntent);

                }

                if (playlistNameActionIntent != null) {

                    playlistNameActionIntent.putExtra("playlist_name", playList.get(getCurrentSongPosition()).getNameOfPlaylist());
                    getApplicationContext().sendBroadcast(playlistNameActionIntent);

                }

            }

            // The builder supplies only icon, title, priority and tap target; the custom views
            // assigned afterwards replace its standard content.
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_action_playback_play_circled_notification)
                    .setContentTitle(titleLineOne)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(mainActivityPendingIntent)
                    .build();

            // bigContentView exists from Jelly Bean on; the expanded layout repeats the titles and
            // adds the album as a third line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                try {
                    expandedNotification = new RemoteViews(getPackageName(), R.layout.notification_custom_expanded_layout);
                    notification.bigContentView = expandedNotification;
                    expandedNotification.setImageViewResource(R.id.image, R.drawable.watermark);
                    expandedNotification.setTextViewText(R.id.notification_expanded_base_line_one, TextUtils.removeProductionAndFeaturingText(titleLineOne));
                    expandedNotification.setTextViewText(R.id.notification_expanded_base_line_two, TextUtils.removeProductionAndFeaturingText(titleLineTwo));
                    expandedNotification.setTextViewText(R.id.notification_expanded_base_line_three, TextUtils.removeProductionAndFeaturingText(intentAlbumTitle));

                } catch (Exception ignored) {

                }
            }

            // The collapsed view is attached before the art messages are sent because the handler
            // checks both notification and nowPlayingContentView before loading into them.
            notification.contentView = nowPlayingContentView;

            if (playList != null) {
                if (playList.get(getCurrentSongPosition()).getType().equalsIgnoreCase("mixtape")) {

                    if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getImage()) && notification != null && nowPlayingContentView != null) {
                        if (mMixtapeKingMusicPlayerHandler != null) {
                            mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_NOTIFICATION_ART_NETWORK);
                        }
                    }
                } else if (playList.get(getCurrentSongPosition()).getType().equalsIgnoreCase("mixtape_downloads")) {

                    if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getImage()) && notification != null && nowPlayingContentView != null) {
                        if (mMixtapeKingMusicPlayerHandler != null) {
                            mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_NOTIFICATION_ART_LOCAL);
                        }
                    }
                }

            }

            // The four actions match the filter in registerGlobalBroadcasts. They all use request
            // code 0 but differ in action, so each gets its own PendingIntent.
            toggleIntent.setAction("com.mk.music.services.PlayerService.action.STICKY_TOGGLE");
            final PendingIntent togglePendingIntent = PendingIntent.getBroadcast(this, 0, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentView.setOnClickPendingIntent(R.id.notification_base_play_pause, togglePendingIntent);
            // Register listeners

            stopIntent.setAction("com.mk.music.services.PlayerService.action.STOP");
            final PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentView.setOnClickPendingIntent(R.id.notification_base_stop, stopPendingIntent);
            // Register listeners

            nextIntent.setAction("com.mk.music.services.PlayerService.action.NEXT");
            final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentView.setOnClickPendingIntent(R.id.notification_base_next, nextPendingIntent);
            // Register listeners

            previousIntent.setAction("com.mk.music.services.PlayerService.action.PREVIOUS");
            // Previous is wired only in the expanded layout; the collapsed layout gets toggle,
            // stop and next.
            final PendingIntent previousPendingIntent = PendingIntent.getBroadcast(this, 0, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (togglePendingIntent != null) {
                    expandedNotification.setOnClickPendingIntent(R.id.notification_expanded_base_play_pause, togglePendingIntent);
                }
                // Register listeners
                if (stopPendingIntent != null) {
                    expandedNotification.setOnClickPendingIntent(R.id.notification_expanded_base_stop, stopPendingIntent);
                }
                // Register listeners
                if (previousPendingIntent != null) {
                    expandedNotification.setOnClickPendingIntent(R.id.notification_expanded_base_previous, previousPendingIntent);
                }
                // Register listeners
                if (nextPendingIntent != null) {
                    expandedNotification.setOnClickPendingIntent(R.id.notification_expanded_base_next, nextPendingIntent);
                }
            }

            // Sets the play or pause image and notifies once before the service goes foreground.
            toggleNotificationPlayPause();

            if (mMixtapeKingMusicPlayerHandler != null) {

                // startForeground is queued on the background handler behind the art messages sent
                // above, which sit earlier in the same queue.
                mMixtapeKingMusicPlayerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startForeground(NOTIFICATION_ID, notification);
                    }
                });
            }

        }

    }

    /**
     * Update the state based on a change on the notification text.
     *
     * @param titleLineOne The first line of text.
     */
    @SuppressLint("NewApi")
    public void updateNowPlayingNotificationText(final String titleLineOne) {

        // Refreshes only the title line of the existing notification, the path doOnPlay takes
        // while the album stays the same. If the manager rejects the notification, the whole
        // notification is rebuilt from the current entry.
        if (notification != null) {
            if (nowPlayingContentView == null) {
                nowPlayingContentView = new RemoteViews(getPackageName(), R.layout.notification_custom_layout);
            }
            notification.contentView = nowPlayingContentView;
            nowPlayingContentView.setTextViewText(R.id.notification_base_line_one, TextUtils.removeProductionAndFeaturingText(titleLineOne));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                if (expandedNotification == null) {
                    expandedNotification = new RemoteViews(getPackageName(), R.layout.notification_custom_expanded_layout);
                }
                notification.bigContentView = expandedNotification;
                expandedNotification.setTextViewText(R.id.notification_expanded_base_line_one, TextUtils.removeProductionAndFeaturingText(titleLineOne));
            }

            toggleNotificationPlayPause();
            try {
                mNowPlayingNotificationManager.notify(NOTIFICATION_ID, notification);
            } catch (Exception e) {

                setUpAsForeground(playList.get(getCurrentSongPosition()).getTitle(),
                        playList.get(getCurrentSongPosition()).getAlbumArtist(),
                        playList.get(getCurrentSongPosition()).getAlbumTitle());

            }
        }
    }

    @SuppressLint("NewApi")
    private void toggleNotificationPlayPause() {

        // Makes sure both layouts exist, sets the play or pause image and notifies. The image is
        // changed on the main thread, so from other threads it is posted there after any not yet
        // run copy is removed; in that case it lands after the notify below and shows with the
        // next notify.
        if (notification != null) {

            if (nowPlayingContentView == null) {
                nowPlayingContentView = new RemoteViews(getPackageName(), R.layout.notification_custom_layout);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                try {
                    if (expandedNotification == null) {
                        expandedNotification = new RemoteViews(getPackageName(), R.layout.notification_custom_expanded_layout);
                    }
                } catch (Exception ignored) {

                }
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                setPlayPauseNotificationImage();
            } else {
                mUiHandler.removeCallbacks(setPlayPauseNotificationImageRunnable);
                mUiHandler.post(setPlayPauseNotificationImageRunnable);
            }

            try {
                mNowPlayingNotificationManager.notify(NOTIFICATION_ID, notification);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * A single runnable instance so removeCallbacks can find and drop a copy that has not run yet.
     */
    private Runnable setPlayPauseNotificationImageRunnable = new Runnable() {

        @Override
        public void run() {

            setPlayPauseNotificationImage();

        }
    };

    private void setPlayPauseNotificationImage() {

        // Shows the play image only when the local player is not playing and the cast is not
        // paused; every other state, a paused cast included, takes the pause branch. The status
        // bar icon follows the same choice.
        if (notification != null && mNowPlayingNotificationManager != null) {
            if (!isPlaying() && !mIsCastPaused) {
                nowPlayingContentView.setImageViewResource(R.id.notification_base_play_pause, R.drawable.ic_action_playback_play);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    try {
                        expandedNotification.setImageViewResource(R.id.notification_expanded_base_play_pause, R.drawable.ic_action_playback_play);
                    } catch (Exception ignored) {

                    }
                }
                try {
                    notification.icon = R.drawable.ic_action_playback_play_circled_notification;
                } catch (Exception ignored) {

                }

            } else {
                nowPlayingContentView.setImageViewResource(R.id.notification_base_play_pause, R.drawable.ic_action_playback_pause);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    try {
                        expandedNotification.setImageViewResource(R.id.notification_expanded_base_play_pause, R.drawable.ic_action_playback_pause);
                    } catch (Exception ignored) {

                    }
                }
                try {
                    notification.icon = R.drawable.ic_action_playback_pause_circled_notification;
                } catch (Exception ignored) {

                }

            }

            notification.contentView = nowPlayingContentView;


        }

    }

    public boolean isPlaylist() {
        // True when the current entry has a non-empty playlist name other than error, ignoring
        // case. Example: Road Trip gives true, ERROR or an empty name gives false. playList must
        // be non-null and non-empty.
        return !android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition())
                .getNameOfPlaylist()) ? !playList.get(getCurrentSongPosition()).getNameOfPlaylist().equalsIgnoreCase("error") : false;
    }

    /*
     * Releases the current media player and returns a new one; the field is left null
     */
    private MediaPlayer createNewMediaPlayer() {

        // Resets and releases the current player and clears the field before building a new one,
        // so callers must store the returned player themselves.
        if (mp != null) {

            try {
                mp.reset();

            } catch (Exception ignored) {

            }

            try {
                mp.release();
            } catch (Exception ignored) {

            }

            mp = null;
        }

        MediaPlayer player = new MediaPlayer();
        // Each player gets its own audio session, so the effects are rebuilt on it before
        // playback.
        createAudioFx(player.getAudioSessionId());

        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setScreenOnWhilePlaying(false);
        // The stream type is set before any data source is prepared; all four listeners route back
        // into this service.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        return player;

    }

    /*
     * Puts the equalizer, bass boost and virtualizer on the player's audio session, with the saved settings
     */
    private void createAudioFx(final int audioSessionId) {
        // Releases the previous effects, then attaches an equalizer and, where App reports
        // support, bass boost and virtualizer to the given session, each with its saved level and
        // enabled flag. An exception is sent to CrashReporting and ends the setup at that step.
        try {
            if (mEqualizer != null) {
                mEqualizer.release();
            }
            if (mBassBoost != null) {
                mBassBoost.release();
            }
            if (mVirtualizer != null) {
                mVirtualizer.release();
            }
            mEqualizer = new Equalizer(0, audioSessionId);
            // Bands are restored by index; a 5-band equalizer reads the saved levels stored under
            // keys 0 to 4.
            for (short band = 0; band < mEqualizer.getNumberOfBands(); band++) {
                mEqualizer.setBandLevel(band, (short) App.getCustomEqLevel(String.valueOf(band)));
            }
            mEqualizer.setEnabled(App.isEqEnabled());
            mBassBoost = App.checkAudioFxFeature(App.BASSBOOST) ? new BassBoost(0, audioSessionId) : null;
            if (mBassBoost != null) {
                mBassBoost.setStrength((short) App.getBassBoostLevel());
                mBassBoost.setEnabled(App.isBassBoostEnabled());
            }
            mVirtualizer = App.checkAudioFxFeature(App.VIRTUALIZER) ? new Virtualizer(0, audioSessionId) : null;
            if (mVirtualizer != null) {
                mVirtualizer.setStrength((short) App.getVirtualizerLevel());
                mVirtualizer.setEnabled(App.isVirtualizerEnabled());
            }
        } catch (Exception e) {
            CrashReporting.crashReport(e);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Recovers from a player error by retrying the same entry with rewritten links. The failed
        // player is replaced first, then errorCount, tracking consecutive failures for one title,
        // chooses the rewrite. Nothing happens without a non-empty playlist.
        if (playList != null && getCurrentPlaylistSize() > 0) {

            this.mp = createNewMediaPlayer();

            if (!android.text.TextUtils.isEmpty(songErrorTitle) && !android.text.TextUtils.isEmpty(getCurrentSongTitle())) {
                // Titles are compared with ==, so the count grows only when both calls return the
                // same String object; otherwise it restarts at 1.
                if (songErrorTitle == getCurrentSongTitle()) {
                    errorCount++;
                } else {
                    errorCount = 1;
                }
            } else {
                errorCount = 1;
            }

            songErrorTitle = getCurrentSongTitle();

            // A server-died error is not retried; it skips ahead when continuation is enabled and
            // no cast is running.
            if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {

                if (mContinuePlaybackOnError && !mIsCasting) {
                    playNext();
                }

            } else {

                // For this error code the stored link is tried again unchanged, and the switch
                // below still runs and starts a rewritten link as well.
                if (what == -38) {
                    startAudio(playList.get(getCurrentSongPosition()).getLink(), getCurrentSongPosition());
                }

                switch (errorCount) {

                    case 1:
                        try {
                            startAudio(playList.get(getCurrentSongPosition()).getLink().replace("/download/", "/play/"), getCurrentSongPosition());
                        } catch (Exception e) {
                            if (mContinuePlaybackOnError && !mIsCasting) {
                                playNext();
                            }
                        }

                        break;
                    case 2:
                        try {
                            startAudio(playList.get(getCurrentSongPosition()).getLink().replace("http://mobile", "http://www"), getCurrentSongPosition());
                        } catch (Exception e) {
                            if (mContinuePlaybackOnError && !mIsCasting) {
                                playNext();
                            }
                        }

                        break;
                    case 3:
                        try {
                            startAudio(playList.get(getCurrentSongPosition()).getLink().replace("/play/", "/download/"), getCurrentSongPosition());
                        } catch (Exception e) {
                            if (mContinuePlaybackOnError && !mIsCasting) {
                                playNext();
                            }
                        }

                        break;
                    case 4:
                        if (mContinuePlaybackOnError && !mIsCasting) {
                            playNext();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        //return true so onCompletion doesn't get called.
        return true;
    }

    public boolean getShuffleState() {
        return mShuffle;
    }

    public void shuffle(boolean isChecked) {
        // Turning shuffle on also turns repeat off; turning it off leaves repeat as it is.
        if (isChecked) {
            setShuffleState(true);
            setRepeatState(false);
        } else {
            setShuffleState(false);
        }
    }

    public void setShuffleState(boolean state) {
        // Ignored until a playlist exists. Enabling clears repeat and the played history and
        // notifies listeners; setRepeatState(false) does not call back here, so the two setters
        // cannot recurse.
        if (playList != null) {
            mShuffle = state;
            if (state) {
                setRepeatState(!state);
                alreadyPlayed.clear();
                if (mMixtapeKingMusicPlayerHandler != null) {
                    mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_SHUFFLE);
                }
            }
        }
    }

    public boolean getRepeatState() {
        return mRepeat;
    }

    public void repeat(boolean isChecked) {
        // Mirror of shuffle: turning repeat on turns shuffle off.
        if (isChecked) {
            setRepeatState(true);
            setShuffleState(false);
        } else {
            setRepeatState(false);
        }
    }

    public void setRepeatState(boolean state) {
        // Ignored until a playlist exists. With repeat on, playNext starts the same position again
        // instead of advancing.
        if (playList != null) {
            mRepeat = state;
            if (state) {
                setShuffleState(!state);
                if (mMixtapeKingMusicPlayerHandler != null) {
                    mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_REPEAT);
                }
            }
        }
    }

    public void incrementSongPosition() {

        // Advances with wrap-around. Example: with 5 entries, position 4 becomes 0. playList must
        // not be null.
        if (getCurrentSongPosition() + 1 >= playList.size()) {
            mSongPosition = 0;
        } else {
            mSongPosition = getCurrentSongPosition() + 1;
        }
        setCurrentSongPosition(mSongPosition);
    }

    public void decrementSongPosition() {
        // Steps back with wrap-around. Example: with 5 entries, position 0 becomes 4.
        if (getCurrentSongPosition() - 1 < 0) {
            mSongPosition = playList.size() - 1;
        } else {
            mSongPosition = getCurrentSongPosition() - 1;
        }
        setCurrentSongPosition(mSongPosition);
    }

    public void setCurrentSongPosition(int pos) {
        // Stores the index without a range check; getCurrentSongPosition resets an index at or
        // past the end to 0 when it is next read, so 7 on a 5-entry list reads back as 0.
        mSongPosition = pos;
    }

    public int getCurrentSongPosition() {

        // Returns 0 while there is no playlist, and resets the stored index to 0 when the list is
        // empty or the index is at or past its end.
        int songPosition = 0;

        try {

            if (playList != null) {

                if (getCurrentPlaylistSize() > 0) {

                    if (mSongPosition >= getCurrentPlaylistSize()) {
                        mSongPosition = 0;
                    }

                    songPosition = mSongPosition;

                } else {
                    mSongPosition = 0;
                }
            }

        } catch (Exception ignored) {

        }

        return songPosition;

    }

    public void playAudio(final String link, final int position) {

        // While casting, the link is ignored and the receiver plays the entry at this position
        // from CastPlayback's list. Locally, a new player prepares the link asynchronously and
        // onPrepared starts it; a null link or a failing setDataSource starts nothing.
        setCurrentSongPosition(position);

        if (mIsCasting) {

            castPlay(mCastPlayback);

        } else {

            if (mp != null) {

                try {
                    if (mp != null && link != null) {
                        // createNewMediaPlayer releases the old player, so the previous track ends
                        // here even without a stop call.
                        mp = createNewMediaPlayer();
                        mp.setDataSource(link);
                        mp.prepareAsync();
                        mContinuePlaybackOnError = true;
                    }
                } catch (Exception ignored) {

                }

            } else {
                mp = createNewMediaPlayer();

                try {
                    if (mp != null && link != null) {
                        mp.setDataSource(link);
                        mp.prepareAsync();
                        mContinuePlaybackOnError = true;
                    }
                } catch (Exception ignored) {

                }
            }
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {

        // start leads to play, which starts the player and runs the play bookkeeping in doOnPlay.
        start();
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {

        doOnCompletion();

    }

    private void doOnCompletion() {
        // Shared end-of-track path for local and cast playback: drops the Wi-Fi lock and the
        // progress loop, tells listeners about completion only for local playback, then advances
        // through playNext, which follows shuffle and repeat.
        releaseWifiLock();
        if (mMixtapeKingMusicPlayerHandler != null) {
            mMixtapeKingMusicPlayerHandler.removeCallbacks(audioProgressRunnable);
        }
        try {
            if (mMixtapeKingMusicPlayerHandler != null && !mIsCasting) {
                mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_COMPLETION);
            }
        } catch (Exception ignored) {

        }
        playNext();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mp != null ? mp.getAudioSessionId() : 0;
    }

    @Override
    public int getBufferPercentage() {
        // Reports the last buffering percentage only while playing with a known duration;
        // otherwise 0.
        int percentage = 0;
        if (mp != null) {

            try {
                if (isPlaying() && getDuration() > 0) {
                    percentage = buffered;
                }
            } catch (Exception ignored) {

            }

        }
        return percentage;
    }

    /**
     * Last position sampled while playing, locally or on the receiver; it is the resume point when
     * playback moves between local and cast, and next, previous and a fresh cast start reset it to
     * 0.
     */
    private static int mResumedStreamPosition;

    @Override
    public int getCurrentPosition() {
        // Returns 0 whenever the local player is not playing, paused included. Example: paused at
        // 30 s this returns 0, while getPausedPosition still holds 30000.
        int currentStreamPosition;

        if (mIsCasting) {

            currentStreamPosition = mCastPlayback.getCurrentStreamPosition();
            mResumedStreamPosition = currentStreamPosition;

        } else {

            if (mp != null) {

                try {
                    if (isPlaying()) {
                        currentStreamPosition = mp.getCurrentPosition();
                        mResumedStreamPosition = currentStreamPosition;
                    } else {
                        currentStreamPosition = 0;
                    }
                } catch (Exception e) {
                    currentStreamPosition = 0;
                }

            } else {
                currentStreamPosition = 0;
            }
        }
        return currentStreamPosition;

    }

    /**
     * Duration last read from the local player or the receiver.
     */
    private int mDuration;

    @Override
    public int getDuration() {
        // Returns 0 for local playback unless the player is playing; while casting the receiver's
        // duration is used.
        int durration = 0;
        try {

            if (mIsCasting) {

                if (mDuration != mCastPlayback.getDuration()) {
                    mDuration = mCastPlayback.getDuration();
                    durration = mDuration;
                } else {
                    durration = mDuration;
                }

            } else {

                if (mp != null && isPlaying()) {
                    if (mDuration != mp.getDuration()) {
                        mDuration = mp.getDuration();
                        durration = mDuration;
                    } else {
                        durration = mDuration;
                    }
                }
            }

        } catch (Exception ignored) {

        }
        return durration;

    }

    @Override
    public boolean isPlaying() {
        // While casting this is the flag from the last cast status change, not the local player's
        // state.
        boolean isPlaying = false;
        if (mIsCasting) {
            isPlaying = mIsCastPlaying;
        } else {

            if (mp != null) {
                try {
                    isPlaying = mp.isPlaying();
                } catch (Exception ignored) {

                }

            }
        }

        return isPlaying;
    }

    public boolean isLooping() {
        boolean isLooping = false;
        try {
            if (mp != null) {
                isLooping = mp.isLooping();
            }
        } catch (Exception ignored) {

        }

        return isLooping;
    }

    public boolean isPaused() {

        return mIsCasting ? mIsCastPaused : isPaused;

    }

    @Override
    public void pause() {

        // On the main thread the pause is posted to the background handler; from any other thread,
        // binder and AsyncTask threads included, it runs right away on that thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mMixtapeKingMusicPlayerHandler != null) {
                mMixtapeKingMusicPlayerHandler.removeCallbacksAndMessages(audioPauseRunnable);
                mMixtapeKingMusicPlayerHandler.post(audioPauseRunnable);
            }
        } else {
            pauseOnBackgroundThread();
        }

    }

    private void doOnPause() {

        // Clearing continuation keeps an error that arrives after a pause from skipping to the
        // next entry.
        mContinuePlaybackOnError = false;

        if (mMixtapeKingMusicPlayerHandler != null) {
            mMixtapeKingMusicPlayerHandler.removeCallbacks(audioProgressRunnable);
        }

        try {
            if (mMixtapeKingMusicPlayerHandler != null) {
                mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_PAUSE);
            }
        } catch (Exception ignored) {

        }

        toggleNotificationPlayPause();
        metaChanged();

    }

    private Runnable audioPauseRunnable = new Runnable() {

        @Override
        public void run() {

            pauseOnBackgroundThread();
        }
    };


    private void pauseOnBackgroundThread() {
        // The flags are set before the player is touched, so isPaused already reads true while the
        // pause runs. The local player is paused only when it is playing and not loading, and its
        // position and duration are saved first.
        releaseWifiLock();
        if (mIsCasting) {
            mIsCastPaused = true;
        } else {
            isPaused = true;
        }

        if (mRemoteControlClient != null) {
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }

        if (mIsCasting) {

            castPause(mCastPlayback);

        } else {
            try {
                if (isPlaying() && !isLoading()) {
                    if (mp != null) {
                        songPausedAtPosition = mp.getCurrentPosition();
                        songPausedAtDurration = mp.getDuration();
                        mp.pause();
                        mPausedFromFocusLoss = false;
                    }
                }
            } catch (Exception ignored) {

            }
        }

        doOnPause();

    }

    public int getPausedPosition() {

        return songPausedAtPosition;

    }

    public int getPausedDurration() {

        return songPausedAtDurration;

    }

    public void play() {

        // Same thread split as pause, but doOnPlay runs on the caller's thread right after the
        // post, so listeners and the notification can be updated before the posted start has run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mMixtapeKingMusicPlayerHandler != null) {
                mMixtapeKingMusicPlayerHandler.removeCallbacksAndMessages(audioPlayRunnable);
                mMixtapeKingMusicPlayerHandler.post(audioPlayRunnable);
            }
        } else {
            playOnBackgroundThread();
        }

        doOnPlay();
    }

    private Runnable audioPlayRunnable = new Runnable() {

        @Override
        public void run() {

            playOnBackgroundThread();
        }
    };

    private void playOnBackgroundThread() {

        // Starts local playback only once audio focus is granted; otherwise nothing starts.
        // requestFocus creates a player if there is none.
        if (mIsCasting) {
            mIsCastPaused = false;
        } else {
            isPaused = false;
        }

        if (mRemoteControlClient != null) {
            mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }

        try {

            if (mIsCasting) {

                castPlay(mCastPlayback);

            } else {

                if (requestFocus()) {

                    if (mp != null) {
                        // After a return from cast the player seeks to the last sampled position
                        // before starting.
                        if (mIsResumedFromCast) {
                            mp.seekTo(mResumedStreamPosition);
                        }
                        mp.start();
                        mPausedFromFocusLoss = false;
                        // The Wi-Fi lock is taken for every entry type except mixtape_downloads.
                        if (playList != null && playList.get(getCurrentSongPosition()).getType() != null && !playList.get(getCurrentSongPosition()).getType().equalsIgnoreCase("mixtape_downloads")) {
                            aquireWifiLock();
                        }
                    }

                    mPausedFromCall = false;

                }

            }

        } catch (Exception ignored) {

        }
    }

    private void doOnPlay() {

        // Marks loading done, asks for focus again, re-enables continuation on error, notifies
        // listeners and restarts the progress loop one interval later.
        setLoadingStatus(false);

        if (mAudioManager != null) {
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }


        mContinuePlaybackOnError = true;

        try {
            if (mMixtapeKingMusicPlayerHandler != null) {
                mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_PLAY);
            }
        } catch (Exception ignored) {

        }

        try {
            if (mMixtapeKingMusicPlayerHandler != null) {
                mMixtapeKingMusicPlayerHandler.removeCallbacks(audioProgressRunnable);
                mMixtapeKingMusicPlayerHandler.postDelayed(audioProgressRunnable, PROGRESS_UPDATE_INTERVAL);
            }
        } catch (Exception ignored) {

        }

        try {
            toggleNotificationPlayPause();
        } catch (Exception ignored) {

        }

        try {
            metaChanged();
        } catch (Exception ignored) {

        }

        if (playList != null && getCurrentPlaylistSize() > 0) {

            if (playList.size() >= getCurrentSongPosition()) {

                // The full notification is rebuilt only when the album changes. Example: the first
                // play after the service starts compares with the sentinel none and rebuilds; the
                // next track of the same album only updates the title line.
                if (!mCurrentAlbumTitle.equalsIgnoreCase(playList.get(getCurrentSongPosition()).getAlbumTitle())) {
                    mCurrentAlbumTitle = playList.get(getCurrentSongPosition()).getAlbumTitle();
                    setUpAsForeground(
                            playList.get(getCurrentSongPosition()).getTitle(),
                            playList.get(getCurrentSongPosition()).getAlbumArtist(),
                            playList.get(getCurrentSongPosition()).getAlbumTitle());

                } else {
                    updateNowPlayingNotificationText(playList.get(getCurrentSongPosition()).getTitle());

                }
            }else{
                showSuperToastMessage(getResources().getString(R.string.error));
            }

            if (mRemoteControlClient != null) {
                if (playList != null && getCurrentPlaylistSize() > 0) {
                    if (playList.size() >= getCurrentSongPosition()) {
                        if (playList.get(getCurrentSongPosition()).getAlbumTitle() != null) {
                            if (!mCurrentAlbumTitle.equalsIgnoreCase(playList.get(getCurrentSongPosition()).getAlbumTitle())) {
                                if (lockscreenBitmap != null) {
                                    try {
                                        if (!lockscreenBitmap.isRecycled()) {
                                            mRemoteControlClient.editMetadata(false)
                                                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, lockscreenBitmap)
                                                    .apply();
                                        }
                                    } catch (OutOfMemoryError error) {
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }
                    }
                }

                // The lockscreen title and album are refreshed on each play, with bracketed parts
                // of the title removed.
                if (mMixtapeKingMusicPlayerHandler != null) {
                    mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_EDIT_LOCKSCREEN);
                }
                metaChanged();

            }
        }
        setLoadingStatus(false);
    }

    public void playNext() {
        // From the main thread the advance is posted and the loading state announced at once; from
        // other threads it runs right there, link resolution and its network requests included.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mMixtapeKingMusicPlayerHandler != null) {
                mMixtapeKingMusicPlayerHandler.removeCallbacksAndMessages(audioPlayNextRunnable);
                mMixtapeKingMusicPlayerHandler.post(audioPlayNextRunnable);
                setLoadingStatus(true);
                mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_LOADING);
            }
        } else {
            playNextOnBackgroundThread();
        }

    }

    private Runnable audioPlayNextRunnable = new Runnable() {

        @Override
        public void run() {

            playNextOnBackgroundThread();
        }
    };


    private void playNextOnBackgroundThread() {
        // Chooses the next position by mode and resolves it. Neither mode: advance with
        // wrap-around. Shuffle: record the current position, empty the history when its size
        // reaches the list size, draw a random index, draw once more if that index was already
        // played, then record it. Repeat: the same position again.
        if (mMixtapeKingMusicPlayerHandler != null) {
            setLoadingStatus(true);
            mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_LOADING);
        }
        // Resets the resume point so the next track starts from its beginning.
        mResumedStreamPosition = 0;
        try {
            if (isPlaying()) {
                stop();
            }
        } catch (Exception ignored) {

        }
        if (playList != null && getCurrentPlaylistSize() > 0) {

            if (!getShuffleState() && !getRepeatState()) {
                incrementSongPosition();
                getAudioLink(getCurrentSongPosition());
            } else {
                if (getShuffleState() && !getRepeatState()) {
                    alreadyPlayed.add(getCurrentSongPosition());
                    // The check counts history entries, duplicates included, not distinct
                    // positions.
                    if (alreadyPlayed.size() == getCurrentPlaylistSize()) {
                        alreadyPlayed.clear();
                    }
                    mRandomSong = MiscUtils.randomGenerator(0, getCurrentPlaylistSize());
                    // Only one redraw is made. Example: 4 entries and history [0, 2, 1]; a draw of
                    // 2 is drawn again once and the second result is used whatever it is.
                    if (alreadyPlayed.contains(mRandomSong)) {
                        mRandomSong = MiscUtils.randomGenerator(0, getCurrentPlaylistSize());
                    }
                    alreadyPlayed.add(mRandomSong);
                    setCurrentSongPosition(mRandomSong);

                    getAudioLink(getCurrentSongPosition());

                } else {
                    if (getRepeatState() && !getShuffleState()) {
                        getAudioLink(getCurrentSongPosition());
                    }
                }
            }
        }
    }

    public void playPrevious() {

        // Same thread split as playNext.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (mMixtapeKingMusicPlayerHandler != null) {
                mMixtapeKingMusicPlayerHandler.removeCallbacksAndMessages(audioPlayPreviousRunnable);
                mMixtapeKingMusicPlayerHandler.post(audioPlayPreviousRunnable);
                setLoadingStatus(true);
                mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_LOADING);
            }
        } else {
            playPreviousOnBackgroundThread();
        }

    }

    private Runnable audioPlayPreviousRunnable = new Runnable() {

        @Override
        public void run() {

            playPreviousOnBackgroundThread();
        }
    };

    private void playPreviousOnBackgroundThread() {
        // Goes to the previous entry near the start of a track and restarts the current one
        // otherwise.
        if (mMixtapeKingMusicPlayerHandler != null) {
            setLoadingStatus(true);
            mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_LOADING);
        }

        // Read before stop, since the position reads 0 once the player is no longer playing.
        final int playedPosition = getCurrentPosition();
        mResumedStreamPosition = 0;
        try {
            if (isPlaying()) {
                stop();
            }
        } catch (Exception ignored) {

        }

        if (playList != null && getCurrentPlaylistSize() > 0) {
            // The test uses whole seconds: 4999 ms gives 4 and goes back, 5000 ms gives 5 and
            // restarts. A paused track reads position 0, so previous then goes back one entry.
            try {
                // within the first five seconds go to the previous song, otherwise restart the current one
                if (playedPosition / 1000 < 5) {

                    decrementSongPosition();

                    getAudioLink(getCurrentSongPosition());

                } else {
                    getAudioLink(getCurrentSongPosition());
                }
            } catch (Exception ignored) {

            }
        }

    }

    public void stop() {

        // Stops only the local player, and only when it is playing; a cast session keeps running.
        // Listeners, the notification image and the metachanged broadcast are updated either way.
        if (!mIsCasting && mp != null) {
            try {
                if (isPlaying()) {
                    mp.stop();
                }
            } catch (Exception ignored) {

            }
        }

        try {
            if (mMixtapeKingMusicPlayerHandler != null) {
                mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_STOP);
            }
        } catch (Exception ignored) {

        }

        toggleNotificationPlayPause();
        metaChanged();

    }


    @Override
    public void seekTo(final int msec) {

        // While casting the seek goes to the receiver for the current entry; locally the player
        // seeks directly.
        if (mIsCasting) {

            castSeekTo(mCastPlayback, msec);

        } else {

            if (mp != null) {
                try {
                    mp.seekTo(msec);
                } catch (Exception ignored) {

                }
            }
        }
    }


    @SuppressLint("NewApi")
    @Override
    public void start() {

        // MediaPlayerControl entry point; it does nothing until a local player exists, even when
        // casting.
        if (mp != null) {
            play();
        }

    }

    /**
     * Last percentage from onBufferingUpdate; ServiceStub.getBuffered returns it raw, unlike
     * getBufferPercentage.
     */
    private int buffered;

    @Override
    public void onBufferingUpdate(final MediaPlayer mp, final int bufferPercent) {

        buffered = bufferPercent;
    }

    public void setLoadingStatus(final boolean isLoading) {
        mLoading = isLoading;
    }

    public boolean isLoading() {
        return mLoading;
    }

    public int getCurrentPlaylistSize() {

        int playListSize = 0;

        try {
            if (playList != null) {
                playListSize = playList.size();
            }
        } catch (Exception ignored) {

        }

        return playListSize;

    }

    public String getStatusText() {
        String message;
        // Playing takes priority over paused; paused uses the local flag even while casting, and
        // no player means stopped.
        if (mp != null) {
            try {
                message = isPlaying() ? getResources()
                        .getString(R.string.playing) : isPaused ? getResources()
                        .getString(R.string.paused) : getResources().getString(R.string.stopped);
            } catch (Exception e) {
                message = getResources().getString(R.string.stopped);
            }
        } else {
            message = getResources().getString(R.string.stopped);
        }

        return message;
    }

    public String getCurrentPlaylistName() {

        // Returns null, not an empty string, when there is no list or the entry has no playlist
        // name.
        String playlistName = null;

        try {
            if (playList != null && playList.size() > 0 && getCurrentPlaylistSize() > 0) {

                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getNameOfPlaylist())) {
                    playlistName = playList.get(getCurrentSongPosition()).getNameOfPlaylist();
                }
            }
        } catch (Exception ignored) {

        }

        return playlistName;

    }

    public String getCurrentSongTitle() {
        // Like the other current-entry getters up to getCurrentFileLocation, falls back to an
        // empty string when there is no list, the field is empty or the lookup throws.
        String songTitle = "";

        try {
            if (playList != null && playList.size() > 0 && getCurrentPlaylistSize() > 0) {
                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getTitle())) {
                    songTitle = playList.get(getCurrentSongPosition()).getTitle();
                }
            }
        } catch (Exception ignored) {

        }

        return songTitle;

    }

    public String getCurrentArtistName() {
        String artistName = "";

        try {
            if (playList != null && playList.size() > 0 && getCurrentPlaylistSize() > 0) {
                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getArtist())) {
                    artistName = playList.get(getCurrentSongPosition()).getArtist();
                }
            }
        } catch (Exception ignored) {

        }

        return artistName;

    }

    public String getCurrentDj() {
        String dj = "";

        try {
            if (playList != null && playList.size() > 0 && getCurrentPlaylistSize() > 0) {
                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getDj())) {
                    dj = playList.get(getCurrentSongPosition()).getDj();
                }
            }
        } catch (Exception ignored) {

        }

        return dj;

    }

    public String getCurrentFileLocation() {
        String fileLocation = "";
        try {
            if (playList != null && playList.size() > 0 && getCurrentPlaylistSize() > 0) {
                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getLocation())) {
                    fileLocation = playList.get(getCurrentSongPosition()).getLocation();
                }
            }
        } catch (Exception ignored) {

        }

        return fileLocation;

    }

    public String getCurrentSongLink() {
        // This getter and the share link, album art and album title getters below fall back to the
        // app name string rather than an empty value.
        String currentLink;
        try {
            if (playList != null && playList.size() > 0 && getCurrentPlaylistSize() > 0) {

                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getLink())) {
                    currentLink = playList.get(getCurrentSongPosition()).getLink();
                } else {
                    currentLink = getResources().getString(R.string.app_name);
                }
            } else {
                currentLink = getResources().getString(R.string.app_name);
            }
        } catch (Exception e) {
            currentLink = getResources().getString(R.string.app_name);
        }
        return currentLink;
    }

    public String getCurrentShareLink() {
        String link;
        try {
            if (playList != null && playList.size() > 0 && getCurrentPlaylistSize() > 0) {

                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getShareLink())) {
                    link = playList.get(getCurrentSongPosition()).getShareLink();
                } else {
                    link = getResources().getString(R.string.app_name);
                }
            } else {
                link = getResources().getString(R.string.app_name);
            }
        } catch (Exception e) {
            link = getResources().getString(R.string.app_name);
        }
        return link;
    }

    public String getCurrentAlbumArtLink() {

        String albumArtLink;

        try {
            if (playList != null && playList.size() > 0 && getCurrentPlaylistSize() > 0) {
                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getImage())) {
                    albumArtLink = playList.get(getCurrentSongPosition()).getImage();
                } else if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getImage())) {
                    albumArtLink = playList.get(getCurrentSongPosition()).getImage();
                } else if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getImage())) {
                    albumArtLink = playList.get(getCurrentSongPosition()).getImage();
                } else {
                    albumArtLink = getResources().getString(R.string.app_name);
                }
            } else {
                albumArtLink = getResources().getString(R.string.app_name);
            }
        } catch (Exception e) {
            albumArtLink = getResources().getString(R.string.app_name);
        }
        return albumArtLink;
    }

    public String getCurrentAlbumTitle() {

        String albumTitle;

        try {
            if (playList != null && getCurrentPlaylistSize() > 0) {
                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getAlbumTitle())) {
                    albumTitle = playList.get(getCurrentSongPosition()).getAlbumTitle();
                } else {
                    albumTitle = getResources().getString(R.string.app_name);
                }
            } else {
                albumTitle = getResources().getString(R.string.app_name);
            }
        } catch (Exception e) {
            albumTitle = getResources().getString(R.string.app_name);
        }
        return albumTitle;
    }

    public String getThumbnailFromNetwork() {
        // The placeholder --/-- is returned when there is no image URL.
        String thumbnailUrl = "--/--";
        try {
            if (playList != null && getCurrentPlaylistSize() > 0) {
                if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getImage())) {
                    thumbnailUrl = playList.get(getCurrentSongPosition()).getImage();
                }
            }
        } catch (Exception ignored) {

        }

        return thumbnailUrl;
    }

    public int getThumbnailFromResources() {

        return R.drawable.ic_launcher;
    }

    public String getSongLink() {
        // Only a null link is replaced by --/--; an empty link is returned unchanged.
        String link = "--/--";
        try {
            if (playList != null && getCurrentPlaylistSize() > 0) {
                if (playList.get(getCurrentSongPosition()).getLink() != null) {
                    link = playList.get(getCurrentSongPosition()).getLink();
                }
            }
        } catch (Exception ignored) {

        }

        return link;
    }

    public void setShareLink() {

        // Keeps the previous share link when the entry has none or the list is empty; only a
        // missing list clears it.
        if (playList != null) {
            if (getCurrentPlaylistSize() > 0) {
                if (playList.get(getCurrentSongPosition()).getShareLink() != null) {
                    mShareLink = playList.get(getCurrentSongPosition()).getShareLink();
                }
            }
        } else {
            mShareLink = "";
        }
    }

    public void setShareLink(String link) {

        mShareLink = link;

    }

    public String getShareLink() {

        return mShareLink;
    }

    public void startAudio(String link, final int position) {

        // Used by getAudioLink and by onError retries. An empty link skips to the next entry; a
        // null link throws. Otherwise anything playing is stopped and playAudio takes over.
        setCurrentSongPosition(position);

        if (!link.isEmpty()) {
            if (mp != null) {
                try {
                    if (isPlaying()) {
                        stop();
                    }
                } catch (Exception ignored) {

                }

            }
            if (getCurrentPlaylistSize() > 0) {
                playAudio(link, getCurrentSongPosition());
            }
        } else {
            playNext();
        }


    }

    public void getAudioLink(final int position) {

        // Resolves the entry at position and starts it. Network links need a connection and type
        // mixtape and go through getValidOnlineAudioSource, which can block on network requests;
        // its callers reach it from the background handler or worker threads. Local links start
        // only for type mixtape_downloads, and any other combination starts nothing. Failures are
        // reported and shown as an error toast.
        try {

            setCurrentSongPosition(position);

            if (playList != null && getCurrentPlaylistSize() > 0 &&
                    getCurrentSongPosition() < playList.size()) {
                if (playList.get(getCurrentSongPosition()).getLink() != null) {

                    if (NetworkUtils.isNetworkSource(playList.get(getCurrentSongPosition()).getLink())) {

                        // mPlaylistType is set for every resolved entry, so a list mixing local
                        // and network links switches mode as it plays.
                        mPlaylistType = PlaylistType.NETWORK;
                        setShareLink();

                        if (isOnline()) {

                            if (playList.get(getCurrentSongPosition()).getType().equalsIgnoreCase("mixtape")) {

                                startAudio(getValidOnlineAudioSource(playList.get(getCurrentSongPosition()).getLink()), getCurrentSongPosition());

                            }

                        }

                    } else {

                        mPlaylistType = PlaylistType.LOCAL;
                        if (playList.get(getCurrentSongPosition()).getType().equalsIgnoreCase("mixtape_downloads")) {

                            startAudio(playList.get(getCurrentSongPosition()).getLink(), getCurrentSongPosition());

                        }

                    }

                }
            }

        } catch (Exception e) {

            CrashReporting.crashReport(e);

            showSuperToastMessage(getResources().getString(R.string.error));

        }


    }

    private String getValidOnlineAudioSource(String link) {

        String url;

        if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getM3u8Url())) {

            url = playList.get(getCurrentSongPosition()).getM3u8Url().replace("https", "http");

        } else {

            String m3u8Stream = getM3u8Stream();

            if (!android.text.TextUtils.isEmpty(m3u8Stream)) {

                playList.get(getCurrentSongPosition()).setM3u8Url(m3u8Stream.replace("https", "http"));

                url = m3u8Stream.replace("https", "http");

            } else {

                url = checkRedirect(link).replace("https", "http");

            }
        }

        return url;


    }

    private String getM3u8Stream() {

        // Searches by the title with production and featuring text removed and takes the first
        // result whose album_id equals the entry's LmMixtapeId, ignoring case. Returns an empty
        // string when nothing matches or anything throws, which sends the caller to the redirect
        // path.
        String stream = "";

        try {

            M3U8Stream m3U8Stream = mMixtapeService.getM3u8Stream(TextUtils.removeProductionAndFeaturingText(playList.get(getCurrentSongPosition()).getTitle()));

            List<M3U8Stream.TrackResults> trackResults = m3U8Stream.trackResults;

            if (trackResults != null && trackResults.size() > 0) {

                for (int i = 0; i < trackResults.size(); i++) {

                    if (playList.get(getCurrentSongPosition()).getLmMixtapeId().equalsIgnoreCase(trackResults.get(i).album_id)) {
                        stream = trackResults.get(i).url;
                        break;
                    }
                }

            } else {

                stream = "";
            }

        } catch (Exception e) {

        }

        return stream;
    }

    /**
     * Verify if stream link have some kind of redirection
     */
    private String checkRedirect(String request) {
        // Follows 301 and 302 responses one hop at a time through recursion, reading the Location
        // header itself because automatic redirects are turned off. Example: A answers 302 with
        // Location B and B answers 200, so B is returned. A redirect with an empty or missing
        // Location returns that empty or null value, and an IOException leaves the URL passed into
        // that call.
        int responseCode = 0;
        String responseURL = request;
        Connection connection;

        try {

            connection = Jsoup.connect(request).followRedirects(false).userAgent(Constants.MOBILE_USER_AGENT);
            Connection.Response response = connection.execute();
            responseCode = response.statusCode();

            if (responseCode == 302 || responseCode == 301) {
                if (!android.text.TextUtils.isEmpty(response.header("location"))) {
                    responseURL = checkRedirect(response.header("location"));
                } else {
                    responseURL = response.header("location");
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseURL;

    }

    // Make sure we're connected
    private boolean isOnline() {

        // Uses NetworkUtils with the system ConnectivityManager; getAudioLink starts no network
        // entry while this is false.
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return NetworkUtils.isNetworkOnline(connMgr);
    }

    public void registerGlobalBroadcasts() {
        /*
         *  Register for broadcasts
         */
        IntentFilter iFilter = new IntentFilter();
        // One receiver handles the notification button actions, play, pause, the phone-call pause
        // and the headset and Bluetooth connection actions. The priority affects only ordered
        // broadcasts; cleanUp unregisters the receiver.
        iFilter.addAction("com.mk.music.services.PlayerService.action.PLAY");
        iFilter.addAction("com.mk.music.services.PlayerService.action.STICKY_TOGGLE");
        iFilter.addAction("com.mk.music.services.PlayerService.action.STOP");
        iFilter.addAction("com.mk.music.services.PlayerService.action.COMPAT_STOP");
        iFilter.addAction("com.mk.music.services.PlayerService.action.PAUSE");
        iFilter.addAction("com.mk.music.services.PlayerService.action.NEXT");
        iFilter.addAction("com.mk.music.services.PlayerService.action.PREVIOUS");
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        iFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        iFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        iFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        iFilter.addAction("com.mk.music.services.PlayerService.action.PAUSE_PHONE_CALL");

        // add a priority
        iFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        registerReceiver(mGlobalBroadcastReceiver, iFilter);

    }

    public BroadcastReceiver mGlobalBroadcastReceiver = new BroadcastReceiver() {

        @SuppressLint("NewApi")
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Runs on the main thread. Toggle, play and pause call methods that post to the
            // background handler from there; stop, next and previous go through a serial AsyncTask
            // instead, so they run on a worker thread and take the direct path.
            if (context == null) {
                return;
            }

            if (intent == null) {
                return;
            }

            // The toggle decides from the cast flags while casting and from the local player
            // otherwise, and does nothing locally until a player exists.
            if (intent.getAction().equals("com.mk.music.services.PlayerService.action.STICKY_TOGGLE")) {
                if (mIsCasting) {
                    try {
                        if (mIsCastPlaying && !mIsCastPaused) {
                            pause();
                        } else {
                            play();
                        }
                    } catch (Exception ignored) {

                    }

                } else {

                    if (mp != null) {

                        try {
                            if (isPlaying() && !isPaused()) {
                                pause();
                            } else {
                                play();
                            }
                        } catch (Exception ignored) {

                        }
                    }
                }
            }

            if (intent.getAction().equals("com.mk.music.services.PlayerService.action.STOP")) {

                // The serial AsyncTask runs killService on a worker thread, one request at a time.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        killService();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

            }

            if (intent.getAction().equals("com.mk.music.services.PlayerService.action.COMPAT_STOP")) {

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        killService();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {

                    }

                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

            if (intent.getAction().equals("com.mk.music.services.PlayerService.action.PLAY") && mp != null) {

                try {
                    play();
                } catch (Exception ignored) {

                }

            }

            if (intent.getAction().equals("com.mk.music.services.PlayerService.action.PAUSE") && mp != null) {

                try {
                    if (isPlaying()) {
                        // Pauses only when something is playing and marks the pause as not caused
                        // by a call.
                        mPausedFromCall = false;
                        pause();
                    }
                } catch (Exception ignored) {

                }

            }

            if (intent.getAction().equals("com.mk.music.services.PlayerService.action.PAUSE_PHONE_CALL")) {
                // A call pauses unconditionally and records that the pause came from a call.
                mPausedFromCall = true;
                pause();
            }

            if (intent.getAction().equals("com.mk.music.services.PlayerService.action.NEXT")) {

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        playNext();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

            if (intent.getAction().equals("com.mk.music.services.PlayerService.action.PREVIOUS")) {

                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {

                        playPrevious();

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }

        }
    };

    @SuppressLint("NewApi")
    private void cleanUp() {

        // Tears everything down in order: listeners are told, the receiver dropped, the lockscreen
        // client and media button receiver stopped and unregistered, then player, Wi-Fi lock, cast
        // consumer and session released, the effects released, and the notification and foreground
        // state removed. It can run twice, from killService and again from onDestroy; a failing
        // unregister is swallowed and the lockscreen client is nulled so that step is skipped the
        // second time.
        try {
            final int N = mAudioServiceListener.beginBroadcast();

            for (int i = 0; i < N; i++) {
                mAudioServiceListener.getBroadcastItem(i).serviceKilled();
            }

        } catch (Exception e) {

        }

        try {
            mAudioServiceListener.finishBroadcast();
        } catch (Exception e) {

        }


        // Unregister global broadcasts
        try {
            unregisterReceiver(mGlobalBroadcastReceiver);
        } catch (Exception ignored) {

        }


        try {
            if (mAudioManager != null && mRemoteControlClient != null) {
                if (mRemoteControlClient != null) {
                    mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
                }
                RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClient);
                mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);

                mRemoteControlClient = null;
            }
        } catch (Exception ignored) {

        }

        // release all MediaPlayer resources, including the native player and
        // the wifi lock
        releaseResources();

        if (mEqualizer != null) {
            mEqualizer.release();
        }

        if (mVirtualizer != null) {
            mVirtualizer.release();
        }

        if (mBassBoost != null) {
            mBassBoost.release();
        }

        try {
            mNowPlayingNotificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception ignored) {

        }

        try {
            stopForeground(true);
        } catch (Exception ignored) {

        }

    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus gain restores full volume but does not restart a pause; ducking lowers both
        // channels to DUCK_VOLUME; a permanent or transient loss pauses local playback, while a
        // cast keeps playing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mp != null) {

                    try {
                        mp.setVolume(1.0f, 1.0f);
                    } catch (IllegalStateException ignored) {

                    }

                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mp != null) {

                    try {
                        mp.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                    } catch (IllegalStateException ignored) {

                    }

                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus to other audio: pause playback
                if (!mIsCasting && isPlaying()) {
                    pause();
                }
                break;

            default:
                break;
        }

    }

    private boolean requestFocus() {
        // Request audio focus for playback
        if (mp == null) {
            // Creates a player if needed and sets full volume in case an earlier duck lowered it;
            // the result is true only when permanent focus is granted.
            mp = createNewMediaPlayer();
        }

        try {
            mp.setVolume(1.0f, 1.0f);
        } catch (IllegalStateException ignored) {

        }

        int result = mAudioManager.requestAudioFocus(this,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    private boolean abandonFocus() {
        // True only when the system reports the focus as abandoned.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Last download request, in the order title, link, image, artist, album title, album artist,
     * 1-based track number, year, share link.
     */
    private String[] mDownloadParams;

    public void downloadCurrentSong() {

        // Only mixtape entries of a network playlist are downloaded, and only at a position inside
        // the list. Example: the first entry sends track number 1. Any failure shows the error
        // toast.
        if (playList != null && mPlaylistType == PlaylistType.NETWORK && getCurrentPlaylistSize() > 0) {
            if (getCurrentSongPosition() >= 0
                    && getCurrentSongPosition() < getCurrentPlaylistSize()
                    && playList.get(getCurrentSongPosition()).getType().equalsIgnoreCase("mixtape")) {

                final Intent downloadIntent = new Intent(this, DownloadService.class);
                downloadIntent.setAction("com.mk.music.services.PlayerService..action.DOWNLOAD");
                try {
                    if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getImage())) {
                        mDownloadParams = new String[]{playList.get(getCurrentSongPosition()).getTitle(),
                                playList.get(getCurrentSongPosition()).getLink(),
                                playList.get(getCurrentSongPosition()).getImage(),
                                playList.get(getCurrentSongPosition()).getArtist(),
                                playList.get(getCurrentSongPosition()).getAlbumTitle(),
                                playList.get(getCurrentSongPosition()).getAlbumArtist(),
                                String.valueOf(getCurrentSongPosition() + 1),
                                String.valueOf(playList.get(getCurrentSongPosition()).getYear()),
                                playList.get(getCurrentSongPosition()).getShareLink()
                        };

                        downloadIntent.putExtra("download", mDownloadParams);
                        startService(downloadIntent);

                    } else {

                        mDownloadParams = new String[]{playList.get(getCurrentSongPosition()).getTitle(),
                                playList.get(getCurrentSongPosition()).getLink(),
                                playList.get(getCurrentSongPosition()).getImage(),
                                playList.get(getCurrentSongPosition()).getArtist(),
                                playList.get(getCurrentSongPosition()).getAlbumTitle(),
                                playList.get(getCurrentSongPosition()).getAlbumArtist(),
                                String.valueOf(getCurrentSongPosition() + 1),
                                String.valueOf(playList.get(getCurrentSongPosition()).getYear()),
                                playList.get(getCurrentSongPosition()).getShareLink()
                        };

                        downloadIntent.putExtra("download", mDownloadParams);
                        startService(downloadIntent);

                    }
                } catch (Exception e) {
                    showSuperToastMessage(getResources().getString(R.string.error));
                }

            }
        }
    }

    public void setWallpaper() {
    }

    public void metaChanged() {
        // Announces the current track with the metachanged action: title, artist, album, and
        // duration and position in milliseconds as the getters return them, so both read 0 while
        // the local player is not playing; the playing extra is sent as true in every case.
        Intent intent = new Intent();
        intent.setAction("com.android.music.metachanged");
        Bundle bundle = new Bundle();
        bundle.putString("track", getCurrentSongTitle());
        bundle.putString("artist", getCurrentArtistName());
        bundle.putString("album", getCurrentAlbumTitle());
        bundle.putLong("duration", getDuration());
        try {
            bundle.putLong("position", Long.valueOf(getCurrentPosition()));
        } catch (Exception ignored) {

        }
        bundle.putBoolean("playing", true);
        bundle.putString("scrobbling_source", "com.mk.music");
        intent.putExtras(bundle);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Held in a field because Picasso keeps targets only weakly and would otherwise drop the load.
     * On delivery it keeps a mutable RGB_565 copy for the lockscreen and pushes a blurred version
     * with album and title to the RemoteControlClient. Example title cleanup: Song (feat. X)
     * [Clean] becomes Song followed by two spaces.
     */
    Target lockScreenTarget = new Target() {

        @SuppressLint("NewApi")
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

            try {

                if (bitmap != null) {

                    lockscreenBitmap = null;
                    lockscreenBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);

                    if (!mCurrentAlbumArt.equalsIgnoreCase(playList.get(getCurrentSongPosition()).getAlbumTitle())) {

                        if (mMixtapeKingMusicPlayerHandler != null) {

                            mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_SET_WALLPAPER);

                        }
                    }

                    if (mRemoteControlClient != null) {
                        try {
                            if (getCurrentAlbumTitle() != null) {
                                mRemoteControlClient.editMetadata(false)
                                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, GaussianBlur.fastblur(AudioService.this, bitmap, 5))
                                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, getCurrentAlbumTitle())
                                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getCurrentSongTitle().replaceAll("(\\(.*?\\))", "").replaceAll("(\\[.*?\\])", ""))
                                        .apply();
                            } else {
                                mRemoteControlClient.editMetadata(false)
                                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, GaussianBlur.fastblur(AudioService.this, bitmap, 5))
                                        .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, getResources().getString(R.string.Error))
                                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getResources().getString(R.string.app_name))
                                        .apply();
                            }
                        } catch (OutOfMemoryError error) {
                            CrashReporting.crashReport(error);
                        } catch (Exception e) {
                            CrashReporting.crashReport(e);
                        }
                    }
                }

            } catch (Exception e) {

            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * AIDL stub for clients. It holds the service weakly so a binder kept by another process does
     * not keep the service object alive. Most methods wrap the call in a try and return a default
     * such as 0, an empty string or -1; those without a try let an exception reach the caller.
     * Calls from other processes arrive on binder threads, so play, pause, next and previous take
     * their direct, off-main-thread path.
     */
    private static final class ServiceStub
            extends IAudioService.Stub {
        private final WeakReference<AudioService> mService;

        private ServiceStub(final AudioService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public final void decrementSongPosition() {

            try {
                mService.get().decrementSongPosition();
            } catch (Exception e) {

            }
        }

        @Override
        public final void downloadCurrentSong() {
            try {
                mService.get().downloadCurrentSong();
            } catch (Exception e) {

            }
        }

        @Override
        public final int getAudioSessionId() {

            // -1 marks a failed call, while the service itself returns 0 when no player exists.
            int sessionId = -1;

            try {
                sessionId = mService.get().getAudioSessionId();
            } catch (Exception e) {

            }

            return sessionId;
        }

        @Override
        public final int getBufferPercentage() {

            int percentage = 0;

            try {
                percentage = mService.get().getBufferPercentage();
            } catch (Exception e) {

            }

            return percentage;

        }

        @Override
        public final String getCurrentAlbumArtLink() {

            String link = "";

            try {
                link = mService.get().getCurrentAlbumArtLink();
            } catch (Exception e) {

            }


            return link;
        }

        @Override
        public final String getCurrentAlbumTitle() {

            String title = "";

            try {
                title = mService.get().getCurrentAlbumTitle();
            } catch (Exception e) {

            }

            return title;
        }

        @Override
        public final String getCurrentArtistName() {
            String name = "";

            try {
                name = mService.get().getCurrentArtistName();
            } catch (Exception e) {

            }

            return name;
        }

        @Override
        public final String getCurrentDj() {
            String dj = "";

            try {
                dj = mService.get().getCurrentDj();
            } catch (Exception e) {

            }

            return dj;
        }

        @Override
        public final String getCurrentFileLocation() {
            String location = "";

            try {
                location = mService.get().getCurrentFileLocation();
            } catch (Exception e) {

            }

            return location;
        }

        @Override
        public final String getCurrentPlaylistName() {
            String name = "";

            try {
                name = mService.get().getCurrentPlaylistName();
            } catch (Exception e) {

            }

            return name;
        }

        @Override
        public final int getCurrentPlaylistSize() {

            int size = 0;
            try {
                size = mService.get().getCurrentPlaylistSize();
            } catch (Exception e) {

            }
            return size;
        }

        @Override
        public final int getCurrentPosition() {
            int position = 0;

            try {
                position = mService.get().getCurrentPosition();
            } catch (Exception e) {

            }

            return position;
        }

        @Override
        public final String getCurrentShareLink() {

            String link = "";

            try {
                link = mService.get().getCurrentShareLink();
            } catch (Exception e) {

            }

            return link;

        }

        @Override
        public final String getCurrentSongLink() {
            String link = "";

            try {
                link = mService.get().getCurrentSongLink();
            } catch (Exception e) {

            }

            return link;
        }

        @Override
        public final int getCurrentSongPosition() {
            int position = 0;

            try {
                position = mService.get().getCurrentSongPosition();
            } catch (Exception e) {

            }

            return position;
        }

        @Override
        public final String getCurrentSongTitle() {
            String title = "";

            try {
                title = mService.get().getCurrentSongTitle();
            } catch (Exception e) {

            }

            return title;
        }

        @Override
        public final int getDurration() {

            int durration = 0;

            try {
                durration = mService.get().getDuration();
            } catch (Exception e) {

            }

            return durration;

        }

        @Override
        public final int getPausedPosition() {

            int pausedPosition = 0;

            try {
                pausedPosition = mService.get().getPausedPosition();
            } catch (Exception e) {

            }

            return pausedPosition;
        }

        @Override
        public final int getPausedDurration() {

            int pausedDuration = 0;

            try {
                pausedDuration = mService.get().getPausedDurration();
            } catch (Exception e) {

            }

            return pausedDuration;
        }

        @Override
        public final int getBuffered() {

            int buffered = 0;

            try {
                // Reads the field directly, so it gives the last reported percentage even while
                // paused.
                buffered = mService.get().buffered;
            } catch (Exception e) {

            }

            return buffered;

        }

        @Override
        public final void getPlaylist(final List<MusicPlayerFeed> playlistFeed, final int selectedItem, int vibrantColor) {
            // For in-process callers the list is their own object and getPlaylist may clear it;
            // for remote callers it is an unmarshalled copy.
            try {
                mService.get().getPlaylist(playlistFeed, selectedItem, vibrantColor);
            } catch (Exception e) {

            }


        }

        @Override
        public final String getPlaylistType() {
            return mService.get().mPlaylistType;
        }

        @Override
        public final void setPlaylistType(final String type) {
            // Stores any string; the PlaylistType checks elsewhere use ==, so a stored value
            // matches them only when it is one of those exact instances.
            mService.get().mPlaylistType = type;
        }

        @Override
        public final boolean getRepeatState() {
            return mService.get().getRepeatState();
        }

        @Override
        public final String getShareLink() {
            return mService.get().getShareLink();
        }

        @Override
        public final boolean getShuffleState() {
            return mService.get().getShuffleState();
        }

        @Override
        public final String getSongLink() {
            return mService.get().getSongLink();
        }

        @Override
        public final String getStatusText() {
            return mService.get().getStatusText();
        }

        @Override
        public final String getThumbnailFromNetwork() {
            return mService.get().getThumbnailFromNetwork();
        }

        @Override
        public final int getThumbnailFromResources() {
            return mService.get().getThumbnailFromResources();
        }

        @Override
        public final void incrementSongPosition() {
            mService.get().incrementSongPosition();
        }

        @Override
        public final void stop() {

            try {
                mService.get().stop();
            } catch (Exception e) {

            }
        }

        @Override
        public final boolean isPaused() {
            return mService.get().isPaused();
        }

        @Override
        public final boolean isPlaying() {
            return mService.get().isPlaying();
        }

        @Override
        public final boolean isLooping() {
            return mService.get().isLooping();
        }

        @Override
        public final boolean isPlaylist() {
            return mService.get().isPlaylist();
        }

        @Override
        public final boolean isPlaylistLoaded() {
            // Reads the static flag, which is not tied to the service instance.
            return playlistLoaded;
        }


        @Override
        public final void killService() {

            try {
                mService.get().killService();
            } catch (Exception e) {

            }

        }

        @Override
        public final void pause() {
            try {
                mService.get().pause();
            } catch (Exception e) {

            }
        }

        @Override
        public final void play() {
            try {
                mService.get().play();
            } catch (Exception e) {

            }
        }

        @Override
        public final void playAudio(final String link, final int position) {
            try {
                mService.get().playAudio(link, position);
            } catch (Exception e) {

            }
        }

        @Override
        public final void playNext() {
            try {
                mService.get().playNext();
            } catch (Exception e) {

            }
        }

        @Override
        public final void playPrevious() {

            try {
                mService.get().playPrevious();
            } catch (Exception e) {

            }
        }

        @Override
        public final void seekTo(final int time) {
            try {
                mService.get().seekTo(time);
            } catch (Exception e) {

            }
        }

        @Override
        public final void setCurrentSongPosition(final int position) {
            try {
                mService.get().setCurrentSongPosition(position);
            } catch (Exception e) {

            }
        }

        @Override
        public final void setRepeatState(final boolean state) {

            try {
                mService.get().setRepeatState(state);
            } catch (Exception e) {

            }

        }

        @Override
        public final void setShareLink(final String link) {
            try {
                mService.get().setShareLink(link);
            } catch (Exception e) {

            }
        }

        @Override
        public final void setShuffleState(final boolean state) {
            try {
                mService.get().setShuffleState(state);
            } catch (Exception e) {

            }
        }

        @Override
        public final void setWallpaper() {

            try {
                mService.get().setWallpaper();
            } catch (Exception e) {

            }
        }

        @Override
        public final void startAudio(final String link, final int position) {

            try {
                mService.get().startAudio(link, position);
            } catch (Exception e) {

            }

        }

        @Override
        public final void setAudioServiceListener(IAudioServiceCallback listener) {
            try {
                mService.get().setAudioServiceListener(listener);
            } catch (Exception e) {

            }
        }

        @Override
        public final void removeAudioServiceListener(IAudioServiceCallback listener) {
            try {
                mService.get().removeAudioServiceListener(listener);
            } catch (Exception e) {

            }
        }

        @Override
        public final boolean isLoading() {
            boolean isLoading = false;
            try {
                isLoading = mService.get().isLoading();
            } catch (Exception e) {

            }
            return isLoading;
        }

        @Override
        public final void shuffle(boolean isChecked) {

            try {
                mService.get().shuffle(isChecked);
            } catch (Exception e) {

            }

        }

        @Override
        public final void repeat(boolean isChecked) {
            try {
                mService.get().repeat(isChecked);
            } catch (Exception e) {

            }
        }

        @Override
        public final void openCurrentMixtape() {

            try {
                mService.get().openCurrentMixtape();
            } catch (Exception e) {

            }
        }

        @Override
        public final void openFullscreenPlayer() {

            try {
                mService.get().openFullscreenPlayer();
            } catch (Exception e) {

            }
        }

        @Override
        public final boolean isCasting() {
            boolean isCasting = false;

            try {
                // Reflects the last connect or disconnect callback; false when the service is
                // gone.
                isCasting = mService.get().mIsCasting;
            } catch (Exception e) {

            }

            return isCasting;
        }

        @Override
        public final void castSeekTo(int progress) {
            try {
                // castSeekTo throws when no CastPlayback exists yet, and the catch turns that into
                // no seek.
                mService.get().castSeekTo(mService.get().mCastPlayback, progress);
            } catch (Exception e) {

            }
        }

        /**
         * Equalizer AIDL callbacks
         *
         * @param isEnabled
         */
        @Override
        public final void enableEQ(final boolean isEnabled) {

            // The enabled flag is saved even when no equalizer exists, so createAudioFx applies it
            // to the next one it builds.
            try {
                if (mService == null) {
                    return;
                }

                if (mService.get() == null) {
                    return;
                }
                if (mService.get().mEqualizer != null) {
                    mService.get().mEqualizer.setEnabled(isEnabled);
                }
                App.setIsEqEnabledPreferences(isEnabled);
            } catch (Exception e) {

            }

        }

        @Override
        public final void enableBassBoost(final boolean isEnabled) {

            // Unlike the equalizer, nothing is saved when the effect is missing.
            try {
                if (mService == null) {
                    return;
                }

                if (mService.get() == null) {
                    return;
                }

                if (mService.get().mBassBoost == null) {
                    return;
                }

                mService.get().mBassBoost.setEnabled(isEnabled);
                App.setIsBassBoostEnabledPreferences(isEnabled);
            } catch (Exception e) {

            }

        }

        @Override
        public final void enableVirtualizer(final boolean isEnabled) {

            try {
                if (mService == null) {
                    return;
                }

                if (mService.get() == null) {
                    return;
                }

                if (mService.get().mVirtualizer == null) {
                    return;
                }

                mService.get().mVirtualizer.setEnabled(isEnabled);
                App.setIsVirtualizerEnabledPreferences(isEnabled);
            } catch (Exception e) {

            }

        }

        @Override
        public final void eqLevel(final int band, final int progress) {
            // Applies a band level at once and saves it under the band's index, marking the
            // settings as a custom preset. Example: band 2 with 300 sets that band to 300
            // millibels and stores 300 under key 2.
            try {
                if (mService == null) {
                    return;
                }

                if (mService.get() == null) {
                    return;
                }

                if (mService.get().mEqualizer != null) {
                    mService.get().mEqualizer.setBandLevel((short) band, (short) progress);
                }

                App.setCustomEqPreset(true);
                App.setCustomEqLevel(String.valueOf(band), progress);
            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        @Override
        public final void bassBoostLevel(final int progress) {
            // A positive strength turns the effect on and stores both strength and enabled flag;
            // zero or less turns it off and stores 0.
            try {
                if (mService == null) {
                    return;
                }

                if (mService.get() == null) {
                    return;
                }

                if (mService.get().mBassBoost == null) {
                    return;
                }

                if (progress > 0) {

                    if (!mService.get().mBassBoost.getEnabled()) {
                        mService.get().mBassBoost.setEnabled(true);
                    }

                    mService.get().mBassBoost.setStrength((short) progress);
                    App.setIsBassBoostEnabledPreferences(true);
                    App.setBassBoostLevel(((short) progress));

                } else {

                    if (mService.get().mBassBoost.getEnabled()) {
                        mService.get().mBassBoost.setEnabled(false);
                    }

                    mService.get().mBassBoost.setStrength(((short) 0));
                    App.setIsBassBoostEnabledPreferences(false);
                    App.setBassBoostLevel(0);
                }
            } catch (Exception e) {

            }

        }

        @Override
        public final void virtualizerLevel(final int progress) {
            // Same rule as bass boost: a positive strength enables the effect and is stored, zero
            // or less disables it and stores 0.
            try {
                if (mService == null) {
                    return;
                }

                if (mService.get() == null) {
                    return;
                }

                if (mService.get().mVirtualizer == null) {
                    return;
                }

                if (progress > 0) {

                    if (!mService.get().mVirtualizer.getEnabled()) {
                        mService.get().mVirtualizer.setEnabled(true);
                    }

                    mService.get().mVirtualizer.setStrength((short) progress);
                    App.setIsVirtualizerEnabledPreferences(true);
                    App.setVirtualizerLevel(progress);

                } else {

                    if (mService.get().mVirtualizer.getEnabled()) {
                        mService.get().mVirtualizer.setEnabled(false);
                    }

                    mService.get().mVirtualizer.setStrength(((short) 0));
                    App.setIsVirtualizerEnabledPreferences(false);
                    App.setVirtualizerLevel(0);
                }
            } catch (Exception e) {

            }

        }

        @Override
        public final void eqPreset(final int preset) {

        }

        @Override
        public final int getCurrentPreset() {

            // Reports 0 when the equalizer is missing or disabled, otherwise the equalizer's own
            // current preset.
            short preset = 0;

            try {
                if (mService == null) {
                    return preset;
                }

                if (mService.get() == null) {
                    return preset;
                }

                if (mService.get().mEqualizer == null) {
                    return preset;
                }

                if (!mService.get().mEqualizer.getEnabled()) {
                    return preset;

                } else {

                    preset = mService.get().mEqualizer.getCurrentPreset();
                }
            } catch (Exception e) {

            }

            return preset;

        }

        @Override
        public final int getCustomEqLevel(int band) {

            // These getters read saved preferences rather than the live effects and return
            // defaults once the service is gone.
            return mService != null && mService.get() != null ? App.getCustomEqLevel(String.valueOf(band)) : 0;
        }

        @Override
        public final boolean isEqEnabled() {

            return mService != null && mService.get() != null ? App.isEqEnabled() : false;
        }

        @Override
        public final boolean isCustomEqPreset() {

            return mService != null && mService.get() != null ? App.isCustomEqPreset() : false;
        }

        @Override
        public final int getBassBoostLevel() {

            return mService != null && mService.get() != null ? App.getBassBoostLevel() : 0;
        }

        @Override
        public final int getVirtualizerLevel() {

            return mService != null && mService.get() != null ? App.getVirtualizerLevel() : 0;
        }

    }

    /**
     * Runs on the background HandlerThread. The service and the main handler are held weakly so
     * queued messages do not keep the service alive, and messages arriving after the service is
     * gone are ignored. Image loads are reposted to the main thread; listener broadcasts run here.
     */
    private static final class MixtapeKingMusicPlayerHandler extends Handler {
        private final WeakReference<AudioService> mService;
        private final WeakReference<android.os.Handler> mUiHandler;

        public MixtapeKingMusicPlayerHandler(final AudioService service, final Looper looper, final android.os.Handler handler) {
            super(looper);
            mService = new WeakReference<>(service);
            mUiHandler = new WeakReference<>(handler);
        }

        @Override
        public final void handleMessage(final Message msg) {

            final AudioService service = mService.get();
            final android.os.Handler handler = mUiHandler.get();

            if (service != null) {
                switch (msg.what) {
                    case HANDLER_MESSAGE_SET_LOCKSCREEN_NETWORK:

                        if (service.playList != null &&
                                service.lockScreenTarget != null) {

                            // Picasso loads into targets from the main thread, so the load is
                            // posted there; NO_CACHE and NO_STORE bypass the memory cache so each
                            // call decodes a fresh bitmap.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (service.getCurrentPlaylistSize() > 0) {
                                        try {
                                            App.getPicasso().load(service.playList.get(service.getCurrentSongPosition()).getImage())
                                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                                    .into(service.lockScreenTarget);
                                        } catch (OutOfMemoryError error) {
                                            CrashReporting.crashReport(error);
                                        } catch (Exception e) {
                                            CrashReporting.crashReport(e);
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    case HANDLER_MESSAGE_SET_LOCKSCREEN_LOCAL:
                        if (service.playList != null &&
                                service.lockScreenTarget != null) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (service.getCurrentPlaylistSize() > 0) {
                                        try {
                                            // Downloaded entries keep the image as a file path, so
                                            // it is loaded as a File.
                                            App.getPicasso().load(new File(service.playList.get(service.getCurrentSongPosition()).getImage()))
                                                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                                    .into(service.lockScreenTarget);
                                        } catch (OutOfMemoryError error) {
                                            CrashReporting.crashReport(error);
                                        } catch (Exception e) {
                                            CrashReporting.crashReport(e);
                                        }
                                    }
                                }
                            });

                        }
                        break;
                    case HANDLER_MESSAGE_NOTIFICATION_ART_NETWORK:

                        if (service.playList != null &&
                                service.nowPlayingContentView != null &&
                                service.notification != null) {


                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (service.getCurrentPlaylistSize() > 0) {
                                        try {

                                            // This Picasso form sets the bitmap on the RemoteViews
                                            // and re-posts the notification under the given id
                                            // itself; the collapsed and expanded views are loaded
                                            // separately.
                                            App.getPicasso().load(service.playList.get(service.getCurrentSongPosition()).getSmallImage())
                                                    .config(Bitmap.Config.RGB_565)
                                                    .into(service.nowPlayingContentView, R.id.notification_base_image, service.NOTIFICATION_ID, service.notification);
                                        } catch (OutOfMemoryError error) {
                                            CrashReporting.crashReport(error);
                                        } catch (Exception e) {
                                            CrashReporting.crashReport(e);
                                        }

                                        try {

                                            App.getPicasso().load(service.playList.get(service.getCurrentSongPosition()).getSmallImage())
                                                    .config(Bitmap.Config.RGB_565)
                                                    .into(service.expandedNotification, R.id.notification_expanded_base_image, service.NOTIFICATION_ID, service.notification);
                                        } catch (OutOfMemoryError error) {
                                            CrashReporting.crashReport(error);
                                        } catch (Exception e) {
                                            CrashReporting.crashReport(e);
                                        }


                                        // The background color is repainted only when the
                                        // playlist's color differs from the one last applied.
                                        if (service.mCurrentVibrantColor != service.mVibrantColor) {
                                            try {
                                                service.nowPlayingContentView.setImageViewBitmap(R.id.background_color, service.createVibrantBitmap());
                                            } catch (Exception ignored) {

                                            }

                                            try {
                                                service.expandedNotification.setImageViewBitmap(R.id.background_color, service.createVibrantBitmap());
                                            } catch (Exception ignored) {

                                            }

                                            service.mCurrentVibrantColor = service.mVibrantColor;
                                        }
                                    }
                                }
                            });
                        }

                        break;
                    case HANDLER_MESSAGE_NOTIFICATION_ART_LOCAL:
                        if (service.playList != null &&
                                service.nowPlayingContentView != null &&
                                service.notification != null) {


                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (service.getCurrentPlaylistSize() > 0) {
                                        try {
                                            App.getPicasso().load(new File(service.playList.get(service.getCurrentSongPosition()).getImage()))
                                                    .config(Bitmap.Config.RGB_565)
                                                    .into(service.nowPlayingContentView, R.id.notification_base_image, service.NOTIFICATION_ID, service.notification);
                                        } catch (OutOfMemoryError error) {
                                            CrashReporting.crashReport(error);
                                        } catch (Exception e) {
                                            CrashReporting.crashReport(e);
                                        }

                                        try {
                                            App.getPicasso().load(new File(service.playList.get(service.getCurrentSongPosition()).getImage()))
                                                    .config(Bitmap.Config.RGB_565)
                                                    .into(service.expandedNotification, R.id.notification_expanded_base_image, service.NOTIFICATION_ID, service.notification);
                                        } catch (OutOfMemoryError error) {
                                            CrashReporting.crashReport(error);
                                        } catch (Exception e) {
                                            CrashReporting.crashReport(e);
                                        }

                                        if (service.mCurrentVibrantColor != service.mVibrantColor) {
                                            try {
                                                service.nowPlayingContentView.setImageViewBitmap(R.id.background_color, service.createVibrantBitmap());
                                            } catch (Exception ignored) {

                                            }

                                            try {
                                                service.expandedNotification.setImageViewBitmap(R.id.background_color, service.createVibrantBitmap());
                                            } catch (Exception ignored) {

                                            }

                                            service.mCurrentVibrantColor = service.mVibrantColor;
                                        }
                                    }
                                }

                            });
                        }
                        break;
                    // Text in parentheses and square brackets is removed from the title before it
                    // reaches the lockscreen.
                    case HANDLER_MESSAGE_EDIT_LOCKSCREEN:
                        if (service.mRemoteControlClient != null) {
                            service.mRemoteControlClient.editMetadata(false)
                                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, service.getCurrentSongTitle().replaceAll("(\\(.*?\\))", "").replaceAll("(\\[.*?\\])", ""))
                                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, service.getCurrentAlbumTitle())
                                    .apply();
                        }
                        break;
                    case HANDLER_MESSAGE_SET_WALLPAPER:
                        service.setWallpaper();
                        break;
                    case HANDLER_MESSAGE_ON_PLAY:
                        try {
                            // Each listener receives title, album, artist, image, duration and
                            // share link of the current entry. An exception from one listener ends
                            // the loop, so later listeners miss this event.
                            final int N = service.mAudioServiceListener.beginBroadcast();
                            for (int i = 0; i < N; i++) {
                                service.mAudioServiceListener.getBroadcastItem(i).onPlay(
                                        service.playList.get(service.getCurrentSongPosition()).getTitle(),
                                        service.playList.get(service.getCurrentSongPosition()).getAlbumTitle(),
                                        service.playList.get(service.getCurrentSongPosition()).getArtist(),
                                        service.playList.get(service.getCurrentSongPosition()).getImage(),
                                        service.getDuration(),
                                        service.getShareLink());
                            }
                        } catch (Exception e) {

                        }
                        try {
                            service.mAudioServiceListener.finishBroadcast();
                        } catch (Exception e) {

                        }
                        break;
                    case HANDLER_MESSAGE_ON_PAUSE:
                        try {
                            final int N = service.mAudioServiceListener.beginBroadcast();

                            for (int i = 0; i < N; i++) {
                                service.mAudioServiceListener.getBroadcastItem(i).onPause(
                                        service.playList.get(service.getCurrentSongPosition()).getTitle(),
                                        service.playList.get(service.getCurrentSongPosition()).getAlbumTitle(),
                                        service.playList.get(service.getCurrentSongPosition()).getArtist(),
                                        service.playList.get(service.getCurrentSongPosition()).getImage(),
                                        service.getDuration(),
                                        service.getShareLink());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            service.mAudioServiceListener.finishBroadcast();
                        } catch (Exception e) {

                        }
                        break;
                    case HANDLER_MESSAGE_ON_STOP:
                        try {
                            final int N = service.mAudioServiceListener.beginBroadcast();

                            for (int i = 0; i < N; i++) {
                                service.mAudioServiceListener.getBroadcastItem(i).onStop(
                                        service.playList.get(service.getCurrentSongPosition()).getTitle(),
                                        service.playList.get(service.getCurrentSongPosition()).getAlbumTitle(),
                                        service.playList.get(service.getCurrentSongPosition()).getArtist(),
                                        service.playList.get(service.getCurrentSongPosition()).getImage(),
                                        service.getDuration(),
                                        service.getShareLink());
                            }

                        } catch (Exception e) {

                        }

                        try {
                            service.mAudioServiceListener.finishBroadcast();
                        } catch (Exception e) {

                        }
                        break;
                    case HANDLER_MESSAGE_ON_COMPLETION:

                        // Completion is broadcast from the main thread, unlike the other listener
                        // events.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final int N1 = service.mAudioServiceListener.beginBroadcast();

                                    for (int i = 0; i < N1; i++) {
                                        service.mAudioServiceListener.getBroadcastItem(i).onCompletion();
                                    }

                                } catch (Exception e) {

                                }
                                try {
                                    service.mAudioServiceListener.finishBroadcast();
                                } catch (Exception e) {

                                }
                            }
                        });
                        break;
                    case HANDLER_MESSAGE_ON_PROGRESS:
                        try {
                            final int N = service.mAudioServiceListener.beginBroadcast();

                            for (int i = 0; i < N; i++) {
                                // Sent only while the position does not exceed the duration; both
                                // are read again for the callback.
                                if (service.getCurrentPosition() <= service.getDuration()) {
                                    service.mAudioServiceListener.getBroadcastItem(i).onAudioProgress(service.getCurrentPosition(), service.getDuration());
                                }
                            }

                        } catch (Exception e) {

                        }

                        try {
                            service.mAudioServiceListener.finishBroadcast();
                        } catch (Exception e) {

                        }
                        break;
                    case HANDLER_MESSAGE_ON_LOADING:
                        try {
                            final int N = service.mAudioServiceListener.beginBroadcast();

                            for (int i = 0; i < N; i++) {
                                // Listeners get the loading flag with the title and album of the
                                // entry after the current one.
                                service.mAudioServiceListener.getBroadcastItem(i).onLoad(service.isLoading(),
                                        service.playList.get(service.getCurrentSongPosition() + 1).getTitle(), service.playList.get(service.getCurrentSongPosition() + 1).getAlbumTitle());
                            }

                        } catch (Exception e) {

                        }

                        try {
                            service.mAudioServiceListener.finishBroadcast();
                        } catch (Exception e) {

                        }
                        break;
                    case HANDLER_MESSAGE_SHUFFLE:
                        try {
                            final int N = service.mAudioServiceListener.beginBroadcast();
                            for (int i = 0; i < N; i++) {
                                service.mAudioServiceListener.getBroadcastItem(i).shuffleState(service.getShuffleState());
                            }
                        } catch (Exception e) {

                        }

                        try {
                            service.mAudioServiceListener.finishBroadcast();
                        } catch (Exception e) {

                        }
                        break;
                    case HANDLER_MESSAGE_REPEAT:
                        try {
                            final int N = service.mAudioServiceListener.beginBroadcast();
                            for (int i = 0; i < N; i++) {
                                service.mAudioServiceListener.getBroadcastItem(i).repeatState(service.getRepeatState());
                            }
                        } catch (Exception e) {

                        }

                        try {
                            service.mAudioServiceListener.finishBroadcast();
                        } catch (Exception e) {

                        }
                        break;
                }
            }
        }
    }

    /**
     * Sends a progress message and schedules itself again PROGRESS_UPDATE_INTERVAL ms later on the
     * background handler. doOnPlay starts it; pause, completion, getPlaylist and onDestroy remove
     * it. Removing before posting keeps at most one pending copy.
     */
    private Runnable audioProgressRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                if (mMixtapeKingMusicPlayerHandler != null) {
                    mMixtapeKingMusicPlayerHandler.sendEmptyMessage(HANDLER_MESSAGE_ON_PROGRESS);
                }
            } catch (Exception ignored) {

            }

            if (mMixtapeKingMusicPlayerHandler != null) {
                mMixtapeKingMusicPlayerHandler.removeCallbacks(audioProgressRunnable);
                mMixtapeKingMusicPlayerHandler.postDelayed(audioProgressRunnable, PROGRESS_UPDATE_INTERVAL);
            }

        }
    };

    /**
     * Shared listener for seek bars; only user drags while something is playing are forwarded, and
     * the progress value goes unchanged to AudioServiceUtils.seekTo.
     */
    public static SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

            try {
                if (fromUser && AudioServiceUtils.isPlaying() && progress >= 0) {
                    AudioServiceUtils.seekTo(progress);
                }
            } catch (Exception e) {

            }

        }
    };

    @Override
    public void onCompletion() {
        // Called by the cast playback when the receiver finishes a track; it follows the same path
        // as local completion.
        doOnCompletion();
    }

    @Override
    public void onPlaybackStatusChanged(int state) {

        // Maps cast playback states onto the service: playing and paused set the cast flags and
        // run the same bookkeeping as local play and pause, buffering only marks loading, and
        // other states are ignored.
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                setLoadingStatus(false);
                mIsCastPlaying = true;
                mIsCastPaused = false;
                doOnPlay();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                setLoadingStatus(false);
                mIsCastPlaying = false;
                mIsCastPaused = true;
                doOnPause();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                setLoadingStatus(true);
                break;

        }
    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onMetadataChanged(String mediaId) {

    }

    @Override
    public void currentSong(int position) {

        // The cast playback reports which entry it is on, keeping the service's index in step.
        setCurrentSongPosition(position);

    }

    public static String formatMediaPlayerTime(int milliseconds) {
        // Formats milliseconds as mm:ss, or hh:mm:ss for 1 to 3 hours; hours are taken modulo 24
        // and 4 or more give --:--. Examples: 125000 gives 02:05, 3725000 gives 01:02:05, 14400000
        // gives --:--.
        int seconds = (milliseconds / 1000) % 60;
        int minutes = (milliseconds / (1000 * 60)) % 60;
        int hours = (milliseconds / (1000 * 60 * 60)) % 24;

        String formattedTime = "--:--";

        if (hours == 0) {

            formattedTime = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        } else if (hours <= 3) {

            formattedTime = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);

        }
        return formattedTime;

    }

    private SuperToast superToast;

    private void showSuperToastMessage(String message, int icon) {

        // Cancels any toast on screen, then shows a long toast: with text at the bottom, offset by
        // the action bar height, with an icon only when one is given; with no text, centered with
        // the icon alone. Failures are swallowed.
        try {
            SuperToast.cancelAllSuperToasts();
        } catch (Exception ignored) {

        }

        try {
            superToast = new SuperToast(this);
            superToast.setDuration(SuperToast.Duration.EXTRA_LONG);
            if (!android.text.TextUtils.isEmpty(message)) {
                superToast.setText(message);
                superToast.setGravity(Gravity.BOTTOM, 0, getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
                superToast.setTextSize(SuperToast.TextSize.SMALL);
                superToast.setBackground(R.drawable.super_toast_background);
                superToast.getTextView().setTextAppearance(this, R.style.SuperToastMessage);
                superToast.setAnimations(SuperToast.Animations.FADE);
                if (icon != -1) {
                    superToast.setIcon(icon, SuperToast.IconPosition.LEFT);
                }
            } else {
                SuperToast.cancelAllSuperToasts();
                superToast.setGravity(Gravity.CENTER, 0, getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
                superToast.setBackground(R.drawable.super_toast_background);
                superToast.setAnimations(SuperToast.Animations.FADE);
                superToast.setIcon(icon, SuperToast.IconPosition.LEFT);
            }
            superToast.show();
        } catch (Exception ignored) {

        }

    }

    private void showSuperToastMessage(String message) {
        // -1 means no icon.
        showSuperToastMessage(message, -1);
    }

    public void openFullscreenPlayer() {

        // Starts FullscreenPlayerFragment as an activity with the current entry's art, album,
        // artist or DJ, palette color and mode. NEW_TASK is needed because a service context has
        // no task of its own.
        if (playList != null) {
            final int playlistSize = getCurrentPlaylistSize();

            try {
                if (playlistSize > 0) {
                    final Intent fullscreenPlayerIntent = new Intent(this, FullscreenPlayerFragment.class);
                    fullscreenPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    fullscreenPlayerIntent.putExtra("album_art", playList.get(getCurrentSongPosition()).getImage());
                    fullscreenPlayerIntent.putExtra("album_title", playList.get(getCurrentSongPosition()).getAlbumTitle());
                    fullscreenPlayerIntent.putExtra("palette_color", mVibrantColor);
                    if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getArtist())) {
                        fullscreenPlayerIntent.putExtra("album_artist", playList.get(getCurrentSongPosition()).getArtist());
                    } else {
                        fullscreenPlayerIntent.putExtra("album_artist", playList.get(getCurrentSongPosition()).getDj());
                    }
                    if (mPlaylistType == PlaylistType.NETWORK) {
                        fullscreenPlayerIntent.putExtra("mode", "network");
                    } else if (mPlaylistType == PlaylistType.LOCAL) {
                        fullscreenPlayerIntent.putExtra("mode", "local");
                    }
                    getApplicationContext().startActivity(fullscreenPlayerIntent);
                }
            } catch (Exception ignored) {
            }


        }
    }

    public void openCurrentMixtape() {


        // Opens the current album's track list in network mode with its share link, whatever the
        // playlist type.
        if (playList != null) {
            final int playlistSize = getCurrentPlaylistSize();

            try {
                if (playlistSize > 0) {
                    final Intent trackListIntent = new Intent(this, TracklistActivity.class);
                    trackListIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    trackListIntent.putExtra("album_art", playList.get(getCurrentSongPosition()).getImage());
                    trackListIntent.putExtra("album_title", playList.get(getCurrentSongPosition()).getAlbumTitle());
                    if (!android.text.TextUtils.isEmpty(playList.get(getCurrentSongPosition()).getArtist())) {
                        trackListIntent.putExtra("album_artist", playList.get(getCurrentSongPosition()).getArtist());
                    } else {
                        trackListIntent.putExtra("album_artist", playList.get(getCurrentSongPosition()).getDj());
                    }
                    trackListIntent.putExtra("mode", "network");
                    trackListIntent.putExtra("link", playList.get(getCurrentSongPosition()).getShareLink());
                    getApplicationContext().startActivity(trackListIntent);
                }
            } catch (Exception ignored) {

            }

        }
    }

    /**
     * Casting Methods
     */

    private void startLocalCastServer() {
        // Starts LocalCastService with this device's LAN address and the folder from getRootDir.
        final Intent startServiceIntent = new Intent(this, LocalCastService.class);
        startServiceIntent.putExtra(LocalCastService.IP_ADDRESS, NetworkUtils.getLanIP(getApplicationContext()));
        startServiceIntent.putExtra(LocalCastService.ROOT_DIR, getRootDir());
        startService(startServiceIntent);
    }

    private String getRootDir() {
        // Tries the app-named folder on external storage, then under the public Downloads
        // directory, and finally under the app's private files; the last path is returned even if
        // it does not exist.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.app_name));
        if (!file.exists()) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getString(R.string.app_name));
            if (!file.exists()) {
                file = new File(getFilesDir() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + getString(R.string.app_name));
            }
        }

        return file.getAbsolutePath();
    }

    private void stopLocalCastServer() {
        stopService(new Intent(this, LocalCastService.class));
    }

    private void resumeFromCast(int position) {

        // Prepares a new local player on the entry's stored link, not the resolved stream URL; the
        // seek to mResumedStreamPosition happens when play runs after preparation.
        try {

            mp = createNewMediaPlayer();
            mp.setDataSource(playList.get(getCurrentSongPosition()).getLink());
            mp.prepareAsync();
            mIsResumedFromCast = true;
            mContinuePlaybackOnError = true;

        } catch (Exception ignored) {

        }

    }

    private void castPlay(final Playback playback) {
        castPlay(playback, false);
    }


    private void castPlay(final Playback playback, boolean fromResume) {
        // Stops and releases the local player if it is playing. With fromResume the receiver
        // starts at mResumedStreamPosition; without it the entry starts at 0, and the first such
        // start after a transfer only clears mWasPlayingBeforeCast, while others also reset
        // mResumedStreamPosition. A null playback is rejected.
        if (playback == null) {
            throw new IllegalArgumentException("Playback cannot be null");
        }

        if (mp != null) {
            try {
                if (mp.isPlaying()) {
                    try {
                        mp.stop();
                    } catch (Exception ignored) {

                    }

                    try {
                        mp.reset();
                    } catch (Exception ignored) {

                    }

                    try {
                        mp.release();
                    } catch (Exception ignored) {

                    }
                }
            } catch (Exception ignored) {

            }
        }
        try {
            if (!fromResume) {
                if (mWasPlayingBeforeCast) {
                    playback.play(getCurrentSongPosition(), 0);
                    mWasPlayingBeforeCast = false;
                } else {
                    playback.play(getCurrentSongPosition(), 0);
                    mResumedStreamPosition = 0;
                }
            } else {
                playback.play(getCurrentSongPosition(), mResumedStreamPosition);
            }
        } catch (Exception ignored) {

        }


    }

    private void castPause(final Playback playback) {
        // Pauses the receiver on the current entry; a null playback is rejected.
        if (playback == null) {
            throw new IllegalArgumentException("Playback cannot be null");
        }
        try {
            playback.pause(getCurrentSongPosition());
        } catch (Exception ignored) {

        }

    }

    private void castSeekTo(final Playback playback, int progress) {
        // Seeks on the receiver, passing the current entry index along with the position; a null
        // playback is rejected.
        if (playback == null) {
            throw new IllegalArgumentException("Playback cannot be null");
        }
        try {
            playback.seekTo(progress, getCurrentSongPosition());
        } catch (Exception ignored) {

        }
    }

    /**
     * Holds the service weakly; getService returns the reference itself, so callers have to check
     * get() for null.
     */
    public static class LocalBinder extends Binder {
        WeakReference<AudioService> mPlayerService;

        public LocalBinder(AudioService service) {
            mPlayerService = new WeakReference<>(service);
        }

        public WeakReference<AudioService> getService() {
            return mPlayerService;
        }
    }

}

/*
 * Static facade through which UI code binds to AudioService and then calls into it. bindToService
 * starts the service, binds it with a ServiceBinder and records that binder in a weak map keyed by
 * a fresh ContextWrapper. It returns a token wrapping that same wrapper, which unbindFromService
 * later uses to find and release the binder. The shared static mAudioService is set when any
 * binding connects, and cleared on disconnect or when the last recorded binding is released. Every
 * forwarding method checks that field and swallows exceptions from the remote call, so callers get
 * a fixed fallback value instead of an error while no service is connected.
 */
package com.mk.music.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mk.music.App;
import com.mk.music.model.MusicPlayerFeed;

import java.util.List;
import java.util.WeakHashMap;

public final class AudioServiceUtils {

    /**
     * Binder proxy to the service, shared by all bindings and null until some ServiceBinder
     * connects. Every forwarding method reads it; it is written only from the connection callbacks
     * and from unbindFromService.
     */
    public static IAudioService mAudioService = null;

    private static ContentValues[] mContentValuesCache = null;
    private static final long[] sEmptyList;
    /**
     * Maps each wrapper handed out in a token to its ServiceBinder. Weak keys let an entry vanish
     * once its wrapper is no longer reachable, but the token holds the wrapper strongly, so an
     * entry lasts as long as its token. ContextWrapper does not override equals, so lookups match
     * by identity, and two bindings from the same activity get two entries.
     */
    private static final WeakHashMap<Context, ServiceBinder> mConnectionMap;

    static {
        sEmptyList = new long[0];
        mConnectionMap = new WeakHashMap<Context, ServiceBinder>();
    }

    /**
     * 连接对象
     */
    public static final class ServiceBinder implements ServiceConnection {

        /**
         * The caller's own connection listener, which may be null. It is notified after the shared
         * field has been set on connect, and before that field is cleared on disconnect.
         */
        private final ServiceConnection mCallback;

        public ServiceBinder(final ServiceConnection callback) {
            mCallback = callback;
        }

        @Override
        public final void onServiceConnected(final ComponentName classname, final IBinder obj) {

            // Set before the callback runs, so the callback can already use the static forwarding
            // methods.
            mAudioService = IAudioService.Stub.asInterface(obj);
            if (mCallback != null) {
                mCallback.onServiceConnected(classname, obj);
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName classname) {
            if (mCallback != null) {
                mCallback.onServiceDisconnected(classname);
            }
            // Cleared last, so the callback's disconnect handler still sees the old proxy. From
            // here on, every forwarding method returns its fallback.
            mAudioService = null;
        }
    }

    /**
     * 建立服务连接
     *
     * @param context  The {@link Context} to use
     * @param callback The {@link ServiceConnection} to use
     * @return The new instance of {@link AudioServiceToken}, or null if binding failed
     */
    public static final AudioServiceToken bindToService(final Context context,
                                                        final ServiceConnection callback) {
        // The context must be an Activity. The cast sits outside the try, so any other kind of
        // context throws ClassCastException to the caller. For an activity embedded in a parent
        // activity, getParent returns that parent and the binding is made through it; otherwise
        // getParent returns null and the activity itself is used.
        Activity realActivity = ((Activity) context).getParent();
        if (realActivity == null) {
            realActivity = (Activity) context;
        }
        // A new wrapper per call gives each binding a distinct identity key, both in the
        // connection map and in the returned token.
        final ContextWrapper contextWrapper = new ContextWrapper(realActivity);
        // The bind below passes flag 0 rather than BIND_AUTO_CREATE, so it does not create the
        // service itself. This startService call is what creates it, and a started service keeps
        // running after all clients unbind.
        contextWrapper.startService(new Intent(contextWrapper, AudioService.class));
        final ServiceBinder binder = new ServiceBinder(callback);
        try {
            // bindService returns false when the service cannot be bound. In that case, or if it
            // throws, nothing is recorded and null is returned, so callers must check the token.
            if (contextWrapper.bindService(
                    new Intent().setClass(contextWrapper, AudioService.class), binder, 0)) {
                // Recorded only on success, so unbindFromService never tries to unbind a
                // connection that was never made.
                mConnectionMap.put(contextWrapper, binder);
                return new AudioServiceToken(contextWrapper);
            }
        } catch (final Exception ignored) {
        }
        return null;
    }

    /**
     * 解除服务连接
     *
     * @param token The returned {@link AudioServiceToken} from
     *              {@link #bindToService(Context, ServiceConnection)}
     */
    public static void unbindFromService(final AudioServiceToken token) {

        // A null token, as returned by a failed bind, is ignored.
        if (token == null) {
            return;
        }
        final ContextWrapper contextWrapper = token.mWrappedContext;
        // The entry is removed before unbinding, so a second call with the same token finds
        // nothing and returns at the next check. Releasing a token twice is therefore a no-op.
        final ServiceBinder binder = mConnectionMap.remove(contextWrapper);
        if (binder == null) {
            return;
        }

        try {
            // If unbindService throws, the exception is swallowed, but the map entry is already
            // gone and the token cannot be retried.
            contextWrapper.unbindService(binder);
            // The shared proxy is dropped only when the last recorded binding is released. With
            // two bindings open, releasing one leaves calls made through the other working.
            if (mConnectionMap.isEmpty()) {
                mAudioService = null;
            }
        } catch (final Exception ignored) {
        }
    }

    /**
     * Like every forwarding method below, this does nothing while no service is connected. It also
     * swallows any failure of the remote call, so a dead service process does not crash the
     * caller.
     */
    public static void decrementSongPosition() {
        try {
            if (mAudioService != null)
                mAudioService.decrementSongPosition();
        } catch (final Exception ignored) {
        }
    }

    public static void downloadCurrentSong() {
        try {
            if (mAudioService != null)
                mAudioService.downloadCurrentSong();
        } catch (final Exception ignored) {
        }

    }

    /**
     * @return int the audio session ID, or -1 if unavailable
     */
    public static int getAudioSessionId() {
        // The -1 fallback is returned both when no service is connected and when the remote call
        // throws.
        try {
            if (mAudioService != null)
                return mAudioService.getAudioSessionId();
        } catch (final Exception ignored) {
        }

        return -1;
    }

    /**
     * @return the mediaplayer buffer percentage
     */
    public static int getBufferPercentage() {
        // Falls back to 0, the same value as an empty buffer, so callers cannot tell an unbound
        // service from nothing buffered.
        try {
            if (mAudioService != null)
                return mAudioService.getBufferPercentage();
        } catch (final Exception ignored) {
        }

        return 0;
    }


    /**
     * @return String the albumart link of the song
     */
    public static String getCurrentAlbumArtLink() {
        // String getters like this one return null both when unbound and when the call fails, so
        // callers must null-check the value before displaying it.
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentAlbumArtLink();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return String the album title of the song
     */
    public static String getCurrentAlbumTitle() {
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentAlbumTitle();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return String the artist name of the song
     */
    public static String getCurrentArtistName() {
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentArtistName();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return the current dj name
     */
    public static String getCurrentDj() {
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentDj();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return String the current file location
     */
    public static String getCurrentFileLocation() {
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentFileLocation();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return String the current playlist name
     */
    public static String getCurrentPlaylistName() {
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentPlaylistName();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return the size of the current playlist
     */
    public static int getCurrentPlaylistSize() {
        // Returns 0 when unbound, so an unbound service looks like an empty playlist, and loops
        // over positions simply run zero times.
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentPlaylistSize();
        } catch (final Exception ignored) {
        }

        return 0;
    }

    /**
     * @return int the playback position of the current song
     */
    public static int getCurrentPosition() {
        // The fallback 0 is also a valid playback position at the start of a track. A seek bar
        // driven by this value therefore stays at the start while unbound.
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentPosition();
        } catch (final Exception ignored) {
        }

        return 0;
    }

    /**
     * @return int the buffered value
     */
    public static int getBuffered() {
        try {
            if (mAudioService != null)
                return mAudioService.getBuffered();
        } catch (final Exception ignored) {
        }

        return 0;
    }

    /**
     * @return String the current share link
     */
    public static String getCurrentShareLink() {
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentShareLink();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return String the link of the current song
     */
    public static String getCurrentSongLink() {
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentSongLink();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return the position of the current song in the playlist
     */
    public static int getCurrentSongPosition() {
        // A 0 fallback here cannot be told apart from the first entry of the playlist. Check
        // isPlaylistLoaded or the binding first when that matters.
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentSongPosition();
        } catch (final Exception ignored) {
        }

        return 0;
    }

    /**
     * @return String the current song title
     */
    public static String getCurrentSongTitle() {
        try {
            if (mAudioService != null)
                return mAudioService.getCurrentSongTitle();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return int current media player duration
     */
    public static int getDurration() {
        try {
            if (mAudioService != null)
                return mAudioService.getDurration();
        } catch (final Exception ignored) {
        }

        return 0;
    }

    /**
     * @return int the position of the song when you paused it
     */
    public static int getPausedPosition() {
        try {
            if (mAudioService != null)
                return mAudioService.getPausedPosition();
        } catch (final Exception ignored) {
        }

        return 0;
    }

    /**
     * @return int the duration of the song when you paused it
     */
    public static int getPausedDurration() {
        try {
            if (mAudioService != null)
                return mAudioService.getPausedDurration();
        } catch (final Exception ignored) {
        }

        return 0;
    }

    /**
     * Fills a list with entries from the playlist
     *
     * @param list The list to fill
     */
    public static void getPlaylist(List<MusicPlayerFeed> list, int song_id, int limit) {
        // The service fills the caller's list, starting from song_id and bounded by limit as the
        // service interprets them; while unbound, the list is left untouched. Unlike the other
        // methods, a failure here is printed rather than silently dropped.
        try {
            if (mAudioService != null)
                mAudioService.getPlaylist(list, song_id, limit);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return Boolean to indicate the current repeat state
     */
    public static boolean getRepeatState() {
        // Boolean getters return false when unbound or on failure, so an unbound service reads as
        // repeat off.
        try {
            if (mAudioService != null)
                return mAudioService.getRepeatState();
        } catch (final Exception ignored) {
        }

        return false;
    }

    /**
     * @return String the current share link
     */
    public static String getShareLink() {
        try {
            if (mAudioService != null)
                return mAudioService.getShareLink();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return Boolean to indicate shuffle state: On or Off
     */
    public static boolean getShuffleState() {
        try {
            if (mAudioService != null)
                return mAudioService.getShuffleState();
        } catch (final Exception e) {
        }

        return false;
    }

    /**
     * @return String the link of the song
     */
    public static String getSongLink() {
        try {
            if (mAudioService != null)
                return mAudioService.getSongLink();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return String the current status
     */
    public static String getStatusText() {
        try {
            if (mAudioService != null)
                return mAudioService.getStatusText();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return String the thumbnail from the network
     */
    public static String getThumbnailFromNetwork() {
        try {
            if (mAudioService != null)
                return mAudioService.getThumbnailFromNetwork();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return int the thumbnail resource
     */
    public static int getThumbnailFromResources() {
        try {
            if (mAudioService != null)
                return mAudioService.getThumbnailFromResources();
        } catch (final Exception ignored) {
        }

        return 0;
    }

    /**
     * Increments the current position in the list
     */
    public static void incrementSongPosition() {
        try {
            if (mAudioService != null)
                mAudioService.incrementSongPosition();
        } catch (final Exception ignored) {
        }
    }

    /**
     * @return Whether or not the media player was paused
     */
    public static boolean isPaused() {
        // Returns false while unbound, the same answer as a player that is not paused.
        try {
            if (mAudioService != null)
                return mAudioService.isPaused();
        } catch (final Exception ignored) {
        }

        return false;
    }

    /**
     * @return Boolean to indicate if we are looping a file
     */
    public static boolean isLooping() {
        try {
            if (mAudioService != null)
                return mAudioService.isLooping();
        } catch (final Exception ignored) {
        }

        return false;
    }

    /**
     * Returns false until a service connects, so UI driven by this shows a non-playing state
     * during binding.
     */
    public static boolean isPlaying() {
        try {
            if (mAudioService != null)
                return mAudioService.isPlaying();
        } catch (final Exception ignored) {
        }

        return false;
    }

    public static boolean isPlaylist() {
        try {
            if (mAudioService != null)
                return mAudioService.isPlaylist();
        } catch (final Exception ignored) {
        }

        return false;
    }

    /**
     * @param type that type of playlist, artist, album etc
     */
    public static void setPlaylistType(String type) {
        try {
            if (mAudioService != null)
                mAudioService.setPlaylistType(type);
        } catch (final Exception ignored) {
        }
    }

    /**
     * @return String the type of the current playlist
     */
    public static String getPlaylistType() {
        try {
            if (mAudioService != null)
                return mAudioService.getPlaylistType();
        } catch (final Exception ignored) {
        }

        return null;
    }

    /**
     * @return Boolean to indicate if the playlist is loaded
     */
    public static boolean isPlaylistLoaded() {
        try {
            if (mAudioService != null)
                return mAudioService.isPlaylistLoaded();
        } catch (final Exception ignored) {
        }

        return false;
    }

    /**
     * Kills the service
     */
    public static void killService() {
        // Only asks a connected service to stop itself. It does not unbind, so tokens still need
        // unbindFromService.
        try {
            if (mAudioService != null)
                mAudioService.killService();
        } catch (final Exception ignored) {
        }

    }

    /**
     * Stops the media player
     */
    public static void stop() {
        try {
            if (mAudioService != null)
                mAudioService.stop();
        } catch (final Exception ignored) {
        }

    }

    /**
     * Pauses the media player
     */
    public static void pause() {
        try {
            if (mAudioService != null)
                mAudioService.pause();
        } catch (final Exception ignored) {
        }

    }

    /**
     * Starts playback of a file
     */
    public static void play() {
        try {
            if (mAudioService != null)
                mAudioService.play();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Plays a file and automatically starts playback
     */
    public static void playAudio(String title, int position) {
        // The title and position go to the service unchanged. No range check is made here, so an
        // out-of-range position is left to the service.
        try {
            if (mAudioService != null)
                mAudioService.playAudio(title, position);
        } catch (final Exception ignored) {
        }

    }

    /**
     * Skips to the next track
     */
    public static void playNext() {
        try {
            if (mAudioService != null)
                mAudioService.playNext();
        } catch (final Exception ignored) {
        }

    }

    /**
     * Skips to the previous track
     */
    public static void playPrevious() {
        try {
            if (mAudioService != null)
                mAudioService.playPrevious();
        } catch (final Exception ignored) {
        }

    }

    /**
     * The time is forwarded as given, in whatever unit the service's seekTo uses, with no clamping
     * against getDurration.
     */
    public static void seekTo(int time) {
        try {
            if (mAudioService != null)
                mAudioService.seekTo(time);
        } catch (final Exception ignored) {
        }

    }

    /**
     * sets the current song position in the playlist
     */
    public static void setCurrentSongPosition(int index) {
        try {
            if (mAudioService != null)
                mAudioService.setCurrentSongPosition(index);
        } catch (final Exception ignored) {
        }

    }

    /**
     * Sets the repeat state
     */
    public static void setRepeatState(boolean repeatState) {
        try {
            if (mAudioService != null)
                mAudioService.setRepeatState(repeatState);
        } catch (final Exception ignored) {
        }

    }

    /**
     * sets the share link of the songs page
     */
    public static void setShareLink(String share) {
        try {
            if (mAudioService != null)
                mAudioService.setShareLink(share);
        } catch (final Exception ignored) {
        }

    }

    /**
     * Sets the shuffle state
     */
    public static void setShuffleState(boolean shuffleState) {
        try {
            if (mAudioService != null)
                mAudioService.setShuffleState(shuffleState);
        } catch (final Exception ignored) {
        }

    }

    /**
     * sets the wallpaper
     */
    public static void setWallpaper() {
        try {
            if (mAudioService != null)
                mAudioService.setWallpaper();
        } catch (final Exception ignored) {
        }

    }

    /**
     * Plays a file and automatically starts playback
     */
    public static void startAudio(String title, int position) {
        try {
            if (mAudioService != null)
                mAudioService.startAudio(title, position);
        } catch (final Exception ignored) {
        }

    }


    /**
     * checks if a song is loading
     */
    public static boolean isLoading() {
        try {
            if (mAudioService != null)
                return mAudioService.isLoading();
        } catch (final Exception ignored) {
        }

        return false;
    }

    /**
     * Turns shuffle on or off
     */
    public static void shuffle(boolean shuffle) {
        try {
            if (mAudioService != null)
                mAudioService.shuffle(shuffle);
        } catch (final Exception ignored) {
        }
    }

    /**
     * Turns repeat on or off
     */
    public static void repeat(boolean repeat) {
        try {
            if (mAudioService != null)
                mAudioService.repeat(repeat);
        } catch (final Exception ignored) {
        }
    }

    /**
     * Opens the current mixtape
     */
    public static void openCurrentMixtape() {
        try {
            if (mAudioService != null)
                mAudioService.openCurrentMixtape();
        } catch (final Exception ignored) {
        }
    }

    /**
     * Opens the full screen player
     */
    public static void openFullscreenPlayer() {
        try {
            if (mAudioService != null)
                mAudioService.openFullscreenPlayer();
        } catch (final Exception ignored) {
        }
    }

    public static boolean isCasting() {
        try {
            if (mAudioService != null)
                return mAudioService.isCasting();
        } catch (final Exception ignored) {
        }

        return false;
    }

    /**
     * Forwards to the same service seekTo call as seekTo above, so both methods take the same
     * path.
     */
    public static void castSeekTo(int time) {
        try {
            if (mAudioService != null)
                mAudioService.seekTo(time);
        } catch (final Exception ignored) {
        }
    }

    /**
     * The equalizer methods from here on are instance methods, so they need an AudioServiceUtils
     * instance, created through the implicit public constructor. They still act only through the
     * shared static proxy.
     */
    public final void enableEQ(final boolean enable){
        try {
            if (mAudioService != null)
                mAudioService.enableEQ(enable);
        } catch (final Exception ignored) {
        }
    }

    public final void enableBassBoost(final boolean enable){
        try {
            if (mAudioService != null)
                mAudioService.enableBassBoost(enable);
        } catch (final Exception ignored) {
        }
    }

    public final void enableVirtualizer(final boolean enable){
        try {
            if (mAudioService != null)
                mAudioService.enableVirtualizer(enable);
        } catch (final Exception ignored) {
        }
    }

    /**
     * The band and level are passed through to the service without validation.
     */
    public final void eqLevel(final int band, final int level){
        try {
            if (mAudioService != null)
                mAudioService.eqLevel(band, level);
        } catch (final Exception ignored) {
        }
    }


    public final void bassBoostLevel(final int level){
        try {
            if (mAudioService != null)
                mAudioService.bassBoostLevel(level);
        } catch (final Exception ignored) {
        }
    }


    public final void virtualizerLevel(final int level){
        try {
            if (mAudioService != null)
                mAudioService.virtualizerLevel(level);
        } catch (final Exception ignored) {
        }
    }

    public final void eqPreset(final int val) {
        try {

            if (mAudioService != null)
                mAudioService.eqPreset(val);
        } catch (final Exception ignored) {
        }
    }


    public final int getCurrentPreset(final int val) {
        try {

            // The preset number comes from the service's getCurrentPreset; 0 is returned while
            // unbound or when the call fails.
            if (mAudioService != null)
                return mAudioService.getCurrentPreset();
        } catch (final Exception ignored) {
        }

        return 0;
    }

    public final int getCustomEqLevel(final int level){
        // Unlike the methods above, this reads the stored setting from App rather than asking the
        // service. It uses the number's decimal text as the key, so level 3 looks up "3". The
        // service connection only decides whether the stored value or 0 is returned.
        return mAudioService != null ? App.getCustomEqLevel(String.valueOf(level)) : 0;
    }

    public final boolean isEqEnabled(){
        // Reads App's stored flag. Unboxing with booleanValue requires App to return a non-null
        // Boolean.
        return mAudioService != null ? App.isEqEnabled().booleanValue() : false;
    }

    public final boolean isCustomEqPreset(){
        return mAudioService != null ? App.isCustomEqPreset().booleanValue() : false;
    }

    public final int getBassBoostLevel(){
        // Also read from App, and reported as 0 whenever no service is connected, even if a level
        // is stored.
        return mAudioService != null ? App.getBassBoostLevel() : 0;
    }

    public final int getVirtualizerLevel(){
        return mAudioService != null ? App.getVirtualizerLevel() : 0;
    }


    /**
     * 连接令牌
     */
    public static final class AudioServiceToken {

        /**
         * The same wrapper object that keys the connection map. unbindFromService looks it up by
         * identity, so replacing this field leaves the token unable to release its binding.
         */
        public ContextWrapper mWrappedContext;

        public AudioServiceToken(final ContextWrapper context) {
            mWrappedContext = context;
        }
    }
}

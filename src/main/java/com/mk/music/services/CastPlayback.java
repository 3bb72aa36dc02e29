/*
 * Plays a playlist of MusicPlayerFeed tracks on a Cast receiver through VideoCastManager, as one
 * implementation of Playback. Control calls (play, pause, seekTo) pass a playlist index to
 * loadMedia, which builds a MediaInfo in toCastMediaMetadata. For network tracks the stream URL is
 * a cached or looked-up m3u8 URL, or else the redirect-resolved link; other tracks get an HTTP
 * link to the local cast server. Remote status and metadata events arrive through mCastConsumer
 * and are turned into PlaybackStateCompat states reported to the Callback. A callback must be set
 * before play, pause or seekTo, because loadMedia calls it without a null check.
 */
package com.mk.music.services;

import android.net.Uri;
import android.os.Environment;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.mad.lib.lms.MixtapeService;
import com.mad.lib.lms.model.M3U8Stream;
import com.mk.music.Constants;
import com.mk.music.R;
import com.mk.music.model.MusicPlayerFeed;
import com.mk.music.nanohttpdserver.LocalCastService;
import com.mk.music.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class CastPlayback implements Playback {
    private static final String ITEM_ID = "itemId";
    private static final String MIME_TYPE_AUDIO_MPEG = "audio/mpeg";

    private AudioService mService;
    /**
     * Cached stream position. getCurrentStreamPosition returns it while no cast device is
     * connected, and pause or seekTo use it as the start position when they must reload media.
     */
    private volatile int mCurrentPosition;
    /**
     * Playlist index last passed to loadMedia; the stream lookup helpers read the track at this
     * index.
     */
    private volatile int mCurrentSong;
    private volatile String mCurrentMediaId;
    private int mState;
    private VideoCastManager mCastManager;
    /**
     * True after pause and false after play; loadMedia reads it to decide whether to resume from
     * mPausedPosition.
     */
    private boolean mIsPaused;
    /**
     * Remote position captured by pause while media was loaded; loadMedia consumes it and resets
     * it to 0 when the same song is resumed.
     */
    private int mPausedPosition;

    MixtapeService mMixtapeService = new MixtapeService();

    private Callback mCallback;
    private ArrayList<MusicPlayerFeed> mPlaylist;

    /**
     * Passes remote player events into this class; registered in the constructor and removed in
     * stop, so no updates arrive after stop.
     */
    private final VideoCastConsumerImpl mCastConsumer = new VideoCastConsumerImpl() {
        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            updateMetadata();
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            updatePlaybackState();
        }
    };

    public CastPlayback(AudioService service, ArrayList<MusicPlayerFeed> playList, VideoCastManager castManager) {
        mCastManager = castManager;
        mCastManager.addVideoCastConsumer(mCastConsumer);
        mPlaylist = playList;
        mService = service;
    }

    @Override
    public void stop(boolean notifyListeners) {
        // With the consumer detached first, later remote status events can no longer overwrite the
        // stopped state.
        mCastManager.removeVideoCastConsumer(mCastConsumer);
        mState = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && mCallback != null) {
            mCallback.onPlaybackStatusChanged(mState);
        }
    }

    @Override
    public void setState(int state) {
        this.mState = state;
    }

    @Override
    public int getCurrentStreamPosition() {
        int currentPosition;
        // Without a connection there is no remote player to ask, so the cached value is returned.
        if (!mCastManager.isConnected()) {
            currentPosition = mCurrentPosition;
        } else {
            // -1 means the remote position could not be read; it stays if getCurrentMediaPosition
            // throws.
            currentPosition = -1;
            try {
                currentPosition = (int) mCastManager.getCurrentMediaPosition();
            } catch (Exception ex) {
            }
        }
        return currentPosition;
    }

    @Override
    public void setCurrentStreamPosition(int pos) {
        this.mCurrentPosition = pos;
    }

    @Override
    public void play(int song, int position) {
        try {
            loadMedia(mPlaylist, song, true, position);
            if (mCallback != null) {
                // Reports mState as it stands; the state that follows the load arrives later
                // through updatePlaybackState.
                mCallback.onPlaybackStatusChanged(mState);
            }
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onError(e.getMessage());
            }
        }
        // Cleared only after loadMedia, so loadMedia still sees a preceding pause and can resume
        // from the paused position.
        mIsPaused = false;
    }

    @Override
    public void pause(int song) {
        try {
            // With media on the receiver a plain pause is enough; otherwise the track is loaded
            // without autoplay at the cached position.
            if (mCastManager.isRemoteMediaLoaded()) {
                mCastManager.pause();
                mCurrentPosition = (int) mCastManager.getCurrentMediaPosition();
                mPausedPosition = mCurrentPosition;
            } else {
                loadMedia(mPlaylist, song, false, mCurrentPosition);
            }
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onError(e.getMessage());
            }
        }
        // Set even when the pause or load threw, so the next play of the same index tries to
        // resume.
        mIsPaused = true;
    }

    @Override
    public void seekTo(int position, int song) {
        try {
            if (mCastManager.isRemoteMediaLoaded()) {
                mCastManager.seek(position);
                mCurrentPosition = position;
            } else {
                // Nothing is loaded yet: storing the position first makes the non-autoplay load
                // start there.
                mCurrentPosition = position;
                loadMedia(mPlaylist, song, false, mCurrentPosition);
            }
        } catch (Exception e) {
            if (mCallback != null) {
                mCallback.onError(e.getMessage());
            }
        }
    }

    @Override
    public int getDuration() {
        // Stays 0 when no media is loaded or the query throws.
        int duration = 0;
        try {
            if (mCastManager.isRemoteMediaLoaded()) {
                duration = (int) mCastManager.getMediaDuration();
            }
        } catch (Exception e) {
        }
        return duration;
    }

    @Override
    public void setCurrentMediaId(String mediaId) {
        this.mCurrentMediaId = mediaId;
    }

    @Override
    public String getCurrentMediaId() {
        return mCurrentMediaId;
    }

    @Override
    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public boolean isConnected() {
        return mCastManager.isConnected();
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            // Any exception from the cast manager yields false.
            isPlaying = mCastManager.isConnected() && mCastManager.isRemoteMediaPlaying();
        } catch (Exception e) {
        }
        return isPlaying;
    }

    @Override
    public int getState() {
        return mState;
    }

    /**
     * When the previous call was pause on this same index, mPausedPosition wins over
     * startPosition: paused at 42000 on song 3, a later play(3, 0) loads at 42000 and resets
     * mPausedPosition to 0, while play(4, 0) starts at 0. Load failures are reported to onError
     * instead of being thrown.
     */
    private void loadMedia(ArrayList<MusicPlayerFeed> playList, int startIndex, boolean autoPlay, int startPosition) {
        // Notify the current song
        mCallback.currentSong(startIndex);
        boolean resumesPausedSong = mIsPaused && startIndex == mCurrentSong;
        // Must be set before toCastMediaMetadata, because the m3u8 lookup and its caching read
        // mPlaylist.get(mCurrentSong).
        mCurrentSong = startIndex;
        try {
            if (resumesPausedSong) {
                mCastManager.loadMedia(toCastMediaMetadata(playList.get(startIndex)), autoPlay, mPausedPosition);
                mPausedPosition = 0;
            } else {
                mCastManager.loadMedia(toCastMediaMetadata(playList.get(startIndex)), autoPlay, startPosition);
            }
        } catch (Exception e) {
            mCallback.onError(e.getMessage());
        }
    }

    /**
     * Builds the MediaInfo for one track with title, album artist and album title metadata and the
     * audio/mpeg type. The audio link decides the branch, and the image URL is resolved the same
     * way: redirects for network links, the local cast server otherwise.
     */
    private MediaInfo toCastMediaMetadata(MusicPlayerFeed track) {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, track.getTitle());
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, "Mixtape King");
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, track.getAlbumArtist());
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, track.getAlbumTitle());

        if (NetworkUtils.isNetworkSource(track.getLink())) {
            WebImage image = new WebImage(new Uri.Builder().encodedPath(checkRedirect(track.getImage())).build());
            mediaMetadata.addImage(image);
            mediaMetadata.addImage(image);

            return new MediaInfo.Builder(getValidOnlineAudioSource(track.getLink()))
                    .setContentType(MIME_TYPE_AUDIO_MPEG)
                    .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                    .setMetadata(mediaMetadata)
                    .build();
        } else {
            WebImage image = new WebImage(new Uri.Builder().encodedPath(createLocalCastLink(track.getImage())).build());
            mediaMetadata.addImage(image);
            mediaMetadata.addImage(image);

            return new MediaInfo.Builder(createLocalCastLink(track.getLink()))
                    .setContentType(MIME_TYPE_AUDIO_MPEG)
                    .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                    .setMetadata(mediaMetadata)
                    .build();
        }
    }

    /**
     * Chooses the stream URL for the current song in three steps: the m3u8 URL already stored on
     * the track, a fresh lookup that is then stored on the track so later loads skip the search,
     * or finally the given url with redirects resolved. The Jsoup request blocks the calling
     * thread.
     */
    private String getValidOnlineAudioSource(String url) {
        // Reuse the m3u8 url already stored for this track, if any
        String validUrl = "";
        if (!TextUtils.isEmpty(mPlaylist.get(mCurrentSong).getM3u8Url())) {
            validUrl = mPlaylist.get(mCurrentSong).getM3u8Url();
        } else {
            // Otherwise find the m3u8Url by the name of the song
            validUrl = getM3u8Stream();

            // if there is something in the m3u8Url then save it in the arraylist
            if (!TextUtils.isEmpty(validUrl)) {
                mPlaylist.get(mCurrentSong).setM3u8Url(validUrl);
            } else {
                // If nothing found then resolve redirects of the original url
                validUrl = checkRedirect(url);
            }
        }

        return validUrl;
    }

    /**
     * Searches the mixtape service by the song title with production and featuring text removed.
     * It returns the URL of the first result whose album_id equals the track's mixtape id,
     * ignoring case. It returns an empty string when the results are null or empty, when nothing
     * matches, or when any exception is thrown.
     */
    private String getM3u8Stream() {
        // Search by removing Production and Featuring text
        // search m3u8 using libraries m3u8 stream
        String url = "";
        try {
            List<M3U8Stream.TrackResults> trackResults = mMixtapeService.getM3u8Stream(com.mk.music.utils.TextUtils.removeProductionAndFeaturingText(
                    mPlaylist.get(mCurrentSong).getTitle())).trackResults;
            // After searching find a match with the clicked mixtapeId
            if (trackResults != null && trackResults.size() > 0) {
                for (int i = 0; i < trackResults.size(); i++) {
                    if (mPlaylist.get(mCurrentSong).getLmMixtapeId().equalsIgnoreCase(trackResults.get(i).album_id)) {
                        // Now that you have found the clicked mixtapeId return the url of that m3u8Stream
                        return trackResults.get(i).url;
                    }
                }
            }
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Follows 301 and 302 responses by recursing on the Location header until some other status
     * comes back, and returns the last URL reached; for example, A answering 302 to B and B
     * answering 200 yields B. On IOException the URL reached so far is returned.
     */
    private String checkRedirect(String url) {
        // Request the url using jsoup without following redirects to check for status code 301/302
        try {
            Connection.Response response = Jsoup.connect(url).followRedirects(false).userAgent(Constants.MOBILE_USER_AGENT).execute();
            if (response.statusCode() == 302 || response.statusCode() == 301) {
                if (!TextUtils.isEmpty(response.header("location"))) {
                    url = checkRedirect(response.header("location"));
                } else {
                    url = response.header("location");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return url;
    }

    private String createLocalCastLink(String castLink) {
        String postLocalLink = null;
        if (!TextUtils.isEmpty(castLink)) {
            postLocalLink = "http://" + LocalCastService.ip + File.pathSeparator + LocalCastService.PORT +
                    castLink.replace(LocalCastService.root, "");
        } else {
            mCallback.onError("null path");
        }
        return postLocalLink;
    }

    /**
     * Reads itemId from the remote media's custom data. Only when it differs from mCurrentMediaId
     * does it adopt the value, report onMetadataChanged and refresh the cached position. Missing
     * media info, a missing itemId or any exception leave the state untouched.
     */
    private void updateMetadata() {
        try {
            MediaInfo mediaInfo = mCastManager.getRemoteMediaInformation();
            if (mediaInfo == null) {
                return;
            }
            JSONObject customData = mediaInfo.getCustomData();
            if (customData == null || !customData.has(ITEM_ID)) {
                return;
            }
            String remoteMediaId = customData.getString(ITEM_ID);
            if (!TextUtils.equals(mCurrentMediaId, remoteMediaId)) {
                mCurrentMediaId = remoteMediaId;
                if (mCallback != null) {
                    mCallback.onMetadataChanged(remoteMediaId);
                }
                mCurrentPosition = getCurrentStreamPosition();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps the remote player status to a PlaybackStateCompat state and reports it; playing and
     * paused also refresh metadata, while buffering only reports.
     */
    private void updatePlaybackState() {
        int status = mCastManager.getPlaybackStatus();
        int idleReason = mCastManager.getIdleReason();

        switch (status) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                mState = PlaybackStateCompat.STATE_PLAYING;
                updateMetadata();
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mState);
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                mState = PlaybackStateCompat.STATE_PAUSED;
                updateMetadata();
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mState);
                }
                break;
            // Idle leaves mState unchanged. Only a finished idle resets the position and signals
            // onCompletion, and only when a callback exists; other idle reasons are ignored.
            case MediaStatus.PLAYER_STATE_IDLE:
                if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                    if (mCallback != null) {
                        mCurrentPosition = 0;
                        mCallback.onCompletion();
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                mState = PlaybackStateCompat.STATE_BUFFERING;
                if (mCallback != null) {
                    mCallback.onPlaybackStatusChanged(mState);
                }
                break;
            default:
                break;
        }
    }
}

/*
 * Contract for a player of the current playlist, which is addressed by song index and position and
 * reports back through the Callback given to setCallback.
 */
package com.mk.music.services;

/**
 * A player of the current playlist (CastPlayback plays it on a cast device).
 */
public interface Playback {

    void stop(boolean notifyListeners);

    void setState(int state);

    int getCurrentStreamPosition();

    void setCurrentStreamPosition(int pos);

    void play(int song, int position);

    void pause(int song);

    /**
     * Takes position first and song second, the reverse of play.
     */
    void seekTo(int position, int song);

    int getDuration();

    void setCurrentMediaId(String mediaId);

    String getCurrentMediaId();

    void setCallback(Callback callback);

    boolean isConnected();

    boolean isPlaying();

    int getState();

    interface Callback {

        void onCompletion();

        void onPlaybackStatusChanged(int state);

        void onError(String error);

        void onMetadataChanged(String mediaId);

        void currentSong(int position);
    }
}

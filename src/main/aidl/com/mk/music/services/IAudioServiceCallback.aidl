package com.mk.music.services;

oneway interface IAudioServiceCallback {
    void onAudioProgress(int duration, int position);
    void onPlaylistReady(boolean status);
    void onPlay(String title, String artist, String album, String image, int position, String link);
    void onPause(String title, String artist, String album, String image, int position, String link);
    void onStop(String title, String artist, String album, String image, int position, String link);
    void shuffleState(boolean enabled);
    void repeatState(boolean enabled);
    void onCompletion();
    void onLoad(boolean isUrl, String theSong, String theArtist);
    void serviceKilled();
}

package com.mk.music.services;

oneway interface IAudioServiceCallback {
    void onAudioProgress(int position, int duration);
    void onPlaylistReady(boolean status);
    void onPlay(String title, String album, String artist, String image, int duration, String shareLink);
    void onPause(String title, String album, String artist, String image, int duration, String shareLink);
    void onStop(String title, String album, String artist, String image, int duration, String shareLink);
    void shuffleState(boolean enabled);
    void repeatState(boolean enabled);
    void onCompletion();
    void onLoad(boolean isLoading, String title, String album);
    void serviceKilled();
}

/*
 * Registers and unregisters the framework client held by a RemoteControlClientCompat with an
 * AudioManager. Unregistering passes the same wrapped object, so pass the wrapper that was
 * registered.
 */
package com.mk.music.remotecontrolclient;

import android.media.AudioManager;

/**
 * Registers a {@link RemoteControlClientCompat} with the audio manager.
 */
@SuppressWarnings("deprecation")
public final class RemoteControlHelper {

    private RemoteControlHelper() {
    }

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.registerRemoteControlClient(client.getActualRemoteControlClientObject());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
        audioManager.unregisterRemoteControlClient(client.getActualRemoteControlClientObject());
    }
}

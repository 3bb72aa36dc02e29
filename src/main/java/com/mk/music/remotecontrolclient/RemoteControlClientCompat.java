/*
 * Wraps the framework RemoteControlClient so callers use RemoteControlClientCompat and
 * MetadataEditorCompat rather than the deprecated class, with each method forwarding a single
 * call. RemoteControlHelper registers the wrapped client with the AudioManager through
 * getActualRemoteControlClientObject. Metadata edits are chained and take effect only on apply().
 */
package com.mk.music.remotecontrolclient;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * Holds the framework {@link RemoteControlClient} (lock screen transport controls and
 * metadata) behind the calls the player makes.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        // The PendingIntent receives the media button presses aimed at this client.
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // With startEmpty true the previous metadata is cleared before these edits; with false it
        // is kept and only the keys given are overwritten.
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    public final RemoteControlClient getActualRemoteControlClientObject() {
        return mActualRemoteControlClient;
    }

    /**
     * Chained edits of the client's metadata, applied at once by {@link #apply()}.
     */
    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            // Returns this so puts can be chained before apply().
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}

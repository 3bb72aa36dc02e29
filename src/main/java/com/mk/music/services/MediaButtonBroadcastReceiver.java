/*
 * Maps media button presses to broadcasts. A key down of a known media key becomes an action named
 * by ACTION_PREFIX plus a command such as PLAY, and an ordered broadcast is then aborted.
 */
package com.mk.music.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns media button presses into the broadcasts AudioService listens to.
 */
public class MediaButtonBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_PREFIX = "com.mk.music.services.PlayerService.action.";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }

        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the key down is used, so one press sends one broadcast rather than two.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        final String action;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Headset hook and play/pause both map to the toggle.
                action = "STICKY_TOGGLE";
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                action = "PLAY";
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "PAUSE";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "PREVIOUS";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "STOP";
                break;
            default:
                // Other keys pass through untouched, and the broadcast is not aborted.
                return;
        }

        // For example, KEYCODE_MEDIA_NEXT sends com.mk.music.services.PlayerService.action.NEXT.
        context.sendBroadcast(new Intent(ACTION_PREFIX + action));
        // abortBroadcast applies only to ordered broadcasts; it keeps lower-priority receivers
        // from handling the same press.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}

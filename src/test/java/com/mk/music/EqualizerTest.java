/*
 * Checks the equalizer screen and the audio service's effects under Robolectric. host registers
 * equalizer, bass boost and virtualizer descriptors so the device appears to offer them, and
 * DeviceEqualizer gives the equalizer a level range the screen's sliders can use. Each test plays
 * the first track of the first mixtape, changes settings through the screen's controls or
 * AudioServiceUtils, and reads the service's private effect fields to confirm the settings were
 * applied, kept when the screen is reopened and carried to the next track's player.
 */
package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.mk.music.activities.AudioFxActivity;
import com.mk.music.activities.MainActivity;
import com.mk.music.activities.TracklistActivity;
import com.mk.music.services.AudioServiceUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EqualizerTest.DeviceEqualizer.class)
public class EqualizerTest {

    /** The device's equalizer: five bands of -15..+15 dB (Robolectric's reports a range of 0..0). */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The query key is PARAM_LEVEL_RANGE as a 4-byte native-order int; the reply packs two
            // shorts, -1500 and 1500 millibels, that is -15 and +15 dB, and every other parameter
            // keeps the default answer.
            if (parameter.equals(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, Equalizer.PARAM_LEVEL_RANGE))) {
                return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putShort(0, (short) -1500).putShort(2, (short) 1500));
            }
            return super.getDefaultParameter(parameter);
        }
    }

    private MainActivity main;

    @Before
    public void host() throws Exception {
        Host.start();
        addEffect(AudioEffect.EFFECT_TYPE_EQUALIZER, "Equalizer");
        addEffect(AudioEffect.EFFECT_TYPE_BASS_BOOST, "Bass Boost");
        addEffect(AudioEffect.EFFECT_TYPE_VIRTUALIZER, "Virtualizer");
    }

    private static void addEffect(UUID type, String name) {
        // The type UUID decides which effect is registered; the implementation UUID is random on
        // each call.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, name, "Device"));
    }


    /** Starts on the main screen, opens the first Hip Hop mixtape and plays its first track. */
    private void playATrack() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TracklistActivity tracklist = Robolectric.buildActivity(TracklistActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView tracks = (ListView) tracklist.findViewById(R.id.tracklist_list);
        Host.waitUntil(() -> tracks.getChildCount() > 0);
        tracks.performItemClick(tracks.getChildAt(0), 0, tracks.getAdapter().getItemId(0));
        // Returns once the service reports playing and no longer loading, before any effect field
        // is read.
        Host.runUntil(() -> AudioServiceUtils.isPlaying() && !AudioServiceUtils.isLoading());
    }

    /** Taps the drawer's Equalizer row and opens the screen it starts, once it is bound to the service. */
    private AudioFxActivity openEqualizer() throws Exception {
        main.findViewById(R.id.navigation_drawer_equalizer_layout).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioFxActivity.class.getName(), started.getComponent().getClassName());
        AudioFxActivity fx = Robolectric.buildActivity(AudioFxActivity.class, started).setup().get();
        // An enabled switch is taken as the sign that the screen has bound to the service.
        Host.waitUntil(() -> fx.findViewById(R.id.audio_fx_eq_switch).isEnabled());
        return fx;
    }

    private static SeekBar band(AudioFxActivity fx, int band) {
        // Band sliders sit at odd child indexes, 2n + 1, so band 1 is child 3.
        return (SeekBar) ((ViewGroup) fx.findViewById(R.id.audio_fx_bands)).getChildAt(band * 2 + 1);
    }

    /** Moves the slider right as the D-pad does, step by step. */
    private static void slide(SeekBar seekBar, int steps) {
        for (int i = 0; i < steps; i++) {
            // Each D-pad press moves the slider by its key increment, which the numbers below rely
            // on: 150 progress (1.5 dB) per band step and 1 per bass boost step.
            seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    @Test
    public void equalizerSettingsReachThePlayersEffectsAndStay() throws Exception {
        playATrack();
        AudioFxActivity fx = openEqualizer();
        assertEquals(View.VISIBLE, fx.findViewById(R.id.audio_fx_bass_boost_row).getVisibility());
        assertEquals(View.VISIBLE, fx.findViewById(R.id.audio_fx_virtualizer_row).getVisibility());
        // Progress is the level minus the -1500 minimum, so the middle value 1500 is 0 dB.
        assertEquals(1500, band(fx, 1).getProgress()); // 0 dB

        fx.findViewById(R.id.audio_fx_eq_switch).performClick();
        slide(band(fx, 1), 4); // 4 x 1.5 dB
        slide((SeekBar) fx.findViewById(R.id.audio_fx_bass_boost), 100); // 100 x 1 of 1000
        // Idling lets queued main-thread work reach the service before its effects are read.
        shadowOf(Looper.getMainLooper()).idle();

        Equalizer equalizer = ReflectionHelpers.getField(Host.audioService, "mEqualizer");
        BassBoost bassBoost = ReflectionHelpers.getField(Host.audioService, "mBassBoost");
        assertTrue(equalizer.getEnabled());
        // Four steps of 150 from 1500 give progress 2100, that is level 2100 - 1500 = 600
        // millibels, or 6 dB.
        assertEquals(600, equalizer.getBandLevel((short) 1));
        assertTrue(bassBoost.getEnabled());
        assertEquals(100, bassBoost.getRoundedStrength());

        // Leaving and reopening the screen shows the settings are stored, not only held by the old
        // views.
        fx.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fx.isFinishing());
        fx = openEqualizer();
        assertTrue(((SwitchCompat) fx.findViewById(R.id.audio_fx_eq_switch)).isChecked());
        assertEquals(2100, band(fx, 1).getProgress());
        assertEquals(100, ((SeekBar) fx.findViewById(R.id.audio_fx_bass_boost)).getProgress());

        // the next track's new player gets effects with the stored settings
        AudioServiceUtils.playNext();
        Host.runUntil(() -> AudioServiceUtils.isPlaying() && AudioServiceUtils.getCurrentSongPosition() == 1);
        Equalizer next = ReflectionHelpers.getField(Host.audioService, "mEqualizer");
        // A different Equalizer object shows the next track got new effects, which must still
        // carry band level 600 and strength 100.
        assertNotSame(equalizer, next);
        assertTrue(next.getEnabled());
        assertEquals(600, next.getBandLevel((short) 1));
        assertEquals(100, ((BassBoost) ReflectionHelpers.getField(Host.audioService, "mBassBoost")).getRoundedStrength());
    }

    @Test
    public void bassBoostAndVirtualizerSwitchOnAndOffAndTheNextPlayerKeepsThat() throws Exception {
        playATrack();
        // Switches the effects directly through AudioServiceUtils, without the screen.
        AudioServiceUtils fx = new AudioServiceUtils();
        fx.enableBassBoost(true);
        fx.enableVirtualizer(true);
        assertTrue(((BassBoost) ReflectionHelpers.getField(Host.audioService, "mBassBoost")).getEnabled());
        assertTrue(((Virtualizer) ReflectionHelpers.getField(Host.audioService, "mVirtualizer")).getEnabled());
        fx.enableBassBoost(false);
        assertFalse(((BassBoost) ReflectionHelpers.getField(Host.audioService, "mBassBoost")).getEnabled());

        AudioServiceUtils.playNext();
        Host.runUntil(() -> AudioServiceUtils.isPlaying() && AudioServiceUtils.getCurrentSongPosition() == 1);
        // The next track's player keeps bass boost off and the virtualizer on, as they were last
        // set.
        assertFalse(((BassBoost) ReflectionHelpers.getField(Host.audioService, "mBassBoost")).getEnabled());
        assertTrue(((Virtualizer) ReflectionHelpers.getField(Host.audioService, "mVirtualizer")).getEnabled());
    }

    @Test
    public void withoutBassBoostAndVirtualizerOnlyTheEqualizerShowsAndActs() throws Exception {
        // Clears the descriptors host registered, so the device reports none of the three effects.
        ShadowAudioEffect.reset(); // a device that has neither
        playATrack();
        AudioFxActivity fx = openEqualizer();
        assertEquals(View.GONE, fx.findViewById(R.id.audio_fx_bass_boost_row).getVisibility());
        assertEquals(View.GONE, fx.findViewById(R.id.audio_fx_virtualizer_row).getVisibility());
        // With neither effect offered, the service leaves both fields null and the screen hides
        // their rows, yet the equalizer switch still turns the equalizer on.
        assertNull(ReflectionHelpers.getField(Host.audioService, "mBassBoost"));
        assertNull(ReflectionHelpers.getField(Host.audioService, "mVirtualizer"));

        fx.findViewById(R.id.audio_fx_eq_switch).performClick();
        assertTrue(((Equalizer) ReflectionHelpers.getField(Host.audioService, "mEqualizer")).getEnabled());
    }
}

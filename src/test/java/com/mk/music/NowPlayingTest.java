/*
 * Exercises playback through the Now Playing screen and the drawer, using a MainActivity held in a
 * controller. Each test clears AudioService's static loaded flag so it starts with no playlist,
 * then waits until four list rows are bound. Playback state is read through AudioServiceUtils.
 * Host.runUntil advances the looper clock, so the shadow MediaPlayer, given a 60-second duration
 * by Host, prepares and plays. Tracklists are opened by building TracklistActivity from the intent
 * the main activity recorded, pausing and then resuming the main activity around it.
 */
package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mk.music.activities.MainActivity;
import com.mk.music.activities.TracklistActivity;
import com.mk.music.services.AudioService;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.widget.SafeViewFlipper;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        Host.start();
        // a fresh process: nothing loaded yet (the service keeps this in a static)
        ReflectionHelpers.setStaticField(AudioService.class, "playlistLoaded", false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Position 3 is the highest row the tests tap, so once its holder exists the list is
        // loaded and laid out.
        Host.waitUntil(() -> list().findViewHolderForAdapterPosition(3) != null);
    }

    private RecyclerView list() {
        return (RecyclerView) main.findViewById(R.id.list);
    }

    private void navigate(int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_mixtapes)).setSelectedItemId(item);
        // Idling lets the fragment switch triggered by the bottom bar finish before views are
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int shown(int flipper) {
        // Returns the index of the flipper child shown; the tests treat 1 as pause or on and 0 as
        // off.
        return ((SafeViewFlipper) main.findViewById(flipper)).getDisplayedChild();
    }


    private static Callable<Boolean> playing(String title) {
        // Requires playing, not loading, and the expected title, so a track still loading or an
        // earlier track does not end a wait.
        return () -> AudioServiceUtils.isPlaying() && !AudioServiceUtils.isLoading() && title.equals(AudioServiceUtils.getCurrentSongTitle());
    }

    /** Opens Now Playing and presses Play with nothing loaded. */
    private void playDefault() throws Exception {
        navigate(R.id.now_playing);
        click(R.id.full_screen_play);
        Host.runUntil(playing("Flex On Me"));
    }

    @Test
    public void playWithNothingLoadedPlaysTheDefaultMixtape() throws Exception {
        navigate(R.id.now_playing);
        assertEquals("Now Playing", text(R.id.toolbar_title));
        // Before anything plays, the full-screen title shows the first Hip Hop mixtape rather than
        // a track.
        assertEquals("Midnight Summer 4", text(R.id.full_screen_title));
        assertFalse(AudioServiceUtils.isPlaylistLoaded());

        click(R.id.full_screen_play);
        Host.runUntil(playing("Flex On Me"));
        assertEquals("Midnight Summer 4", AudioServiceUtils.getCurrentAlbumTitle());
        // Default playback starts at track 0 of the first mixtape.
        assertEquals(0, AudioServiceUtils.getCurrentSongPosition());
        // The screen updates asynchronously, so this waits for the title to switch to the track
        // name.
        Host.runUntil(() -> "Flex On Me".equals(text(R.id.full_screen_title)));
        assertEquals("Sosa Blaze", text(R.id.full_screen_sub_title));
    }

    @Test
    public void fullScreenPlayerDrivesAndFollowsTheService() throws Exception {
        navigate(R.id.now_playing);
        final SeekBar seekBar = (SeekBar) main.findViewById(R.id.full_screen_seekbar);
        // the site's blank art has no vibrant swatch: the palette falls back to the brand colour
        Host.runUntil(() -> seekBar.getProgressTintList() != null);
        assertEquals(main.getResources().getColor(R.color.brand_color_solid), seekBar.getProgressTintList().getDefaultColor());
        click(R.id.full_screen_play);
        Host.runUntil(playing("Flex On Me"));
        // The 60000 ms duration from Host's media info is shown as 01:00.
        Host.runUntil(() -> "01:00".equals(text(R.id.full_screen_duration)));
        final int PAUSE = 1, ON = 1, OFF = 0;
        assertEquals(PAUSE, shown(R.id.full_screen_play_pause_flipper));
        // The SeekBar's maximum is the track duration in milliseconds.
        assertEquals(60000, seekBar.getMax());

        // Dragging to half of the width seeks to about 30000 of the 60000 ms; the wait accepts any
        // position from 30 seconds on whose label starts with 00:3.
        drag(seekBar, 0.5f);
        Host.runUntil(() -> AudioServiceUtils.getCurrentPosition() >= 30000 && text(R.id.full_screen_current_position).startsWith("00:3"));
        // Next, then previous, moves to the second track and back to the first.
        click(R.id.full_screen_next);
        Host.runUntil(playing("Flex Right"));
        click(R.id.full_screen_previous);
        Host.runUntil(playing("Flex On Me"));

        click(R.id.full_screen_shuffle_off);
        assertTrue(AudioServiceUtils.getShuffleState());
        // Leaving and returning rebuilds the views, so the flipper state shown afterwards must
        // come from the service.
        reopen();
        assertEquals(ON, shown(R.id.full_screen_shuffle_flipper));
        // Turning repeat on also turns shuffle off, as the next asserts show.
        click(R.id.full_screen_repeat_off);
        assertTrue(AudioServiceUtils.getRepeatState());
        assertFalse(AudioServiceUtils.getShuffleState());
        assertEquals(OFF, shown(R.id.full_screen_shuffle_flipper));
        reopen();
        assertEquals(ON, shown(R.id.full_screen_repeat_flipper));
        click(R.id.full_screen_repeat_on);
        assertFalse(AudioServiceUtils.getRepeatState());
        assertEquals(OFF, shown(R.id.full_screen_repeat_flipper));

        // Pausing flips back to the play child.
        click(R.id.full_screen_pause);
        Host.runUntil(() -> AudioServiceUtils.isPaused());
        assertEquals(OFF, shown(R.id.full_screen_play_pause_flipper));
    }

    /** Leaves Now Playing for the Hip Hop list and comes back. */
    private void reopen() {
        navigate(R.id.hiphop);
        navigate(R.id.now_playing);
    }

    private void drag(View view, float fraction) {
        long now = SystemClock.uptimeMillis();
        // Events hit the vertical middle; the press lands at x = 1 near the left edge, and the
        // move and release land at the given fraction of the width.
        float y = view.getHeight() / 2f, x = view.getWidth() * fraction;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the Hip Hop cell, plays its first track from the tracklist and comes back. */
    private void playFromList(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The main activity is paused while the tracklist is in front; resuming it afterwards lets
        // it show what the service now plays.
        controller.pause();
        TracklistActivity tracklist = Robolectric.buildActivity(TracklistActivity.class, started).setup().get();
        ListView tracks = (ListView) tracklist.findViewById(R.id.tracklist_list);
        Host.waitUntil(() -> tracks.getChildCount() > 0);
        // Clicking the first child plays the mixtape's first track.
        tracks.performItemClick(tracks.getChildAt(0), 0, tracks.getAdapter().getItemId(0));
        Host.runUntil(() -> AudioServiceUtils.isPlaying() && !AudioServiceUtils.isLoading());
        tracklist.finish();
        controller.resume();
    }

    @Test
    public void drawerShowsWhatPlaysAndItsArtOpensTheMixtape() throws Exception {
        // Before anything plays, the drawer shows the first mixtape and its artist.
        assertEquals("Midnight Summer 4", text(R.id.drawer_now_playing_title));
        assertEquals("Sosa Blaze", text(R.id.drawer_now_playing_artist));
        click(R.id.drawer_now_playing_art);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TracklistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Midnight Summer 4", open.getStringExtra("album_title"));

        playFromList(3); // Big Bleu - Dark Paper
        // After playing from row 3, the drawer shows the track title and the mixtape's artist.
        Host.runUntil(() -> "Drive Slow".equals(text(R.id.drawer_now_playing_title)));
        assertEquals("Big Bleu", text(R.id.drawer_now_playing_artist));
        click(R.id.drawer_now_playing_art);
        // This start is read from the application's shadow instead of the activity's.
        open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TracklistActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Dark Paper", open.getStringExtra("album_title"));
        assertEquals("http://mobile.livemixtapes.com/mixtapes/39278/big-bleu-dark-paper.html", open.getStringExtra("link"));
    }

    @Test
    public void listMarksTheMixtapeThatPlays() throws Exception {
        playFromList(3);

        // The playing row's marker becomes visible while row 0's stays gone.
        Host.runUntil(() -> marker(3) == View.VISIBLE);
        assertEquals(View.GONE, marker(0));
    }

    private int marker(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mixtape_now_playing).getVisibility();
    }
}

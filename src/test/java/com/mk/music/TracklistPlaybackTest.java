/*
 * Drives the app under Robolectric from a tap on a main-screen cell into TracklistActivity, then
 * through playback in the audio service. The tests check rows, the floating action button's icon,
 * the notification and the player's data source. Each test first runs Host.start, then open sets
 * the tracklist and tracks fields that tap, shown and fabIcon read, so open must come before those
 * helpers. Playback state is read through AudioServiceUtils and through the service's private
 * player field mp, fetched by reflection.
 */
package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mk.music.activities.MainActivity;
import com.mk.music.activities.TracklistActivity;
import com.mk.music.services.AudioServiceUtils;
import com.mk.music.widget.SafeViewFlipper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TracklistPlaybackTest {

    /**
     * Indexes of the children of a row's SafeViewFlipper, compared with shown(row): a paused or
     * other row shows child 0, the playing row child 2.
     */
    private static final int NUMBER = 0, NOW_PLAYING = 2;

    /**
     * Set by show and replaced on each later open, so after a second open the helpers act only on
     * the newest activity; null before the first open.
     */
    private TracklistActivity tracklist;
    private ListView tracks;

    @Before
    public void host() throws Exception {
        Host.start();
    }

    /** From the main screen, taps the Hip Hop cell at the position and opens the activity it starts. */
    private void open(final int position) throws Exception {
        show(tapCell(position));
        // Rows come after the tracklist page is fetched, not at setup, so no row can be read
        // before this wait.
        Host.waitUntil(() -> tracks.getChildCount() > 0);
    }

    /**
     * Builds a fresh MainActivity on each call, so open(3) then open(0) uses two separate main
     * screens.
     */
    private static Intent tapCell(int position) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // The view holder is null until the adapter is set and that position is laid out, so
        // clicking at once could throw NullPointerException.
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Robolectric only records the started Intent and does not launch the activity; show
        // builds TracklistActivity from it.
        return shadowOf(main).getNextStartedActivity();
    }

    private void show(Intent started) {
        tracklist = Robolectric.buildActivity(TracklistActivity.class, started).setup().get();
        tracks = (ListView) tracklist.findViewById(R.id.tracklist_list);
    }

    private void tap(int row) throws Exception {
        // The child index is also passed as the adapter position; the two match only while the
        // first visible position is 0, e.g. after scrolling by two, child 0 would be position 2.
        tracks.performItemClick(tracks.getChildAt(row), row, tracks.getAdapter().getItemId(row));
        Host.runUntil(() -> AudioServiceUtils.isPlaying() && !AudioServiceUtils.isLoading());
    }


    private static Callable<Boolean> playing(String title) {
        // Calling equals on title gives false, not a NullPointerException, while no current song
        // title is set.
        return () -> AudioServiceUtils.isPlaying() && title.equals(AudioServiceUtils.getCurrentSongTitle());
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int shown(int row) {
        return ((SafeViewFlipper) tracks.getChildAt(row).findViewById(R.id.track_layout)).getDisplayedChild();
    }

    private int fabIcon() {
        // Gives the resource the fab's current drawable was created from, compared with the play
        // and pause drawables.
        return shadowOf(((ImageView) tracklist.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId();
    }

    private static DataSource source() {
        // Reads the service's private player by field name; if that field is renamed, the lookup
        // fails and every test using it breaks.
        MediaPlayer player = ReflectionHelpers.getField(Host.audioService, "mp");
        return shadowOf(player).getDataSource();
    }

    @Test
    public void tappingAHipHopMixtapeShowsEveryTrackAndTheAlbum() throws Exception {
        open(0);

        assertEquals("Midnight Summer 4", tracklist.getSupportActionBar().getTitle());
        assertEquals("Sosa Blaze", tracklist.getSupportActionBar().getSubtitle());
        String[] titles = {"Flex On Me", "Flex Right", "Move Out", "Run Away"};
        String[] artists = {"Sosa Blaze", "Sosa Blaze", "Sosa Blaze", "Sosa Blaze & Rich Duke"};
        assertEquals(4, tracks.getChildCount());
        for (int i = 0; i < 4; i++) {
            View row = tracks.getChildAt(i);
            // Builds labels 01. to 04.; for i = 9 it would give 010., so this form fits only lists
            // of under ten tracks.
            assertEquals("0" + (i + 1) + ".", text(row, R.id.track_number));
            assertEquals(titles[i], text(row, R.id.title));
            assertEquals(artists[i], text(row, R.id.sub_title));
        }
        // Advancing the main looper by a simulated second and then finding no pending layout shows
        // the list settles instead of requesting layout over and over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(tracks.isLayoutRequested());
    }

    @Test
    public void aTracklistFetchThatFailsOnceIsFetchedAgain() throws Exception {
        Intent started = tapCell(0);
        // Saved so the site's port can be restored once the tracklist request arrives.
        String sitePort = System.getProperty("http.proxyPort");
        // Port 0 takes any free port; the 10 s accept timeout makes the test fail with
        // SocketTimeoutException instead of hanging when no request comes.
        try (ServerSocket failing = new ServerSocket(0)) {
            failing.setSoTimeout(10000);
            // Requests opened after this go through the failing socket; a request line sent to a
            // proxy carries the absolute URL, which is why the host is matched below.
            System.setProperty("http.proxyPort", String.valueOf(failing.getLocalPort()));
            show(started);
            // answer with an error until the tracklist page is asked for; its next try reaches the site
            for (boolean tracklistAsked = false; !tracklistAsked; ) {
                try (Socket request = failing.accept()) {
                    String line = new BufferedReader(new InputStreamReader(request.getInputStream(), "US-ASCII")).readLine();
                    // Only the request line is read; the rest of the request is left unread when
                    // the socket closes.
                    tracklistAsked = line.contains("mobile.livemixtapes.com/mixtapes/");
                    if (tracklistAsked) {
                        // Restored before replying, so the app's retry after this 503 reaches the
                        // site again.
                        System.setProperty("http.proxyPort", sitePort);
                    }
                    // Every request, the tracklist one included, gets a complete 503 with an empty
                    // body.
                    request.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
                }
            }
        }
        // Four rows can come only from the retried fetch, since the first tracklist request got
        // 503.
        Host.waitUntil(() -> tracks.getChildCount() == 4);

        assertEquals("Flex Right", text(tracks.getChildAt(1), R.id.title));
    }

    @Test
    public void tappingTrackTwoPlaysItsStreamFromTheStreamSearch() throws Exception {
        open(0);
        tap(1);

        assertEquals("Flex Right", AudioServiceUtils.getCurrentSongTitle());
        assertEquals(1, AudioServiceUtils.getCurrentSongPosition());
        assertEquals(DataSource.toDataSource("http://mobile.livemixtapes.com/stream/393002.m3u8"), source());
    }

    @Test
    public void aTrackTheStreamSearchMissesPlaysThroughTheDownloadRedirect() throws Exception {
        open(0);
        // the search still finds two other mixtapes' "Flex Right", but not this one's
        String data = new String(Files.readAllBytes(Host.data.toPath()), "UTF-8");
        Files.write(Host.data.toPath(), data.replace("Sosa Blaze - Flex Right", "Sosa Blaze - Flex Left").getBytes("UTF-8"));
        tap(1);

        assertEquals(DataSource.toDataSource("http://mobile.livemixtapes.com/audio/393002.mp3"), source());
    }

    @Test
    public void tappingATrackAfterAShorterMixtapePlaysIt() throws Exception {
        open(3); // Big Bleu - Dark Paper, two tracks
        tap(0);
        open(0);
        // Index 3 exists only on the new four-track list; getting Run Away shows the tap used that
        // list, not the earlier two-track one.
        tap(3);

        assertEquals("Run Away", AudioServiceUtils.getCurrentSongTitle());
    }

    @Test
    public void fabAndServiceControlsActOnPlaybackAndTheNowPlayingRow() throws Exception {
        open(0);
        tap(1);
        // Row 1 must show the now-playing view and the fab the pause icon before the fab is
        // pressed.
        Host.runUntil(() -> shown(1) == NOW_PLAYING && fabIcon() == R.drawable.ic_action_playback_pause);

        tracklist.findViewById(R.id.fab).performClick();
        Host.runUntil(() -> shown(1) == NUMBER && fabIcon() == R.drawable.ic_action_playback_play);
        assertTrue(AudioServiceUtils.isPaused());
        assertFalse(AudioServiceUtils.isPlaying());
        tracklist.findViewById(R.id.fab).performClick();
        Host.runUntil(() -> shown(1) == NOW_PLAYING && fabIcon() == R.drawable.ic_action_playback_pause);
        assertTrue(playing("Flex Right").call());

        AudioServiceUtils.playNext();
        Host.runUntil(() -> shown(1) == NUMBER && shown(2) == NOW_PLAYING);
        assertTrue(playing("Move Out").call());
        // Seeking to 30000 ms puts playback well past 5 s, so the next playPrevious restarts the
        // track instead of going back.
        seekToHalfMinute();
        AudioServiceUtils.playPrevious(); // past 5 s: the same track again, from its start
        Host.runUntil(() -> playing("Move Out").call() && AudioServiceUtils.getCurrentPosition() < 30000);
        // The position is now near the start, so this playPrevious moves back to Flex Right in row
        // 1.
        AudioServiceUtils.playPrevious();
        Host.runUntil(() -> shown(1) == NOW_PLAYING && playing("Flex Right").call());

        AudioServiceUtils.shuffle(true);
        assertTrue(AudioServiceUtils.getShuffleState());
        // Turning repeat on turns shuffle off, as the following assert checks.
        AudioServiceUtils.repeat(true);
        assertTrue(AudioServiceUtils.getRepeatState());
        assertFalse(AudioServiceUtils.getShuffleState());
        seekToHalfMinute();
        AudioServiceUtils.playNext(); // repeat: the same track again
        Host.runUntil(() -> playing("Flex Right").call() && AudioServiceUtils.getCurrentPosition() < 30000);
    }

    private static void seekToHalfMinute() throws Exception {
        AudioServiceUtils.seekTo(30000);
        Host.runUntil(() -> AudioServiceUtils.getCurrentPosition() >= 30000);
    }

    @Test
    public void losingAudioFocusToAnotherAppPausesPlayback() throws Exception {
        open(0);
        tap(1);
        AudioManager audio = (AudioManager) Host.audioService.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service passed with its last focus request; calling it stands for the
        // system reporting focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call comes in
        Host.runUntil(() -> AudioServiceUtils.isPaused() && fabIcon() == R.drawable.ic_action_playback_play);
        assertFalse(AudioServiceUtils.isPlaying());
        tracklist.findViewById(R.id.fab).performClick();
        Host.runUntil(playing("Flex Right"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // another player starts
        Host.runUntil(() -> AudioServiceUtils.isPaused());
        assertFalse(AudioServiceUtils.isPlaying());
    }

    @Test
    public void aPlayerErrorMovesOnAndReleasesEveryPlayerButTheNewOne() throws Exception {
        open(0);
        tap(1);
        List<MediaPlayer> created = new ArrayList<>();
        // Records each MediaPlayer created from here on, that is, those made while recovering from
        // the error.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        MediaPlayer failed = ReflectionHelpers.getField(Host.audioService, "mp");

        // Simulates the media server dying during playback; the service should move on to the next
        // track, Move Out.
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        Host.runUntil(playing("Move Out"));
        // The failed player plus all new ones, minus the one now held in mp, must each be in END,
        // i.e. released; the cast makes remove take an Object, not an int index.
        created.add(failed);
        created.remove((MediaPlayer) ReflectionHelpers.getField(Host.audioService, "mp"));
        for (MediaPlayer player : created) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void notificationButtonsAndMediaKeysControlPlayback() throws Exception {
        open(0);
        tap(1);
        // The foreground notification exists only once the service posts it, so it is awaited
        // before its views are read.
        Host.runUntil(() -> shadowOf(Host.audioService).getLastForegroundNotification() != null);

        assertEquals("Flex Right", text(notification(), R.id.notification_expanded_base_line_one));
        assertEquals("Sosa Blaze", text(notification(), R.id.notification_expanded_base_line_two));
        notification().findViewById(R.id.notification_expanded_base_next).performClick();
        Host.runUntil(playing("Move Out"));
        assertEquals("Move Out", text(notification(), R.id.notification_expanded_base_line_one));
        notification().findViewById(R.id.notification_expanded_base_play_pause).performClick();
        Host.runUntil(() -> fabIcon() == R.drawable.ic_action_playback_play && shown(2) == NUMBER);
        assertTrue(AudioServiceUtils.isPaused());
        notification().findViewById(R.id.notification_expanded_base_play_pause).performClick();
        Host.runUntil(() -> fabIcon() == R.drawable.ic_action_playback_pause && shown(2) == NOW_PLAYING);
        assertTrue(playing("Move Out").call());
        notification().findViewById(R.id.notification_expanded_base_previous).performClick();
        Host.runUntil(playing("Flex Right"));

        // Sends only an ACTION_DOWN key event, with no matching ACTION_UP.
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        Host.runUntil(playing("Move Out"));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Host.runUntil(() -> AudioServiceUtils.isPaused());

        // Stop must make the service stop itself, remove every notification and finish the
        // tracklist activity.
        notification().findViewById(R.id.notification_expanded_base_stop).performClick();
        Host.runUntil(() -> shadowOf(Host.audioService).isStoppedBySelf());
        assertFalse(Host.audioService.isPlaying());
        NotificationManager notifications = (NotificationManager) Host.audioService.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue(tracklist.isFinishing());
    }

    private static View notification() {
        Context context = RuntimeEnvironment.getApplication();
        // Inflated afresh on each call from the latest foreground notification's expanded view, so
        // text read after a track change comes from the new notification.
        return shadowOf(Host.audioService).getLastForegroundNotification().bigContentView.apply(context, new FrameLayout(context));
    }

    private static void mediaKey(int code) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }
}

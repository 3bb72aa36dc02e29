package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.mk.music.activities.MainActivity;
import com.mk.music.activities.TracklistActivity;
import com.mk.music.nanohttpdserver.LocalCastService;
import com.mk.music.services.AudioServiceUtils;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CastPlaybackTest {

    /**
     * Receiver content IDs are this base plus track id plus ".m3u8"; 393001–393003 are tracks 1–3.
     */
    private static final String STREAM = "http://mobile.livemixtapes.com/stream/";

    private MainActivity main;
    private TracklistActivity tracklist;
    private ListView tracks;
    private ServiceController<LocalCastService> castServer;

    @Before
    public void host() throws Exception {
        // Runs before any activity or service is built.
        Host.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopCastServer() {
        if (castServer != null) {
            // Only the local-file test starts the cast server; destroying it keeps it out of later
            // tests.
            castServer.destroy();
        }
    }

    private static VideoCastManager receiver() {
        return VideoCastManager.getInstance();
    }

    /** Opens Hip Hop's newest mixtape from the main screen and taps the row. */
    private void play(int row) throws Exception {
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // Rows bind only after the list loads.
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records the started intent without launching it, so the tracklist is built
        // from that intent.
        show(shadowOf(main).getNextStartedActivity());
        tap(row);
    }

    private void show(Intent intent) throws Exception {
        tracklist = Robolectric.buildActivity(TracklistActivity.class, intent).setup().get();
        tracks = (ListView) tracklist.findViewById(R.id.tracklist_list);
        Host.waitUntil(() -> tracks.getChildCount() > 0);
    }

    private void tap(int row) throws Exception {
        tracks.performItemClick(tracks.getChildAt(row), row, tracks.getAdapter().getItemId(row));
        Host.runUntil(() -> AudioServiceUtils.isPlaying() && !AudioServiceUtils.isLoading());
    }

    /** The cast button in the main screen's toolbar. */
    private void castButton() {
        main.findViewById(R.id.media_route_menu_item).performClick();
    }

    /** The receiver plays the content (the looper idles; only its frames move the clock). */
    private static void receiverPlays(String content) throws Exception {
        // The content ID is checked too: the previous track's PLAYING status would otherwise
        // already match.
        Host.waitUntil(() -> receiver().getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING
                && content.equals(receiver().getRemoteMediaInformation().getContentId()));
    }

    private static Intent started(Class<?> service) {
        Intent intent;
        // Skips intents for other services until one names this class.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** Positions agree but for the few ms the looper's frames move the clock. */
    private static void near(long expected, long actual) {
        // 50 ms tolerance for frame-driven clock movement.
        assertTrue(actual + " for " + expected, Math.abs(actual - expected) <= 50);
    }

    private static MediaPlayer localPlayer() {
        // Reads the service's private field "mp"; renaming it breaks these tests.
        return ReflectionHelpers.getField(Host.audioService, "mp");
    }

    /** Plays track 1 from 600 ms and connects: the receiver takes it over at the position the player shows. */
    private int playAndCast() throws Exception {
        play(0);
        AudioServiceUtils.seekTo(600);
        Host.runUntil(() -> AudioServiceUtils.getCurrentPosition() >= 600);
        // The actual position is read back because the player may have moved past 600.
        int at = AudioServiceUtils.getCurrentPosition();
        castButton();
        receiverPlays(STREAM + "393001.m3u8");
        return at;
    }

    @Test
    public void castButtonConnectsAndMovesThePlayingTrackToTheReceiverAtItsPosition() throws Exception {
        int at = playAndCast();

        assertEquals("Living Room TV", receiver().getDeviceName());
        near(at, receiver().getCurrentMediaPosition());
        assertTrue(AudioServiceUtils.isCasting());
        assertTrue(AudioServiceUtils.isPlaying());
        assertEquals("Flex On Me", AudioServiceUtils.getCurrentSongTitle());
        // Casting must have taken playback off the local player.
        assertFalse(shadowOf(localPlayer()).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void playerControlsActOnTheReceiverAndItsTrackEndPlaysTheNext() throws Exception {
        playAndCast();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // From at least 600 ms plus 1000 ms of idling gives about 1600 ms; this passes only if the
        // position now comes from the receiver.
        assertTrue(AudioServiceUtils.getCurrentPosition() > 1500);
        AudioServiceUtils.playNext();
        receiverPlays(STREAM + "393002.m3u8");
        near(0, receiver().getCurrentMediaPosition());

        tracklist.findViewById(R.id.fab).performClick();
        Host.waitUntil(() -> receiver().getPlaybackStatus() == MediaStatus.PLAYER_STATE_PAUSED);
        long paused = receiver().getCurrentMediaPosition();
        assertFalse(AudioServiceUtils.isPlaying());
        tracklist.findViewById(R.id.fab).performClick();
        receiverPlays(STREAM + "393002.m3u8");
        near(paused, receiver().getCurrentMediaPosition());
        AudioServiceUtils.seekTo(1200);
        near(1200, receiver().getCurrentMediaPosition());

        tracklist.findViewById(R.id.fab).performClick();
        Host.waitUntil(() -> receiver().getPlaybackStatus() == MediaStatus.PLAYER_STATE_PAUSED);
        AudioServiceUtils.playPrevious();
        receiverPlays(STREAM + "393001.m3u8");
        near(0, receiver().getCurrentMediaPosition());
        tap(1);
        receiverPlays(STREAM + "393002.m3u8");
        assertEquals("Flex Right", AudioServiceUtils.getCurrentSongTitle());

        // No control is used here: the track ending on the receiver must advance to track 3 by
        // itself.
        Host.runUntil(() -> !STREAM.concat("393002.m3u8").equals(receiver().getRemoteMediaInformation().getContentId()));
        receiverPlays(STREAM + "393003.m3u8");
        assertEquals("Move Out", AudioServiceUtils.getCurrentSongTitle());
    }

    @Test
    public void aDownloadedTrackIsServedOnPort9292AndFetchedWholeByTheReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String name = app.getString(R.string.app_name);
        // Same fallback order as the library lookup: external root, public Downloads, then the
        // app's files directory.
        File root = new File(Environment.getExternalStorageDirectory(), name); // as AudioGetMyLibrary finds it
        if (!root.exists()) {
            root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
            if (!root.exists()) {
                root = new File(app.getFilesDir() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + name);
            }
        }
        File album = new File(root, "Carolina Nights");
        File song = new File(album, "Call Fast.mp3");
        album.mkdirs();
        // Fetches a real MP3, so this test needs network access.
        try (InputStream in = new URL("http://mobile.livemixtapes.com/audio/383831.mp3").openStream()) {
            Files.copy(in, song.toPath());
        }

        castButton();
        // The cast button starts LocalCastService; the test runs it from that recorded intent with
        // start id 1.
        castServer = Robolectric.buildService(LocalCastService.class, started(LocalCastService.class)).create().startCommand(0, 1);
        show(new Intent(app, TracklistActivity.class).putExtra("mode", "local").putExtra("link", album.getPath())
                .putExtra("album_title", "Carolina Nights").putExtra("album_artist", "J. Cole"));
        tap(0);

        // The URL path mirrors the album folder and file name under the library root.
        receiverPlays("http://" + LocalCastService.ip + ":9292/Carolina Nights/Call Fast.mp3");
        // A duration equal to the file's own shows the receiver fetched the whole file.
        assertEquals(new Mp3File(song.getPath()).getLengthInMilliseconds(), receiver().getMediaDuration());
    }

    @Test
    public void disconnectingResumesLocallyAtTheReceiversPosition() throws Exception {
        playAndCast();
        AudioServiceUtils.playNext();
        receiverPlays(STREAM + "393002.m3u8");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int at = AudioServiceUtils.getCurrentPosition();

        castButton();
        // A second press of the cast button disconnects.
        Host.runUntil(() -> AudioServiceUtils.isPlaying());

        assertFalse(AudioServiceUtils.isCasting());
        assertEquals(null, receiver().getDeviceName());
        assertEquals(LocalCastService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals("Flex Right", AudioServiceUtils.getCurrentSongTitle());
        // Local playback resumes from the track's download URL, not the stream playlist.
        assertEquals(DataSource.toDataSource("http://mobile.livemixtapes.com/download/393002"), shadowOf(localPlayer()).getDataSource());
        int local = localPlayer().getCurrentPosition();
        // At or after the receiver's position, and less than 300 ms later.
        assertTrue(local + " from " + at, local >= at && local < at + 300);
    }
}

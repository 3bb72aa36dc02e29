/*
 * Drives the app end to end under Robolectric. It opens the first listed mixtape, downloads rows
 * through their overflow menu, and checks the saved MP3s, their ID3 tags and artwork, the media
 * scan, the My Library screen built from the download folder, playback from a downloaded file,
 * cancellation, a failed repeat download and deletion. Started service intents are not run here by
 * themselves, so startServices hands each DownloadService intent to the service instance that Host
 * holds. Every wait passes a condition to Host.waitUntil or Host.runUntil, and Host.start runs
 * before each test.
 */
package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.mk.music.activities.MainActivity;
import com.mk.music.activities.TracklistActivity;
import com.mk.music.adapters.MixtapeListRecyclerViewAdapter;
import com.mk.music.adapters.TracklistAdapter;
import com.mk.music.downloads.DownloadService;
import com.mk.music.downloads.DownloadServiceUtils;
import com.mk.music.services.AudioServiceUtils;
import com.mpatric.mp3agic.ID3v2;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.blinkenlights.jid3.MP3File;
import org.blinkenlights.jid3.v2.ID3V2Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadLibraryTest {

    /**
     * Kept so a test can later pause and resume MainActivity.
     */
    private ActivityController<MainActivity> run;
    private MainActivity main;
    private TracklistActivity tracklist;
    private ListView tracks;
    /**
     * The last start id handed to the download service; it grows by one per delivered intent
     * during a test, and the failed-download test waits for stopSelf with it.
     */
    private int startId;

    @Before
    public void host() throws Exception {
        Host.start();
    }

    /**
     * Path of a saved track inside the first mixtape's folder under the app files directory, with
     * ".mp3" appended to the title.
     */
    private static File file(String title) {
        // the library root when no external folder exists (AudioGetMyLibrary.java:43-47)
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download/Mixtape King/Midnight Summer 4/" + title + ".mp3");
    }

    /** Taps the first Hip Hop mixtape (Sosa Blaze - Midnight Summer 4, four tracks) on the main screen. */
    private void openMixtape() throws Exception {
        run = Robolectric.buildActivity(MainActivity.class).setup();
        main = run.get();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.list);
        // Row 0 can only be clicked once the list has loaded and bound it.
        Host.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        openTracklist(4);
    }

    private void openTracklist(int count) throws Exception {
        // Builds the tracklist from the intent MainActivity last started, then waits until the
        // list shows count rows.
        tracklist = Robolectric.buildActivity(TracklistActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tracks = (ListView) tracklist.findViewById(R.id.tracklist_list);
        Host.waitUntil(() -> tracks.getChildCount() == count);
    }

    /** The row's overflow, "download"; then the system hands the started intent to the service. */
    private void download(int row) {
        tracks.getChildAt(row).findViewById(R.id.overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the download item, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.download));
        startServices();
    }

    private void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains every queued started-service intent; intents for other services are taken off the
        // queue and dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                Host.downloadService.onStartCommand(started, 0, ++startId);
            }
        }
    }

    /**
     * A Callable so it can go straight to waitUntil; true once the media scanner was asked to scan
     * that exact path.
     */
    private static Callable<Boolean> scanned(File file) {
        return () -> ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath());
    }

    private void downloadTwo() throws Exception {
        openMixtape();
        download(0);
        download(1);
        // Both downloads count as done only when each path has been scanned.
        Host.waitUntil(() -> scanned(file("Flex On Me")).call() && scanned(file("Flex Right")).call());
    }

    /** The drawer's My Library row. */
    private RecyclerView myLibrary(int count) throws Exception {
        main.findViewById(R.id.navigation_drawer_my_library_layout).performClick();
        // Idling the main looper lets the fragment switch complete before the fragment is looked
        // up by its tag, the My Library title.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.my_library));
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list);
        // Waits until the adapter holds count mixtapes and row 0 is bound, so text() can read it.
        Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count
                && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static String text(RecyclerView list, int id) {
        // Reads the TextView with the given id from row 0 only.
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(id)).getText().toString();
    }


    private void play(int row) throws Exception {
        // Passes the row view, position and adapter id as a real list click would.
        tracks.performItemClick(tracks.getChildAt(row), row, tracks.getAdapter().getItemId(row));
        Host.runUntil(() -> AudioServiceUtils.isPlaying() && !AudioServiceUtils.isLoading());
    }

    @Test
    public void rowDownloadWritesTheFileWithItsTagsAndArtworkAndScansIt() throws Exception {
        openMixtape();
        download(0);
        File file = file("Flex On Me");
        File art = new File(file.getParentFile(), "artwork/Midnight Summer 4.jpg");
        // The artwork is written as a separate file, so the test waits for both the scan and a
        // non-empty image.
        Host.waitUntil(() -> scanned(file).call() && art.length() > 0);

        // Tags are read back through jid3 for title, artist, track, year and comment, and through
        // the mp3agic frames it exposes for album, album artist and the embedded image.
        ID3V2Tag tag = new MP3File(file).getID3V2Tag();
        assertEquals("Flex On Me", tag.getTitle());
        assertEquals("Sosa Blaze", tag.getArtist());
        assertEquals(1, tag.getTrackNumber());
        assertEquals(2017, tag.getYear());
        assertEquals("Download the app from http://play.google.com/store/apps/details?id=com.mk.music", tag.getComment());
        ID3v2 frames = tag.getMp3agicTag();
        assertEquals("Midnight Summer 4", frames.getAlbum());
        assertEquals("Sosa Blaze", frames.getAlbumArtist());
        assertTrue(frames.getAlbumImage().length > 0);
        // Over 100000 bytes shows the audio body was saved, not only the tags.
        assertTrue(file.length() > 100000);
    }

    @Test
    public void downloadCurrentSongSavesThePlayingTrack() throws Exception {
        openMixtape();
        play(2);
        // The call only queues a start intent; startServices delivers it.
        AudioServiceUtils.downloadCurrentSong();
        startServices();
        File file = file("Move Out");
        Host.waitUntil(scanned(file));

        // Row 2 is saved as track 3: track numbers count from one.
        assertEquals(3, new MP3File(file).getID3V2Tag().getTrackNumber());
    }

    @Test
    public void cancelAllRequestsStopsARunningDownloadAndDropsItsPart() throws Exception {
        openMixtape();
        File file = file("Flex On Me");
        // Port 0 picks a free local port; the 10 s timeout makes accept fail instead of hanging if
        // no request arrives.
        try (ServerSocket site = new ServerSocket(0)) {
            site.setSoTimeout(10000);
            // The test expects the download's HTTP connection to arrive at this socket once
            // http.proxyPort names its port.
            System.setProperty("http.proxyPort", String.valueOf(site.getLocalPort()));
            download(0);
            Socket slow = site.accept();
            OutputStream out = slow.getOutputStream();
            // Announces 200000 bytes but sends only 1000, so the download stays open mid-body with
            // a partly written file.
            out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 200000\r\n\r\n".getBytes("US-ASCII"));
            out.write(new byte[1000]);
            out.flush();
            Host.waitUntil(() -> file.length() > 0);

            // Binds the tracklist screen to the download service and idles the main looper so the
            // binding completes before loopjCancelAllRequests is called.
            DownloadServiceUtils.bindToService(tracklist, null);
            shadowOf(Looper.getMainLooper()).idle();
            DownloadServiceUtils.loopjCancelAllRequests();
            Host.waitUntil(() -> shadowOf(Host.downloadService).isStoppedBySelf());
            // Sending more bytes lets the cancelled download move on, after which its part file
            // must be deleted.
            out.write(new byte[1000]);
            out.flush();
            Host.waitUntil(() -> !file.exists());
            slow.close();
        }
    }

    @Test
    public void aRepeatDownloadThatCannotConnectKeepsTheSavedCopy() throws Exception {
        openMixtape();
        download(0);
        File file = file("Flex On Me");
        Host.waitUntil(scanned(file));
        long saved = file.length();
        // Opening and at once closing a socket yields a port nothing listens on, so the repeat
        // download cannot connect.
        try (ServerSocket gone = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
        }
        download(0);
        // The service stopping itself with the latest start id marks the failed request as
        // finished.
        Host.waitUntil(() -> shadowOf(Host.downloadService).getStopSelfId() == startId);

        assertEquals(saved, file.length());
    }

    @Test
    public void myLibraryListsTheDownloadedMixtapeWithItsTrackCount() throws Exception {
        downloadTwo();
        RecyclerView library = myLibrary(1);

        assertEquals("Midnight Summer 4", text(library, R.id.mixtape_title));
        // Two tracks downloaded into one mixtape folder give a single row whose count reads 2.
        assertEquals("2 songs", text(library, R.id.mixtape_sub_title));
        assertEquals(R.id.my_library, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation_library)).getSelectedItemId());
        // Opening My Library asks for WRITE_EXTERNAL_STORAGE; denying it must bring up the storage
        // options dialog.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.storage_options_message), message.getText().toString());
    }

    @Test
    public void myLibraryListsOnlyMixtapeFoldersAndKeepsArtworkMovedIntoTheArtworkFolder() throws Exception {
        // Two levels up from a track is the library root, which holds one folder per mixtape.
        File root = file("x").getParentFile().getParentFile();
        File tape = new File(root, "Night Drive");
        // mkdirs comes first in the chain because it also creates the root that the later mkdir
        // calls need.
        assertTrue(new File(root, "data").mkdirs() && new File(root, ".thumbnails").mkdir() && new File(root, "Empty Tape").mkdir());
        assertTrue(tape.mkdir() && new File(root, "notes.txt").createNewFile() && new File(tape, "Night Drive.jpg").createNewFile());
        // Only Night Drive gets an mp3, of 120000 zero bytes; data, .thumbnails, the empty folder
        // and the loose text file are not mixtapes.
        Files.write(new File(tape, "Intro.mp3").toPath(), new byte[120000]);
        run = Robolectric.buildActivity(MainActivity.class).setup();
        main = run.get();
        RecyclerView library = myLibrary(1);

        assertEquals("Night Drive", text(library, R.id.mixtape_title));
        // The empty mixtape folder is deleted while the library loads.
        assertFalse(new File(root, "Empty Tape").exists());
        String image = ((MixtapeListRecyclerViewAdapter) library.getAdapter()).getItem(0).getImage();
        // The cover is expected to have been moved into the folder's artwork subfolder and its new
        // path reported by the adapter item.
        assertEquals(new File(tape, "artwork/Night Drive.jpg").getPath(), image);
        assertTrue(new File(image).exists());
    }

    @Test
    public void openingADownloadedMixtapePlaysTrackOneFromItsFile() throws Exception {
        downloadTwo();
        myLibrary(1).findViewHolderForAdapterPosition(0).itemView.performClick();
        openTracklist(2);

        TracklistAdapter adapter = (TracklistAdapter) tracks.getAdapter();
        assertEquals("Flex On Me", adapter.getItem(0).getTitle());
        assertEquals("Flex Right", adapter.getItem(1).getTitle());
        assertEquals("Sosa Blaze", adapter.getItem(0).getArtist());
        // the app's own ID3 comment is not a share link
        assertEquals("http://play.google.com/store/apps/details?id=com.mk.music", adapter.getItem(0).getShareLink());
        play(0);
        // The player is read from the audio service's private field to check that its data source
        // is the local file.
        MediaPlayer player = ReflectionHelpers.getField(Host.audioService, "mp");
        assertEquals(DataSource.toDataSource(file("Flex On Me").getPath()), shadowOf(player).getDataSource());
        assertEquals(file("Flex On Me").getParentFile().getAbsolutePath(), AudioServiceUtils.getCurrentFileLocation());
    }

    @Test
    public void deleteRemovesTheMixtapeAndItsRow() throws Exception {
        downloadTwo();
        RecyclerView library = myLibrary(1);
        library.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mixtape_overflow).performClick();
        // The mixtape overflow shows a popup window whose content is a ListView of menu items; the
        // delete entry is found by its id and clicked.
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((MenuItem) rows.getItemAtPosition(i)).getItemId() == R.id.delete_mixtape) {
                rows.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        // Once the looper idles, the row, both files and the mixtape folder must all be gone.
        assertEquals(0, library.getAdapter().getItemCount());
        assertFalse(file("Flex On Me").exists());
        assertFalse(file("Flex Right").exists());
        assertFalse(file("Flex On Me").getParentFile().exists());
        run.pause().resume(); // My Library reloads: the emptied folder goes
        // After the reload the folder must still be absent.
        Host.waitUntil(() -> !file("Flex On Me").getParentFile().exists());
    }
}

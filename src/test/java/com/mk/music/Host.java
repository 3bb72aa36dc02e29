package com.mk.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mk.music.downloads.DownloadService;
import com.mk.music.services.AudioService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;

import livemixtapes.LiveMixtapesSite;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What a device gives the app, for the tests: the stand-in LiveMixtapes site (on a copy of its
 * default data, reached through the proxy setting), codecs for MediaPlayer, and the app's
 * services created and bound as the system would.
 */
public final class Host {

    public static File data;
    private static LiveMixtapesSite site;
    public static AudioService audioService;
    public static DownloadService downloadService;

    private Host() {
    }

    public static synchronized void start() throws Exception {
        // The site is started once per JVM and reused by every test. Only its data file is reset.
        if (site == null) {
            data = File.createTempFile("mixtapes", ".tsv");
            data.deleteOnExit();
            site = LiveMixtapesSite.start(data, 0);
        }
        // The system property "mixtapes" can point to other data. REPLACE_EXISTING undoes lines
        // appended by earlier tests.
        Files.copy(new File(System.getProperty("mixtapes", "stubs/livemixtapes/mixtapes.tsv")).toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The proxy settings send the app's plain HTTP requests to the local site.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
        // Every media source reports 60000 ms duration and 50 ms preparation delay. Now Playing
        // expects 01:00 and a seek bar max of 60000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 50));
        // Each test gets a new application, so the services are created and bound again.
        audioService = bind(AudioService.class);
        downloadService = bind(DownloadService.class);
    }

    private static <T extends Service> T bind(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClass(app, type);
        T service = Robolectric.buildService(type, intent).create().get();
        // Binding returns this service's binder, so the app talks to the same instance the tests
        // inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Runs the main looper until the condition holds (background loaders run on real threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        until(condition, Duration.ZERO);
    }

    /** Like waitUntil, but lets the clock run, so the player prepares and plays. */
    public static void runUntil(Callable<Boolean> condition) throws Exception {
        until(condition, Duration.ofMillis(50));
    }

    private static void until(Callable<Boolean> condition, Duration step) throws Exception {
        // Gives up after 30 s of wall time.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // A zero step only runs tasks already due. A 50 ms step also advances the clock.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.call()) {
                return;
            }
            // Lets the background threads run between checks.
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }
}

/*
 * Tests the periodic new-mixtape checks. After the main activity schedules them, the test reads
 * both alarms, checks their intervals, and fires each one by sending its PendingIntent and running
 * the started service by hand. A first run only stores the current top titles in shared
 * preferences. After newer records are appended, the next runs post one notification each. A run
 * with no change, or one after a malformed line is appended, posts nothing and keeps the stored
 * title.
 */
package com.mk.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mk.music.activities.MainActivity;
import com.mk.music.services.EDMScheduledService;
import com.mk.music.services.HipHopScheduledService;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NewMixtapeChecksTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Alarms keyed by the class name of their target service, so fire can find each one by class.
     */
    private final Map<String, ScheduledAlarm> alarms = new HashMap<>();

    @Before
    public void host() throws Exception {
        Host.start();
    }

    @Test
    public void alarmsRunChecksThatNotifyAboutNewMixtapes() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each alarm's operation must start a service.
            assertTrue(shadowOf(alarm.operation).isServiceIntent());
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm);
        }
        // Intervals are in milliseconds: 8 hours for Hip Hop and 12 hours for EDM.
        assertEquals(8 * 3600000L, alarms.get(HipHopScheduledService.class.getName()).getIntervalMs());
        assertEquals(12 * 3600000L, alarms.get(EDMScheduledService.class.getName()).getIntervalMs());

        fire(HipHopScheduledService.class);
        fire(EDMScheduledService.class);
        assertTrue(App.getSharedPrefsKeyNewHipHopMixtapes().contains("Midnight Summer 4"));
        assertTrue(App.getSharedPrefsKeyNewEDMMixtapes().contains("Overdrive Vol. 7"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notes = shadowOf(manager);
        // The first runs only seed the stored titles, so no notification is posted.
        assertEquals(0, notes.size());

        append("hiphop\t40000\tNova Reign\tFresh Drop\tDJ Test\t12/31/2030\tNew Today\tNova Reign - One|Nova Reign - Two\n"
                + "edm\t70000\tVolt Era\tBass Bloom\tDJ Test\t12/31/2030\tNew Today\tVolt Era - One|Volt Era - Two\n");
        fire(HipHopScheduledService.class);
        fire(EDMScheduledService.class);
        assertEquals(2, notes.size());
        assertEquals("Fresh Drop - Nova Reign", text(notes.getNotification(0)));
        assertEquals("Bass Bloom - Volt Era", text(notes.getNotification(1)));
        // Tapping a notification opens the main activity.
        assertEquals(MainActivity.class.getName(), shadowOf(notes.getNotification(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // an unchanged top mixtape, or a page the site fails to serve, posts nothing
        manager.cancelAll();
        fire(HipHopScheduledService.class);
        // The malformed line is added after the Hip Hop run, so only the EDM run sees it.
        append("not a mixtape line\n");
        fire(EDMScheduledService.class);
        assertEquals(0, notes.size());
        // The failed run leaves the previously stored EDM title in place.
        assertTrue(App.getSharedPrefsKeyNewEDMMixtapes().contains("Bass Bloom"));
    }

    private static void append(String lines) throws Exception {
        Files.write(Host.data.toPath(), lines.getBytes(), StandardOpenOption.APPEND);
    }

    /** The alarm goes off: its PendingIntent starts the service, which handles the intent as the system would; its check is done when it stops. */
    @SuppressWarnings("unchecked")
    private void fire(Class<? extends Service> type) throws Exception {
        // Cleared so that getNextStartedService returns the intent started by this send.
        shadowOf(app).clearStartedServices();
        alarms.get(type.getName()).operation.send();
        Intent started = shadowOf(app).getNextStartedService();
        // Sending the PendingIntent only records the start, so the service is built from the
        // recorded intent; start id 1 is what the wait below expects stopSelf to report when the
        // check ends.
        Service service = Robolectric.buildService((Class<Service>) Class.forName(started.getComponent().getClassName()), started).create().startCommand(0, 1).get();
        Host.waitUntil(() -> shadowOf(service).getStopSelfId() == 1);
        // Idling delivers work the service posted to the main thread, such as notifications,
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Notification n) {
        // Only the trimmed notification text is compared.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim();
    }
}

/*
 * Tests the geo-notification service, which polls a server and posts entries by distance from the
 * user's position. A test launches the app, sets a location, then poll() runs the service
 * MainActivity queued and waits until the poll's results are posted. repoll() replays a later
 * alarm start on the same controller. It therefore needs poll() first, because mService must be
 * set.
 */
package fr.talrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Geo-notifications polled from the notification server (stubs/server/data/notifications.json). */
public class NotificationServiceTest extends AppTestBase {
    /**
     * Entry urls, used as notification tags with id 2.
     */
    private static final String LIGHTHOUSE = "demo:/allsheets/detail/112";
    private static final String PORT_TOURS = "port:/decouvrir";

    private ServiceController<NotificationService> mService;

    @Test
    public void aNotificationNearAPointOpensItsItemAndWaitsSixHours() {
        launch();
        locate(43.179, 3.005);
        poll();
        final Notification notification = notifications().getNotification(LIGHTHOUSE, 2);
        assertEquals("Vous approchez du phare : la visite commence ici", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        final ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        // After a poll, the service schedules its next one about 30 minutes ahead, give or take a
        // minute.
        assertEquals(30 * 60 * 1000, alarm.triggerAtTime - SystemClock.uptimeMillis(), 60 * 1000);

        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        waitUntil("the lighthouse's sheet", () -> "Phare de la Pointe Ondine".equals(title()));

        // Right after the lighthouse was notified, its six-hour wait keeps the second poll from
        // posting it again.
        repoll();
        assertNull(notifications().getNotification(LIGHTHOUSE, 2));
    }

    @Test
    public void onlyCurrentEntriesWithinTheirRadiusNotify() {
        launch();
        // 69 m from the port tours (zone "port", 200 m) and from an offer that ended two days ago
        // (100 m), 401 m from the lighthouse (150 m).
        locate(43.1805, 3.0005);
        poll();
        assertNotNull(notifications().getNotification(PORT_TOURS, 2));
        assertNull(notifications().getNotification("demo:/hebergements", 2));
        assertNull(notifications().getNotification(LIGHTHOUSE, 2));
        // The port tours plus the entry without coordinates that every poll posts.
        assertEquals(2, notifications().size());
    }

    @Test
    public void withinOneKilometreTheServiceFollowsTheUserInAndOut() {
        launch();
        // 0.0045 degrees of latitude is about 500 m, outside the lighthouse's 150 m radius but
        // within 1 km.
        locate(43.1835, 3.005); // 500 m north of the lighthouse
        poll();
        assertNull(notifications().getNotification(LIGHTHOUSE, 2));
        locate(43.179, 3.005);
        waitUntil("the lighthouse's notification", () -> notifications().getNotification(LIGHTHOUSE, 2) != null);
        // 0.011 degrees north is about 1.2 km, beyond the 1 km the service follows.
        locate(43.19, 3.005); // 1.2 km away
        waitUntil("the notification dismissed", () -> notifications().getNotification(LIGHTHOUSE, 2) == null);
        // Leaving the kilometre dismisses the notification but does not stop the service.
        assertFalse(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void aFailedPollStopsTheService() {
        // The notification server's requests fail with status 500.
        server.setFailure("notif.prod.example/", 500);
        mService = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        waitUntil("the service stopped", () -> shadowOf(mService.get()).isStoppedBySelf());
        assertEquals(0, notifications().size());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Returns the first alarm whose PendingIntent targets NotificationService, or null
            // when none is set.
            if (NotificationService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Runs the service MainActivity started, as the system would, until the poll is handled. */
    private void poll() {
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!NotificationService.class.getName().equals(intent.getComponent().getClassName()));
        // Uses the queued intent itself, so its extras reach the service.
        mService = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        // The entry without coordinates is posted whatever the location.
        waitUntil("the notifications", () -> notifications().getNotification("demo:/agenda", 2) != null);
    }

    /** The next run of the alarm. */
    private void repoll() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Start id 2 stands for the alarm's next start. The notifications are cancelled first, so
        // the agenda entry reappears only once this poll has finished.
        mService.startCommand(0, 2);
        waitUntil("the notifications", () -> notifications().getNotification("demo:/agenda", 2) != null);
    }
}

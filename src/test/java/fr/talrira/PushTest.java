/*
 * Drives the app's push handling under Robolectric. Stored registrations are written straight into
 * the default preferences, and GMS.INSTANCE.start is run as a start of the process would run it.
 * The replacement server's recorded requests then show whether a new registration replaced the old
 * id. Push messages are faked as RECEIVE broadcasts, and push drains the main looper afterwards,
 * so the assertions that follow a push already see its notification, dialog or stored event. The
 * @Before wait lets the start's own registration settle before a test overwrites the stored one.
 */
package fr.talrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import fr.talrira.core.GMS;
import fr.talrira.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.IOException;

import replacement.Exchange;

/** Push registration, push messages (GCMReceiver), the message of an opened push. */
public class PushTest extends AppTestBase {
    /**
     * One day in milliseconds, so 16 * DAY backdates a registration by 16 days.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The app's start registers in the background; its answer must not land on a test's own registration. */
    @Before
    public void startRegistered() {
        // Without this wait, the start's answer could overwrite the id a test has just stored and
        // make waitForRegistration match the wrong exchange.
        waitUntil("the start's registration", () -> GMS.INSTANCE.getRegistrationId() != null);
    }

    @Test
    public void aStartReregistersAnIdOlderThanFifteenDays() throws IOException {
        // Sixteen days old, with the current app version and the current Android incremental
        // build, so only its age can make the start register again.
        registered("id-of-last-month", 20160616, Build.VERSION.INCREMENTAL, 16 * DAY);
        // What App.onCreate does at each start of the process.
        GMS.INSTANCE.start(true);
        // The request must name the stale id as oldRegId, and the stored id must already have
        // moved away from it.
        final Exchange.Record request = waitForRegistration("id-of-last-month");
        // The test expects a register call with the same sender id to give the id the app sent as
        // regId.
        final String id = GoogleCloudMessaging.getInstance(app()).register(app().getString(R.string.gcm_sender_id));
        assertEquals("demo", request.field("idApp"));
        assertEquals(id, request.field("regId"));
        waitUntil("the id stored", () -> id.equals(GMS.INSTANCE.getRegistrationId()));
        // The stored registration time must be within one minute (60 * 1000 ms) of now, so it was
        // refreshed rather than kept.
        assertEquals(System.currentTimeMillis(), prefs().getLong("GCM_REGISTRATION_TIME", 0), 60 * 1000);
    }

    @Test
    public void aRecentIdIsKeptUntilTheAppOrAndroidVersionChanges() {
        registered("kept", 20160616, Build.VERSION.INCREMENTAL, 14 * DAY);
        GMS.INSTANCE.start(true);
        // Only the app version differs from the first case (20160101 instead of 20160616), and the
        // age is one day, so a version change alone has to cause the new registration.
        registered("older-app", 20160101, Build.VERSION.INCREMENTAL, DAY);
        GMS.INSTANCE.start(true);
        waitForRegistration("older-app");
        // The same again with the Android incremental build changed instead.
        registered("older-android", 20160616, "an older build", DAY);
        GMS.INSTANCE.start(true);
        waitForRegistration("older-android");
        // The 14-day-old id with unchanged versions must never have been replaced.
        assertNull(registration("kept"));
    }

    @Test
    public void aMessageNotifiesAndOpensItsItemWithTheMessage() {
        launch();
        push("type", "news", "title", "Le phare rouvre", "message", "Visites tous les jours à 10 h", "url", "/allsheets/detail/112");
        final Notification notification = notifications().getNotification(1);
        assertEquals("Le phare rouvre", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Replays the notification's saved intent into the running activity, as a tap on it would.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        waitUntil("the lighthouse's sheet", () -> "Phare de la Pointe Ondine".equals(title()));
        waitUntil("the message", () -> dialog(activity.getSupportFragmentManager(), "NOTIFICATION_DIALOG") != null);
        final View message = dialog(activity.getSupportFragmentManager(), "NOTIFICATION_DIALOG").getView().findViewById(R.id.notification_message);
        assertEquals("Visites tous les jours à 10 h", ((TextView) message).getText().toString());
    }

    @Test
    public void aChatNotifiesItsAddresseeUnlessTheirChatWithTheSenderIsOpen() {
        // Marie signed in earlier; the app is not on screen.
        app().getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("COOKIE", "session=marie").putString("USERID", "1001")
                .putString("FIRSTNAME", "Marie").putString("LASTNAME", "Roux").putString("EMAIL", "marie@demo.example").commit();
        chat("1002", "1003", "Pour Léa");
        chat("1002", "1001", "On se retrouve au port ?");
        // A chat notification's id is the hash code of the sender's user id, so a second chat from
        // the same sender replaces it.
        final Notification notification = notifications().getNotification("1002".hashCode());
        assertEquals("Paul Mercier:", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("chat://1002?avatar=&firstname=Paul&lastname=Mercier", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        // Only one notification exists: the chat to user 1003 was dropped because the signed-in
        // user is 1001.
        assertEquals(1, notifications().size());

        // Marks a chat with user 1004 as open; a message from 1004 must then add no notification.
        prefs().edit().putString("CHAT_IN_PROGRESS", "1004").commit();
        chat("1004", "1001", "Je suis dans le chat");
        assertEquals(1, notifications().size());
    }

    @Test
    public void aPositionRequestIsAnsweredOnlyWhileTheAppIsOnScreen() {
        launch();
        fix(43.181, 3.002);
        push("type", "position");
        waitUntil("the location event", () -> locationEvents() == 1);

        // While the activity is paused, a position push must store no LOCATION event.
        controller.pause();
        push("type", "position");
        controller.resume();
        push("type", "position");
        waitUntil("the second location event", () -> locationEvents() >= 2);
        // Exactly two events: one from before the pause, one from after the resume, and none from
        // the paused push.
        assertEquals(2, locationEvents());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A registration stored by an earlier start, that long ago. */
    private static void registered(String id, int version, String incremental, long age) {
        // Writes the four keys the registration check reads, with the time set to now minus age.
        prefs().edit().putString("GCM_REGISTRATION_ID", id).putInt("GCM_REGISTRATION_VERSION", version)
                .putString("GCM_REGISTRATION_INCREMENTAL", incremental).putLong("GCM_REGISTRATION_TIME", System.currentTimeMillis() - age).commit();
    }

    /** The registration sent to the push server in place of that id, or null. */
    private Exchange.Record registration(String oldId) {
        for (Exchange.Record r : server.requests()) {
            // Only requests to the push host that carry this id as oldRegId count.
            if ("push.server.example".equals(r.host) && oldId.equals(r.field("oldRegId"))) {
                return r;
            }
        }
        return null;
    }

    /** Waits until the app sent a registration in place of that id and stored the answer. */
    private Exchange.Record waitForRegistration(String oldId) {
        // Both conditions are needed: the request alone can arrive before the answer is stored.
        waitUntil("a registration in place of " + oldId, () -> registration(oldId) != null && !oldId.equals(GMS.INSTANCE.getRegistrationId()));
        return registration(oldId);
    }

    /** A message as Google's servers hand it to the app's receiver. */
    private static void push(String... extras) {
        // Extras come as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // at the last key.
        final Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app().sendBroadcast(intent);
        // Runs the receiver and anything it posts to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chat(String from, String to, String message) {
        // Sender 1002 is given as Paul Mercier and any other sender as Hugo Blanc, which is the
        // name the chat notification's title and link must show.
        push("type", "chat", "user_from", from, "user_to", to, "message", message,
                "parameters_user", "{\"firstname\":\"" + ("1002".equals(from) ? "Paul" : "Hugo") + "\",\"lastname\":\"" + ("1002".equals(from) ? "Mercier" : "Blanc") + "\"}");
    }

    private int locationEvents() {
        int n = 0;
        for (Object event : server.account().stored("events")) {
            // Counts the stored events whose JSON text contains the quoted word LOCATION.
            n += event.toString().contains("\"LOCATION\"") ? 1 : 0;
        }
        return n;
    }
}

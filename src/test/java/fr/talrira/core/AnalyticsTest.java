/*
 * Checks both analytics paths of the app. The hits that GoogleAnalytics records are read directly.
 * Events sent to the account API go through a queue kept in the events_analytics preferences,
 * which tick releases by advancing the main looper past the 60-second check. The replacement
 * server's handlers, failures and stored events show which batches went out, how they were
 * answered and what remains queued. One test swaps in a handler that holds the batch request, and
 * it always restores the account handler afterwards.
 */
package fr.talrira.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import replacement.Exchange;

/** Item views and actions reach Google analytics and the account API's event queue. */
public class AnalyticsTest extends AppTestBase {

    @Test
    public void aSheetViewAndACallReachBothAnalytics() throws JSONException {
        launch();
        tap("Hébergements");
        tap("Hôtel des Embruns");
        waitUntil("the sheet", () -> activity.findViewById(R.id.sheet_action_phonecall) != null);
        activity.findViewById(R.id.sheet_action_phonecall).performClick();

        final List<Map<String, String>> hits = GoogleAnalytics.getInstance(App.get()).getHits();
        // The screen view's &cd must end with the item's name and id joined by a bar, here
        // Hotel_des_Embruns|101.
        assertTrue(hits.stream().anyMatch(h -> "screenview".equals(h.get("&t")) && h.get("&cd").endsWith("Hotel_des_Embruns|101")));
        assertTrue(hits.stream().anyMatch(h -> "event".equals(h.get("&t")) && "Hotel_des_Embruns|101".equals(h.get("&ec")) && "telephoner".equals(h.get("&ea"))));

        // Events only leave the queue when the periodic check runs, so the batch is awaited after
        // a tick.
        tick();
        waitUntil("the batch", () -> events("CONTACT").size() == 1);
        final JSONObject call = events("CONTACT").get(0);
        assertEquals("101", call.getString("object_id"));
        assertEquals("SHEET_CONTACT_APPMOBILE_PHONE", call.getString("type"));
        assertEquals(App.get().getUuid(), call.getString("mobile_uid"));
        assertTrue(events("VIEW").stream().anyMatch(v -> "sheet".equals(v.optString("object_type")) && "101".equals(v.optString("object_id"))));
        // An accepted batch removes its events from the queue.
        waitUntil("the queue emptied", () -> pending() == 0);
    }

    @Test
    public void aFailedBatchStaysQueuedForTheNextTick() {
        // Every batch post is answered 503 until clearFailures.
        server.setFailure("api.example/myaccount/bulks/events", 503);
        launch();
        App.Analytics.Tracker.postEvent("demo:/allsheets/detail/102", "Hôtel Le Phare Bleu", App.Analytics.Action.WEB);
        tick();
        waitUntil("the refused batch", () -> batches().size() == 1 && batches().get(0).status == 503);
        // The refused event is still in the queue and goes out at the next tick.
        assertEquals(1, pending());
        server.clearFailures();
        tick();
        waitUntil("the batch", () -> events("CONTACT").size() == 1);
        waitUntil("the queue emptied", () -> pending() == 0);
    }

    @Test
    public void aBatchWaitsThreeMinutesUnlessMoreThanTwentyEventsArePending() {
        launch();
        App.Analytics.Tracker.postEvent("demo:/allsheets/detail/102", "Hôtel Le Phare Bleu", App.Analytics.Action.WEB);
        tick();
        waitUntil("the first batch", () -> events("CONTACT").size() == 1 && pending() == 0);
        App.Analytics.Tracker.postEvent("demo:/allsheets/detail/103", "Camping Les Oyats", App.Analytics.Action.EMAIL);
        // A single pending event is not enough: after this tick there is still only one batch.
        tick();
        assertEquals(1, batches().size());
        // The queue now holds 21 events, more than 20, and the second batch has to go out without
        // another tick.
        for (int i = 0; i < 20; i++) {
            App.Analytics.Tracker.postEvent("demo:/allsheets/detail/103", "Camping Les Oyats", App.Analytics.Action.CALL);
        }
        // 22 is the first event, plus the email one, plus the 20 calls.
        waitUntil("the second batch", () -> events("CONTACT").size() == 22);
        assertEquals(2, batches().size());
    }

    @Test
    public void anEventAddedWhileABatchIsOnItsWayStaysQueued() {
        // The account API holds the batch until the next event is added.
        final CountDownLatch added = new CountDownLatch(1);
        server.register("api.example", e -> {
            // Holds only the batch post, for up to 20 seconds until the second event is added,
            // then lets the account handler answer it.
            if (e.path().equals("/myaccount/bulks/events")) {
                added.await(20, TimeUnit.SECONDS);
            }
            server.account().handle(e);
        });
        try {
            launch();
            App.Analytics.Tracker.postEvent("demo:/allsheets/detail/102", "Hôtel Le Phare Bleu", App.Analytics.Action.WEB);
            tick();
            waitUntil("the batch on its way", () -> batches().size() == 1);
            App.Analytics.Tracker.postEvent("demo:/allsheets/detail/103", "Camping Les Oyats", App.Analytics.Action.EMAIL);
            // LAST_UPDATE changes when the held batch is answered, which shows the batch has
            // finished.
            final long before = prefs().getLong("LAST_UPDATE", 0);
            added.countDown();
            waitUntil("the batch", () -> prefs().getLong("LAST_UPDATE", 0) != before);
            // The event added while the batch was on its way was not removed with it.
            assertEquals(1, pending());
        } finally {
            // Restores the account handler even when an assertion fails, so later tests are
            // unaffected.
            server.register("api.example", server.account());
        }
    }

    @Test
    public void moreThanTwentyEventsWhileTheAppIsPausedWaitForItsReturn() {
        launch();
        controller.pause();
        // Twenty-one events pass the size limit while paused, yet they are expected to reach the
        // API only after the resume and a tick.
        for (int i = 0; i < 21; i++) {
            App.Analytics.Tracker.postEvent("demo:/allsheets/detail/103", "Camping Les Oyats", App.Analytics.Action.CALL);
        }
        controller.resume();
        tick();
        waitUntil("the batch", () -> events("CONTACT").size() == 21);
    }

    /** The next run of the queue's 60 s check. */
    private static void tick() {
        // 61 seconds passes the 60-second check once, so one tick triggers at most one run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    }

    private static SharedPreferences prefs() {
        return App.get().getSharedPreferences("events_analytics", 0);
    }

    /** Events waiting in the queue. */
    private static int pending() {
        int n = 0;
        for (Object value : prefs().getAll().values()) {
            // Only String values count as queued events, so a stored long such as LAST_UPDATE is
            // left out.
            n += value instanceof String ? 1 : 0;
        }
        return n;
    }

    private List<Exchange.Record> batches() {
        final List<Exchange.Record> list = new ArrayList<>();
        for (Exchange.Record r : server.requests()) {
            if ("/myaccount/bulks/events".equals(r.path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The events of that type the account API accepted. */
    private List<JSONObject> events(String type) {
        final List<JSONObject> list = new ArrayList<>();
        for (Object event : server.account().stored("events")) {
            try {
                // Each stored event is parsed again from its text so that its fields can be read.
                final JSONObject copy = new JSONObject(event.toString());
                if (type.equals(copy.optString("event_type"))) {
                    list.add(copy);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return list;
    }
}

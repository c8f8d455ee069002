/*
 * Exercises the location path of the app. The repeating alarm that MainActivity schedules is fired
 * on the shadow alarm manager. The GeoLocationService it starts is rebuilt from that intent and
 * driven by further startCommand calls. The LOCATION events the account API stored show what was
 * reported. Other cases read Locations.LISTENER directly, or read the latitude and longitude that
 * the home page's web blocks were loaded with.
 */
package fr.talrira.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import fr.talrira.AppTestBase;
import fr.talrira.GeoLocationService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Location reports (GeoLocationService, SignificantLocationChanges), the location provider. */
public class LocationsTest extends AppTestBase {
    /**
     * Set by alarm; later steps of the same test send it more commands, so it is null before alarm
     * runs.
     */
    private ServiceController<GeoLocationService> mService;

    @Test
    public void theTenMinuteAlarmReportsTheLocation() throws JSONException {
        launch();
        locate(43.1812, 3.0021);
        alarm();
        waitUntil("the LOCATION event", () -> events().size() == 1);
        final JSONObject event = events().get(0);
        assertEquals(43.1812, event.getJSONObject("coordinates").getDouble("latitude"), 1e-4);
        assertEquals(3.0021, event.getJSONObject("coordinates").getDouble("longitude"), 1e-4);
        assertEquals("42", event.getString("destination_id"));
        assertEquals(App.get().getUuid(), event.getString("uuid"));
    }

    @Test
    public void aReportWaitsForAMoveOfAFewHundredMetres() throws JSONException {
        launch();
        locate(43.1812, 3.0021);
        alarm();
        waitUntil("the first event", () -> events().size() == 1);
        // About 140 m from the first reported point (0.001° north, 0.001° east at this latitude),
        // so the test expects no report.
        locate(43.1822, 3.0031);
        // Each later command uses the next start id after the 1 used by alarm.
        mService.startCommand(0, 2);
        // About 370 m from the first point (0.003° north, 0.002° east), and this location must be
        // the one reported second.
        locate(43.1842, 3.0041);
        mService.startCommand(0, 3);
        waitUntil("the event after the move", () -> events().size() > 1);
        assertEquals(2, events().size());
        assertEquals(43.1842, events().get(1).getJSONObject("coordinates").getDouble("latitude"), 1e-4);
    }

    @Test
    public void theOverrideFromSettingsWinsOverTheFix() {
        locate(43.179, 3.005); // at the lighthouse
        // The place chosen in the settings: the hotel.
        PreferenceManager.getDefaultSharedPreferences(App.get()).edit().putFloat("latitude", 43.1812f).putFloat("longitude", 3.0021f).commit();
        launch();
        // The home page's blocks are asked for the user's place.
        waitUntil("the home's blocks", () -> block(activity.getWindow().getDecorView()) != null);
        // The loaded block's lat and lng must be the override, not the location near the
        // lighthouse.
        final Uri block = Uri.parse(block(activity.getWindow().getDecorView()));
        assertEquals(43.1812, Double.parseDouble(block.getQueryParameter("lat")), 1e-4);
        assertEquals(3.0021, Double.parseDouble(block.getQueryParameter("lng")), 1e-4);
    }

    @Test
    public void aFixCountsOnlyWhileFreshAndTheAppCentreStandsInForNone() {
        launch();
        // With no location yet, the result is expected at 43.18, 3.0.
        final Location none = Locations.LISTENER.getLocationOrOverride();
        assertEquals(43.18, none.getLatitude(), 1e-4);
        assertEquals(3.0, none.getLongitude(), 1e-4);
        locate(43.179, 3.005);
        final long now = System.currentTimeMillis();
        // A location counts only while it is no older than the given age; with 3600000 ms (one
        // hour), one millisecond past that gives null.
        assertEquals(43.179, Locations.LISTENER.getLocation(now, 3600000L).getLatitude(), 1e-4);
        assertNull(Locations.LISTENER.getLocation(now + 3600001L, 3600000L));
    }

    /** The page the first web view under that view loaded, or null. */
    private static String block(View view) {
        // Depth-first search; the first WebView found wins, even if it has loaded nothing.
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final String url = block(((ViewGroup) view).getChildAt(i));
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fires the repeating alarm MainActivity set and runs the service it starts. */
    private void alarm() {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Fires only alarms whose intent targets GeoLocationService, and requires them to repeat
        // every 600000 ms, which is ten minutes.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (GeoLocationService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                assertEquals(10 * 60 * 1000, alarm.interval);
                alarms.fireAlarm(alarm);
            }
        }
        Intent intent;
        // Skips other started services until the one for GeoLocationService.
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!GeoLocationService.class.getName().equals(intent.getComponent().getClassName()));
        // The service runs in the test's own controller, so it receives its first command with
        // start id 1.
        mService = Robolectric.buildService(GeoLocationService.class, intent).create().startCommand(0, 1);
    }

    /** The LOCATION events the account API accepted (it checks the app's Basic credentials). */
    private List<JSONObject> events() {
        final List<JSONObject> list = new ArrayList<>();
        for (Object event : server.account().stored("events")) {
            try {
                final JSONObject copy = new JSONObject(event.toString());
                if ("LOCATION".equals(copy.optString("event_type"))) {
                    list.add(copy);
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return list;
    }
}

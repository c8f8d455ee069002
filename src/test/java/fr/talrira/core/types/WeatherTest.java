/*
 * Registers the test itself on the main bus and asks the weather manager for a point. The event's
 * temperature is then compared with the server's own forecast for that point. The test replays the
 * recorded forecast request with the same host and authorization header. It picks the last entry
 * whose time has already passed.
 */
package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import fr.talrira.AppTestBase;
import fr.talrira.core.Events;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import replacement.Exchange;

/** Weather: nothing in the app shows it, so its public request is called as a screen would. */
public class WeatherTest extends AppTestBase {
    /**
     * Set when the bus delivers the event and polled by waitUntil.
     */
    private Weather.WeatherEvent mEvent;

    public void onEventMainThread(Weather.WeatherEvent event) {
        mEvent = event;
    }

    @Test
    public void theRequestGivesTheServersWeatherOfTheHourForThePlace() throws Exception {
        launch(); // the root menu gives the API credentials
        Events.MAIN.register(this);
        Weather.Data.MANAGER.request(43.179f, 3.005f);
        waitUntil("the weather", () -> mEvent != null);
        // A delta of 0: the coordinates must come back exactly as given.
        assertEquals(43.179f, mEvent.latitude, 0);
        assertEquals(3.005f, mEvent.longitude, 0);

        // The same forecast, asked for as the app did: the hour that began last.
        final Exchange.Record request = server.requests().stream().filter(r -> r.path.startsWith("/content/meteos/langs/")).findFirst().get();
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://" + request.host + request.path + "?latitude=43.179&longitude=3.005").openConnection();
        connection.setRequestProperty("Authorization", request.headers.get("authorization"));
        final JSONArray meteos = new JSONObject(read(connection.getInputStream())).getJSONObject("data").getJSONArray("meteos");
        JSONObject hour = null;
        for (int i = 0; i < meteos.length(); i++) {
            // Keeps the last entry in served order whose time has passed. With entries at 10:00,
            // 11:00 and 12:00 and the clock at 11:30, hour ends as the 11:00 entry.
            if (meteos.getJSONObject(i).getLong("time") <= System.currentTimeMillis()) {
                hour = meteos.getJSONObject(i);
            }
        }
        assertEquals(hour.getInt("temperature"), mEvent.weather.getTemperature());
        assertNotEquals(-1, mEvent.weather.getCode());
    }

    private static String read(InputStream in) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream stream = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}

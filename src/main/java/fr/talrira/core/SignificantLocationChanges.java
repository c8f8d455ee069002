/*
 * Sends a location event for a destination to the account events endpoint without waiting for any
 * result. update builds a JSON body and headers, then hands them to the uncached network requests
 * together with a parser and event creators that discard the outcome. Any exception thrown while
 * building or sending is logged and swallowed.
 */
package fr.talrira.core;

import android.util.Log;

import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.types.Account;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignificantLocationChanges {
    private static final String SERVER = App.API.getServer();
    private static final String EVENTS_URL = SERVER + "/myaccount/events";

    /**
     * Formats the event date with milliseconds and a numeric zone offset such as +0100. A single
     * instance is shared by all calls.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

    private SignificantLocationChanges() {}

    public static void update(float latitude, float longitude, String destinationId) {
        try {
            Account.User user = Account.Connection.MANAGER.getUser();

            // These headers are sent only when no user is signed in. A signed-in user's own auth
            // headers replace them.
            Map<String, String> headers = new HashMap<>(2);
            headers.put("Cookie", null);

            String source = App.get().getSource();
            String login = App.API.LOGIN.get(source), password = App.API.PASSWORD.get(source);
            // Credentials are looked up per data source in the app's API tables and sent as HTTP
            // Basic auth.
            String auth = "Basic " + B64.NORMAL.encode(login + ":" + password);
            headers.put("Authorization", auth);

            JSONObject coords = new JSONObject();
            coords.put("latitude", latitude);
            coords.put("longitude", longitude);
            JSONObject body = new JSONObject();
            body.put("uuid", App.get().getUuid());
            body.put("action", "add");
            body.put("event_type", "LOCATION");
            body.put("date", SDF.format(new Date()));
            // user_id is left out of the body for anonymous calls.
            if (user != null) body.put("user_id", user.id);
            body.put("destination_id", destinationId);
            body.put("coordinates", coords);
            NetworkRequests.NOT_CACHED.postJSON(
                    EVENTS_URL, null, null,
                    body.toString().getBytes("UTF-8"),user == null ? headers : user.auth,
                    new JSONParser<String>() {
                        // The response body is ignored, and both success and failure post an empty
                        // DummyEvent, so callers receive no result.
                        @Override public String parse(@NotNull JSONObject source, int httpStatusCode) { return null; }
                    },
                    new Requests.EventCreator<String>() {
                        @SuppressWarnings("NullableProblems")
                        @Override @NotNull public Events.Event success(int requestId, @NotNull String str) { return new DummyEvent(); }
                        @SuppressWarnings("NullableProblems")
                        @Override @NotNull public Events.Event failure(int requestId) { return new DummyEvent(); }
                    },
                    0,
                    false
            );
        } catch (Exception uee) {
            Log.e("SignificantLoc", uee.getMessage(), uee);
        }
    }

    private static class DummyEvent implements Events.Event { }
}

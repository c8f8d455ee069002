/*
 * Talks to a remote login service on behalf of the device. checkCredentials and logout send
 * requests keyed by a per-install UUID, and post submits a sheet link as a multipart form. Results
 * of checkCredentials and logout come back as private relay events on Events.DATA, and the enum's
 * onEvent handlers turn each into the matching public event on Events.MAIN. mCounter counts
 * outstanding relayed requests, so the single VIA_FLUX instance registers on Events.DATA when the
 * first starts and unregisters when the last reply arrives. post takes no part in that count and
 * reports through PostEvent.
 */
package fr.talrira.core.json.requests;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Sheet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public enum Facebook {

    VIA_FLUX;

    /**
     * Public counterpart of RelayNeedCredentialEvent, posted on Events.MAIN with the fragment
     * given to checkCredentials.
     */
    public static class NeedCredentialEvent implements Events.Event {

        public final int requestId;
        public final Fragment fragment;

        public NeedCredentialEvent(int requestId, Fragment fragment) {
            this.requestId = requestId;
            this.fragment = fragment;
        }

    }

    public static class CancelEvent implements Events.Event {

        public final int requestId;

        public CancelEvent(int requestId) {
            this.requestId = requestId;
        }

    }

    public static class ConnectedEvent implements Events.Event {

        public final int requestId;

        public ConnectedEvent(int requestId) {
            this.requestId = requestId;
        }

    }

    public static class NotConnectedEvent implements Events.Event {

        public final int requestId;

        public NotConnectedEvent(int requestId) {
            this.requestId = requestId;
        }

    }

    /**
     * isDisconnected is true when the logout request succeeded and false when it failed.
     */
    public static class DisconnectedEvent implements Events.Event {

        public final int requestId;
        public final boolean isDisconnected;

        public DisconnectedEvent(int requestId, boolean isDisconnected) {
            this.requestId = requestId;
            this.isDisconnected = isDisconnected;
        }

    }

    /**
     * Outcome of post; FAILURE covers both a failed request and a reply whose is_posted is false.
     */
    public enum PostEvent implements Events.Event {
        SUCCESS,
        FAILURE
    }

    private static final String CREDENTIALS_URI = "http://auth.example/facebook/credentials.php";
    private static final String LOGIN_URI = "http://auth.example/facebook/login.php";
    private static final String LOGOUT_URI = "http://auth.example/facebook/logout.php";
    private static final String POST_URI = "http://auth.example/facebook/post.php";

    /**
     * Number of outstanding checkCredentials and logout requests; registration on Events.DATA
     * follows this count crossing between 0 and 1.
     */
    private AtomicInteger mCounter = new AtomicInteger();

    /**
     * Each relay handler decrements before posting, so the last outstanding reply unregisters the
     * listener. A new request afterwards registers it again.
     */
    public void onEvent(@NotNull RelayConnectedEvent e) {
        if (mCounter.decrementAndGet() == 0) {
            Events.DATA.unregister(this);
        }
        Events.MAIN.post(new ConnectedEvent(e.requestId));
    }

    public void onEvent(@NotNull RelayNeedCredentialEvent e) {
        if (mCounter.decrementAndGet() == 0) {
            Events.DATA.unregister(this);
        }
        Events.MAIN.post(new NeedCredentialEvent(e.requestId, e.fragment));
    }

    public void onEvent(@NotNull RelayNotConnectedEvent e) {
        if (mCounter.decrementAndGet() == 0) {
            Events.DATA.unregister(this);
        }
        Events.MAIN.post(new NotConnectedEvent(e.requestId));
    }

    public void onEvent(@NotNull RelayDisconnectedEvent e) {
        if (mCounter.decrementAndGet() == 0) {
            Events.DATA.unregister(this);
        }
        Events.MAIN.post(new DisconnectedEvent(e.requestId, e.isDisconnected));
    }

    /**
     * Returns the request id at once; the result later arrives as ConnectedEvent,
     * NeedCredentialEvent or NotConnectedEvent carrying that id. On failure, wantToLogin decides
     * between the last two, and fragment is passed through untouched.
     */
    public int checkCredentials(@NotNull Context context, final boolean wantToLogin, final Fragment fragment) {
        final int requestId = JSONRequests.RequestsId.nextRequestId();
        // Registering before sending puts the relay handler in place before the reply can come
        // back.
        if (mCounter.incrementAndGet() == 1) {
            Events.DATA.register(this);
        }
        NetworkRequests.NOT_CACHED.postJSON(CREDENTIALS_URI + "?uuid=" + getUUID(context), null, null, null, null, new JSONParser<Void>() {
            @NotNull
            @Override
            public Void parse(@NotNull JSONObject jsonObject, int code) {
                try {
                    final String isLogged = jsonObject.getString("is_logged");
                    // Only "true" or "yes", in any letter case, count as logged in. Any other
                    // value, or a missing key, ends in NoDataException instead of a result.
                    if (isLogged.equalsIgnoreCase("TRUE") || isLogged.equalsIgnoreCase("YES")) {
                        return null;
                    }
                }
                catch (JSONException ignored) {
                }
                throw new NetworkRequests.NoDataException("No connected.");
            }
        }, new Requests.EventCreator<Void>() {
            @NotNull
            @Override
            public Events.Event success(int requestId, @NotNull Void v) {
                return new RelayConnectedEvent(requestId);
            }
            @NotNull
            @Override
            public Events.Event failure(int requestId) {
                return wantToLogin ? new RelayNeedCredentialEvent(requestId, fragment) : new RelayNotConnectedEvent(requestId);
            }
        }, requestId, false);
        return requestId;
    }

    /**
     * The result arrives as DisconnectedEvent with the returned id. No parser is given, and the
     * creator ignores the value, so only the request's success or failure matters.
     */
    public int logout(@NotNull Context context) {
        final int requestId = JSONRequests.RequestsId.nextRequestId();
        if (mCounter.incrementAndGet() == 1) {
            Events.DATA.register(this);
        }
        NetworkRequests.NOT_CACHED.postJSON(LOGOUT_URI + "?uuid=" + getUUID(context), null, null, null, null, new Requests.EventCreator<Void>() {
            @NotNull
            @Override
            public Events.Event success(int requestId, @NotNull Void v) {
                return new RelayDisconnectedEvent(requestId, true);
            }
            @NotNull
            @Override
            public Events.Event failure(int requestId) {
                return new RelayDisconnectedEvent(requestId, false);
            }
        }, requestId, true);
        return requestId;
    }

    /**
     * Sends a sheet link as multipart form data to the post endpoint. The outcome is reported as a
     * PostEvent, and any exception while building or sending is rethrown unchecked.
     */
    public void post(@NotNull Context context, @NotNull Sheet.Detailed item) {
        try {
            final Online.JSONServer server = Online.DATA.mJSONServer;
            final String appUrl = App.Links.APP.getUrl();
            // Everything from the first '?' on is dropped, so "/s/42?lang=fr" becomes "/s/42".
            final String sheetUrl = server.idToUrl(item.getFullId()).replaceAll("[?].*$", "");
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                // Each field is preceded by the boundary line and a Content-Disposition header,
                // with its value after a blank line. The fields are version, link_url and path
                // (both URL-safe Base64), and action.
                stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());
                stream.write(("\nContent-Disposition: form-data;name=\"version\"\n\n" + 77 + "\n").getBytes());
                stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());
                stream.write(("\nContent-Disposition: form-data;name=\"link_url\"\n\n" + B64.URL_SAFE.encode(appUrl) + "\n").getBytes());
                stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());
                stream.write(("\nContent-Disposition: form-data;name=\"path\"\n\n" + B64.URL_SAFE.encode(sheetUrl) + "\n").getBytes());
                stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());
                stream.write("\nContent-Disposition: form-data;name=\"action\"\n\npostSheet\n".getBytes());
                stream.write("--~~~B*O*U*N*D*A*R*Y*~~~~".getBytes());
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            finally {
                try {
                    // ByteArrayOutputStream.close has no effect, so toByteArray below still
                    // returns the written bytes.
                    stream.close();
                }
                catch (IOException ignored) {
                }
            }
            final byte[] formData = stream.toByteArray();
            // The boundary passed here matches the one written into the body, minus its leading
            // dashes. Request id 0 is never produced by nextRequestId.
            NetworkRequests.NOT_CACHED.postJSON(POST_URI + "?uuid=" + getUUID(context), formData, "~~~B*O*U*N*D*A*R*Y*~~~~", null, null, new JSONParser<Object>() {
                @NotNull
                @Override
                public Object parse(@NotNull JSONObject jsonObject, int code) {
                    // is_posted defaults to true: a reply without the key, or one whose value
                    // cannot be read as a boolean, counts as posted. The server's fb_return
                    // message is logged only when is_posted is false.
                    boolean isPosted = true;
                    if (jsonObject.has("is_posted")) {
                        try {
                            isPosted = jsonObject.getBoolean("is_posted");
                            if (jsonObject.has("fb_return") && !isPosted) {
                                Log.e("Facebook", jsonObject.getString("fb_return"));
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            isPosted = true;
                        }
                    }
                    return isPosted;
                }
            }, new Requests.EventCreator<Object>() {
                @NotNull
                @Override
                public Events.Event success(int requestId, @NotNull Object o) {
                    // The parser always returns a Boolean, so this cast holds.
                    return (Boolean)o ? PostEvent.SUCCESS : PostEvent.FAILURE;
                }
                @NotNull
                @Override
                public Events.Event failure(int requestId) {
                    return PostEvent.FAILURE;
                }
            }, 0, false);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Per-install identifier sent with every request. It is generated once, stored under "UUID" in
     * the default shared preferences and reused afterwards; an empty stored value counts as
     * absent.
     */
    private String getUUID(@NotNull Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = prefs.getString("UUID", "");
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            // apply writes asynchronously, so the id is returned before it reaches storage.
            prefs.edit().putString("UUID", uuid).apply();
        }
        return uuid;
    }

    /**
     * Login address for the same UUID, using App.get() as the context.
     */
    @NotNull
    public String getLoginUri() {
        return LOGIN_URI + "?uuid=" + getUUID(App.get());
    }

    /**
     * Relay events stay private to this enum; only onEvent consumes them and re-posts the public
     * events.
     */
    private static class RelayConnectedEvent implements Events.Event {

        public final int requestId;

        public RelayConnectedEvent(int requestId) {
            this.requestId = requestId;
        }

    }

    private static class RelayNeedCredentialEvent implements Events.Event {

        public final int requestId;
        public final Fragment fragment;

        public RelayNeedCredentialEvent(int requestId, Fragment fragment) {
            this.requestId = requestId;
            this.fragment = fragment;
        }

    }

    private static class RelayNotConnectedEvent implements Events.Event {

        public final int requestId;

        public RelayNotConnectedEvent(int requestId) {
            this.requestId = requestId;
        }

    }

    private static class RelayDisconnectedEvent implements Events.Event {

        public final int requestId;
        public final boolean isDisconnected;

        public RelayDisconnectedEvent(int requestId, boolean isDisconnected) {
            this.requestId = requestId;
            this.isDisconnected = isDisconnected;
        }

    }

}

/*
 * Keeps the signed-in user's session and profile, and exposes the account area as listing entries.
 * Connection.MANAGER owns a private SharedPreferences file named "user" that holds the cookie,
 * profile fields, LAST_UPDATE and a pending-edit stamp TIME. Its methods post JSON to the server's
 * myaccount endpoints and turn each outcome into relay events. Its own onEvent handlers then
 * convert those into public events such as GetUserInfoEvent, UserUpdateEvent, NeedLoginEvent and
 * DisconnectionEvent. A name edit is stamped in TIME, pushed by commit(), and confirmed by a fresh
 * user check that reports an update. The remaining classes are account menu entries that save
 * themselves to a Bundle under a CLASSNAME key and rebuild through a static fromBundle.
 */
package fr.talrira.core.types;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.GMS;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.R;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Groups the account listing contract with its nested session manager, value types and events; an
 * Account is a Listing, and its Overview and Detailed variants add the matching Listing sides.
 */
public interface Account extends Listing {
    /**
     * Shared timestamp format for action dates. SimpleDateFormat keeps parse and format state in
     * the instance and is not safe for concurrent use, so every use of it in this file sits in a
     * synchronized block on it. Repeating S six times zero-pads the millisecond count to six
     * digits, and Z writes a numeric offset such as +0000.
     */
    @SuppressLint("SimpleDateFormat")
    DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");

    /**
     * Holds the location lookup that every request body built in Connection uses to attach
     * optional coordinates.
     */
    class Helper {
        // Current user coordinates as JSON, or null when no recent location is known.
        @Nullable
        static JSONObject createUserLocation() {
            final JSONObject coordinates = new JSONObject();
            // The first argument is the current time in milliseconds and the second is passed
            // through as given; Locations.LISTENER decides whether any known location qualifies,
            // and null means none did.
            final Location location = Locations.LISTENER.getLocation(new Date().getTime(), 3600000L);

            if (null != location) {
                // JSONObject.put throws JSONException for a non-finite double such as NaN; that
                // case falls through to the null return, so callers see the same result as having
                // no location at all.
                try {
                    coordinates.put("latitude", location.getLatitude());
                    coordinates.put("longitude", location.getLongitude());
                    return coordinates;
                } catch (final JSONException ex) {
                }
            }

            return null;
        }
    }

    /**
     * Single instance MANAGER, created by the JVM the first time Connection is touched, for
     * example by Connection.MANAGER.getUser() from a menu entry. Creating it registers the
     * handlers and starts the enabled feature managers, so no separate init call is needed before
     * use.
     */
    enum Connection {
        MANAGER;

        /**
         * Inside Connection this field hides Account.DATE_FORMAT, so the parse and format calls in
         * this enum lock and use this instance; it carries the same pattern.
         */
        static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
        /**
         * Instance fields initialize in declaration order before the constructor body runs, so
         * SERVER is read from App.API once and each URL below is built from that value.
         */
        private final String SERVER = App.API.getServer();
        private final String USER_URL = SERVER + "/myaccount/user";
        private final String LOGOUT_URL = SERVER + "/myaccount/signout";
        private final String COMMIT_URL = SERVER + "/myaccount/bulks/events";

        /**
         * Backing store for the session: COOKIE, USERID, FIRSTNAME, LASTNAME, EMAIL, AVATAR,
         * CREDENTIALS, LAST_LOGIN, LAST_UPDATE, and the pending-edit stamp TIME that commit()
         * compares with LAST_UPDATE.
         */
        private SharedPreferences mPrefs;

        Connection() {
            // Opened in private mode on the App context; every read and write in this enum goes
            // through this single field.
            mPrefs = App.get().getSharedPreferences("user", Context.MODE_PRIVATE);

            // Registering on both buses lets the onEvent and onEventAsync methods below receive
            // LogoutEvent and UserNameChangeEvent posted on Events.MAIN as well as
            // NeedLoginRelayEvent posted on Events.DATA.
            Events.MAIN.register(this);
            Events.DATA.register(this);

            // Each enabled feature's data manager is started here, once, together with the session
            // manager; a feature whose flag is off is never started by this code.
            if (App.AccountFeatures.PROFILE.enabled) {
                SocialStatus.Data.MANAGER.start();
            }

            if (App.AccountFeatures.BOOKMARK.enabled) {
                Bookmarks.Data.MANAGER.start();
            }

            if (App.AccountFeatures.PLANNING.enabled) {
                Plannings.Data.MANAGER.start();
            }

            if (App.AccountFeatures.TICKETS.enabled) {
                Tickets.Data.MANAGER.start();
            }

            if (App.AccountFeatures.ALERTS.enabled) {
                Alerts.Data.MANAGER.start();
            }

            if (App.AccountFeatures.PEOPLE.enabled) {
                People.Data.MANAGER.start();
            }
        }

        /**
         * Returns a new instance on each call; AccountOverview holds no state, so instances are
         * interchangeable.
         */
        @NotNull
        public Account.Overview getOverview() {
            return new AccountOverview();
        }

        @NotNull
        public Account.Detailed getDetailed(@NotNull Account.Overview overview) {
            return new AccountDetailed(overview);
        }

        /**
         * Asks the server for the current user with the given cookie and reports the outcome as
         * relay events. login marks an explicit sign-in and update marks a refresh after a
         * committed edit; together they choose which event a failure becomes. With no cookie
         * nothing is sent and NeedLoginRelayEvent(login, update) is posted straight on
         * Events.DATA, so check() without a stored cookie ends in DisconnectionEvent.
         */
        private void check(final boolean login, final boolean update, final String cookie) {
            // Login and password come from App.API for the app's current source, not from the
            // user; they go into the Authorization header beside the session cookie.
            final String source = App.get().getSource();
            final String username = App.API.LOGIN.get(source);
            final String password = App.API.PASSWORD.get(source);
            final Map<String, String> map = new HashMap<String, String>(2);

            if (cookie != null) {
                map.put("Cookie", cookie);
                // The header value is "Basic " followed by the B64.NORMAL encoding of
                // login:password, the same form every request in this enum sends.
                final String basicAuth = "Basic " + B64.NORMAL.encode(username + ":" + password);
                map.put("Authorization", basicAuth);

                try {
                    // Body fields: device_uuid from App.getI(), device_type fixed to android,
                    // push_uuid from the GMS registration id, and coordinates only when a location
                    // is known.
                    final JSONObject json = new JSONObject();
                    json.put("device_uuid", App.getI().getUuid());
                    json.put("device_type", "android");
                    final String pushId = GMS.INSTANCE.getRegistrationId();
                    json.put("push_uuid", pushId);
                    final JSONObject coordinates = Helper.createUserLocation();

                    if (coordinates != null) {
                        json.put("coordinates", coordinates);
                    }

                    // POST without caching to USER_URL; the body is the JSON text as UTF-8 bytes.
                    // getBytes with a charset name declares UnsupportedEncodingException, one
                    // reason the surrounding try catches Exception. The parser and event creator
                    // below supply the parsed User and the success or failure event.
                    NetworkRequests.NOT_CACHED.postJSON(USER_URL, null, null, json.toString().getBytes("UTF-8"), map, new JSONParser<User>() {
                        @Override
                        @SuppressLint("CommitPrefEdits")
                        @NotNull
                        public User parse(@NotNull final JSONObject json, final int updateState) {
                            // Builds the User and persists it in the same step, so every
                            // successful parse overwrites the stored profile, including the cookie
                            // that was used for this request.
                            try {
                                // id is required: getString throws JSONException when it is
                                // absent, which is rethrown below as a RuntimeException. The other
                                // string fields fall back to an empty string when missing, avatar
                                // explicitly.
                                final String id = json.getString("id");
                                final String firstname = json.optString("firstname");
                                final String lastname = json.optString("lastname");
                                final String email = json.optString("email");
                                final String avatar = json.optString("avatar", "");

                                // A missing or empty last_login gives 0; otherwise the text is
                                // parsed with DATE_FORMAT under its lock, and a ParseException is
                                // also rethrown as a RuntimeException.
                                final String rawDate = json.optString("last_login");
                                final long lastLogin;

                                if (rawDate.isEmpty()) {
                                    lastLogin = 0;
                                } else {
                                    synchronized (DATE_FORMAT) {
                                        lastLogin = DATE_FORMAT.parse(rawDate).getTime();
                                    }
                                }

                                // updated follows the same rule and becomes LAST_UPDATE, the value
                                // commit() and the connectivity handler compare with the pending
                                // TIME stamp.
                                final String rawUpdated = json.optString("updated");
                                final long lastUpdate;

                                if (rawUpdated.isEmpty()) {
                                    lastUpdate = 0;
                                } else {
                                    synchronized (DATE_FORMAT) {
                                        lastUpdate = DATE_FORMAT.parse(rawUpdated).getTime();
                                    }
                                }

                                // The first provider whose type is facebook, twitter or google
                                // decides credentials and stops the loop; other types and
                                // non-object entries are skipped. For
                                // [{type:email},{type:twitter},{type:facebook}] the result is
                                // TWITTER. With no array, or no known type, it stays EMAIL.
                                final JSONArray providers = json.optJSONArray("identity_providers");
                                final int count = null != providers ? providers.length() : 0;
                                Type credentials = Type.EMAIL;

                                for (int i = 0; i < count; ++i) {
                                    final JSONObject provider = providers.optJSONObject(i);

                                    if (provider != null) {
                                        final String type = provider.optString("type", null);

                                        if ("facebook".equals(type)) {
                                            credentials = Type.FACEBOOK;
                                            break;
                                        } else if ("twitter".equals(type)) {
                                            credentials = Type.TWITTER;
                                            break;
                                        } else if ("google".equals(type)) {
                                            credentials = Type.GOOGLE_PLUS;
                                            break;
                                        }
                                    }
                                }

                                // commit() writes synchronously before the User is returned, so
                                // getUser() called right after sees the new values. TIME is not
                                // touched here, so a pending edit survives a check.
                                mPrefs.edit()
                                  .putString("COOKIE", cookie)
                                  .putString("USERID", id)
                                  .putString("FIRSTNAME", firstname)
                                  .putString("LASTNAME", lastname)
                                  .putString("EMAIL", email)
                                  .putString("AVATAR", avatar)
                                  .putString("CREDENTIALS", credentials.name())
                                  .putLong("LAST_LOGIN", lastLogin)
                                  .putLong("LAST_UPDATE", lastUpdate)
                                  .commit();

                                // map is the header map built above, so the User carries the same
                                // Cookie and Authorization values that were sent with this
                                // request.
                                return new User(id, firstname, lastname, email, avatar, credentials, lastLogin, lastUpdate, map);
                            } catch (final JSONException ex) {
                                throw new RuntimeException("Failed to connect.", ex);
                            } catch (final ParseException ex) {
                                throw new RuntimeException("Failed to connect.", ex);
                            }
                        }
                    }, new Requests.ExtendedEventCreator<User>() {
                        @Override
                        @NotNull
                        public Events.Event success(final int requestId, @NotNull final User item) {
                            return new GetUserInfoRelayEvent(item, update);
                        }

                        @Override
                        @NotNull
                        public Events.Event failure(final int requestId, final int updateState) {
                            final Events.Event event;

                            switch (updateState) {
                                case 403:
                                    // On 403 the stored profile and cookie are removed, so
                                    // getUser() returns null afterwards, while the CREDENTIALS and
                                    // TIME keys stay. The relay event with both flags false
                                    // becomes DisconnectionEvent, whatever login and update were
                                    // for this check.
                                    mPrefs.edit()
                                      .remove("COOKIE")
                                      .remove("USERID")
                                      .remove("FIRSTNAME")
                                      .remove("LASTNAME")
                                      .remove("EMAIL")
                                      .remove("AVATAR")
                                      .remove("LAST_LOGIN")
                                      .remove("LAST_UPDATE")
                                      .apply();
                                    event = new NeedLoginRelayEvent(false, false);
                                    break;
                                default:
                                    event = failure(requestId);
                                    break;
                            }

                            return event;
                        }

                        @Override
                        @NotNull
                        public Events.Event failure(final int requestId) {
                            final Events.Event event;

                            if (!login && !update) {
                                final SharedPreferences preferences = mPrefs;
                                final String id = preferences.getString("USERID", null);
                                final String firstname = preferences.getString("FIRSTNAME", null);
                                final String lastname = preferences.getString("LASTNAME", null);
                                final String email = preferences.getString("EMAIL", null);
                                final String avatar = preferences.getString("AVATAR", "");
                                final String name = preferences.getString("CREDENTIALS", Type.EMAIL.name());
                                // Absent dates come back as -1 here, while parse writes 0 for an
                                // empty server value; code reading lastLogin or lastUpdate sees
                                // either.
                                final long lastLogin = preferences.getLong("LAST_LOGIN", -1);
                                final long lastUpdate = preferences.getLong("LAST_UPDATE", -1);

                                if (null != id && null != firstname && null != lastname && null != email) {
                                    // The header map is rebuilt from the cookie passed to check();
                                    // through the public check() it is the stored cookie, so both
                                    // agree.
                                    final Map<String, String> map = new HashMap<String, String>(2);
                                    map.put("Cookie", cookie);
                                    final String auth = "Basic " + B64.NORMAL.encode(username + ":" + password);
                                    map.put("Authorization", auth);

                                    // Type.valueOf needs CREDENTIALS to hold one of the four Type
                                    // names; within this file CREDENTIALS is written only as
                                    // credentials.name() in parse, so values written here always
                                    // match.
                                    final User item = new User(id, firstname, lastname, email, avatar, Type.valueOf(name), lastLogin, lastUpdate, map);

                                    event = new GetUserInfoRelayEvent(item, false);
                                } else {
                                    event = new NeedLoginRelayEvent(false, false);
                                }
                            } else {
                                event = new NeedLoginRelayEvent(true, update);
                            }

                            return event;
                        }
                    }, 0, false);
                } catch (final Exception ex) {
                    // Errors raised while building or issuing the request, such as a JSONException
                    // from put, are rethrown unchecked to whoever called check(), connect() or the
                    // CommitEvent handler.
                    throw new RuntimeException(ex);
                }
            } else {
                Events.DATA.post(new NeedLoginRelayEvent(login, update));
            }
        }

        /**
         * Rebuilds the user from SharedPreferences without any network call. It returns null
         * unless cookie, id, both names and email are all stored; avatar defaults to empty,
         * credentials to EMAIL, and both dates to -1. The returned auth map holds the Cookie and
         * Authorization headers, ready to pass to commit(user, actions).
         */
        public User getUser() {
            final SharedPreferences preferences = mPrefs;
            final String cookie = preferences.getString("COOKIE", null);
            final String id = preferences.getString("USERID", null);
            final String firstname = preferences.getString("FIRSTNAME", null);
            final String lastname = preferences.getString("LASTNAME", null);
            final String email = preferences.getString("EMAIL", null);
            final String avatar = preferences.getString("AVATAR", "");
            final String name = preferences.getString("CREDENTIALS", Type.EMAIL.name());
            final long lastLogin = preferences.getLong("LAST_LOGIN", -1);
            final long lastUpdate = preferences.getLong("LAST_UPDATE", -1);
            final User user;

            if (null != cookie && null != id && null != firstname && null != lastname && null != email) {
                final Map<String, String> map = new HashMap<String, String>(2);
                map.put("Cookie", cookie);
                final String source = App.get().getSource();
                final String username = App.API.LOGIN.get(source);
                final String password = App.API.PASSWORD.get(source);
                final String auth = "Basic " + B64.NORMAL.encode(username + ":" + password);
                map.put("Authorization", auth);
                user = new User(id, firstname, lastname, email, avatar, Type.valueOf(name), lastLogin, lastUpdate, map);
            } else {
                user = null;
            }

            return user;
        }

        /**
         * Revalidates the stored cookie as a plain check: success gives GetUserInfoEvent, a 403 or
         * a missing cookie gives DisconnectionEvent, and any other failure falls back to the
         * cached profile.
         */
        public void check() {
            check(false, false, mPrefs.getString("COOKIE", null));
        }

        /**
         * Pushes a pending profile edit only while ConnectivityReceiver reports a connection;
         * commit() itself decides whether anything is pending.
         */
        private void sync(@NotNull final User user) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                commit();
            }
        }

        /**
         * Starts a check flagged as an explicit login, using a cookie obtained by the caller. The
         * cookie is stored only once the server's user response parses, and a failure other than
         * 403 asks for login instead of using cached data.
         */
        public void connect(@NotNull final String cookie) {
            check(true, false, cookie);
        }

        /**
         * Records the logout in analytics, then hands the work to onEventAsync(LogoutEvent)
         * through Events.MAIN, which clears local state and notifies the server.
         */
        public void disconnect() {
            App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.LOGOUT);
            Events.MAIN.post(LogoutEvent.INSTANCE);
        }

        /**
         * Posts the device id and optional coordinates to LOGOUT_URL with the stored cookie, if
         * any, but leaves local state untouched; both outcomes map to DummyEvent, so no listener
         * hears the result.
         */
        private void testBadSession() {
            final String source = App.get().getSource();
            final String username = App.API.LOGIN.get(source);
            final String password = App.API.PASSWORD.get(source);
            // When no cookie is stored the map ends up holding only the Authorization header.
            final Map<String, String> map = new HashMap<String, String>(2);
            final SharedPreferences preferences = mPrefs;
            final String cookie = preferences.getString("COOKIE", null);

            if (null != cookie) {
                map.put("Cookie", cookie);
            }

            final String auth = "Basic " + B64.NORMAL.encode(username + ":" + password);
            map.put("Authorization", auth);

            try {
                final JSONObject json = new JSONObject();
                json.put("device_uuid", App.getI().getUuid());
                final JSONObject coordinates = Helper.createUserLocation();

                if (null != coordinates) {
                    json.put("coordinates", coordinates);
                }

                NetworkRequests.NOT_CACHED.postJSON(LOGOUT_URL, null, null, json.toString().getBytes("UTF-8"), map, new Requests.EventCreator<Void>() {
                    @Override
                    @NotNull
                    public Events.Event success(int requestId, @NotNull Void item) {
                        return DummyEvent.INSTANCE;
                    }

                    @Override
                    @NotNull
                    public Events.Event failure(int requestId) {
                        return DummyEvent.INSTANCE;
                    }
                }, 0, false);
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        @SuppressLint("CommitPrefEdits")
        public void onEventAsync(@NotNull final LogoutEvent event) {
            final String source = App.get().getSource();
            final String username = App.API.LOGIN.get(source);
            final String password = App.API.PASSWORD.get(source);
            final Map<String, String> map = new HashMap<String, String>(2);
            final SharedPreferences preferences = mPrefs;
            final String cookie = preferences.getString("COOKIE", null);

            if (null != cookie) {
                map.put("Cookie", cookie);
            }

            final String auth = "Basic " + B64.NORMAL.encode(username + ":" + password);
            map.put("Authorization", auth);

            // commit() writes synchronously, so getUser() returns null as soon as this call
            // returns, before the server has answered. CREDENTIALS and TIME are not among the
            // removed keys.
            preferences.edit()
              .remove("COOKIE")
              .remove("USERID")
              .remove("FIRSTNAME")
              .remove("LASTNAME")
              .remove("EMAIL")
              .remove("AVATAR")
              .remove("LAST_LOGIN")
              .remove("LAST_UPDATE")
              .commit();

            try {
                final JSONObject json = new JSONObject();
                json.put("device_uuid", App.getI().getUuid());
                final JSONObject coordinates = Helper.createUserLocation();

                if (null != coordinates) {
                    json.put("coordinates", coordinates);
                }

                // Either outcome relays NeedLoginRelayEvent(false, false), so the logout ends in
                // DisconnectionEvent whether or not the server accepted it.
                NetworkRequests.NOT_CACHED.postJSON(LOGOUT_URL, null, null, json.toString().getBytes("UTF-8"), map, new Requests.EventCreator<Void>() {
                    @Override
                    @NotNull
                    public Events.Event success(final int requestId, @NotNull final Void item) {
                        return new NeedLoginRelayEvent(false, false);
                    }

                    @Override
                    @NotNull
                    public Events.Event failure(final int requestId) {
                        return new NeedLoginRelayEvent(false, false);
                    }
                }, 0, false);
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Runs after a successful profile PUT: re-fetches the user with the committed cookie and
         * update set, so success posts UserUpdateEvent and stores the server's new updated value
         * as LAST_UPDATE.
         */
        public void onEvent(@NotNull final CommitEvent event) {
            check(false, true, event.cookie);
        }

        /**
         * When connectivity returns, a pending edit is pushed if its TIME stamp is later than the
         * stored LAST_UPDATE. With no stored user nothing happens; after a successful push TIME is
         * 0, so this test fails until the next edit is stamped.
         */
        public void onEvent(@NotNull final ConnectivityReceiver.ConnectivityRestoredEvent event) {
            final User user = getUser();

            if (null != user) {
                final SharedPreferences preferences = mPrefs;
                final long time = preferences.getLong("TIME", 0);

                if (time > user.lastUpdate) {
                    commit();
                }
            }
        }

        /**
         * Only posts the change; storage and upload happen in onEventAsync(UserNameChangeEvent).
         * The last name is the first argument.
         */
        public void setUserName(@NotNull final String lastname, @NotNull final String firstname) {
            Events.MAIN.post(new UserNameChangeEvent(lastname, firstname));
        }

        @SuppressLint("CommitPrefEdits")
        public void onEventAsync(@NotNull final UserNameChangeEvent event) {
            final SharedPreferences preferences = mPrefs;

            if (event.lastname.length() + event.firstname.length() > 0) {
                preferences.edit()
                  .putLong("TIME", System.currentTimeMillis())
                  .putString("FIRSTNAME", event.firstname)
                  .putString("LASTNAME", event.lastname)
                  .commit();
            }

            commit();
        }

        /**
         * Uploads the stored profile when an edit is pending, that is when TIME is later than
         * LAST_UPDATE and a cookie is stored. Example: LAST_UPDATE 1000 and TIME 5000 send a PUT;
         * on success TIME becomes 0, and the CommitEvent triggers a refresh that replaces
         * LAST_UPDATE with the server's value. With TIME 0 or no cookie nothing is sent.
         */
        private void commit() {
            try {
                final SharedPreferences preferences = mPrefs;
                final long lastUpdate = preferences.getLong("LAST_UPDATE", 0);
                final String cookie = preferences.getString("COOKIE", null);
                final long time = preferences.getLong("TIME", 0);

                if (lastUpdate < time && cookie != null) {
                    final JSONObject json = new JSONObject();
                    // The body carries the stored id, names and email, with updated set to TIME
                    // formatted by DATE_FORMAT under its lock.
                    json.put("id", preferences.getString("USERID", null));
                    json.put("lastname", preferences.getString("LASTNAME", null));
                    json.put("firstname", preferences.getString("FIRSTNAME", null));
                    json.put("email", preferences.getString("EMAIL", null));
                    synchronized (DATE_FORMAT) {
                        json.put("updated", DATE_FORMAT.format(new Date(time)));
                    }

                    final String source = App.get().getSource();
                    final String username = App.API.LOGIN.get(source);
                    final String password = App.API.PASSWORD.get(source);
                    final Map<String, String> map = new HashMap<String, String>(2);
                    map.put("Cookie", cookie);
                    final String auth = "Basic " + B64.NORMAL.encode(username + ":" + password);
                    map.put("Authorization", auth);

                    final JSONObject coordinates = Helper.createUserLocation();

                    if (coordinates != null) {
                        json.put("coordinates", coordinates);
                    }

                    // PUT without caching to the same USER_URL that check() posts to, with the
                    // usual Cookie and Authorization headers.
                    NetworkRequests.NOT_CACHED.putJSON(
                      USER_URL,
                      null,
                      null,
                      json.toString().getBytes("UTF-8"),
                      map,
                      new JSONParser<Boolean>() {
                          @Override
                          @NotNull
                          public Boolean parse(@NotNull JSONObject json, int updateState) {
                              return true;
                          }
                      },
                      new Requests.EventCreator<Boolean>() {
                          @Override
                          @SuppressLint("CommitPrefEdits")
                          @NotNull
                          public Events.Event success(int requestId, @NotNull Boolean item) {
                              preferences.edit().putLong("TIME", 0).commit();
                              return new CommitEvent(cookie);
                          }

                          @Override
                          @NotNull
                          public Events.Event failure(int requestId) {
                              return DummyEvent.INSTANCE;
                          }
                      },
                      0,
                      true);
                }
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Sends a batch of actions in one POST to COMMIT_URL with the user's stored headers and
         * reports the ones not accepted as CommitResultEvent. The array holds one object per
         * action in list order, then one more object that carries only coordinates or is empty. It
         * therefore always has actions.size() + 1 entries, and an empty list still sends the
         * trailing object.
         */
        public <T extends Action> void commit(@NotNull final User user, @NotNull final List<T> actions) {
            try {
                final JSONArray list = new JSONArray();
                int count = 0;

                // Each action becomes uuid, event_type, action, object_type, object_id and its
                // preformatted date; count keeps the indices consecutive from 0.
                for (final Action action : actions) {
                    final JSONObject json = new JSONObject();
                    json.put("uuid", action.uuid);
                    json.put("event_type", action.eventType);
                    json.put("action", action.action);
                    json.put("object_type", action.objectType);
                    json.put("object_id", action.objectId);
                    json.put("date", action.date);
                    list.put(count++, json);
                }

                final JSONObject json = new JSONObject();
                final JSONObject coordinates = Helper.createUserLocation();

                if (coordinates != null) {
                    json.put("coordinates", coordinates);
                }

                list.put(json);

                NetworkRequests.NOT_CACHED.postJSON(COMMIT_URL, null, null, list.toString().getBytes("UTF-8"), user.auth,
                  new JSONParser<String[]>() {
                      @NotNull
                      @Override
                      public String[] parse(@NotNull final JSONObject json, final int updateState) {
                          final JSONArray array = json.optJSONArray("array");
                          final List<String> refused = new ArrayList<String>(actions.size());

                          if (null != array) {
                              for (int i = 0, size = array.length(); i < size; ++i) {
                                  final JSONObject status = array.optJSONObject(i);

                                  if (null != status) {
                                      final String code = status.optString("code", null);

                                      if (null != code && code.length() > 0) {
                                          final String uuid = status.optString("uuid", null);

                                          if (null != uuid && uuid.length() > 0) {
                                              refused.add(uuid);
                                          }
                                      }
                                  }
                              }
                          }

                          return refused.toArray(new String[refused.size()]);
                      }
                  },
                  new Requests.EventCreator<String[]>() {
                      @NotNull
                      @Override
                      public CommitResultEvent<T> success(final int requestId, @NotNull final String[] item) {
                          final List<T> failures = new ArrayList<T>(item.length);

                          for (T action : actions) {
                              boolean found = false;
                              final String uuid = action.uuid;

                              for (String refusedUuid : item) {
                                  if (uuid.equals(refusedUuid)) {
                                      found = true;
                                      break;
                                  }
                              }

                              if (found) {
                                  failures.add(action);
                              }
                          }

                          return new CommitResultEvent<T>(user, failures);
                      }

                      @NotNull
                      @Override
                      public CommitResultEvent<T> failure(final int requestId) {
                          return new CommitResultEvent<T>(user, actions);
                      }
                  }, 0, false
                );
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Converts the internal relay into the public event on Events.MAIN: update true becomes
         * UserUpdateEvent, false becomes GetUserInfoEvent.
         */
        public void onEvent(@NotNull final GetUserInfoRelayEvent event) {
            if (event.update) {
                Events.MAIN.post(new UserUpdateEvent(event.user));
            } else {
                Events.MAIN.post(new GetUserInfoEvent(event.user));
            }
        }

        /**
         * login true gives NeedLoginEvent; login false gives DisconnectionEvent unless update is
         * set, in which case nothing is posted. Example: a 403 relays (false, false) and yields
         * DisconnectionEvent, while a failed connect() relays (true, false) and yields
         * NeedLoginEvent.
         */
        public void onEvent(@NotNull final NeedLoginRelayEvent event) {
            if (event.login) {
                Events.MAIN.post(NeedLoginEvent.INSTANCE);
            } else if (!event.update) {
                Events.MAIN.post(DisconnectionEvent.INSTANCE);
            }
        }

        /**
         * Result of commit(user, actions): the user whose headers were used and the actions still
         * to send, which is an empty list when every action was accepted. The constructor is
         * private, so only Connection creates it.
         */
        public static class CommitResultEvent<T extends Action> implements Events.Event {
            public final User user;
            public final List<T> uncommitedActions;

            private CommitResultEvent(@NotNull final User user, @NotNull final List<T> uncommitedActions) {
                this.user = user;
                this.uncommitedActions = uncommitedActions;
            }
        }

        /**
         * Carries a name edit from setUserName to its handler over Events.MAIN.
         */
        public static class UserNameChangeEvent implements Events.Event {
            public final String lastname;
            public final String firstname;

            public UserNameChangeEvent(@NotNull final String lastname, @NotNull final String firstname) {
                this.lastname = lastname;
                this.firstname = firstname;
            }
        }

        /**
         * Returned where a request outcome needs no reaction; no handler in this enum takes it.
         */
        private enum DummyEvent implements Events.Event {INSTANCE}

        /**
         * Private, so within this file only disconnect() posts it and starts the logout handler.
         */
        private enum LogoutEvent implements Events.Event {INSTANCE}

        /**
         * Returned after a successful profile PUT; carries the cookie for the follow-up check.
         */
        private static class CommitEvent implements Events.Event {
            public final String cookie;

            public CommitEvent(@NotNull final String cookie) {
                this.cookie = cookie;
            }
        }

        /**
         * Internal relay from a user check; update tells onEvent which of the two public events to
         * post.
         */
        private static class GetUserInfoRelayEvent implements Events.Event {
            public final User user;
            public final boolean update;

            public GetUserInfoRelayEvent(@NotNull final User user, final boolean update) {
                this.user = user;
                this.update = update;
            }
        }

        /**
         * Relay for a missing or rejected session, consumed by onEvent above. login and update
         * keep the flags of the check that produced it, except after a 403, where both are false.
         */
        public static class NeedLoginRelayEvent implements Events.Event {
            public final boolean login;
            public final boolean update;

            public NeedLoginRelayEvent(final boolean login, final boolean update) {
                this.login = login;
                this.update = update;
            }
        }
    }

    /**
     * Immutable snapshot of the signed-in user, created only inside this interface from a server
     * response or from SharedPreferences. auth holds the Cookie and Authorization headers to send
     * with account requests.
     */
    class User {
        public final String id;
        public final String firstname;
        public final String lastname;
        public final String email;
        public final String avatar;
        /**
         * Milliseconds since the epoch: 0 when the server sent no value, -1 when rebuilt from
         * storage that lacks one.
         */
        public final long lastLogin;
        public final long lastUpdate;
        public final Type credentials;
        public final Map<String, String> auth;

        private User(
          @NotNull final String id,
          @NotNull final String firstname,
          @NotNull final String lastname,
          @NotNull final String email,
          @NotNull final String avatar,
          @NotNull final Type credentials,
          final long lastLogin,
          final long lastUpdate,
          final Map<String, String> map
        ) {
            this.id = id;
            this.firstname = firstname;
            this.lastname = lastname;
            this.email = email;
            this.avatar = avatar;
            this.lastLogin = lastLogin;
            this.lastUpdate = lastUpdate;
            this.credentials = credentials;
            this.auth = map;
        }
    }

    /**
     * Sign-in provider. EMAIL is used when no known provider is listed, and the constant's name is
     * the text CREDENTIALS stores.
     */
    enum Type {FACEBOOK, TWITTER, GOOGLE_PLUS, EMAIL}

    /**
     * Posted on Events.MAIN when the session ends: after logout, after a 403, or after a plain
     * check with neither a cookie nor a complete cached profile.
     */
    enum DisconnectionEvent implements Events.Event {INSTANCE}

    /**
     * Posted on Events.MAIN when an explicit login or a post-commit refresh fails for a reason
     * other than 403.
     */
    enum NeedLoginEvent implements Events.Event {INSTANCE}

    enum FailureEvent implements Events.Event {INSTANCE}

    enum NoUpdateEvent implements Events.Event {OFFLINE}

    /**
     * Posted after a committed edit is confirmed by the server, and by ProfileImpl.update() with
     * the stored user.
     */
    class UserUpdateEvent implements Events.Event {
        public final User user;

        public UserUpdateEvent(@NotNull User user) {
            this.user = user;
        }
    }

    /**
     * Same payload as UserUpdateEvent, posted for plain checks and logins; subscribers tell the
     * two apart by their type.
     */
    class GetUserInfoEvent extends UserUpdateEvent implements Events.Event {
        public GetUserInfoEvent(@NotNull final User user) {
            super(user);
        }
    }

    /**
     * Base for a queued user action sent by commit(user, actions). Each instance gets a random
     * uuid, and that uuid is how the server's refusals are matched back to it.
     */
    abstract class Action {
        public final String uuid;
        public final String eventType;
        public final String action;
        public final String objectType;
        public final String objectId;
        public final String date;

        public Action(
          @NotNull final String eventType,
          @NotNull final String action,
          @NotNull final String objectType,
          @NotNull final String objectId,
          final long timestamp) {
            // A new random UUID per instance, so two actions with equal fields still stay distinct
            // when results are matched.
            this.uuid = UUID.randomUUID().toString();
            this.eventType = eventType;
            this.action = action;
            this.objectType = objectType;
            this.objectId = objectId;
            // The timestamp is formatted once, at construction, while holding the lock on
            // Account.DATE_FORMAT, because SimpleDateFormat is not safe for concurrent use.
            synchronized (DATE_FORMAT) {
                this.date = DATE_FORMAT.format(new Date(timestamp));
            }
        }
    }

    /**
     * An item that can refresh itself; several entries below implement update() by posting their
     * feature's update event with the stored user.
     */
    interface Feature extends Item {
        void update();
    }

    /**
     * The account entry seen as a listing overview; getDetails gives the matching detailed
     * listing.
     */
    interface Overview<T extends Item.Overview> extends Account, Listing.Overview {
        @NotNull
        Account.Detailed<T> getDetails();
    }

    interface Detailed<T extends Item.Overview> extends Account, Listing.Detailed {
    }

    /**
     * Type for the logout entry; it is both an item and a feature and adds no methods.
     */
    interface Logout extends Item, Feature {
        interface Overview extends Logout, Item.Overview {
        }
    }

    /**
     * Stateless top-level account entry. It reports no image, rating, deals, location or times,
     * can show as a menu and is available offline. Its latitude and longitude are NaN, while the
     * sub-entries below return 0.
     */
    class AccountOverview implements Overview {
        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return true;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return Float.NaN;
        }

        @Override
        public float getLongitude() {
            return Float.NaN;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @Override
        public String getPlaylistId() {
            return null;
        }

        /**
         * One for the logout entry, which is always listed, plus one for each enabled feature
         * among profile, planning, bookmark and tickets, matching what AccountDetailed's page
         * lists. Example: with only PROFILE and TICKETS enabled the count is 3.
         */
        @Override
        public int getCount() {
            return 1
              + (App.AccountFeatures.PROFILE.enabled ? 1 : 0)
              + (App.AccountFeatures.PLANNING.enabled ? 1 : 0)
              + (App.AccountFeatures.BOOKMARK.enabled ? 1 : 0)
              + (App.AccountFeatures.TICKETS.enabled ? 1 : 0);
        }

        @NotNull
        @Override
        public String getType() {
            return "account";
        }

        @NotNull
        @Override
        public String getName() {
            return App.get().getString(R.string.account_login);
        }

        /**
         * The id is the current source followed by :/account_entries_login; each sub-entry below
         * uses its own suffix in the same form.
         */
        @NotNull
        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_login";
        }

        @NotNull
        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return null;
        }

        @NotNull
        @Override
        public Account.Detailed getDetails() {
            return new AccountDetailed(this);
        }

        /**
         * Only the class name is saved because the overview has no state; fromBundle ignores the
         * bundle's contents and builds a new instance.
         */
        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", AccountOverview.class.getName());
            return args;
        }

        @NotNull
        public static <T extends Item.Overview> Account.AccountOverview fromBundle(@NotNull final Bundle args) {
            return new AccountOverview();
        }
    }

    /**
     * Detailed account listing: one page of entries, no comments, deals, facets, coordinates or
     * display modes, with identity and count forwarded to the wrapped overview.
     */
    class AccountDetailed implements Detailed {
        private final Account.Overview mOverview;

        public AccountDetailed(@NotNull Account.Overview overview) {
            mOverview = overview;
        }

        @NotNull
        @Override
        public Comment[] getComments() {
            return new Comment[0];
        }

        @Override
        public String getPlaylistId() {
            return null;
        }

        @NotNull
        @Override
        public Deal[] getDeals() {
            return new Deal[0];
        }

        @NotNull
        @Override
        public String getType() {
            return "account";
        }

        @NotNull
        @Override
        public String getName() {
            return mOverview.getName();
        }

        @NotNull
        @Override
        public String getFullId() {
            return mOverview.getFullId();
        }

        @NotNull
        @Override
        public String getSource() {
            return mOverview.getSource();
        }

        @Override
        public String getParentId() {
            return mOverview.getParentId();
        }

        @Override
        public Location getRequestLocation() {
            return null;
        }

        @Override
        public Listing.Detailed.Display getDefaultDisplay() {
            return null;
        }

        @Override
        public boolean displayList() {
            return false;
        }

        @Override
        public boolean displayGrid() {
            return false;
        }

        @Override
        public boolean displayMap() {
            return false;
        }

        @Override
        public boolean displayAugmentedReality() {
            return false;
        }

        @Override
        public boolean displaySelectionByDefault() {
            return false;
        }

        @Override
        public int getCount() {
            return mOverview.getCount();
        }

        @Override
        public boolean isSinglePage() {
            return true;
        }

        /**
         * Always a single page, whose content is rebuilt from the feature flags on each getContent
         * call and ends with the logout entry.
         */
        @NotNull
        @Override
        public List<Page> getPages() {
            final List<Page> list = new ArrayList<Page>(1);

            list.add(
              new Page() {
                  @NotNull
                  @Override
                  public List<? extends Item.Overview> getContent() {
                      // The order is profile, plannings, bookmarks, tickets, then logout; 8 is
                      // only the initial capacity.
                      final List<Item.Overview> list = new ArrayList<Item.Overview>(8);

                      if (App.AccountFeatures.PROFILE.enabled) {
                          list.add(new ProfileImpl());
                      }

                      if (App.AccountFeatures.PLANNING.enabled) {
                          list.add(new PlanningsOverview());
                      }

                      if (App.AccountFeatures.BOOKMARK.enabled) {
                          list.add(new BookmarksOverview());
                      }

                      if (App.AccountFeatures.TICKETS.enabled) {
                          list.add(new TicketsOverview());
                      }

                      list.add(new LogoutOverview());

                      return list;
                  }

                  @Override
                  public int getCount() {
                      // Delegates to the listing's count so the page and the overview report the
                      // same number of entries.
                      return AccountDetailed.this.getCount();
                  }
              }
            );

            return list;
        }

        /**
         * The page list is fixed, so adding or replacing pages has no effect.
         */
        @Override
        public void addPage(@NotNull final Page page) {
        }

        @Override
        public void replacePages(final int start, @NotNull final Listing.Detailed detailed) {
        }

        @Override
        public boolean hasMore() {
            // The single page is complete, so there is nothing more to load.
            return false;
        }

        @Override
        @NotNull
        public List<Facet> getFacets() {
            return Collections.emptyList();
        }

        @Override
        public void revertFacets() {
        }

        @NotNull
        @Override
        public Map<String, Locations.Coordinates> getAllCoordinates() {
            return Collections.emptyMap();
        }

        /**
         * Nests the overview's own bundle under OVERVIEW so fromBundle can rebuild both objects.
         */
        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", AccountDetailed.class.getName());
            args.putBundle("OVERVIEW", mOverview.toBundle());
            return args;
        }

        /**
         * Reads the nested OVERVIEW bundle, lets Bundleable.Extractor rebuild the overview from
         * it, and casts the result to Account.Overview. The assert is checked only when assertions
         * are enabled.
         */
        public static <T extends Item.Overview> AccountDetailed fromBundle(@NotNull final Bundle args) {
            final Bundle overviewBundle = args.getBundle("OVERVIEW");
            assert null != overviewBundle;
            final Account.Overview overview = (Account.Overview) Bundleable.Extractor.fromBundle(overviewBundle);
            return new AccountDetailed(overview);
        }
    }

    /**
     * Profile entry that is both its own overview and its detailed view; getDetails returns the
     * same instance, and there is no state to save.
     */
    class ProfileImpl implements Profile.Overview, Profile.Detailed {
        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
            return 0;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @NotNull
        @Override
        public String getType() {
            return "profile";
        }

        @NotNull
        @Override
        public String getName() {
            return App.get().getString(R.string.account_profile);
        }

        @NotNull
        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_profile";
        }

        @NotNull
        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return null;
        }

        @NotNull
        @Override
        public Comment[] getComments() {
            return new Comment[0];
        }

        @NotNull
        @Override
        public Deal[] getDeals() {
            return new Deal[0];
        }

        @NotNull
        @Override
        public Profile.Detailed getDetails() {
            return this;
        }

        /**
         * With a stored user, posts UserUpdateEvent and SocialStatus.UpdateEvent on Events.MAIN;
         * without one nothing is posted, and no network call is made in either case.
         */
        @Override
        public void update() {
            final User user = Connection.MANAGER.getUser();

            if (null != user) {
                Events.MAIN.post(new UserUpdateEvent(user));
                Events.MAIN.post(new SocialStatus.UpdateEvent(user));
            }
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", ProfileImpl.class.getName());
            return args;
        }

        @NotNull
        public static ProfileImpl fromBundle(@NotNull final Bundle args) {
            return new ProfileImpl();
        }
    }

    /**
     * Stateless logout entry with the same fixed values as the other sub-entries; its update()
     * does nothing.
     */
    class LogoutOverview implements Logout.Overview {
        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
            return 0;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @NotNull
        @Override
        public String getType() {
            return "logout";
        }

        @NotNull
        @Override
        public String getName() {
            return App.get().getString(R.string.account_logout);
        }

        @NotNull
        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_logout";
        }

        @NotNull
        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return null;
        }

        @Override
        public void update() {
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", LogoutOverview.class.getName());
            return args;
        }

        @NotNull
        public static LogoutOverview fromBundle(@NotNull final Bundle args) {
            return new LogoutOverview();
        }
    }

    /**
     * Stateless tickets entry; update() posts Tickets.UpdateEvent with the stored user, or nothing
     * when getUser() returns null.
     */
    class TicketsOverview implements Tickets.Overview {
        @Override
        public String getPlaylistId() {
            return null;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
            return 0;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @NotNull
        @Override
        public String getType() {
            return "tickets";
        }

        @NotNull
        @Override
        public String getName() {
            return App.get().getString(R.string.account_tickets);
        }

        @NotNull
        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_tickets";
        }

        @NotNull
        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return null;
        }

        @Override
        public void update() {
            final User user = Connection.MANAGER.getUser();

            if (null != user) {
                Events.MAIN.post(new Tickets.UpdateEvent(user));
            }
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", TicketsOverview.class.getName());
            return args;
        }

        @NotNull
        public static TicketsOverview fromBundle(@NotNull final Bundle args) {
            return new TicketsOverview();
        }
    }

    /**
     * Stateless plannings entry; update() posts Plannings.UpdateEvent with the stored user, or
     * nothing when getUser() returns null.
     */
    class PlanningsOverview implements Plannings.Overview {
        @Override
        public String getPlaylistId() {
            return null;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
            return 0;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @NotNull
        @Override
        public String getType() {
            return "plannings";
        }

        @NotNull
        @Override
        public String getName() {
            return App.get().getString(R.string.account_plannings);
        }

        @NotNull
        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_plannings";
        }

        @NotNull
        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return null;
        }

        @Override
        public void update() {
            final User user = Connection.MANAGER.getUser();

            if (null != user) {
                Events.MAIN.post(new Plannings.UpdateEvent(user));
            }
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", PlanningsOverview.class.getName());
            return args;
        }

        @NotNull
        public static PlanningsOverview fromBundle(@NotNull final Bundle args) {
            return new PlanningsOverview();
        }
    }

    /**
     * Stateless bookmarks entry; update() posts Bookmarks.UpdateEvent with the stored user, or
     * nothing when getUser() returns null.
     */
    class BookmarksOverview implements Bookmarks.Overview {
        @Override
        public String getPlaylistId() {
            return null;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
            return 0;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @NotNull
        @Override
        public String getType() {
            return "bookmarks";
        }

        @NotNull
        @Override
        public String getName() {
            return App.get().getString(R.string.account_bookmarks);
        }

        @NotNull
        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_bookmarks";
        }

        @NotNull
        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return null;
        }

        @Override
        public void update() {
            final User user = Connection.MANAGER.getUser();

            if (null != user) {
                Events.MAIN.post(new Bookmarks.UpdateEvent(user));
            }
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", BookmarksOverview.class.getName());
            return args;
        }

        @NotNull
        public static BookmarksOverview fromBundle(@NotNull final Bundle args) {
            return new BookmarksOverview();
        }
    }

    /**
     * Alerts entry with a name and an optional image. It is built from JSON, from saved values, or
     * with the app's alerts label, and unlike the stateless entries it saves its fields in the
     * bundle.
     */
    class AlertsOverview implements Alerts.Overview {
        private final String mName;
        private String mImageUrl;

        /**
         * name is required: optString with a null fallback gives null when the key is missing, and
         * the constructor then throws NullPointerException. The image url is read from the url
         * field of the img object and is null when either is absent.
         */
        public AlertsOverview(@NotNull final String source, final String parent, @NotNull final JSONObject json) {
            mName = json.optString("name", null);

            if (null == mName) {
                throw new NullPointerException();
            }

            final JSONObject image = json.optJSONObject("img");
            mImageUrl = null != image ? image.optString("url", null) : null;
        }

        public AlertsOverview(@NotNull final String name, final String imageUrl) {
            mName = name;
            mImageUrl = imageUrl;
        }

        public AlertsOverview() {
            mName = App.get().getString(R.string.account_alerts);
            mImageUrl = null;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return true;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
            return 0;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @NotNull
        @Override
        public String getType() {
            return "alerts";
        }

        @NotNull
        @Override
        public String getName() {
            return mName;
        }

        @NotNull
        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_alerts";
        }

        @NotNull
        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return null;
        }

        /**
         * Posts the shared Alerts.UpdateEvent without looking at the stored user.
         */
        @Override
        public void update() {
            Events.MAIN.post(Alerts.UpdateEvent.INSTANCE);
        }

        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", AlertsOverview.class.getName());
            args.putString("NAME", mName);
            args.putString("IMAGE_URL", mImageUrl);
            return args;
        }

        /**
         * Restores from NAME and IMAGE_URL; a bundle without NAME yields a null name.
         */
        @NotNull
        public static AlertsOverview fromBundle(@NotNull final Bundle args) {
            final String name = args.getString("NAME");
            final String imageUrl = args.getString("IMAGE_URL", null);
            return new AlertsOverview(name, imageUrl);
        }
    }

    /**
     * People entry with a name, an optional image and a can_follow flag; it reports itself as not
     * available offline, unlike the other account entries.
     */
    class PeopleOverview implements People.Overview {
        protected final String mName;
        protected String mImageUrl;
        protected final boolean mCanFollow;

        public PeopleOverview(@NotNull final String source, final String parent, @NotNull final JSONObject json) {
            mName = json.optString("name", null);

            if (null == mName) {
                throw new NullPointerException();
            }

            final JSONObject image = json.optJSONObject("img");
            mImageUrl = null != image ? image.optString("url", null) : null;
            // can_follow is false when missing or not readable as a boolean.
            mCanFollow = json.optBoolean("can_follow", false);
        }

        public PeopleOverview(@NotNull final String name, final String imageUrl, final boolean canFollow) {
            mName = name;
            mImageUrl = imageUrl;
            mCanFollow = canFollow;
        }

        public PeopleOverview() {
            mName = App.get().getString(R.string.account_people);
            mImageUrl = null;
            mCanFollow = false;
        }

        @Override
        public boolean canFollow() {
            return mCanFollow;
        }

        @Override
        public String getImageUrl() {
            return mImageUrl;
        }

        @Override
        public boolean canDisplayAsMenu() {
            return false;
        }

        @Override
        public boolean isAvailableOffline() {
            return false;
        }

        @Override
        public int getRatingCount() {
            return 0;
        }

        @Override
        public int getRating() {
            return 0;
        }

        @NotNull
        @Override
        public LabelRating[] getLabelRatings() {
            return new LabelRating[0];
        }

        @Override
        public boolean hasDeals() {
            return false;
        }

        @Override
        public String getLocationName() {
            return null;
        }

        @Override
        public float getLatitude() {
            return 0;
        }

        @Override
        public float getLongitude() {
            return 0;
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getEndTime() {
            return 0;
        }

        @Override
        public int getStickerImageResourceId() {
            return 0;
        }

        @NotNull
        @Override
        public String getType() {
            return "people";
        }

        @NotNull
        @Override
        public String getName() {
            return mName;
        }

        @NotNull
        @Override
        public String getFullId() {
            return getSource() + ":/account_entries_people";
        }

        @NotNull
        @Override
        public String getSource() {
            return App.get().getSource();
        }

        @Override
        public String getParentId() {
            return null;
        }

        @Override
        public void update() {
            Connection.MANAGER.getUser();
        }

        /**
         * All three fields are saved so fromBundle rebuilds an equal entry; CAN_FOLLOW reads as
         * false when absent.
         */
        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", PeopleOverview.class.getName());
            args.putString("NAME", mName);
            args.putString("IMAGE_URL", mImageUrl);
            args.putBoolean("CAN_FOLLOW", mCanFollow);
            return args;
        }

        @NotNull
        public static PeopleOverview fromBundle(@NotNull final Bundle args) {
            final String name = args.getString("NAME");
            final String imageUrl = args.getString("IMAGE_URL", null);
            final boolean canFollow = args.getBoolean("CAN_FOLLOW", false);
            return new PeopleOverview(name, imageUrl, canFollow);
        }
    }

    /**
     * Uses the implicit constructor, which runs PeopleOverview() and so takes the default people
     * label, no image and canFollow false. toBundle saves only the class name, and fromBundle
     * builds that default instance again.
     */
    class PeopleOverviewFromWeb extends PeopleOverview implements Item.FromWeb {
        @NotNull
        @Override
        public Bundle toBundle() {
            final Bundle args = new Bundle();
            args.putString("CLASSNAME", PeopleOverviewFromWeb.class.getName());
            return args;
        }

        @NotNull
        public static PeopleOverviewFromWeb fromBundle(@NotNull final Bundle args) {
            return new PeopleOverviewFromWeb();
        }
    }
}

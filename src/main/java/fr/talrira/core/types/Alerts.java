/*
 * Keeps the signed-in account's alerts in sync with a server and serves them as a single-page map
 * listing. UpdateEvent, posted by start, by a user-info event or after a successful create or
 * close, runs sync. sync downloads the alert list and turns it into AlertOverview objects. The
 * resulting AlertArrayEvent replaces the "alerts" preferences store, one Base64-encoded parcelled
 * Bundle per alert, under mLock. get() rebuilds an AlertsDetailed from that store. createAlert and
 * closeAlert post JSON and report back through private relay events, which Data re-posts on the
 * MAIN bus as public result events.
 */
package fr.talrira.core.types;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Bundleable;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.R;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.SpecialRequests;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Alerts is an account feature. Its nested events are the public signals that screens listen for,
 * and Data holds the logic behind them.
 */
@SuppressWarnings("WeakerAccess")
public interface Alerts extends Account.Feature {

    /**
     * The overview and detailed forms join the Alerts marker with the generic item and listing
     * contracts, so alert listings can go through the same views as other listings.
     */
    interface Overview extends Alerts, Item.Overview { }
    interface Detailed extends Alerts, Listing.Detailed { }

    /**
     * Posted on DATA by sync: OFFLINE when there is no connectivity, and FAILED_LISTING when the
     * listing request reports failure.
     */
    enum NoUpdateEvent implements Events.Event { OFFLINE, FAILED_LISTING }

    /**
     * Posted only when sync runs with request id 0, which is the background refresh rather than a
     * request made through request().
     */
    enum SyncingEvent implements Events.Event { INSTANCE }

    /**
     * Posted on DATA after the stored alert set has been rewritten or cleared, once mLock has been
     * released.
     */
    enum AlertsEvent implements Events.Event { CHANGED }

    enum UpdateEvent implements Events.Event { INSTANCE }

    /**
     * Posted on MAIN by Data once the create request's relay event comes back. SUCCESS is followed
     * by an UpdateEvent, so the list is refetched.
     */
    enum AlertCreatedEvent implements Events.Event { SUCCESS, FAILURE }

    /**
     * Mirrors the server's "result" field for a close request. Only SUCCESS also triggers a
     * refresh.
     */
    enum CloseEvent implements Events.Event { SUCCESS, FAILURE, PENDING_CONFIRMATION, ALREADY_REQUESTED }

    /**
     * Single-instance holder of the alert store and its network calls. Building the constant
     * registers it on both buses, so its onEvent and onEventAsync handlers receive events posted
     * on either MAIN or DATA.
     */
    enum Data {
        MANAGER;

        /**
         * These values are read once, when MANAGER is first built, so the URLs below keep the
         * server that was configured at that moment.
         */
        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();

        /**
         * The same endpoint serves the GET that lists alerts and the POST that creates one.
         */
        private final String ALERTS_URL = SERVER + "/myaccount/objecttypes/alert/objects";
        private final String CLOSE_ALERT_URL = SERVER + "/myaccount/objecttypes/alert/moderate";

        /**
         * Each key is an alert's getFullId() and each value is a Base64 URL-safe string of a
         * marshalled Parcel that holds the alert's Bundle. Non-string values are skipped when
         * read.
         */
        private SharedPreferences mPrefs = App.get().getSharedPreferences("alerts", Context.MODE_PRIVATE);
        /**
         * Serialises the clear-and-rewrite in onEventAsync(AlertArrayEvent) against get() and
         * clear(), so a reader never sees the store half emptied.
         */
        private Lock mLock = new ReentrantLock();

        /**
         * An UpdateEvent arrives here whichever bus carries it, because the instance listens on
         * both.
         */
        Data() {
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        /**
         * Kicks off the first refresh. Going through DATA lets onEvent(UpdateEvent) call sync(0)
         * as a bus delivery rather than directly from the caller.
         */
        void start() { Events.DATA.post(UpdateEvent.INSTANCE); }

        /**
         * Turns the private relay into a public UpdateEvent on MAIN, which also comes back to
         * onEvent(UpdateEvent) and syncs.
         */
        public void onEvent(@NotNull UpdateRelayEvent event) { Events.MAIN.post(UpdateEvent.INSTANCE); }

        /**
         * The network layer posts the relay event, and this handler re-posts the public result. A
         * SUCCESS adds an UpdateEvent so the new alert shows up after the next sync.
         */
        public void onEvent(@NotNull AlertCreatedRelayEvent event) {
            if (event == AlertCreatedRelayEvent.SUCCESS) {
                Events.MAIN.post(AlertCreatedEvent.SUCCESS);
                Events.MAIN.post(UpdateEvent.INSTANCE);
            } else {
                Events.MAIN.post(AlertCreatedEvent.FAILURE);
            }
        }

        /**
         * Maps each relay constant to its public CloseEvent. Only a confirmed close refreshes the
         * list, because pending or repeated requests leave the server list unchanged.
         */
        public void onEvent(@NotNull CloseRelayEvent event) {
            switch (event) {
                case SUCCESS:
                    Events.MAIN.post(CloseEvent.SUCCESS);
                    Events.MAIN.post(UpdateEvent.INSTANCE);
                    break;
                case PENDING_CONFIRMATION:
                    Events.MAIN.post(CloseEvent.PENDING_CONFIRMATION);
                    break;
                case ALREADY_REQUESTED:
                    Events.MAIN.post(CloseEvent.ALREADY_REQUESTED);
                    break;
                case FAILURE:
                    Events.MAIN.post(CloseEvent.FAILURE);
                    break;
            }
        }

        /**
         * Builds the alert JSON and posts it with the user's auth. The outcome comes back
         * asynchronously as an AlertCreatedRelayEvent, not as a return value.
         */
        public void createAlert(@NotNull final Account.User user, @NotNull final String message, @NotNull final Alert.Category category, final float latitude, final float longitude) {
            // The alert's identifier is generated on the device and sent as "uuid". The same form
            // of id is later used to close the alert.
            final String uuid = UUID.randomUUID().toString();
            try {
                final JSONObject json = new JSONObject();
                json.put("uuid", uuid);
                json.put("message", message);
                json.put("alert_type", category.getKey());
                // New alerts are always sent as published. sync skips any entry whose "published"
                // is false.
                json.put("published", true);
                final JSONObject coordinates = new JSONObject();
                coordinates.put("latitude", latitude);
                coordinates.put("longitude", longitude);
                json.put("alert_coordinates", coordinates);
                // The user's own position is optional. When createUserLocation returns null, the
                // "coordinates" key is left out entirely.
                final JSONObject userCoordinates = Account.Helper.createUserLocation();
                if (userCoordinates != null) {
                    json.put("coordinates", userCoordinates);
                }

                NetworkRequests.NOT_CACHED.postJSON(ALERTS_URL, null, null, json.toString().getBytes("UTF-8"),
                        user.auth, new JSONParser<Boolean>() {
                    @Override
                    public @NotNull Boolean parse(@NotNull JSONObject object, final int fileSize) {
                        // The response body is not inspected: any JSON object that parses counts
                        // as success.
                        return true;
                    }
                }, new Requests.EventCreator<Boolean>() {
                    @Override
                    public @NotNull Events.Event success(final int requestId, @NotNull final Boolean item) {
                        // Analytics are recorded only in the success callback, so a failed
                        // creation is not counted.
                        App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.ADD_ALERT);
                        return AlertCreatedRelayEvent.SUCCESS;
                    }

                    @Override
                    public @NotNull Events.Event failure(final int requestId) {
                        return AlertCreatedRelayEvent.FAILURE;
                    }
                }, 0, true);
            } catch (Exception e) {
                // JSON building and UTF-8 encoding failures are rethrown unchecked, so a bad
                // payload surfaces to the caller instead of as a FAILURE event.
                throw new RuntimeException(e);
            }
        }

        /**
         * Requests that the server unpublish one alert. The verdict arrives as a CloseRelayEvent
         * chosen from the response's "result" string.
         */
        public void closeAlert(@NotNull final Account.User user, final Alert.Overview alert) {
            // Only alerts built by this class carry the uuid that the server needs. Any other
            // Alert.Overview is ignored without posting an event.
            if (!(alert instanceof AlertOverview)) { return; }
            final AlertOverview alertOverview = (AlertOverview)alert;
            final String uuid = alertOverview.uuid;
            try {
                final JSONObject json = new JSONObject();
                json.put("uuid", uuid);
                json.put("action", "unpublish");

                final JSONObject coordinates = Account.Helper.createUserLocation();
                if (coordinates != null) {
                    json.put("coordinates", coordinates);
                }

                NetworkRequests.NOT_CACHED.postJSON(CLOSE_ALERT_URL, null, null, json.toString().getBytes("UTF-8"),
                        user.auth, new JSONParser<Events.Event>() {
                            @Override
                            public @NotNull Events.Event parse(@NotNull JSONObject object, final int fileSize) {
                                // A missing "result" defaults to "failed", and it or any unknown
                                // value falls through to FAILURE. For example, {"result":"closed"}
                                // gives SUCCESS and {} gives FAILURE.
                                final String result = object.optString("result", "failed");
                                CloseRelayEvent event;
                                if("closed".equals(result)) {
                                    App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.CLOSE_ALERT);
                                    event = CloseRelayEvent.SUCCESS;
                                } else if("pending_confirmation".equals(result)) {
                                    // Both an immediate close and a close awaiting confirmation
                                    // are counted as a close in analytics. A repeated request is
                                    // not.
                                    App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.CLOSE_ALERT);
                                    event = CloseRelayEvent.PENDING_CONFIRMATION;
                                } else if ("already_requested".equals(result)) {
                                    event = CloseRelayEvent.ALREADY_REQUESTED;
                                } else {
                                    event = CloseRelayEvent.FAILURE;
                                }
                                return event;
                            }
                        }, new Requests.EventCreator<Events.Event>() {
                            @Override
                            public @NotNull Events.Event success(final int requestId, @NotNull final Events.Event item) {
                                // parse has already chosen the event, so success passes it through
                                // unchanged.
                                return item;
                            }

                            @Override
                            public @NotNull Events.Event failure(final int requestId) {
                                // Transport or parse failures become FAILURE, the same as an
                                // unrecognised result.
                                return CloseRelayEvent.FAILURE;
                            }
                        }, 0, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Converts the server's "created" string to epoch milliseconds using the shared
         * Account.DATE_FORMAT.
         */
        private static long parseTime(@NotNull String isoTime) {
            try {
                // The formatter is a single shared instance, so calls are serialised on it because
                // sync's parser and other users can reach it from different threads.
                synchronized (Account.DATE_FORMAT) {
                    return Account.DATE_FORMAT.parse(isoTime).getTime();
                }
            } catch (final ParseException e) {
                // Unparseable timestamps become 0, the same value sync uses when "created" is
                // empty.
                return 0;
            }
        }

        /**
         * Fresh user info means the account may have changed, so the alerts are refreshed.
         */
        public void onEvent(@SuppressWarnings("UnusedParameters") @NotNull Account.GetUserInfoEvent event) {
            Events.DATA.post(UpdateEvent.INSTANCE);
        }

        /**
         * Returns at once with an id taken from the shared ALLSHEETS counter. The listing is
         * delivered later through evtCreator, with that id, from the DATA bus.
         */
        public int request(@NotNull String name, boolean update, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
            final int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(new RequestEvent(name, update, requestId, evtCreator));
            return requestId;
        }

        /**
         * Every UpdateEvent triggers a background sync, whichever bus it came from.
         */
        public void onEvent(@SuppressWarnings("UnusedParameters") @NotNull UpdateEvent event) {
            sync(0);
        }

        /**
         * Builds a listing from what the store holds right now. It does not contact the server.
         */
        public @NotNull Detailed get() {
            mLock.lock();
            try {
                final List<AlertOverview> alerts = new ArrayList<>();
                final Map<String, ?> all = mPrefs.getAll();
                if (all != null) {
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        final String key = entry.getKey();
                        final Object data = entry.getValue();
                        // Only String values are decoded, so anything else in the preferences file
                        // is ignored.
                        if (data instanceof String) {
                            try {
                                final byte[] bytes = B64.URL_SAFE.decodeToBytes((String) data);
                                Parcel parcel = Parcel.obtain();
                                parcel.unmarshall(bytes, 0, bytes.length);
                                // unmarshall leaves the read position at the end of the data, so
                                // it must be rewound before readBundle can see anything.
                                parcel.setDataPosition(0);
                                final Bundle bundle = parcel.readBundle();
                                parcel.recycle();

                                if (bundle != null) {
                                    final AlertOverview alert = AlertOverview.fromBundle(bundle);
                                    alerts.add(alert);
                                }
                            } catch (Exception e) {
                                Log.e("Talrira", "Failed to read stored value.", e);
                            }
                        }
                    }
                }

                // The device selector decides the secondary display. "android" gets a list and any
                // other value gets a grid, and the map is always available.
                final boolean list = App.get().getDeviceSelector().equals("android");
                // Preferences come back in no defined order, so the alerts are sorted here with
                // Item.DistanceComparator.
                Collections.sort(alerts, new Item.DistanceComparator());
                return new AlertsDetailed(list, alerts);
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Handles request() on a background delivery. When update is true it first starts a sync
         * tagged with the request id. It then answers from the store as it stands, so the reply
         * may predate that sync's result.
         */
        public void onEventAsync(@NotNull RequestEvent event) {
            if (event.update) {
                sync(event.requestId);
            }
            try {
                final Listing.Detailed listing = get();
                Events.DATA.post(event.eventCreator.success(event.requestId, listing));
            } catch (Exception e) {
                // Any exception while building the listing becomes a failure event for the same
                // request id.
                Events.DATA.post(event.eventCreator.failure(event.requestId));
            }
        }

        /**
         * commit() writes synchronously, so the store is empty before the lock is released and
         * CHANGED is posted.
         */
        @SuppressLint("CommitPrefEdits")
        private void clear() {
            mLock.lock();
            try {
                mPrefs.edit().clear().commit();
            } finally {
                mLock.unlock();
            }
            Events.DATA.post(AlertsEvent.CHANGED);
        }

        /**
         * Fetches the alert list if the device is online. The result is handled by
         * onEventAsync(AlertArrayEvent) or reported as a NoUpdateEvent.
         */
        private void sync(final int requestId) {
            if (requestId == 0) {
                Events.DATA.post(SyncingEvent.INSTANCE);
            }
            // When offline, no request is made and the stored alerts stay as they were.
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                final String source = App.get().getSource();
                final String username = App.API.LOGIN.get(source);
                final String password = App.API.PASSWORD.get(source);

                // Prepare the authorization header.
                final Map<String, String> headers = new HashMap<>(2);
                // Standard HTTP Basic credentials: "username:password" is Base64-encoded with the
                // normal alphabet and prefixed with "Basic ". The credentials are those configured
                // for the current source, not the user's auth used by createAlert.
                final String auth = "Basic " + B64.NORMAL.encode(username + ":" + password);
                headers.put("Authorization", auth);

                NetworkRequests.NOT_CACHED.getJSON(ALERTS_URL, null, null, headers,
                        new JSONParser<AlertOverview[]>() {
                    @Override
                    public @NotNull AlertOverview[] parse(@NotNull JSONObject object, final int fileSize) {
                        final JSONArray array = object.optJSONArray("array");

                        // A response without an "array" makes parse throw rather than yield an
                        // empty list. An empty store only results from a response with an empty
                        // array.
                        if (array == null) { throw new NullPointerException(); }
                        final int length = array.length();

                        final List<AlertOverview> alerts = new ArrayList<>(length);
                        for (int i = 0; i < length; ++i) {
                            final JSONObject alert = array.optJSONObject(i);
                            // Entries that are not JSON objects are skipped.
                            if (alert == null) { continue; }

                            final String uuid = alert.optString("uuid", null);
                            final String userId = alert.optString("user_id", null);
                            final String message = alert.optString("message", "");
                            // optString without a default gives "" for a missing key, so a missing
                            // type still passes the null check below and is handled by the SAFETY
                            // fallback.
                            final String category = alert.optString("alert_type");
                            final boolean published = alert.optBoolean("published", true);
                            final boolean deleted = alert.optBoolean("is_deleted", false);
                            final String time = alert.optString("created", "");

                            final JSONObject position = alert.optJSONObject("alert_coordinates");
                            final JSONObject profile = alert.optJSONObject("parameters_user");
                            // An entry is kept only if it has a uuid, a type, its own coordinates
                            // and an author profile, and is published and not deleted. All other
                            // entries are dropped.
                            if (uuid == null ||
                                    category == null ||
                                    !published ||
                                    deleted ||
                                    position == null ||
                                    profile == null) continue;

                            // optDouble gives NaN for a missing coordinate, so an alert without
                            // latitude or longitude keeps NaN values.
                            final float latitude = (float)position.optDouble("latitude");
                            final float longitude = (float)position.optDouble("longitude");

                            final long millis = time.isEmpty() ? 0 : parseTime(time);
                            // The first name and last name are always joined with a space, so a
                            // profile with only a first name yields a trailing space.
                            final String username = profile.optString("firstname", "") + " " + profile.optString("lastname", "");
                            final String avatarUrl = profile.optString("avatar", "");
                            // A type key that fromKey does not recognise is stored as SAFETY
                            // instead of dropping the alert.
                            Alert.Category categoryEnum = Alert.Category.fromKey(category);
                            alerts.add(new AlertOverview(uuid, username, avatarUrl,
                                    categoryEnum == null ? Alert.Category.SAFETY : categoryEnum, message,
                                    latitude, longitude, millis));
                        }

                        return alerts.toArray(new AlertOverview[alerts.size()]);
                    }
                }, new Requests.EventCreator<AlertOverview[]>() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public @NotNull Events.Event success(final int requestId, @NotNull final AlertOverview[] data) {
                        // The parsed array travels as an event so that persisting it happens in
                        // onEventAsync(AlertArrayEvent) rather than inside the network callback.
                        return new AlertArrayEvent(data);
                    }

                    @Override
                    public @NotNull Events.Event failure(final int requestId) {
                        return NoUpdateEvent.FAILED_LISTING;
                    }
                }, 0);
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        /**
         * Replaces the whole store with the latest server list. Alerts missing from the response
         * disappear locally.
         */
        @SuppressLint("CommitPrefEdits")
        public void onEventAsync(@NotNull AlertArrayEvent event) {
            mLock.lock();
            try {
                // The clear and the rewrite are separate commits. Holding mLock around both keeps
                // get() from reading the empty store in between.
                mPrefs.edit().clear().commit();
                SharedPreferences.Editor editor = mPrefs.edit();
                final boolean list = App.get().getDeviceSelector().equals("android");
                for (AlertOverview overview : event.data) {
                    final Bundle bundle = overview.toBundle();
                    final Parcel parcel = Parcel.obtain();
                    parcel.writeBundle(bundle);
                    String bytes = B64.URL_SAFE.encode(parcel.marshall());
                    parcel.recycle();
                    // Keys are full ids such as "<source>:/account_entries_alerts/detail/<uuid>",
                    // so each uuid occupies a single entry.
                    editor.putString(overview.getFullId(), bytes);
                }
                editor.commit();
            } finally {
                mLock.unlock();
            }

            // Listeners are told only after the lock is released, so a handler that calls get()
            // does not wait on this writer.
            Events.DATA.post(AlertsEvent.CHANGED);
        }

        private enum DummyEvent implements Events.Event { INSTANCE }

        /**
         * The relay enums are posted by network callbacks and turned into the public events by the
         * onEvent handlers above.
         */
        private enum UpdateRelayEvent implements Events.Event { INSTANCE }

        private enum AlertCreatedRelayEvent implements Events.Event { SUCCESS, FAILURE }

        private enum CloseRelayEvent implements Events.Event { SUCCESS, FAILURE, PENDING_CONFIRMATION, ALREADY_REQUESTED }

        /**
         * Carries a request() call to onEventAsync(RequestEvent). The name is stored but the
         * handler does not read it.
         */
        private static class RequestEvent implements Events.Event {
            public final String name;
            public final boolean update;
            public final int requestId;
            public final Requests.ItemEventCreator<Listing.Detailed> eventCreator;

            private RequestEvent(@NotNull final String name, final boolean update, final int requestId, @NotNull final Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
                this.name = name;
                this.update = update;
                this.requestId = requestId;
                eventCreator = evtCreator;
            }
        }

        /**
         * Carries a parsed server list from sync's success callback to the store writer.
         */
        private static class AlertArrayEvent implements Events.Event {
            public final AlertOverview[] data;
            public AlertArrayEvent(@NotNull final AlertOverview[] data) { this.data = data; }
        }

        /**
         * Listing made of a single page. The overview list is shared between that page, the
         * counts, and the coordinate map kept in step with it.
         */
        private static class AlertsDetailed implements Alerts.Detailed {

            private final boolean mList;
            private final List<AlertOverview> mOverviews;
            /**
             * The only page, and a live view of mOverviews, so addPage and replacePages show up
             * through it without rebuilding.
             */
            private final Page mPage = new Page() {
                @Override
                public @NotNull List<? extends Item.Overview> getContent() { return mOverviews; }

                @Override
                public int getCount() { return mOverviews.size(); }
            };
            private final List<Page> mPages = new ArrayList<>();
            /**
             * Map pins keyed as "alert/" followed by the uuid. Every method that changes
             * mOverviews updates this map too.
             */
            private final Map<String, Locations.Coordinates> mCoordinates;

            /**
             * The given list is kept, not copied, so later addPage and replacePages calls change
             * the caller's list as well.
             */
            public AlertsDetailed(final boolean list, @NotNull final List<AlertOverview> overviews) {
                mList = list;
                mOverviews = overviews;
                mPages.add(mPage);
                mCoordinates = new HashMap<>(mPage.getCount());
                for (AlertOverview overview : overviews) {
                    mCoordinates.put("alert/" + overview.uuid, new Locations.Coordinates(overview.getLatitude(), overview.getLongitude()));
                }
            }

            @Override
            public @NotNull String getType() { return "alerts"; }

            @Override
            public @NotNull String getName() { return App.get().getString(R.string.account_alerts); }

            /**
             * The same id that AlertOverview.getParentId returns, which ties each stored alert to
             * this listing.
             */
            @Override
            public @NotNull String getFullId() { return getSource() + ":/account_entries_alerts"; }

            @Override
            public @NotNull String getSource() { return App.get().getSource(); }

            @Override
            public String getParentId() { return null; }

            @Override
            public Location getRequestLocation() { return null; }

            /**
             * Opens on the map first, and displayMap is always true.
             */
            @Override
            public Display getDefaultDisplay() { return Display.MAP; }

            /**
             * mList picks exactly one of list or grid as the secondary view.
             */
            @Override
            public boolean displayList() { return mList; }

            @Override
            public boolean displayGrid() { return !mList; }

            @Override
            public boolean displayMap() { return true; }

            @Override
            public boolean displayAugmentedReality() { return false; }

            @Override
            public boolean displaySelectionByDefault() { return false; }

            @Override
            public int getCount() { return mOverviews.size(); }

            @Override
            public boolean isSinglePage() { return true; }

            @Override
            public @NotNull List<Page> getPages() { return mPages; }

            /**
             * Appends only the AlertOverview items from the page and ignores other overview types.
             * mPages still holds just the one page.
             */
            @Override
            public void addPage(@NotNull Page page) {
                for(Item.Overview overview : page.getContent()) {
                    if (overview instanceof AlertOverview) {
                        final AlertOverview alert = (AlertOverview) overview;
                        mOverviews.add(alert);
                        mCoordinates.put("alert/" + alert.uuid, new Locations.Coordinates(overview.getLatitude(), overview.getLongitude()));
                    }
                }
            }

            @Override
            public void replacePages(int count, @NotNull Listing.Detailed listing) {
                mOverviews.clear();
                mCoordinates.clear();
                for (Page page : listing.getPages()) {
                    for(Item.Overview overview : page.getContent()) {
                        if (overview instanceof AlertOverview) {
                            final AlertOverview alert = (AlertOverview) overview;
                            mOverviews.add(alert);
                            mCoordinates.put("alert/" + alert.uuid, new Locations.Coordinates(overview.getLatitude(), overview.getLongitude()));
                        }
                    }
                }
            }

            @Override
            public boolean hasMore() {
                return false;
            }

            @Override
            public @NotNull List<Facet> getFacets() { return Collections.emptyList(); }

            @Override
            public void revertFacets() { }

            @Override
            public @NotNull Map<String, Locations.Coordinates> getAllCoordinates() { return mCoordinates; }

            @Override
            public @NotNull Item.Comment[] getComments() { return new Item.Comment[0]; }

            @Override
            public @NotNull Item.Deal[] getDeals() { return new Item.Deal[0]; }

            @Override
            public String getPlaylistId() { return null; }

            /**
             * Asks for a refresh through MAIN. The new data reaches screens through
             * AlertsEvent.CHANGED, not through this object.
             */
            @Override
            public void update() {
                Events.MAIN.post(UpdateEvent.INSTANCE);
            }

            /**
             * Flattens the listing into numbered ITEM_i bundles plus SIZE, which fromBundle reads
             * back in the same order.
             */
            @Override
            public @NotNull Bundle toBundle() {
                final Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", AlertsDetailed.class.getName());
                bundle.putBoolean("LIST", mList);
                final int size = mOverviews.size();
                bundle.putInt("SIZE", size);
                for(int i = 0; i < size; ++i) {
                    final Item.Overview overview = mOverviews.get(i);
                    bundle.putBundle("ITEM_" + i, overview.toBundle());
                }
                return bundle;
            }

            /**
             * Rebuilds each item through Bundleable.Extractor, which picks the class from each
             * item's CLASSNAME entry. The cast assumes every item was an AlertOverview.
             */
            public static @NotNull AlertsDetailed fromBundle(@NotNull Bundle bundle) {
                final boolean list = bundle.getBoolean("LIST");
                final int size = bundle.getInt("SIZE");
                final List<AlertOverview> overviews = new ArrayList<>(size);
                for(int i = 0; i < size; ++i) {
                    final Bundle itemBundle = bundle.getBundle("ITEM_" + i);
                    assert itemBundle != null;
                    final AlertOverview overview = (AlertOverview) Bundleable.Extractor.fromBundle(itemBundle);
                    overviews.add(overview);
                }
                return new AlertsDetailed(list, overviews);
            }
        }

        /**
         * One alert in memory and in storage. The uuid field is package-visible so that Data can
         * address the alert on the server and key its map pin.
         */
        private static class AlertOverview implements Alert.Overview {

            private final String mUsername;
            private final String mAuthorAvatarUrl;
            private final Alert.Category mCategory;
            private final String mMessage;
            /**
             * The server's identifier, used for closing, storage keys and coordinate keys.
             */
            final String uuid;
            private final float mLatitude;
            private final float mLongitude;
            private final long mTime;

            public AlertOverview(@NotNull final String uuid, @NotNull final String username, @NotNull final String authorAvatarUrl, @NotNull final Alert.Category category, @NotNull final String message, final float latitude, final float longitude, final long time) {
                mMessage = message;
                mCategory = category;
                mLatitude = latitude;
                mLongitude = longitude;
                mTime = time;
                mUsername = username;
                mAuthorAvatarUrl = authorAvatarUrl;
                this.uuid = uuid;
            }

            @Override
            public @NotNull String getUsername() {
                return mUsername;
            }

            @Override
            public String getAuthorAvatarUrl() {
                return mAuthorAvatarUrl;
            }

            @Override
            public @NotNull String getType() {
                return "alert";
            }

            @Override
            public @NotNull String getKey() {
                return uuid;
            }

            @Override
            public @NotNull String getName() {
                // The display name is the category constant's name, not the message text.
                return mCategory.name();
            }

            /**
             * For source "s" and uuid "u" this yields "s:/account_entries_alerts/detail/u", the
             * key used in the preferences store.
             */
            @Override
            public @NotNull String getFullId() { return  getParentId() + "/detail/" + uuid; }

            @Override
            public @NotNull String getSource() { return App.get().getSource(); }

            @Override
            public String getParentId() { return getSource() + ":/account_entries_alerts"; }

            @Override
            public @NotNull String getMessage() { return mMessage; }

            /**
             * The category here is never null, because sync falls back to SAFETY and fromBundle
             * asserts it.
             */
            @Override
            public @NotNull Alert.Category getCaterory() { return mCategory; }

            @Override
            public long getTime() { return mTime; }

            @Override
            public String getImageUrl() { return null; }

            @Override
            public boolean canDisplayAsMenu() { return false; }

            @Override
            public boolean isAvailableOffline() { return false; }

            @Override
            public int getRatingCount() { return 0; }

            @Override
            public int getRating() { return 0; }

            @Override
            public @NotNull Item.LabelRating[] getLabelRatings() { return new Item.LabelRating[0]; }

            @Override
            public boolean hasDeals() { return false; }

            @Override
            public String getLocationName() { return null; }

            @Override
            public float getLatitude() { return mLatitude; }

            @Override
            public float getLongitude() { return mLongitude; }

            @Override
            public long getStartTime() {
                return 0;
            }

            @Override
            public long getEndTime() {
                return 0;
            }

            @Override
            public int getStickerImageResourceId() { return 0; }

            /**
             * The author's display name is stored under "USERID", and fromBundle reads it back
             * from that key as the username.
             */
            @Override
            public @NotNull Bundle toBundle() {
                final Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", AlertOverview.class.getName());

                bundle.putString("CATEGORY", mCategory.getKey());
                bundle.putString("MESSAGE", mMessage);
                bundle.putString("UUID", uuid);
                bundle.putString("USERID", mUsername);
                bundle.putString("AUTHORAVATARURL", mAuthorAvatarUrl);

                bundle.putFloat("LATITUDE", mLatitude);
                bundle.putFloat("LONGITUDE", mLongitude);

                bundle.putLong("TIME", mTime);

                return bundle;
            }

            /**
             * Inverse of toBundle. The asserts only fire when assertions are enabled, so otherwise
             * a missing string reaches the constructor as null.
             */
            public static @NotNull AlertOverview fromBundle(@NotNull Bundle bundle) {
                final String uuid = bundle.getString("UUID"); assert uuid != null;
                final String username = bundle.getString("USERID"); assert username != null;
                final String authorAvatarUrl = bundle.getString("AUTHORAVATARURL"); assert authorAvatarUrl != null;
                // The category is stored by its key and resolved again through fromKey, so it
                // relies on keys staying stable between saving and loading.
                final Alert.Category category = Alert.Category.fromKey(bundle.getString("CATEGORY")); assert category != null;
                final String message = bundle.getString("MESSAGE"); assert message != null;
                final float latitude = bundle.getFloat("LATITUDE");
                final float longitude = bundle.getFloat("LONGITUDE");
                final long time = bundle.getLong("TIME");

                return new AlertOverview(uuid, username, authorAvatarUrl, category, message, latitude, longitude, time);
            }
        }
    }
}

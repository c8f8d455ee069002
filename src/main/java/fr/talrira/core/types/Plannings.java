/*
 * Keeps the signed-in user's plannings in a private SharedPreferences store and serves them back
 * as listings. The Data.MANAGER singleton listens for account events. User info starts a sync that
 * fetches planning objects, parses them into PlanningData, requests one listing of every
 * referenced sheet, and rewrites the store with one encoded PlanningOverview per planning, then
 * posts PlanningsEvent.CHANGED. Losing the login clears the store. requestAll reads the store back
 * into a PlanningsDetailed, request wraps one overview as a PlanningDetailed, and each overview
 * and listing class round-trips through Bundles with toBundle and a static fromBundle.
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
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.json.requests.SpecialRequests;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public interface Plannings extends Listing, Account.Feature {
    /**
     * Posted when a sync stops before the store is rewritten: OFFLINE when there is no connection
     * at either network step, FAILED_IDS as the failure event of the planning fetch,
     * FAILED_LISTING as the failure event of the sheet listing.
     */
    enum NoUpdateEvent implements Events.Event {
        OFFLINE, FAILED_IDS, FAILED_LISTING,
    }

    /**
     * Posted at the start of sync only when its requestId is 0, that is, for a sync started by an
     * UpdateEvent rather than by requestAll.
     */
    enum SyncingEvent implements Events.Event {
        INSTANCE,
    }
    /**
     * Posted after the store has been cleared or rewritten and the lock released, so a listener
     * that calls requestAll then reads the new content.
     */
    enum PlanningsEvent implements Events.Event {
        CHANGED,
    }

    /**
     * Carries the user whose auth is sent with the planning fetch. It is posted on DATA from
     * GetUserInfoEvent and on MAIN from the update() methods; because Data registers with both
     * buses, either post reaches onEvent(UpdateEvent).
     */
    class UpdateEvent implements Events.Event {
        public final Account.User user;
        public UpdateEvent(@NotNull Account.User user) { this.user = user; }
    }

    /**
     * A single enum constant gives one manager; creating it opens the store, makes the lock and
     * registers the handlers, and the three final fields below are computed once at that moment.
     */
    enum Data {
        MANAGER;

        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();
        /**
         * Built from the server read once when MANAGER is created, so every later sync uses that
         * same URL.
         */
        private final String PLANNINGS_URL = SERVER + "/myaccount/objecttypes/planning/objects";

        /**
         * One entry per planning, keyed by PlanningOverview.getFullId(), holding the encoded
         * bundle string of that overview.
         */
        private SharedPreferences mPrefs;
        /**
         * Serializes reading, clearing and rewriting mPrefs, so requestAll never reads the store
         * between the clear and the commit of a rewrite.
         */
        private Lock mLock;

        Data() {
            mPrefs = App.get().getSharedPreferences("plannings", Context.MODE_PRIVATE);
            mLock = new ReentrantLock();

            // Registering on both buses lets the handlers below receive events whichever bus they
            // were posted on.
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        /**
         * Calling this only forces MANAGER, and so the constructor's registration, to be created.
         */
        void start() { /* Do nothing. */ }

        /**
         * Fresh user info turns into an UpdateEvent, which starts a sync with requestId 0.
         */
        public void onEvent(@NotNull Account.GetUserInfoEvent e) {
            Events.DATA.post(new UpdateEvent(e.user));
        }

        /**
         * Both login-loss events go through the private ClearEvent so that the store is wiped in
         * the async handler, off the posting thread.
         */
        public void onEvent(@NotNull Account.NeedLoginEvent e) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        public void onEvent(@NotNull Account.DisconnectionEvent e) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        public void onEventAsync(@NotNull ClearEvent event) {
            clear();
        }

        /**
         * The id comes from the SpecialRequests.ALLSHEETS counter and is returned at once; the
         * matching success or failure event, carrying the same id, is posted later by
         * onEventAsync(RequestAllEvent). With refresh true that handler first starts a sync. The
         * name is stored in the event but not read by the handler.
         */
        public int requestAll(@NotNull String name, boolean refresh, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
            int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(new RequestAllEvent(name, refresh, requestId, evtCreator));
            return requestId;
        }

        /**
         * Touches neither the store nor the network: the detailed planning is built from the
         * overview in hand and its success event is posted before the id is returned. The
         * overview's array is handed over, not copied.
         */
        public int request(@NotNull PlanningOverview overview, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
            int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(evtCreator.success(requestId, new PlanningDetailed(overview.uuid,
                    overview.getName(), overview.mList, overview.mOverviews)));
            return requestId;
        }

        /**
         * Returns the parsed instant in milliseconds, or 0 when the string does not parse. The
         * shared format is locked while parsing so two handlers never use it at once.
         */
        private long parseTime(@NotNull String str) {
            long time = 0;
            try {
                synchronized (Account.DATE_FORMAT) {
                    time = Account.DATE_FORMAT.parse(str).getTime();
                }
            } catch (ParseException e) { /* Do nothing */ }
            return time;
        }

        public void onEvent(@NotNull UpdateEvent event) {
            sync(event.user, 0);
        }

        /**
         * Answers requestAll from the store as it stands when the lock is taken; data brought by
         * the sync is written later by onEventAsync(PlanningActivitiesEvent), which then posts
         * CHANGED.
         */
        public void onEventAsync(@NotNull RequestAllEvent event) {
            Account.User user = Account.Connection.MANAGER.getUser();
            // Passing the request id instead of 0 means that, for any non-zero id, sync posts no
            // SyncingEvent. Without a signed-in user the stored data is still returned.
            if(user != null && event.update) sync(user, event.requestId);

            mLock.lock();
            try {
                List<PlanningOverview> overviews = new ArrayList<>();
                // Every key is visited, but only String values are decoded; any other stored type
                // is skipped silently.
                Map<String, ?> all = mPrefs.getAll();
                if (all != null) for (Map.Entry<String, ?> entry : all.entrySet()) {
                    String key = entry.getKey();
                    try {
                        Object data = entry.getValue();
                        if (data instanceof String) {
                            // Reverses the write in onEventAsync(PlanningActivitiesEvent): string
                            // to bytes, bytes into a Parcel, Parcel to Bundle, Bundle to
                            // PlanningOverview.
                            byte[] bytes = B64.URL_SAFE.decodeToBytes((String) data);
                            Parcel parcel = Parcel.obtain();
                            parcel.unmarshall(bytes, 0, bytes.length);
                            // unmarshall leaves the read position at the end of the data, so it
                            // must be reset to 0 or readBundle would find nothing to read.
                            parcel.setDataPosition(0);
                            Bundle bundle = parcel.readBundle();
                            // Recycled only after readBundle has copied the data out; the parcel
                            // must not be touched after this.
                            parcel.recycle();
                            if (bundle != null) {
                                PlanningOverview overview = PlanningOverview.fromBundle(bundle);
                                overviews.add(overview);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Guide", "Failed to read stored value.", e);
                    }
                }
                // Chooses list display on the "android" selector and grid display otherwise; the
                // LIST flag stored in each overview is not used here.
                boolean list = App.get().getDeviceSelector().equals("android");
                Listing.Detailed listing = new PlanningsDetailed(list, overviews);
                Events.DATA.post(event.eventCreator.success(event.requestId, listing));
            } catch (Exception e) {
                Events.DATA.post(event.eventCreator.failure(event.requestId));
            } finally {
                mLock.unlock();
            }
        }

        @SuppressLint("CommitPrefEdits")
        private void clear() {
            mLock.lock();
            try {
                // commit writes synchronously, so the store is already empty when CHANGED is
                // posted below.
                mPrefs.edit().clear().commit();
            } finally {
                mLock.unlock();
            }

            Events.DATA.post(PlanningsEvent.CHANGED);
        }

        /**
         * Fetches the planning objects with the user's auth when connected, otherwise posts
         * OFFLINE. A parsed result becomes a PlanningsDataEvent, which drives the next step in
         * onEventAsync(PlanningsDataEvent).
         */
        private void sync(@NotNull Account.User user, int requestId) {
            if(requestId == 0) Events.DATA.post(SyncingEvent.INSTANCE);

            if(ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                NetworkRequests.NOT_CACHED.getJSON(PLANNINGS_URL, null, null, user.auth, new JSONParser<PlanningData[]>() {
                            @Override
                            public @NotNull PlanningData[] parse(@NotNull JSONObject json, int code) {
                                // A missing "array" gives size 0 and an empty result, which still
                                // flows on and empties the store in the final step.
                                JSONArray array = json.optJSONArray("array");
                                final int size = array == null ? 0 : array.length();
                                List<PlanningData> plannings = new ArrayList<>(size);
                                for(int i = 0; i < size; i++) {
                                    JSONObject o = array.optJSONObject(i);
                                    if(o == null) continue;
                                    // Deleted plannings are left out here, so the
                                    // clear-and-rewrite step removes them from the store.
                                    if(o.optBoolean("is_deleted", false)) continue;
                                    String uuid = o.optString("uuid", null);
                                    String name = o.optString("name", null);
                                    // A planning without a "travelers" value counts as one
                                    // traveler.
                                    int travelers = o.optInt("travelers", 1);
                                    String start = o.optString("start", null);
                                    String end = o.optString("end", null);
                                    JSONArray activities = o.optJSONArray("activities");
                                    JSONArray housings = o.optJSONArray("housings");
                                    // A planning lacking a uuid, a non-empty name, start or end is
                                    // dropped entirely rather than stored with gaps.
                                    if(uuid == null || name == null || name.length() == 0 ||
                                            start == null || start.length() == 0 || end == null ||
                                            end.length() == 0) continue;
                                    PlanningData planningData = new PlanningData(uuid, name, start,
                                            end, travelers);
                                    // Midnight is keyed as 24:00:00 so that it sorts last within its day.
                                    int length = activities == null ? 0 : activities.length();
                                    // Only entries with object_type "sheet", a non-empty object_id
                                    // and a non-empty start are kept; anything else in the array
                                    // is ignored.
                                    for(int j = 0; j < length; j++) {
                                        JSONObject obj = activities.optJSONObject(j);
                                        if(obj != null) {
                                            String type = obj.optString("object_type", null);
                                            String id = obj.optString("object_id", null);
                                            String time = obj.optString("start", null);
                                            if("sheet".equals(type) && id != null &&
                                                    id.length() > 0 && time != null &&
                                                    time.length() > 0)
                                                planningData.ids.put(time.replaceFirst("00:00:00" +
                                                        "\\.", "24:00:00\\.") + "|" +
                                                        planningData.ids.size(), id);
                                        }
                                    }
                                    // Housings pass the same filter into the same map, continuing
                                    // the counter, so they sort among the activities by start
                                    // string rather than after them.
                                    length = housings == null ? 0 : housings.length();
                                    for(int j = 0; j < length; j++) {
                                        JSONObject obj = housings.optJSONObject(j);
                                        if(obj != null) {
                                            String type = obj.optString("object_type", null);
                                            String id = obj.optString("object_id", null);
                                            String time = obj.optString("start", null);
                                            if("sheet".equals(type) && id != null &&
                                                    id.length() > 0 && time != null &&
                                                    time.length() > 0)
                                                planningData.ids.put(time.replaceFirst("00:00:00\\" +
                                                        ".", "24:00:00\\.") + "|" +
                                                        planningData.ids.size(), id);
                                        }
                                    }
                                    plannings.add(planningData);
                                }
                                return plannings.toArray(new PlanningData[plannings.size()]);
                            }
                        }, new Requests.EventCreator<PlanningData[]>() {
                            @Override
                            public @NotNull Events.Event success(int requestId, @NotNull PlanningData[] item) {
                                return new PlanningsDataEvent(item);
                            }

                            @Override
                            public @NotNull NoUpdateEvent failure(int requestId) {
                                return NoUpdateEvent.FAILED_IDS;
                            }
                        }, 0);
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        /**
         * Second step: ask for one listing holding every sheet referenced by any planning, then
         * hand both the plannings and that listing to the final step.
         */
        public void onEventAsync(@NotNull PlanningsDataEvent event) {
            if(ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                Set<String> ids = new HashSet<>();
                // The set drops sheet ids used more than once, within one planning or across
                // several, so each sheet is requested once.
                for(PlanningData planningData : event.data) ids.addAll(planningData.ids.values());
                Online.DATA.requestListing(SOURCE, "plannings", ids.toArray(new String[ids.size()]),
                        new Requests.ItemEventCreator<Listing.Detailed>() {
                            @Override
                            public @NotNull PlanningActivitiesEvent success(int requestId, @NotNull Listing.Detailed item) {
                                // The event keeps event.data so the final step can match each
                                // planning's ids against the returned items.
                                return new PlanningActivitiesEvent(event.data, item);
                            }

                            @Override
                            public @NotNull Events.Event failure(int requestId) {
                                return NoUpdateEvent.FAILED_LISTING;
                            }
                        });
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        @SuppressLint("CommitPrefEdits")
        public void onEventAsync(@NotNull PlanningActivitiesEvent event) {
            mLock.lock();
            try {
                // Clearing first, inside the same lock as the rewrite, removes plannings no longer
                // returned by the server.
                mPrefs.edit().clear().commit();

                SharedPreferences.Editor editor = mPrefs.edit();
                // Maps each returned item by the bare sheet id so it can be looked up with the
                // object_id values kept in PlanningData.ids.
                Map<String, Item.Overview> items = new HashMap<>(event.item.getCount());
                for (Listing.Detailed.Page page : event.item.getPages())
                    for (Item.Overview overview : page.getContent()) {
                        // Drops everything up to the last ":/allsheets/detail/", so
                        // "src:/allsheets/detail/123" becomes "123".
                        String id = overview.getFullId().replaceFirst("^.*:/allsheets/detail/", "");
                        items.put(id, overview);
                    }

                boolean list = App.get().getDeviceSelector().equals("android");
                App.get().getSource();
                for (PlanningData planning : event.data) {
                    int activities = 0, events = 0, dinings = 0, routes = 0, lodgings = 0;
                    // Sized to the planning's entry count; i is advanced in both branches, so
                    // every slot is filled, in the sorted key order of ids.
                    PlanningActivityOverview[] overviews = new PlanningActivityOverview[planning.ids.size()];
                    int i = -1;
                    for (Map.Entry<String, String> entry : planning.ids.entrySet()) {
                        String time = entry.getKey();
                        // For the key "2016-05-12T24:00:00.000|0", tIndex is 10 and mIndex is 19,
                        // giving day "2016-05-12" and hour "24:00:00"; the "|" counter lies past
                        // the first '.', so it never reaches either part.
                        int tIndex = time.indexOf('T');
                        int mIndex = time.indexOf('.');
                        assert tIndex != -1;
                        assert mIndex != -1;
                        String day = time.substring(0, tIndex);
                        String hour = time.substring(tIndex + 1, mIndex);
                        String id = entry.getValue();
                        Item.Overview overview = items.get(id);
                        // A sheet absent from the listing still gets a slot, as a placeholder, and
                        // is counted in no category.
                        if(overview == null)  {
                            ++i;
                            overviews[i] = new MissingPlanningActivityOverview(planning.uuid,
                                    new MissingOverview(planning.uuid, id), day, hour);
                        } else {
                            // Only these four sheet categories and routes are counted; any other
                            // item is listed but adds to no count.
                            if(overview instanceof Sheet.Overview) {
                                Sheet.Category category = ((Sheet.Overview) overview).getCategory();
                                switch(category) {
                                    case ACTIVITY:      ++activities; break;
                                    case EVENT:         ++events;     break;
                                    case DINING:        ++dinings;    break;
                                    case ACCOMMODATION: ++lodgings;   break;
                                }
                            } else if(overview instanceof Route.Overview) {
                                ++routes;
                            }
                            ++i;
                            overviews[i] = new PlanningActivityOverview(planning.uuid, overview, day, hour);
                        }
                    }
                    // Start and end become 0 when their strings do not parse.
                    PlanningOverview overview = new PlanningOverview(planning.uuid, planning.name, list, overviews,
                            planning.travelers, parseTime(planning.start), parseTime(planning.end),
                            activities, events, dinings, routes, lodgings);
                    Bundle bundle = overview.toBundle();
                    Parcel parcel = Parcel.obtain();
                    parcel.writeBundle(bundle);
                    // The bundle is flattened through a Parcel and encoded with B64.URL_SAFE so it
                    // fits in a string preference; onEventAsync(RequestAllEvent) reverses these
                    // steps.
                    String data = B64.URL_SAFE.encode(parcel.marshall());
                    parcel.recycle();
                    // Keyed by full id, so two plannings with the same uuid leave only the last
                    // one written.
                    editor.putString(overview.getFullId(), data);
                }
                editor.commit();
            } finally {
                mLock.unlock();
            }

            // Posted after the lock is released, so a listener may read the store straight away.
            Events.DATA.post(PlanningsEvent.CHANGED);
        }

        /**
         * Private, so only Data's own account handlers can trigger the wipe.
         */
        private enum ClearEvent implements Events.Event {
            INSTANCE,
        }

        /**
         * Carries a requestAll call to the async handler; update decides whether a sync runs
         * first.
         */
        private static class RequestAllEvent implements Events.Event {
            public final String name;
            public final boolean update;
            public final int requestId;
            public final Requests.ItemEventCreator<Listing.Detailed> eventCreator;

            private RequestAllEvent(@NotNull String name, boolean update, int requestId,
                                    @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
                this.name = name;
                this.update = update;
                this.requestId = requestId;
                this.eventCreator = evtCreator;
            }
        }

        /**
         * Result of the planning fetch, consumed by onEventAsync(PlanningsDataEvent).
         */
        private static class PlanningsDataEvent implements Events.Event {
            public final PlanningData[] data;
            public PlanningsDataEvent(@NotNull PlanningData[] data) {
                this.data = data;
            }
        }

        /**
         * The plannings together with the listing of their sheets, consumed by
         * onEventAsync(PlanningActivitiesEvent).
         */
        private static class PlanningActivitiesEvent implements Events.Event {
            public final PlanningData[] data;
            public final Listing.Detailed item;
            private PlanningActivitiesEvent(@NotNull PlanningData[] data,
                                            @NotNull Listing.Detailed item) {
                this.data = data;
                this.item = item;
            }
        }

        /**
         * One planning as parsed from the server, before its sheet ids are resolved into items.
         */
        private static class PlanningData {
            public final String uuid, name, start, end;
            public final int travelers;
            /**
             * Keyed by the rewritten start string followed by "|" and an entry counter, so entries
             * sharing a start are all kept and the entries iterate in string order. For
             * start strings in one ISO layout this is chronological order, with the 24:00:00
             * midnight entries last in their day.
             */
            public Map<String, String> ids = new TreeMap<>();

            public PlanningData(@NotNull String uuid, @NotNull String name, @NotNull String start,
                                @NotNull String end, int travelers) {
                this.uuid = uuid;
                this.name = name;
                this.start = start;
                this.end = end;
                this.travelers = travelers;
            }
        }
    }

    /**
     * Stored summary of one planning: its resolved entries, traveler count, date range and
     * per-category counts. This is the object written to and read back from the store.
     */
    class PlanningOverview implements Planning.Overview {
        private final String mName;
        final String uuid;
        private final boolean mList;
        private PlanningActivityOverview[] mOverviews;
        private final int mTravelers;
        private final long mStart, mEnd;
        /**
         * These may hold -1 when read back from a bundle lacking the count keys; the getters below
         * hide that.
         */
        private int mActivitiesCount, mEventCount, mDiningCount, mRouteCount, mLodgingCount;

        private PlanningOverview(@NotNull String uuid, @NotNull String name, boolean list,
                                 @NotNull PlanningActivityOverview[] overviews, int travelers,
                                 long start, long end, int mActivitiesCount, int mEventCount,
                                 int mDiningCount, int mRouteCount, int mLodgingCount) {
            this.uuid = uuid;
            mName = name;
            mList = list;
            mOverviews = overviews;
            mTravelers = travelers;
            mStart = start;
            mEnd = end;
            this.mActivitiesCount = mActivitiesCount;
            this.mEventCount = mEventCount;
            this.mDiningCount = mDiningCount;
            this.mRouteCount = mRouteCount;
            this.mLodgingCount = mLodgingCount;
        }

        @Override public int getNumberOfTravelers() { return mTravelers; }
        @Override public int getActivitiesCount() {
            // A count of -1, the fromBundle default for an absent key, is reported as 0.
            return Math.max(0, mActivitiesCount);
        }
        @Override public int getEventCount() {
            return Math.max(0, mEventCount);
        }
        @Override public int getDiningCount() {
            return Math.max(0, mDiningCount);
        }
        @Override public int getRouteCount() {
            return Math.max(0, mRouteCount);
        }
        @Override public int getLodgingCount() {
            return Math.max(0, mLodgingCount);
        }

        /**
         * Includes placeholder entries for missing sheets, so it can exceed the sum of the
         * category counts.
         */
        @Override public int getCount() { return mOverviews.length; }

        /**
         * A planning has no image, rating, deals or position of its own; these fixed answers
         * reflect that.
         */
        @Override public String getPlaylistId() { return null; }

        @Override public String getImageUrl() { return null; }
        @Override public boolean canDisplayAsMenu() { return false; }
        @Override public boolean isAvailableOffline() { return false; }
        @Override public int getRatingCount() { return 0; }
        @Override public int getRating() { return 0; }
        @Override public @NotNull Item.LabelRating[] getLabelRatings() { return new Item.LabelRating[0]; }
        @Override public boolean hasDeals() { return false; }
        @Override public String getLocationName() { return null; }
        @Override public float getLatitude() { return Float.NaN; }
        @Override public float getLongitude() { return Float.NaN; }
        /**
         * Milliseconds from parseTime, or 0 when the start or end string did not parse.
         */
        @Override public long getStartTime() { return mStart; }
        @Override public long getEndTime() { return mEnd; }
        @Override public int getStickerImageResourceId() { return 0; }

        @Override
        public @NotNull String getType() { return "planning"; }

        @Override public @NotNull String getName() { return mName; }

        @Override
        public @NotNull String getFullId() {
            // Also the key of this planning in the store, as the parent id plus "/" plus the uuid.
            return getParentId() + "/" + uuid;
        }

        @Override
        public @NotNull String getSource() {
            return App.get().getSource();
        }

        @Override public String getParentId() {
            return getSource() + ":/mon_compte/plannings";
        }

        /**
         * Posts an UpdateEvent on MAIN when a user is signed in, which Data turns into a sync;
         * without a user nothing happens.
         */
        @Override
        public void update() {
            Account.User user = Account.Connection.MANAGER.getUser();
            if(user != null) Events.MAIN.post(new UpdateEvent(user));
        }

        @Override
        public @NotNull Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", PlanningOverview.class.getName());
            bundle.putString("UUID", uuid);
            bundle.putString("NAME", mName);
            bundle.putBoolean("LIST", mList);
            // Each entry is written as its own nested bundle under "OVERVIEW_0", "OVERVIEW_1" and
            // so on, with the count stored first so fromBundle knows how many to read.
            bundle.putInt("OVERVIEW_COUNT", mOverviews.length);
            for(int i = 0; i < mOverviews.length; i++)
                bundle.putBundle("OVERVIEW_" + i, mOverviews[i].toBundle());
            bundle.putInt("TRAVELERS", mTravelers);
            bundle.putLong("START", mStart);
            bundle.putLong("END", mEnd);
            bundle.putInt("ACTIVITY_COUNT", mActivitiesCount);
            bundle.putInt("EVENT_COUNT", mEventCount);
            bundle.putInt("DINING_COUNT", mDiningCount);
            bundle.putInt("ROUTE_COUNT", mRouteCount);
            bundle.putInt("LODGING_COUNT", mLodgingCount);
            return bundle;
        }

        /**
         * Reads back what toBundle writes. A missing LIST defaults to true, and missing counts
         * default to -1, which the getters clamp to 0.
         */
        public static PlanningOverview fromBundle(@NotNull Bundle bundle) {
            String uuid = bundle.getString("UUID", null);
            assert uuid != null;
            String name = bundle.getString("NAME", null);
            assert name != null;
            boolean list = bundle.getBoolean("LIST", true);
            int travelers = bundle.getInt("TRAVELERS", 0);
            assert travelers > 0;
            long start = bundle.getLong("START", 0);
            assert start > 0;
            long end = bundle.getLong("END", 0);
            assert end > 0;
            int activities = bundle.getInt("ACTIVITY_COUNT", -1);
            int events = bundle.getInt("EVENT_COUNT", -1);
            int dinings = bundle.getInt("DINING_COUNT", -1);
            int routes = bundle.getInt("ROUTE_COUNT", -1);
            int lodgings = bundle.getInt("LODGING_COUNT", -1);
            int count = bundle.getInt("OVERVIEW_COUNT", 0);
            PlanningActivityOverview[] overviews = new PlanningActivityOverview[count];
            // Each nested bundle is decoded by Bundleable.Extractor and cast, so an entry written
            // as a MissingPlanningActivityOverview comes back as that subtype.
            for(int i = 0; i < overviews.length; i++) overviews[i] = (PlanningActivityOverview)
                    Bundleable.Extractor.fromBundle(bundle.getBundle("OVERVIEW_" + i));
            return new PlanningOverview(uuid, name, list, overviews, travelers, start, end,
                    activities, events, dinings, routes, lodgings);
        }
    }

    /**
     * Detail view of one planning: a single page of its entries plus a coordinate map for the map
     * display.
     */
    class PlanningDetailed implements Planning.Detailed {
        final String uuid;
        private final String mName;
        private final boolean mList;
        private PlanningActivityOverview[] mOverviews;
        /**
         * Reads mOverviews each time it is called, so after addPage or replacePages the page shows
         * the new array.
         */
        private final Listing.Detailed.Page mPage = new Listing.Detailed.Page() {

            @Override
            public @NotNull List<? extends Item.Overview> getContent() {
                return Arrays.asList(mOverviews);
            }
            @Override
            public int getCount() { return mOverviews.length; }
        };
        private final List<Listing.Detailed.Page> mPages = new ArrayList<>();
        /**
         * Keyed by sheet number, day and start time, so one sheet planned at two times keeps two
         * points; insertion order follows the entries.
         */
        private final Map<String, Locations.Coordinates> mCoordinates;

        private PlanningDetailed(@NotNull String uuid, @NotNull String name, boolean list,
                                 @NotNull PlanningActivityOverview[] overviews) {
            this.uuid = uuid;
            mName = name;
            mList = list;

            // Must be set before mPage is used below, since both mPage.getCount() and the loop
            // read it.
            mOverviews = overviews;

            mPages.add(mPage);
            mCoordinates = new LinkedHashMap<>(mPage.getCount());
            Pattern pattern = Pattern.compile("detail/([0-9]+)$");
            for(Item.Overview overview : overviews) {
                if(!(overview instanceof PlanningActivity.Overview)) continue;
                PlanningActivity.Overview activity = (PlanningActivity.Overview) overview;
                float lat = overview.getLatitude(), lng = overview.getLongitude();
                // Entries without a position, such as missing sheets whose coordinates are NaN,
                // are left off the map.
                if(Float.isNaN(lat) || Float.isNaN(lng)) continue;
                String fullId = overview.getFullId();
                Matcher matcher = pattern.matcher(fullId);
                if(!matcher.find()) continue;
                // For a full id ending in "detail/123", day "2016-05-12" and time "09:30:00", the
                // key is "123|2016-05-12|09:30:00".
                fullId = matcher.group(1) + "|" + activity.getPlanningStartDay() + "|" + activity.getPlanningStartTime();
                mCoordinates.put(fullId, new Locations.Coordinates(lat, lng));
            }
        }

        @Override public Location getRequestLocation() { return null; }
        @Override public Listing.Detailed.Display getDefaultDisplay() { return null; }
        @Override public boolean displayList() { return mList; }
        @Override public boolean displayGrid() { return !mList; }
        @Override public boolean displayMap() { return true; }
        @Override public boolean displayAugmentedReality() { return false; }
        @Override public boolean displaySelectionByDefault() { return false; }

        @Override public int getCount() { return mOverviews.length; }
        @Override public boolean isSinglePage() { return true; }
        @Override public @NotNull List<Listing.Detailed.Page> getPages() { return mPages; }

        @Override
        public void addPage(@NotNull Listing.Detailed.Page page) {
            final List<? extends Item.Overview> content = page.getContent();
            PlanningActivityOverview[] overviews = new PlanningActivityOverview[mOverviews.length + content.size()];
            System.arraycopy(mOverviews, 0, overviews, 0, mOverviews.length);
            System.arraycopy(content.toArray(), 0, overviews, mOverviews.length, content.size());
            mOverviews = overviews;
        }

        @Override
        public void replacePages(int offset, @NotNull Listing.Detailed listing) {
            List<PlanningActivityOverview> overviews = new ArrayList<>(listing.getCount());
            for(Listing.Detailed.Page page : listing.getPages())
                for(Item.Overview overview : page.getContent())
                    if(overview instanceof PlanningActivityOverview) overviews.add((PlanningActivityOverview) overview);
            mOverviews = overviews.toArray(new PlanningActivityOverview[overviews.size()]);
            mCoordinates.clear();
            mCoordinates.putAll(listing.getAllCoordinates());
        }

        @Override public boolean hasMore() { return false; }
        @Override public @NotNull List<Listing.Detailed.Facet> getFacets() { return Collections.emptyList(); }
        @Override public void revertFacets() { /* Do nothing. */ }

        @Override public @NotNull Item.Comment[] getComments() { return new Item.Comment[0]; }
        @Override public @NotNull Item.Deal[] getDeals() { return new Item.Deal[0]; }
        @Override public String getPlaylistId() { return null; }

        @Override
        public @NotNull String getType() { return "planning"; }

        @Override
        public @NotNull String getName() {
            return mName;
        }

        @Override
        public @NotNull String getFullId() {
            return getParentId() + "/" + uuid;
        }

        @Override
        public @NotNull String getSource() {
            return App.get().getSource();
        }

        @Override public String getParentId() {
            return getSource() + ":/mon_compte/plannings";
        }

        /**
         * Returns the live map, so a later replacePages changes what an earlier caller holds.
         */
        @Override public @NotNull Map<String, Locations.Coordinates> getAllCoordinates() {
            return mCoordinates;
        }

        @Override
        public void update() {
            Account.User user = Account.Connection.MANAGER.getUser();
            if(user != null) Events.MAIN.post(new UpdateEvent(user));
        }

        /**
         * Coordinates are not written; fromBundle rebuilds them from the entries through the
         * constructor.
         */
        @Override
        public @NotNull Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", PlanningDetailed.class.getName());
            bundle.putString("UUID", uuid);
            bundle.putString("NAME", mName);
            bundle.putBoolean("LIST", mList);
            final int length = mOverviews.length;
            bundle.putInt("SIZE", length);
            for(int i = 0; i < length; i++) {
                Item.Overview overview = mOverviews[i];
                bundle.putBundle("ITEM_" + i, overview.toBundle());
            }
            return bundle;
        }

        /**
         * Unlike PlanningOverview.fromBundle, absent LIST and SIZE fall back to false and 0 here.
         */
        public static PlanningDetailed fromBundle(@NotNull Bundle bundle) {
            String uuid = bundle.getString("UUID");
            assert uuid != null;
            String name = bundle.getString("NAME");
            assert name != null;
            boolean list = bundle.getBoolean("LIST");
            int length = bundle.getInt("SIZE");
            PlanningActivityOverview[] overviews = new PlanningActivityOverview[length];
            for(int i = 0; i < length; i++) {
                Bundle infoBundle = bundle.getBundle("ITEM_" + i);
                assert infoBundle != null;
                PlanningActivityOverview info = (PlanningActivityOverview)
                        Bundleable.Extractor.fromBundle(infoBundle);
                overviews[i] = info;
            }
            return new PlanningDetailed(uuid, name, list, overviews);
        }
    }

    /**
     * Listing of all stored plannings as one page; it is what requestAll delivers.
     */
    class PlanningsDetailed implements Plannings.Detailed {
        private final boolean mList;
        private final List<PlanningOverview> mOverviews;
        /**
         * Returns the live list, so changes made by addPage or replacePages show up through the
         * page.
         */
        private final Page mPage = new Page() {

            @Override
            public @NotNull List<? extends Item.Overview> getContent() {
                return mOverviews;
            }

            @Override
            public int getCount() { return mOverviews.size(); }
        };
        private final List<Page> mPages = new ArrayList<>();

        /**
         * The list is kept, not copied, and addPage and replacePages change it in place.
         */
        private PlanningsDetailed(boolean list, @NotNull List<PlanningOverview> overviews) {
            mList = list;
            mOverviews = overviews;
            mPages.add(mPage);
        }

        @Override public Location getRequestLocation() { return null; }

        @Override public Display getDefaultDisplay() { return null; }

        @Override
        public boolean displayList() { return mList; }

        @Override
        public boolean displayGrid() { return !mList; }

        /**
         * Plannings have no position of their own, so the map is turned off and getAllCoordinates
         * returns an empty map.
         */
        @Override
        public boolean displayMap() { return false; }

        @Override
        public boolean displayAugmentedReality() { return false; }

        @Override
        public boolean displaySelectionByDefault() { return false; }

        @Override public int getCount() { return mOverviews.size(); }
        @Override public boolean isSinglePage() { return true; }
        @Override public @NotNull List<Page> getPages() { return mPages; }

        @Override
        public void addPage(@NotNull Page page) {
            for(Item.Overview overview : page.getContent()) {
                if(overview instanceof PlanningOverview) mOverviews.add((PlanningOverview) overview);
            }
        }

        @Override
        public void replacePages(int offset, @NotNull Listing.Detailed listing) {
            // Empties the held list, then refills it from each page of the given listing.
            mOverviews.clear();
            for(Listing.Detailed.Page page : listing.getPages()) addPage(page);
        }

        @Override
        public boolean hasMore() { return false; }

        @Override
        public @NotNull List<Facet> getFacets() { return Collections.emptyList(); }

        @Override
        public void revertFacets() { /* do nothing */ }

        @Override public @NotNull Item.Comment[] getComments() { return new Item.Comment[0]; }
        @Override public @NotNull Item.Deal[] getDeals() { return new Item.Deal[0]; }
        @Override public String getPlaylistId() { return null; }

        @Override
        public @NotNull String getType() { return "plannings"; }

        @Override
        public @NotNull String getName() {
            return App.get().getString(R.string.account_plannings);
        }

        @Override
        public @NotNull String getFullId() {
            // Equal to the parent id of every PlanningOverview, which makes this listing their
            // parent; it has no parent itself.
            return getSource() + ":/mon_compte/plannings";
        }

        @Override
        public @NotNull String getSource() {
            return App.get().getSource();
        }

        @Override public String getParentId() {
            return null;
        }

        @Override public @NotNull Map<String, Locations.Coordinates> getAllCoordinates() {
            return Collections.emptyMap();
        }

        @Override
        public void update() {
            Account.User user = Account.Connection.MANAGER.getUser();
            if(user != null) Events.MAIN.post(new UpdateEvent(user));
        }

        @Override
        public @NotNull Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", PlanningsDetailed.class.getName());
            bundle.putBoolean("LIST", mList);
            final int length = mOverviews.size();
            bundle.putInt("SIZE", length);
            for(int i = 0; i < length; i++) {
                Item.Overview overview = mOverviews.get(i);
                bundle.putBundle("ITEM_" + i, overview.toBundle());
            }
            return bundle;
        }

        /**
         * Restores each stored planning through Bundleable.Extractor and casts it to
         * PlanningOverview.
         */
        public static PlanningsDetailed fromBundle(@NotNull Bundle bundle) {
            boolean list = bundle.getBoolean("LIST");
            int length = bundle.getInt("SIZE");
            List<PlanningOverview> overviews = new ArrayList<>(length);
            for(int i = 0; i < length; i++) {
                Bundle infoBundle = bundle.getBundle("ITEM_" + i);
                assert infoBundle != null;
                PlanningOverview info = (PlanningOverview)
                        Bundleable.Extractor.fromBundle(infoBundle);
                overviews.add(info);
            }
            return new PlanningsDetailed(list, overviews);
        }
    }

    interface PlanningActivity extends Item, WithDetailedView {
        @SuppressLint("SimpleDateFormat") DateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        @SuppressLint("SimpleDateFormat") DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

        interface Overview extends PlanningActivity,  Item.Overview {
            @NotNull String getPlanningStartDay();
            @NotNull String getPlanningStartTime();
            @NotNull String getPlanningStartDateTime();
            @NotNull Item.Overview getDelegate();
        }
    }

    /**
     * Wraps one planned item with the day and time it is planned for; most data is forwarded to
     * the wrapped item, while the parent id points at the planning.
     */
    class PlanningActivityOverview implements PlanningActivity.Overview {
        final String uuid;
        protected final Item.Overview mItem;
        protected final String mStartDay, mStartTime;

        public PlanningActivityOverview(@NotNull String uuid, @NotNull Item.Overview redirect,
                                        @NotNull String startDay, @NotNull String startTime) {
            this.uuid = uuid;
            mItem = redirect;
            mStartDay = startDay;
            // The midnight marker "24:00:00" is stored as an empty time. A bundle therefore holds
            // "" for it, and "" passes through unchanged on the way back.
            mStartTime = startTime.equals("24:00:00") ? "" : startTime;
        }

        @Override public @NotNull String getPlanningStartDay() { return mStartDay; }
        @Override public @NotNull String getPlanningStartTime() { return mStartTime; }
        /**
         * Gives "2016-05-12 09:30:00", or "2016-05-12 " with a trailing space for a midnight
         * entry.
         */
        @Override public @NotNull String getPlanningStartDateTime() {
            return mStartDay + " " + mStartTime;
        }
        @Override public String getImageUrl() { return mItem.getImageUrl(); }
        @Override public boolean canDisplayAsMenu() { return false; }
        @Override public boolean isAvailableOffline() { return mItem.isAvailableOffline(); }
        @Override public int getRatingCount() { return mItem.getRatingCount(); }
        @Override public int getRating() { return mItem.getRating(); }
        @Override public @NotNull Item.LabelRating[] getLabelRatings() { return mItem.getLabelRatings(); }
        @Override public boolean hasDeals() { return mItem.hasDeals(); }
        @Override public String getLocationName() { return mItem.getLocationName(); }
        @Override public float getLatitude() { return mItem.getLatitude(); }
        @Override public float getLongitude() { return mItem.getLongitude(); }
        @Override public long getStartTime() { return mItem.getStartTime(); }
        @Override public long getEndTime() { return mItem.getEndTime(); }
        @Override public int getStickerImageResourceId() { return mItem.getStickerImageResourceId(); }

        @Override
        public @NotNull String getType() { return "planning_activity"; }

        @Override
        public @NotNull String getName() {
            return mItem.getName();
        }

        @Override
        public @NotNull String getFullId() {
            // The wrapped item's id, so two entries for the same sheet share a full id;
            // PlanningDetailed tells them apart in its coordinate key.
            return mItem.getFullId();
        }

        @Override
        public @NotNull String getSource() {
            return mItem.getSource();
        }

        @Override public String getParentId() {
            // Places the entry under its planning, matching PlanningOverview.getFullId for the
            // same uuid.
            return App.get().getSource() + ":/mon_compte/plannings/" + uuid;
        }

        @Override public @NotNull Item.Overview getDelegate() {
            return mItem;
        }

        @Override
        public @NotNull Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", PlanningActivityOverview.class.getName());
            // The wrapped item is stored as a nested bundle and decoded again by
            // Bundleable.Extractor in fromBundle.
            bundle.putBundle("REDIRECT", mItem.toBundle());
            bundle.putString("ACTIVITY_START_DAY", mStartDay);
            bundle.putString("ACTIVITY_START_TIME", mStartTime);
            bundle.putString("PLANNING_UUID", uuid);
            return bundle;
        }

        public static PlanningActivityOverview fromBundle(@NotNull Bundle bundle) {
            String uuid = bundle.getString("PLANNING_UUID", null);
            assert uuid != null;
            String startDay = bundle.getString("ACTIVITY_START_DAY", null);
            assert startDay != null;
            String time = bundle.getString("ACTIVITY_START_TIME", null);
            assert time != null;
            Bundle rBundle = bundle.getBundle("REDIRECT");
            assert rBundle != null;
            Item.Overview redirect = (Item.Overview) Bundleable.Extractor.fromBundle(rBundle);
            return new PlanningActivityOverview(uuid, redirect, startDay, time);
        }
    }

    /**
     * Placeholder entry for a sheet the listing did not return; it differs from its parent only in
     * the class it writes and restores.
     */
    class MissingPlanningActivityOverview extends PlanningActivityOverview implements PlanningActivity.Overview, Item.Overview {
        public MissingPlanningActivityOverview(@NotNull String uuid, @NotNull MissingOverview redirect, @NotNull String day, @NotNull String time) {
            super(uuid, redirect, day, time);
        }

        @Override
        public @NotNull Bundle toBundle() {
            Bundle bundle = new Bundle();
            // Its own class name is stored, so the entry is read back as this subtype with a
            // MissingOverview inside, not as a plain PlanningActivityOverview.
            bundle.putString("CLASSNAME", MissingPlanningActivityOverview.class.getName());
            bundle.putBundle("REDIRECT", mItem.toBundle());
            bundle.putString("ACTIVITY_START_DAY", mStartDay);
            bundle.putString("ACTIVITY_START_TIME", mStartTime);
            bundle.putString("PLANNING_UUID", uuid);
            return bundle;
        }

        public static MissingPlanningActivityOverview fromBundle(@NotNull Bundle bundle) {
            String uuid = bundle.getString("PLANNING_UUID", null);
            assert uuid != null;
            String startDay = bundle.getString("ACTIVITY_START_DAY", null);
            assert startDay != null;
            String time = bundle.getString("ACTIVITY_START_TIME", null);
            assert time != null;
            Bundle rBundle = bundle.getBundle("REDIRECT");
            assert rBundle != null;
            MissingOverview redirect = (MissingOverview) Bundleable.Extractor.fromBundle(rBundle);
            return new MissingPlanningActivityOverview(uuid, redirect, startDay, time);
        }
    }

    class MissingOverview implements Item.Overview, Item.Missing {
        private final String mId;
        final String uuid;

        public MissingOverview(@NotNull String uuid, @NotNull String id) {
            this.uuid = uuid;
            mId = id;
        }

        @Override public String getImageUrl() { return null; }
        @Override public boolean canDisplayAsMenu() { return true; }
        @Override public boolean isAvailableOffline() { return true; }
        @Override public int getRatingCount() { return 0; }
        @Override public int getRating() { return -1; }
        @Override public @NotNull Item.LabelRating[] getLabelRatings() { return new Item.LabelRating[0]; }
        @Override public boolean hasDeals() { return false; }
        @Override public String getLocationName() { return null; }
        @Override public float getLatitude() { return Float.NaN; }
        @Override public float getLongitude() { return Float.NaN; }
        @Override public long getStartTime() { return 0; }
        @Override public long getEndTime() { return 0; }
        @Override public int getStickerImageResourceId() { return 0; }

        @Override
        public @NotNull String getType() { return "item"; }

        @Override
        public @NotNull String getName() {
            return App.get().getString(R.string.missing);
        }

        @Override
        public @NotNull String getFullId() {
            // For mId "123" the id is the source followed by ":/allsheets/123", without the
            // "detail/" part that PlanningDetailed's coordinate pattern looks for.
            return getSource() + ":/allsheets/" + mId;
        }

        @Override
        public @NotNull String getSource() {
            return App.get().getSource();
        }

        @Override public String getParentId() {
            // Same parent as the PlanningActivityOverview wrapping it.
            return getSource() + ":/mon_compte/plannings/" + uuid;
        }

        @Override
        public @NotNull Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("CLASSNAME", MissingOverview.class.getName());
            bundle.putString("PLANNING_UUID", uuid);
            bundle.putString("ID", mId);
            return bundle;
        }

        public static MissingOverview fromBundle(@NotNull Bundle bundle) {
            String uuid = bundle.getString("PLANNING_UUID", null);
            assert uuid != null;
            String id = bundle.getString("ID", null);
            assert id != null;
            return new MissingOverview(uuid, id);
        }
    }

    /**
     * Marker types combining this feature interface with the generic overview and detailed-listing
     * interfaces.
     */
    interface Overview extends Plannings, Item.Overview {}
    interface Detailed extends Plannings, Listing.Detailed {}
}

/*
 * Keeps a local copy of the user's contact list, fetches it from the server's chat contacts
 * endpoint, and serves it as a one-page listing, with block, unblock and report actions on top.
 * Syncing starts from an UpdateEvent: sync() posts a location-tagged request, the parser turns the
 * reply into PersonOverview objects, and the resulting PersonArrayEvent makes the manager replace
 * the cached blob in SharedPreferences and post PeopleEvent.CHANGED. Reads go through
 * getFormLocal(), which decodes that blob and puts the logged-in user first as a UserOverview. One
 * lock guards the stored blob, so a read never sees it between the clear and the rewrite. Results
 * and failures reach callers only as events on the Events buses.
 */
package fr.talrira.core.types;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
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

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface People extends Account.Feature {

    /**
     * Single-instance manager that owns the endpoints, the "people" preferences and the lock. Its
     * constructor subscribes it to both the MAIN and DATA buses, which is how all the onEvent and
     * onEventAsync handlers below get called.
     */
    public static enum Data {
        MANAGER;

        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();
        /**
         * The endpoint strings are built once, when the enum constant is created, from the server
         * App.API gives at that moment. BLOCK_URL ends in a slash because the target user id is
         * appended to it.
         */
        private final String PEOPLE_URL = SERVER + "/myaccount/chat/contacts";
        private final String BLOCK_URL = SERVER + "/myaccount/user/blacklist/";
        private final String REPORT_URL = SERVER + "/myaccount/objecttypes/userReport/objects";


        /**
         * Mode 0 is Context.MODE_PRIVATE. The whole contact list lives under the single key
         * "PEPOLES" as one encoded string, not one entry per person.
         */
        private SharedPreferences mPrefs = App.get().getSharedPreferences("people", 0);
        /**
         * Serialises the read in getFormLocal() with the clear-then-write in the PersonArrayEvent
         * handler and in clear(). Without it, a reader could run between the two commits and find
         * an empty list.
         */
        private Lock mLock = new ReentrantLock();

        Data() {
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        /**
         * Does nothing of its own beyond starting the chat manager.
         */
        void start() {
            Chat.Data.MANAGER.start();
        }

        /**
         * Private relay: when it arrives, the handler below re-posts the public UpdateEvent on the
         * MAIN bus.
         */
        private static enum UpdateRelayEvent implements Events.Event {
            INSTANCE;
        }

        public void onEvent(@NotNull UpdateRelayEvent e) {
            Events.MAIN.post(UpdateEvent.INSTANCE);
        }

        /**
         * A user-info event leads to a contact resync. The UpdateEvent posted here comes back to
         * this manager, which listens on DATA, and its handler calls sync(0).
         */
        public void onEvent(@NotNull Account.GetUserInfoEvent e) {
            Events.DATA.post(UpdateEvent.INSTANCE);
        }

        /**
         * Carries the arguments of request() over the DATA bus, so the loading is done by the
         * onEventAsync(RequestEvent) handler and not inside request() itself.
         */
        private static class RequestEvent implements Events.Event {
            public final String name;
            public final boolean update;
            public final int requestId;
            public final Requests.ItemEventCreator<Listing.Detailed> eventCreator;

            private RequestEvent(@NotNull String name, boolean update, int requestId, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
                this.name = name;
                this.update = update;
                this.requestId = requestId;
                this.eventCreator = evtCreator;
            }
        }

        /**
         * Returns at once with an id taken from the shared ALLSHEETS counter. The caller matches
         * that id against the success or failure event that evtCreator later builds for it. With
         * update set, a server sync is started before the cached list is read.
         */
        public int request(@NotNull String name, boolean update, @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
            int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(new RequestEvent(name, update, requestId, evtCreator));
            return requestId;
        }

        /**
         * Sends {"userToBan": id} to REPORT_URL, plus "coordinates" when the helper gives any,
         * with the user's auth. The parser ignores the reply body. Success yields DummyEvent and
         * failure yields FAILED_BLOCK_USER, the same failure event as block and unblock. A JSON or
         * encoding exception is only printed, and no event is posted then.
         */
        public void reportUser(@NotNull Account.User user, final Person.Overview person) {


            JSONObject json = new JSONObject();
            try {

                json.put("userToBan", person.getUserId());

                // The coordinates are optional: when the helper returns null the key is simply
                // left out of the request body.
                JSONObject coordsJson = Account.Helper.createUserLocation();
                if (coordsJson!=null){
                    json.put("coordinates", coordsJson);
                }


                // The trailing 0 and true are passed exactly as in every other network call in
                // this manager.
                NetworkRequests.NOT_CACHED.postJSON(REPORT_URL, null, null, json.toString().getBytes("UTF-8"), user.auth, new JSONParser<Boolean>() {
                    @Override
                    @NotNull
                    public Boolean parse(@NotNull JSONObject object, int totalSize) {
                        return true;
                    }
                },
                        new Requests.EventCreator<Boolean>() {
                            @NotNull
                            @Override
                            public Events.Event success(int requestId, @NotNull Boolean networkResults) {
                                return DummyEvent.INSTANCE;
                            }

                            @NotNull
                            @Override
                            public Events.Event failure(int requestId) {
                                return NoUpdateEvent.FAILED_BLOCK_USER;
                            }
                        }

                        , 0, true);


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }


        /**
         * Blocks by POSTing with no body to BLOCK_URL followed by the user id. The reply content
         * is not read: any successful reply posts BlockChangeEvent(id, true). unblockUser sends
         * DELETE to the same URL and posts false instead.
         */
        public void blockUser(@NotNull Account.User user, final Person.Overview person) {
            NetworkRequests.NOT_CACHED.postJSON(BLOCK_URL+person.getUserId(), null, null, null, user.auth, new JSONParser<Boolean>() {
                @Override
                @NotNull
                public Boolean parse(@NotNull JSONObject object, int totalSize) {
                    return true;
                }
            }, new Requests.EventCreator<Boolean>() {
                @NotNull
                @Override
                public Events.Event success(int requestId, @NotNull Boolean networkResults) {
                    return new BlockChangeEvent(person.getUserId(), true);
                }

                @NotNull
                @Override
                public Events.Event failure(int requestId) {
                    return NoUpdateEvent.FAILED_BLOCK_USER;
                }
            }, 0, true);
        }

        /**
         * Mirror of blockUser, but uses DELETE on the same per-user URL and reports the new state
         * as not blacklisted.
         */
        public void unblockUser(@NotNull final Account.User user, final Person.Overview person) {
            NetworkRequests.NOT_CACHED.deleteJSON(BLOCK_URL+person.getUserId(), null, null, null, user.auth, new JSONParser<Boolean>() {
                @Override
                @NotNull
                public Boolean parse(@NotNull JSONObject object, int totalSize) {
                    return true;
                }
            }, new Requests.EventCreator<Boolean>() {
                @NotNull
                @Override
                public Events.Event success(int requestId, @NotNull Boolean networkResults) {
                    return new BlockChangeEvent(person.getUserId(), false);
                }

                @NotNull
                @Override
                public Events.Event failure(int requestId) {
                    return NoUpdateEvent.FAILED_BLOCK_USER;
                }
            }, 0, true);
        }

        /**
         * Any UpdateEvent on either bus starts a full sync with request id 0. Id 0 is the case
         * that also announces SyncingEvent.
         */
        public void onEvent(@NotNull People.UpdateEvent event) {
            sync(0);
        }

        /**
         * Reverses the encoding in onEventAsync(PersonArrayEvent): Base64 string, then parcel
         * bytes, then a Bundle, then a list of per-person bundles, then objects via
         * Bundleable.Extractor. An entry that fails to convert or cast is logged and skipped
         * alone. A corrupt blob leaves the stored part empty. Each call builds a new list, so
         * callers may change it freely.
         */
        private List<Person.Overview> getFormLocal() {
            mLock.lock();
            try {
                List<Person.Overview> list = new ArrayList<>();

                String value = this.mPrefs.getString("PEPOLES", null);
                if (value != null) {
                    try {
                        byte[] data = B64.URL_SAFE.decodeToBytes(value);
                        Parcel parcel = Parcel.obtain();
                        parcel.unmarshall(data, 0, data.length);
                        // unmarshall leaves the read position at the end of the data, so it must
                        // be reset to 0 before readBundle() can read anything.
                        parcel.setDataPosition(0);
                        Bundle bundle = parcel.readBundle();
                        parcel.recycle();

                        if (bundle !=null){
                            ArrayList<Parcelable> array = bundle.getParcelableArrayList("PEPOLES");
                            if (array!=null){
                                for(Parcelable b : array){
                                    try {
                                        // Entries that are not Bundles are skipped without a log.
                                        // A bundle that decodes to something other than a
                                        // Person.Overview fails the cast and is logged by the
                                        // inner catch.
                                        if (b instanceof Bundle){
                                            Bundleable item = Bundleable.Extractor.fromBundle((Bundle) b);
                                            list.add((Person.Overview) item);
                                        }
                                    } catch (Exception e) {
                                        Log.e("Talrira", "Failed to read stored value." , e);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        Log.e("Talrira", "Failed to read stored value." , e);
                    }
                }

                // The logged-in user is never stored, because the sync parser drops the user's own
                // id. It is added here at index 0 on every read, and only while someone is logged
                // in.
                Account.User user = Account.Connection.MANAGER.getUser();
                if (user!=null) {
                    list.add(0, new UserOverview());
                }
                return list;
            } finally {
                mLock.unlock();
            }
        }

        @NotNull
        public People.Detailed get() {
            // This flag is passed as the list parameter of PeopleDetailed. When the selector is
            // "android", displayList() returns true and displayGrid() returns false.
            boolean grid = App.get().getDeviceSelector().equals("android");
            List<Person.Overview> list = getFormLocal();
            return new PeopleDetailed(grid, list);
        }

        /**
         * Searches a fresh local read, including the logged-in user, by id. If the id is not
         * found, it builds a stand-alone overview from the given fields: visible, sharing
         * location, no status text, status time 0, not a pro advisor, no conversation key, NaN
         * coordinates, activity 0, not blacklisted and 0 unread.
         */
        public Person.Overview getPerson(@NotNull String id, String firstName, String lastName, String avatar) {
            List<Person.Overview> list = getFormLocal();
            for(Person.Overview overview : list) {
                if (id.equals(overview.getUserId())) {
                    return overview;
                }
            }
            return new PersonOverview(id, firstName, lastName, avatar, new SocialStatusImpl(true, true, null, 0, false, null), Float.NaN, Float.NaN, 0, false, (short) 0);
        }

        /**
         * Whatever happens, it answers with exactly one event carrying the request id. Any
         * exception while building the listing becomes a failure event. The list is read from the
         * cache right after sync() returns. Data stored later is announced through
         * PeopleEvent.CHANGED.
         */
        public void onEventAsync(@NotNull final RequestEvent event) {
            if (event.update) {
                // Passing the caller's id instead of 0 stops sync() from posting SyncingEvent for
                // this request.
                sync(event.requestId);
            }
            try {
                Listing.Detailed ldata = get();
                Events.DATA.post(event.eventCreator.success(event.requestId, ldata));
            } catch (Exception e) {
                Events.DATA.post(event.eventCreator.failure(event.requestId));
            }
        }

        /**
         * Uses commit(), which writes synchronously, rather than apply(). CHANGED is posted only
         * after the lock is released, so listeners do not run while it is held.
         */
        @SuppressLint("CommitPrefEdits")
        private void clear() {
            mLock.lock();
            try {
                mPrefs.edit().clear().commit();
            } finally {
                mLock.unlock();
            }
            Events.DATA.post(PeopleEvent.CHANGED);
        }

        /**
         * Four outcomes. With no connectivity it posts OFFLINE. With no logged-in user it posts
         * nothing at all. If building or sending the request throws, it posts FAILED_LISTING.
         * Otherwise the network layer later produces a PersonArrayEvent or FAILED_LISTING. The
         * body is {"latitude", "longitude", "maxDistance": 0} plus "coordinates" when the helper
         * gives any.
         */
        private void sync(int requestId) {
            if (requestId==0) Events.DATA.post(SyncingEvent.INSTANCE);
            boolean connected = ConnectivityReceiver.Connectivity.MANAGER.isConnected();
            if (connected) {

                final Account.User user = Account.Connection.MANAGER.getUser();

                if (user != null) {
                    try {

                        // If this returned null, the getLatitude() call below would throw, and the
                        // catch would turn that into FAILED_LISTING.
                        final Location coords = Locations.LISTENER.getLocationOrOverride();

                        JSONObject json = new JSONObject();
                        json.put("latitude", coords.getLatitude());
                        json.put("longitude", coords.getLongitude());
                        json.put("maxDistance", 0);

                        JSONObject coordsJson = Account.Helper.createUserLocation();
                        if (coordsJson!=null){
                            json.put("coordinates", coordsJson);
                        }


                        // The reply must be an object holding an "array" of entries. When that key
                        // is missing, the parser throws instead of returning an empty list, so the
                        // cached contacts are not replaced by nothing.
                        NetworkRequests.NOT_CACHED.postJSON(PEOPLE_URL, null , null, json.toString().getBytes("UTF-8"), user.auth, new JSONParser<Person.Overview[]>() {
                            @NotNull
                            @Override
                            public Person.Overview[] parse(@NotNull JSONObject array, int totalSize) {
                                JSONArray eneries = array.optJSONArray("array");

                                if (eneries == null) {
                                    throw new NullPointerException();
                                }

                                int size = eneries.length();
                                List<Person.Overview> list = new ArrayList<>(size);
                                // An entry is kept only if it has a "profile" with a non-empty id
                                // that is not the current user's and is not deleted. It also needs
                                // a "social_status" with a non-empty "uuid" and a "last_activity"
                                // key. Any other entry, or one whose date will not parse, is
                                // dropped without notice.
                                for(int i = 0; i<size; i++) {
                                    JSONObject entry = eneries.optJSONObject(i);
                                    if (entry!=null) {
                                        JSONObject profile = entry.optJSONObject("profile");
                                        if (profile!=null) {
                                            String id = profile.optString("id");
                                            if ((id!=null) && !id.isEmpty() && !id.equals(user.id) && !profile.optBoolean("is_deleted", false)) {
                                                String lastActivity = profile.optString("last_activity", null);
                                                String avatar = profile.optString("avatar", "");
                                                String firstname = profile.optString("firstname", "");
                                                String lastname =  profile.optString("lastname", "");
                                                JSONObject socialStatus = entry.optJSONObject("social_status");
                                                String socialStatusId = socialStatus==null ? null : socialStatus.optString("uuid");
                                                if ((socialStatusId!=null) && !socialStatusId.isEmpty()) {
                                                    boolean visible =    socialStatus.optBoolean("visibility", false);
                                                    String status =      socialStatus.optString("status", null);
                                                    boolean shareLocation = socialStatus.optBoolean("share_location", false);
                                                    boolean proAdvisor = socialStatus.optBoolean("pro_advisor", false);
                                                    JSONObject latLng =  entry.optJSONObject("coordinates");
                                                    boolean blacklisted = entry.optBoolean("blacklisted", false);
                                                    // The unread count is narrowed to a short, so values
                                                    // above 32767 wrap: 40000 becomes 40000 - 65536 =
                                                    // -25536.
                                                    short unreadCount = (short) entry.optInt("unread_count", 0);
                                                    String conversationKey = entry.optString("conversation_key", null);
                                                    if (lastActivity!=null) {
                                                        String source = App.get().getSource();
                                                        // With no "coordinates" object both values are 0.
                                                        // With the object present but a key missing, that
                                                        // value is NaN, which stays NaN after the cast to
                                                        // float.
                                                        float latitude =    (latLng==null) ?           0    : (float) latLng.optDouble("latitude", Double.NaN);
                                                        float longitude =   (latLng==null) ? (float) 0.0f   : (float) latLng.optDouble("longitude", Double.NaN);
                                                        try {
                                                            final long statusDate, activityDate;
                                                            // The shared date format is used only while holding
                                                            // its own monitor, so parses from threads that lock
                                                            // it the same way cannot interleave.
                                                            synchronized (Account.DATE_FORMAT) {
                                                                // Both the status time and the activity time come
                                                                // from last_activity. An empty string gives 0 for
                                                                // both, while an unparseable one throws and drops
                                                                // the entry.
                                                                statusDate = (lastActivity.isEmpty()) ? 0 : Account.DATE_FORMAT.parse(lastActivity).getTime();
                                                                activityDate = (lastActivity.isEmpty()) ? 0 : Account.DATE_FORMAT.parse(lastActivity).getTime();
                                                            }
                                                            SocialStatus status1 = new SocialStatusImpl(visible, shareLocation, status, statusDate, proAdvisor, conversationKey);
                                                            Person.Overview overview = new PersonOverview(id, firstname, lastname, avatar, status1, latitude, longitude, activityDate, blacklisted, unreadCount);
                                                            list.add(overview);
                                                        } catch (ParseException e) {
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Because the array is already the exact size, toArray fills and
                                // returns that same array.
                                Person.Overview[] array2 = new Person.Overview[list.size()];
                                return list.toArray(array2);
                            }
                        }, new Requests.EventCreator<Person.Overview[]>() {
                            @NotNull
                            @Override
                            public Events.Event success(int requestId, @NotNull Person.Overview[] persons) {
                                // The parsed array is handed to the PersonArrayEvent handler,
                                // which stores it.
                                return new PersonArrayEvent(persons);
                            }

                            @NotNull
                            @Override
                            public Events.Event failure(int requestId) {
                                return NoUpdateEvent.FAILED_LISTING;
                            }
                        }, 0, true);

                    } catch (Exception e) {
                        Events.DATA.post(NoUpdateEvent.FAILED_LISTING);
                    }


                }

            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        /**
         * Replaces the cache with the server's list. It first clears everything, then writes one
         * encoded blob, which getFormLocal() decodes in the reverse order. Both commits happen
         * under the lock, so no read sees the empty state in between. CHANGED is posted after
         * unlocking.
         */
        @SuppressLint("CommitPrefEdits")
        public void onEventAsync(@NotNull PersonArrayEvent event) {
            mLock.lock();
            try {
                // Clears every key in the "people" preferences, not only PEPOLES.
                mPrefs.edit().clear().commit();
                SharedPreferences.Editor editor = mPrefs.edit();
                boolean grid = App.get().getDeviceSelector().equals("android");
                ArrayList<Parcelable> array = new ArrayList<>();

                for(Person.Overview overview : event.data) {
                    array.add(overview.toBundle());
                }

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("PEPOLES", array);

                Parcel parcel = Parcel.obtain();
                parcel.writeBundle(bundle);
                byte[] data = parcel.marshall();
                // The URL-safe alphabet here must match the B64.URL_SAFE decoder in
                // getFormLocal(), or stored lists can no longer be read.
                String  value = B64.URL_SAFE.encode(data);
                parcel.recycle();


                editor.putString("PEPOLES", value);
                editor.commit();
            } finally {
                mLock.unlock();
            }
            Events.DATA.post(PeopleEvent.CHANGED);
        }

        /**
         * Carries the parsed server reply from the network callback to the storage handler above.
         */
        private static class PersonArrayEvent implements Events.Event {
            public final Person.Overview[] data;
            public PersonArrayEvent(@NotNull Person.Overview[] data) {
                this.data = data;
            }
        }

        /**
         * Success result for reportUser, which has no local state to change. No handler for it
         * appears in this file.
         */
        private static enum DummyEvent implements Events.Event {
            INSTANCE;
        }

        /**
         * Single-page listing over a list of overviews. The one page is a live view of mOverviews,
         * so addPage and replacePages show through getPages() without rebuilding. mCoordinates,
         * keyed "person/<id>", is kept in step with the list. With duplicate ids the list keeps
         * both entries and the map keeps the last.
         */
        private static class PeopleDetailed implements People.Detailed {

            /**
             * This field initialiser runs before the constructor body. It still works because its
             * methods read mOverviews only when called, and the constructor assigns mOverviews
             * before calling getCount().
             */
            private final Listing.Detailed.Page mPage = new Listing.Detailed.Page() {
                @Override
                @NotNull
                public List<? extends Item.Overview> getContent() {
                    return PeopleDetailed.this.mOverviews;
                }

                @Override
                public int getCount() {
                    return PeopleDetailed.this.mOverviews.size();
                }
            };
            private final List<Listing.Detailed.Page> mPages = new ArrayList<Listing.Detailed.Page>();
            private final boolean mList;
            private final List<Person.Overview> mOverviews;
            private final Map<String, Locations.Coordinates> mCoordinates;

            /**
             * The given list is kept as is and later mutated by addPage and replacePages. get()
             * gives it a fresh list from getFormLocal(), so no other holder sees those changes.
             */
            public PeopleDetailed(boolean list, @NotNull List<Person.Overview> overviews) {
                mList  = list;
                mOverviews = overviews;
                mPages.add(mPage);
                mCoordinates = new HashMap<String, Locations.Coordinates>(mPage.getCount());
                for(Person.Overview overview : overviews) {
                    mCoordinates.put("person/" + overview.getUserId(),  new Locations.Coordinates(overview.getLatitude(), overview.getLongitude()));
                }
            }

            @Override
            @NotNull
            public String getType() {
                return "people";
            }

            @Override
            @NotNull
            public String getName() {
                return App.get().getString(R.string.account_people);
            }

            @Override
            @NotNull
            public String getFullId() {
                // Equals the parent id returned by PersonOverview and UserOverview, which ties
                // each person to this listing.
                return getSource() + ":/account_entries_people";
            }

            @Override
            @NotNull
            public String getSource() {
                return App.get().getSource();
            }

            @Override
            public String getParentId() {
                return null;
            }

            @Override
            public Location getRequestLocation() {
                return null;
            }

            @Override
            public Listing.Detailed.Display getDefaultDisplay() {
                return null;
            }

            /**
             * displayList and displayGrid are always opposites. The map view is always offered.
             */
            @Override
            public boolean displayList() {
                return mList;
            }

            @Override
            public boolean displayGrid() {
                return !mList;
            }

            @Override
            public boolean displayMap() {
                return true;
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
                return mOverviews.size();
            }

            @Override
            public boolean isSinglePage() {
                return true;
            }

            @NotNull
            @Override
            public List<Listing.Detailed.Page> getPages() {
                return mPages;
            }

            /**
             * Appends only Person.Overview items and silently ignores any other kind. Each added
             * person also gets a coordinates entry.
             */
            @Override
            public void addPage(@NotNull Listing.Detailed.Page page) {
                for(Item.Overview overview : page.getContent()) {
                    if (overview instanceof Person.Overview) {
                        Person.Overview person = (Person.Overview) overview ;
                        mOverviews.add(person);
                        mCoordinates.put("person/" + person.getUserId(),  new Locations.Coordinates(overview.getLatitude(), overview.getLongitude()));
                    }
                }
            }

            /**
             * start is not used. The list and map are emptied, then rebuilt from every page of the
             * given listing.
             */
            @Override
            public void replacePages(int start, @NotNull Listing.Detailed detailed) {
                mOverviews.clear();
                mCoordinates.clear();
                for(Listing.Detailed.Page page : detailed.getPages()) {
                    for(Item.Overview overview : page.getContent()) {
                        if (overview instanceof Person.Overview) {
                            Person.Overview person = (Person.Overview) overview ;
                            mOverviews.add(person);
                            mCoordinates.put("person/" + person.getUserId(),  new Locations.Coordinates(overview.getLatitude(), overview.getLongitude()));
                        }
                    }
                }
            }

            @Override
            public boolean hasMore() {
                return false;
            }

            @NotNull
            @Override
            public List<Listing.Detailed.Facet> getFacets() {
                return Collections.emptyList();
            }

            @Override
            public void revertFacets() {

            }

            @NotNull
            @Override
            public Map<String, Locations.Coordinates> getAllCoordinates() {
                return mCoordinates;
            }

            @NotNull
            @Override
            public Item.Comment[] getComments() {
                return new Item.Comment[0];
            }

            @NotNull
            @Override
            public Item.Deal[] getDeals() {
                return new Item.Deal[0];
            }

            @Override
            public String getPlaylistId() {
                return null;
            }

            /**
             * Does not refresh this object. It posts UpdateEvent on MAIN, the manager syncs, and
             * new data is announced by PeopleEvent.CHANGED, to be fetched again through get().
             */
            @Override
            public void update() {
                Events.MAIN.post(UpdateEvent.INSTANCE);
            }

            /**
             * Layout is CLASSNAME, LIST, SIZE and ITEM_0 up to ITEM_<SIZE-1>. For two people that
             * means SIZE 2 with ITEM_0 and ITEM_1. Coordinates are not stored, because the
             * constructor rebuilds them.
             */
            @Override
            @NotNull
            public Bundle toBundle() {
                Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", PeopleDetailed.class.getName());
                bundle.putBoolean("LIST", mList);
                int ssize = mOverviews.size();
                bundle.putInt("SIZE", ssize);
                for(int i = 0; i<ssize; i++) {
                    Item.Overview overview = mOverviews.get(i);
                    bundle.putBundle("ITEM_" + i, overview.toBundle());
                }

                return bundle;
            }

            @NotNull
            public static PeopleDetailed fromBundle(@NotNull Bundle bundle) {
                boolean list = bundle.getBoolean("LIST");
                int size = bundle.getInt("SIZE");
                List<Person.Overview> overviews = new ArrayList<Person.Overview>(size);
                for(int i = 0; i<size; i++) {
                    Bundle entry = bundle.getBundle("ITEM_" + i);
                    // Java assert takes effect only when assertions are enabled. Otherwise a
                    // missing item is passed on as null.
                    assert entry!=null;
                    Person.Overview overview = (Person.Overview) Bundleable.Extractor.fromBundle(entry);
                    overviews.add(overview);
                }
                return new PeopleDetailed(list, overviews);
            }
        }

        /**
         * Value object for one contact. Every field is fixed at construction except the
         * blacklisted flag, which setBlacklisted can change.
         */
        private static class PersonOverview implements Person.Overview {

            private final String mFirstName;
            private final String mLastName;
            private final String mAvatar;
            private final String mUserId;
            private final SocialStatus mSocialStatus;
            private final float mLat;
            private final float mLng;
            private final long mTime;
            private boolean mBlacklisted;
            private final short mUnreadCount;

            public PersonOverview(@NotNull String userId, @NotNull String first, @NotNull String last, @NotNull String avatar, @NotNull SocialStatus status, float lat, float lng, long time, boolean blacklisted, short unreadCount) {
                mFirstName = first;
                mLastName = last;
                mAvatar = avatar;
                mUserId = userId;
                mSocialStatus = status;
                mLat = lat;
                mLng = lng;
                mTime = time;
                mBlacklisted = blacklisted;
                mUnreadCount = unreadCount;
            }

            @Override
            @NotNull
            public String getUserId() {
                return mUserId;
            }

            @Override
            @NotNull
            public String getType() {
                return "person";
            }

            @Override
            @NotNull
            public String getName() {
                return "" + mFirstName.replaceAll("\\s", "" + ((char)160)) + ' ' + mLastName.replaceAll("\\s", "" + ((char)160)); //  force 160 (No-break) space in case of douple names
            }

            @Override
            @NotNull
            public String getFullId() {
                // Built from the parent id, so a person's full id is the listing's full id plus
                // "/detail/" and the user id.
                return getParentId() + "/detail/" + mUserId;
            }

            @Override
            @NotNull
            public String getSource() {
                return App.get().getSource();
            }

            @Override
            public String getParentId() {
                return getSource() + ":/account_entries_people";
            }

            @Override
            public String getImageUrl() {
                return mAvatar;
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
            public Item.LabelRating[] getLabelRatings() {
                return new Item.LabelRating[0];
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
            public boolean isSelf() {
                return false;
            }

            @Override
            public float getLatitude() {
                return mLat;
            }

            @Override
            public float getLongitude() {
                return mLng;
            }

            @Override
            public long getLastActivityTime() {
                return mTime;
            }

            @Override
            public boolean isBlacklisted() {
                return mBlacklisted;
            }

            @Override
            public void setBlacklisted(boolean value) {
                mBlacklisted = value;
            }

            @Override
            public short getUnreadCount() {
                return mUnreadCount;
            }

            @NotNull
            @Override
            public SocialStatus getSocialStatus() {
                return mSocialStatus;
            }

            /**
             * Flattens the social status into plain keys (STATUS, LAST_UPDATE, VISIBLE_TO_OTHERS
             * and so on) and records its own class name under CLASSNAME, as the other bundle
             * writers in this file do. fromBundle reads the same keys back.
             */
            @Override
            @NotNull
            public Bundle toBundle() {
                Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", PersonOverview.class.getName());
                bundle.putString("USER_ID", mUserId);
                bundle.putString("FIRSTNAME", mFirstName);
                bundle.putString("LASTNAME",  mLastName);
                bundle.putString("AVATAR", mAvatar);
                bundle.putString("STATUS", mSocialStatus.getStatus());
                bundle.putLong("LAST_UPDATE", mSocialStatus.getLastUpdate());
                bundle.putLong("LAST_ACTIVITY", mTime);

                bundle.putBoolean("VISIBLE_TO_OTHERS", mSocialStatus.isVisibleToOthers());
                bundle.putBoolean("SHARE_LOCATION", mSocialStatus.isShareLocation());

                bundle.putFloat("LATITUDE", mLat);
                bundle.putFloat("LONGITUDE", mLng);
                bundle.putBoolean("BLACKLISTED", mBlacklisted);
                bundle.putShort("UNREAD_COUNT", mUnreadCount);

                bundle.putBoolean("PRO_ADVISOR", mSocialStatus.isProAdvisor());
                bundle.putString("CONVERSATION_KEY", mSocialStatus.getConversationKey());

                return bundle;
            }

            /**
             * Defaults for missing keys: visible true, share location false, blacklisted false,
             * unread 0, pro false, conversation key null, and -1 for both times. The asserts on
             * the strings and times are checked only when assertions are enabled.
             */
            @NotNull
            public static PersonOverview fromBundle(@NotNull Bundle bundle) {

                String userId = bundle.getString("USER_ID");
                assert userId!=null;
                String first  = bundle.getString("FIRSTNAME");
                assert first!=null;
                String last   = bundle.getString("LASTNAME");
                assert last!=null;
                String avatar = bundle.getString("AVATAR");
                assert avatar!=null;
                String status = bundle.getString("STATUS");
                long lastUpdate = bundle.getLong("LAST_UPDATE", -1);
                assert lastUpdate>0;
                boolean visible = bundle.getBoolean("VISIBLE_TO_OTHERS", true);

                boolean sharedLocation = bundle.getBoolean("SHARE_LOCATION", false);

                // getFloat returns 0 for a missing key. A stored NaN comes back as NaN.
                float latitude = bundle.getFloat("LATITUDE");
                float longitude = bundle.getFloat("LONGITUDE");
                long lastActivity = bundle.getLong("LAST_ACTIVITY", -1);
                assert lastActivity>0;

                boolean blacklisted = bundle.getBoolean("BLACKLISTED", false);
                short unreadCount = bundle.getShort("UNREAD_COUNT", (short) 0);

                boolean proAdvisor = bundle.getBoolean("PRO_ADVISOR", false);
                String conversationKey = bundle.getString("CONVERSATION_KEY", null);

                return new PersonOverview(userId, first, last, avatar, new SocialStatusImpl(visible, sharedLocation, status, lastUpdate, proAdvisor, conversationKey), latitude, longitude, lastActivity, blacklisted, unreadCount);
            }
        }

        /**
         * Holds the status fields of one person. Note the constructor's argument order (visible,
         * shareLocation, status, lastUpdate, proAdvisor, conversationKey), which every caller in
         * this file follows.
         */
        private static class SocialStatusImpl implements SocialStatus {

            private String mUUID;
            private boolean mVisible;
            private String mStatus;
            private long mLastUpdate;
            private boolean mShareLocation;
            private boolean mProAdvisor;
            private String mConversationKey;

            public SocialStatusImpl(boolean visible, boolean shareLocation, String status, long lastUpdate, boolean proAdvisor, @Nullable String conversationKey) {
                mVisible = visible;
                mStatus = status;
                mLastUpdate = lastUpdate;
                mShareLocation = shareLocation;
                mProAdvisor = proAdvisor;
                mConversationKey = conversationKey;
            }

            @Nullable
            @Override
            public String getConversationKey() {
                return mConversationKey;
            }

            @Override
            public boolean isProAdvisor() {
                return mProAdvisor;
            }

            @Override
            public boolean isShareLocation() {
                return mShareLocation;
            }

            @Override
            public boolean isVisibleToOthers() {
                return mVisible;
            }

            @Override
            public String getStatus() {
                return mStatus;
            }

            @Override
            public long getLastUpdate() {
                return mLastUpdate;
            }
        }

        /**
         * Represents the logged-in user as a list entry. The user and social status are captured
         * at construction, while location and activity time are read live on each call. toBundle
         * stores only the class name, and fromBundle builds a new instance, so a restored entry
         * shows whoever is logged in at that time.
         */
        private static class UserOverview implements Person.Overview {

            private Account.User mUser = Account.Connection.MANAGER.getUser();
            private SocialStatus mSocialStatus = SocialStatus.Data.MANAGER.get();

            public UserOverview() {}

            @Override
            @NotNull
            public String getUserId() {
                return mUser.id;
            }

            @Override
            @NotNull
            public String getType() {
                return "person";
            }

            @Override
            @NotNull
            public String getName() {
                return "" + mUser.firstname.replaceAll("\\s", "" + ((char)160)) + ' ' + mUser.lastname.replaceAll("\\s", "" + ((char)160)); //  force 160 (No-break) space in case of douple names
            }

            @Override
            @NotNull
            public String getFullId() {
                return getParentId() + "/detail/" + mUser.id;
            }

            @Override
            @NotNull
            public String getSource() {
                return App.get().getSource();
            }

            @Override
            public String getParentId() {
                return getSource() + ":/account_entries_people";
            }

            @Override
            public String getImageUrl() {
                return mUser.avatar;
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
            public Item.LabelRating[] getLabelRatings() {
                return new Item.LabelRating[0];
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
            public boolean isSelf() {
                return true;
            }

            @Override
            public float getLatitude() {
                // Read from the listener on each call. PeopleDetailed, however, copies the value
                // into its coordinates map once, when the map is built.
                return (float) Locations.LISTENER.getLocationOrOverride().getLatitude();
            }

            @Override
            public float getLongitude() {
                return (float) Locations.LISTENER.getLocationOrOverride().getLongitude();
            }

            @Override
            public long getLastActivityTime() {
                // Always reports the current time, so the user's own entry always looks just
                // active.
                return System.currentTimeMillis();
            }

            @Override
            public boolean isBlacklisted() {
                return false;
            }

            @Override
            public void setBlacklisted(boolean value) {
                // Blacklisting one's own entry is refused: the flag stays false and only an error
                // is logged.
                Log.e("People", "This user cannot be blacklisted");
            }

            @Override
            public short getUnreadCount() {
                return 0;
            }

            @NotNull
            @Override
            public SocialStatus getSocialStatus() {
                return mSocialStatus;
            }

            @Override
            @NotNull
            public Bundle toBundle() {
                Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", UserOverview.class.getName());
                return bundle;
            }

            @NotNull
            public static UserOverview fromBundle(@NotNull Bundle bundle) {
                return new UserOverview();
            }

            /**
             * Re-reads the current user and social status, for cases where they changed after this
             * entry was built.
             */
            public void update() {
                mUser = Account.Connection.MANAGER.getUser();
                mSocialStatus = SocialStatus.Data.MANAGER.get();
            }
        }

    }

    /**
     * Adds only a follow check to the general item overview.
     */
    public static interface Overview extends People, Item.Overview {
        boolean canFollow();
    }

    public static interface Detailed extends People, Listing.Detailed {

    }

    /**
     * CHANGED is posted after the stored contact list is rewritten or cleared. Listeners should
     * then call get() again.
     */
    public static enum PeopleEvent implements Events.Event {
        CHANGED,
        FORCE_UPDATE
    }

    /**
     * OFFLINE comes from sync() with no connectivity, and FAILED_LISTING from a failed sync.
     * FAILED_BLOCK_USER is shared by the failed block, unblock and report requests.
     */
    public static enum NoUpdateEvent implements Events.Event {
        OFFLINE,
        FAILED_LISTING,
        FAILED_BLOCK_USER
    }

    /**
     * Posted at the start of sync() only when it was triggered with request id 0, that is, by an
     * UpdateEvent.
     */
    public static enum SyncingEvent implements Events.Event {
        INSTANCE
    }

    /**
     * Trigger for a contact resync. The manager handles it on either bus by calling sync(0).
     */
    public static enum UpdateEvent implements Events.Event {
        INSTANCE
    }

    /**
     * Posted after a block or unblock request succeeds. It carries the target id and the new state
     * in the field named backlisted: true after blocking, false after unblocking.
     */
    public static class BlockChangeEvent implements Events.Event {
        public final String userId;
        public final boolean backlisted;

        public BlockChangeEvent(String userId, boolean backlisted) {
            this.userId = userId;
            this.backlisted = backlisted;
        }
    }
}

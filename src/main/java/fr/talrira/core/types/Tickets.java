/*
 * Keeps the signed-in user's tickets in step with the account API and stores them on the device. A
 * sync fetches the ticket list, parses each usable entry into a TicketOverview, fills in display
 * names through a listing lookup for entries with a sheet id, then rewrites a private
 * SharedPreferences store and downloads each ticket's PDF into the public Downloads folder. Each
 * stage hands off to the next by posting an event on Events.DATA, so the stages run on the event
 * bus's threads. Shared state is mLock, which guards the preference store; mIsBusy, a spin flag
 * that serialises download dispatch and file writes; and mDownloadCounter, which counts tickets
 * still pending. Reads rebuild a one-page TicketsDetailed listing from the stored entries, and
 * login-needed or disconnection events wipe the store.
 */
package fr.talrira.core.types;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ties ticket listings and overviews to account features; the nested Data enum does the work, and
 * the events declared at the end are what it posts or what callers listen for.
 */
public interface Tickets extends Account.Feature, Listing {

    /**
     * A single-constant enum used as a singleton; the bus dispatches to its onEvent and
     * onEventAsync methods by their event parameter type.
     */
    enum Data {
        MANAGER;

        /**
         * These initialisers run when MANAGER is first touched, so App and App.API must already be
         * ready at that moment.
         */
        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();
        /**
         * Provider and ticket ids are appended to CENTRALS_TICKET_URL later, e.g. provider "P1"
         * and ticket "T9" give CENTRALS_TICKET_URL + "/P1/tickets/T9".
         */
        private final String TICKETS_URL = SERVER + "/myaccount/objecttypes/ticket/objects";
        private final String CENTRALS_TICKET_URL = SERVER + "/myaccount/files/centrals";

        /**
         * Keys are each ticket's full id; values are the URL-safe Base64 of a marshalled Parcel
         * holding the ticket's toBundle() output.
         */
        private SharedPreferences mPrefs =
                App.get().getSharedPreferences("tickets", Context.MODE_PRIVATE);

        /**
         * mIsBusy is taken by compareAndSet with 100 ms sleeps between tries and released in the
         * same method, so it works as a simple lock shared by the batch loop and downloadFile.
         */
        private AtomicBoolean mIsBusy = new AtomicBoolean(false);
        private AtomicInteger mDownloadCounter = new AtomicInteger(0);

        /**
         * Held while the store is read, cleared or rewritten, so a reader never sees the store
         * between the clear and the new entries.
         */
        private Lock mLock = new ReentrantLock();

        /**
         * Registers on both buses so events posted on either, such as the UpdateEvent that
         * TicketsDetailed.update posts on MAIN, reach this instance.
         */
        Data() {
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }

        /**
         * Has no body of its own; calling it is enough to force MANAGER, and so the bus
         * registration, to be initialised.
         */
        void start() {
        }

        /**
         * This is true while any batch still has tickets that are neither skipped, failed nor
         * finished downloading.
         */
        public boolean isDownloadingTickets() {
            // Reads the counter without taking any lock, so the answer can change right after it
            // is returned.
            return mDownloadCounter.get() > 0;
        }

        /**
         * New user info starts a fresh sync by way of onEvent(UpdateEvent), which passes request
         * id 0.
         */
        public void onEvent(@NotNull Account.GetUserInfoEvent evt) {
            Events.DATA.post(new UpdateEvent(evt.user));
        }

        /**
         * Both this handler and the disconnection one post ClearEvent instead of clearing
         * directly, so the blocking commit runs in the async handler rather than on the posting
         * thread.
         */
        public void onEvent(@NotNull Account.NeedLoginEvent evt) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        public void onEvent(@NotNull Account.DisconnectionEvent evt) {
            Events.DATA.post(ClearEvent.INSTANCE);
        }

        public void onEventAsync(@NotNull ClearEvent evt) {
            clear();
        }

        /**
         * Private, so only Data can post it and only onEventAsync(ClearEvent) handles it.
         */
        private enum ClearEvent implements Events.Event {INSTANCE}

        /**
         * Returns the new id at once; the listing arrives later as the event evtCreator builds
         * with that same id. The listing always comes from what is stored now; with update set, a
         * network sync is only started alongside, and its results show up later through
         * TicketsEvent.CHANGED.
         */
        public int request(@NotNull String name, boolean update,
                           @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
            int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(new RequestEvent(name, update, requestId, evtCreator));
            return requestId;
        }

        /**
         * Carries a listing request onto the async handler so prefs decoding does not happen on
         * the caller's thread.
         */
        private static class RequestEvent implements Events.Event {
            public final String name;
            public final boolean update;
            public final int requestId;
            public final Requests.ItemEventCreator<Listing.Detailed> eventCreator;

            private RequestEvent(@NotNull String name, boolean update, int requestId,
                                 @NotNull Requests.ItemEventCreator<Listing.Detailed> evtCreator) {
                this.name = name;
                this.update = update;
                this.requestId = requestId;
                eventCreator = evtCreator;
            }
        }

        /**
         * Runs on the posting thread; request id 0 marks a sync not tied to any listing request,
         * which makes sync post SyncingEvent.
         */
        public void onEvent(@NotNull UpdateEvent evt) {
            sync(evt.user, 0);
        }

        /**
         * Builds the listing from stored data; the sync started here only issues a network request
         * and does not wait for it.
         */
        public void onEventAsync(@NotNull RequestEvent evt) {
            Account.User user = Account.Connection.MANAGER.getUser();
            if (user != null && evt.update) {
                sync(user, evt.requestId);
            }

            // Held across the whole read so a concurrent rewrite in onEventAsync(TicketListEvent)
            // cannot interleave with it.
            mLock.lock();
            try {
                List<TicketOverview> tickets = new ArrayList<>();
                Map<String, ?> all = mPrefs.getAll();
                if (all != null) {
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // Reverses the write in onEventAsync(TicketListEvent): Base64 to bytes,
                        // bytes to Parcel, Parcel to Bundle, Bundle to TicketOverview; values that
                        // are not strings are skipped.
                        if (value instanceof String) {
                            try {
                                byte[] val = B64.URL_SAFE.decodeToBytes((String) value);
                                Parcel parcel = Parcel.obtain();
                                parcel.unmarshall(val, 0, val.length);
                                // unmarshall leaves the read position at the end of the data, so
                                // it must be rewound before readBundle can read anything.
                                parcel.setDataPosition(0);
                                Bundle bundle = parcel.readBundle();
                                parcel.recycle();
                                if (bundle != null) {
                                    TicketOverview overview = TicketOverview.fromBundle(bundle);
                                    tickets.add(overview);
                                }
                            } catch (Exception e) {
                                Log.e("Talrira", "Failed to read stored value.", e);
                            }
                        }
                    }
                }
                // The device selector picks the layout: "android" gives a list, any other value a
                // grid.
                boolean list = App.get().getDeviceSelector().equals("android");
                Listing.Detailed listing = new TicketsDetailed(list, tickets);
                Events.DATA.post(evt.eventCreator.success(evt.requestId, listing));
            } catch (Exception e) {
                Events.DATA.post(evt.eventCreator.failure(evt.requestId));
            } finally {
                mLock.unlock();
            }
        }

        /**
         * commit() writes synchronously, so the store is already empty when CHANGED is posted
         * below.
         */
        @SuppressLint("CommitPrefEdits")
        private void clear() {
            mLock.lock();
            try {
                mPrefs.edit().clear().commit();
            } finally {
                mLock.unlock();
            }
            // Posted after the lock is released so listeners that re-read the store do not block
            // on it.
            Events.DATA.post(TicketsEvent.CHANGED);
        }

        /**
         * First network stage of the chain; with no connection it only posts NoUpdateEvent.OFFLINE
         * and stored data stays as it is.
         */
        private void sync(@NotNull final Account.User user, int requestId) {
            if (requestId == 0) {
                Events.DATA.post(SyncingEvent.INSTANCE);
            }
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                // Fetches the account's ticket objects with the user's auth headers; the parser
                // turns the JSON into overviews and the creator turns the result into the next
                // event.
                NetworkRequests.NOT_CACHED.getJSON(TICKETS_URL, null, null, user.auth, new JSONParser<TicketOverview[]>() {
                    @Override
                    @NotNull
                    public TicketOverview[] parse(@NotNull JSONObject root, int httpStatus) {
                        // A missing or non-array "array" field yields an empty result rather than
                        // an error.
                        JSONArray array = root.optJSONArray("array");

                        int count = (array == null ? 0 : array.length());
                        List<TicketOverview> tickets = new ArrayList<>(count);

                        for (int i = 0; i < count; ++i) {
                            JSONObject object = array.optJSONObject(i);
                            // Elements that are not objects, and objects flagged "is_deleted", are
                            // dropped.
                            if (object != null && !object.optBoolean("is_deleted", false)) {
                                String uuid = object.optString("uuid", null);

                                // Day is the part before 'T', time the part between 'T' and '.'
                                String showDatetime =
                                        object.optString("show_datetime", "");
                                // For a value like "dayTtime.frac" this gives day "day" and time
                                // "time"; with no 'T' or no '.' both stay null and the ticket is
                                // dropped below.
                                int i1 = showDatetime.indexOf('T'), i2 = showDatetime.indexOf('.');
                                String day, time;
                                if (i1 != -1 && i2 != -1) {
                                    day = showDatetime.substring(0, i1);
                                    time = showDatetime.substring(i1 + 1, i2);
                                } else {
                                    day = null;
                                    time = null;
                                }

                                String centralId = object.optString("central", null);
                                String ticketId = object.optString("ticket_id", null);

                                double price = object.optDouble("price", 0.0);

                                // Without a fallback, org.json's optString returns "" when "name"
                                // is missing, so the name is never null here.
                                String name =
                                        object.optString("name");
                                String sheetId =
                                        object.optString("sheet_id", null);

                                // uuid, a non-empty datetime, a non-empty central and ticket id,
                                // and a parsed day and time are all required; name and sheet id
                                // may be empty or null.
                                if (uuid != null &&
                                        showDatetime.length() > 0 &&
                                        centralId != null &&
                                        centralId.length() > 0 &&
                                        ticketId != null &&
                                        ticketId.length() > 0 &&
                                        day != null && time != null) {
                                    tickets.add(new TicketOverview(
                                            uuid,
                                            centralId,
                                            ticketId,
                                            name,
                                            day,
                                            time,
                                            sheetId));
                                }
                            }
                        }
                        return tickets.toArray(new TicketOverview[tickets.size()]);
                    }
                }, new Requests.EventCreator<TicketOverview[]>() {
                    @NotNull
                    @Override
                    public Events.Event success(int requestId, @NotNull TicketOverview[] data) {
                        return new TicketsDataEvent(user.auth, new TicketsData(Arrays.asList(data)));
                    }

                    @NotNull
                    @Override
                    public NoUpdateEvent failure(int requestId) {
                        return NoUpdateEvent.FAILED_IDS;
                    }
                }, 0);
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        /**
         * Wraps the parsed list so it can be passed on inside TicketsDataEvent.
         */
        private static class TicketsData {
            public final List<TicketOverview> list;

            public TicketsData(@NotNull List<TicketOverview> list) {
                this.list = list;
            }
        }

        private static class TicketsDataEvent implements Events.Event {
            public final Map<String, String> auth;
            public final TicketsData data;

            public TicketsDataEvent(@NotNull Map<String, String> auth, @NotNull TicketsData data) {
                this.auth = auth;
                this.data = data;
            }
        }

        /**
         * Second stage: looks up display names for tickets that have a sheet id, then passes the
         * list on to be stored.
         */
        public void onEventAsync(@NotNull final TicketsDataEvent evt) {
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                // Maps sheet id to ticket; when two tickets share a sheet id the later one
                // replaces the earlier, so only the later one gets a looked-up name.
                final Map<String, TicketOverview> ids = new HashMap<>(evt.data.list.size());
                for (TicketOverview ticket : evt.data.list) {
                    String sheetId = ticket.mSheetId;
                    if (sheetId != null) {
                        ids.put(sheetId, ticket);
                    }
                }

                // With no sheet ids there is nothing to look up, so the list goes straight to the
                // store stage.
                if (ids.size() == 0) {
                    Events.DATA.post(new TicketListEvent(evt.auth, evt.data.list));
                } else {
                    Online.DATA.requestListing(SOURCE, "Tickets", ids.keySet().toArray(new String[ids.size()]),
                            new Requests.ItemEventCreator<Listing.Detailed>() {
                                @Override
                                @NotNull
                                public TicketListEvent success(int requestId, @NotNull Listing.Detailed item) {
                                    Map<String, String> examples = new HashMap<>(ids.size());
                                    for (Listing.Detailed.Page page : item.getPages()) {
                                        for (Item.Overview item2 : page.getContent()) {
                                            // The sheet id follows "/detail/" in the full id
                                            String key = item2.getFullId();
                                            int i = key.indexOf("/detail/");
                                            assert i != -1;
                                            key = key.substring(i + 8);
                                            ids.get(key).mName = item2.getName();
                                        }
                                    }
                                    return new TicketListEvent(evt.auth, evt.data.list);
                                }

                                @Override
                                @NotNull
                                public NoUpdateEvent failure(int requestId) {
                                    // On failure nothing is stored and the previous store and
                                    // files are kept.
                                    return NoUpdateEvent.FAILED_LISTING;
                                }
                            });
                }
            } else {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        /**
         * Carries the final list, names included, to the store stage.
         */
        private static class TicketListEvent implements Events.Event {
            public final Map<String, String> auth;
            public final List<TicketOverview> data;

            public TicketListEvent(@NotNull Map<String, String> auth, @NotNull List<TicketOverview> data) {
                this.auth = auth;
                this.data = data;
            }
        }

        @SuppressLint("CommitPrefEdits")
        public void onEventAsync(@NotNull TicketListEvent evt) {
            mLock.lock();
            try {
                // The clear is committed on its own before the new entries; holding mLock keeps
                // readers in this class from seeing the empty store in between.
                mPrefs.edit().clear().commit();
                SharedPreferences.Editor editor = mPrefs.edit();
                App.get().getDeviceSelector().equals("android");
                for (TicketOverview item : evt.data) {
                    Bundle bundle = item.toBundle();
                    Parcel parcel = Parcel.obtain();
                    parcel.writeBundle(bundle);
                    byte[] bytes = parcel.marshall();
                    String val = B64.URL_SAFE.encode(bytes);
                    parcel.recycle();
                    // Keyed by full id, so two tickets with the same uuid collapse into one stored
                    // entry.
                    editor.putString(item.getFullId(), val);
                }
                editor.commit();
            } finally {
                mLock.unlock();
            }

            // Posted after the lock is released: first the downloads for this list, then CHANGED
            // so listeners can re-read the store.
            Events.DATA.post(new DownloadNewTicketsEvent(evt.auth, evt.data));
            Events.DATA.post(TicketsEvent.CHANGED);
        }

        /**
         * Carries the stored list and the auth map to the download stage.
         */
        private static class DownloadNewTicketsEvent implements Events.Event {
            public final Map<String, String> auth;
            public final List<TicketOverview> data;

            public DownloadNewTicketsEvent(@NotNull Map<String, String> auth, @NotNull List<TicketOverview> data) {
                this.auth = auth;
                this.data = data;
            }
        }

        /**
         * Waits for mIsBusy so a batch is never dispatched while another batch or a file write
         * holds it; an interrupt is ignored and the wait goes on.
         */
        public void onEventAsync(@NotNull final DownloadNewTicketsEvent evt) {
            while (!mIsBusy.compareAndSet(false, true)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            // The batch size is added to the counter. Each ticket then decrements
            // it exactly once: right away when its file already exists, in failure() when the URL
            // request fails, or after its DownloadTicketEvent is handled.
            mDownloadCounter.addAndGet(evt.data.size());
            for (final TicketOverview ticket : evt.data) {
                File file = ticket.getFile();
                // A file that exists with at least one byte counts as downloaded; an empty file is
                // fetched again.
                if (!file.exists() || file.length() <= 0) {
                    NetworkRequests.NOT_CACHED.getJSON(CENTRALS_TICKET_URL +
                                    "/" + ticket.getProviderId() +
                                    "/tickets/" + ticket.getTicketId(), null, null,
                            evt.auth, new JSONParser<String>() {
                                @NotNull
                                @Override
                                public String parse(@NotNull JSONObject root, int httpStatus) {
                                    // A reply without "downloadUrl" surfaces as a RuntimeException
                                    // thrown out of the parser.
                                    try {
                                        String downloadUrl = root.getString("downloadUrl");
                                        return downloadUrl;
                                    } catch (JSONException ex) {
                                        throw new RuntimeException(ex);
                                    }
                                }
                            },
                            new Requests.EventCreator<String>() {
                                @NotNull
                                @Override
                                public DownloadTicketEvent success(int requestId, @NotNull String downloadUrl) {
                                    // getFile() is evaluated again here, so the target path is the
                                    // same one checked above.
                                    return new DownloadTicketEvent(downloadUrl, ticket.getFile());
                                }

                                @NotNull
                                @Override
                                public Events.Event failure(int requestId) {
                                    // Covers the case where the URL request fails, so the ticket
                                    // is not counted as pending forever.
                                    mDownloadCounter.decrementAndGet();
                                    return DownloadTicketFailedEvent.INSTANCE;
                                }
                            }, 0);
                } else {
                    mDownloadCounter.decrementAndGet();
                }
            }
            // Released once every request has been issued, not when the files are written; each
            // write later takes the flag again in downloadFile.
            mIsBusy.set(false);
        }

        /**
         * Posted when a ticket's download URL could not be obtained; it carries no ticket details.
         */
        private enum DownloadTicketFailedEvent implements Events.Event {INSTANCE}

        /**
         * Final stage event: where to fetch one ticket's PDF and the file to write it to.
         */
        private static class DownloadTicketEvent implements Events.Event {
            public final String url;
            public final File file;

            public DownloadTicketEvent(@NotNull String url, @NotNull File file) {
                this.url = url;
                this.file = file;
            }
        }

        /**
         * The finally block decrements the counter exactly once whether the download succeeds,
         * fails or throws.
         */
        public void onEventAsync(@NotNull DownloadTicketEvent evt) {
            try {
                downloadFile(evt.url, evt.file);
            } catch (Exception e) {
                Log.e("Talrira", "Failed to download ticket", e);
            } finally {
                mDownloadCounter.decrementAndGet();
            }
        }

        /**
         * Takes mIsBusy so only one file is written at a time and never during batch dispatch,
         * then checks the file again since an earlier event may already have written it.
         */
        private void downloadFile(@NotNull String url, @NotNull File file) {
            while (!mIsBusy.compareAndSet(false, true)) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            try {
            if (!file.exists() || file.length() <= 0) {
                final HttpUriRequest request = new HttpGet(url);
                final HttpParams params = request.getParams();
                // Zero disables both the connect and the read timeout for this request.
                HttpConnectionParams.setConnectionTimeout(params, 0);
                HttpConnectionParams.setSoTimeout(params, 0);

                final App app = App.get();
                File dir = file.getParentFile();

                // Data goes to a ".tmp" sibling and is renamed at the end, so a half-written PDF
                // never carries the final name the existence checks look for.
                final File tmp = new File(dir, file.getName() + ".tmp");
                final long from = tmp.length();

                // The user agent has the form "talrira/<source>/android/<versionName>".
                StringBuilder name = new StringBuilder();
                name.append("talrira/");
                name.append(app.getSource());
                name.append("/android");
                name.append("/").append(app.getVersionName());
                // The client is closed in the finally below whether or not the request succeeds.
                final AndroidHttpClient httpClient = AndroidHttpClient.newInstance(name.toString());
                try {
                    try {
                        HttpResponse response = httpClient.execute(request);
                        StatusLine status = response.getStatusLine();
                        // Any status below 300 is treated as success; otherwise nothing is written
                        // and the file stays missing, so a later batch will try it again.
                        if (status != null && status.getStatusCode() < 300) {
                            HttpEntity entity = response.getEntity();
                            if (entity != null) {
                                InputStream is = entity.getContent();

                                // Opened without append, so any leftover temporary file is
                                // overwritten from the start.
                                FileOutputStream os = new FileOutputStream(tmp, false);
                                byte[] bytes = new byte[65536];
                                int length, read = (int) from;
                                try {
                                    while ((length = is.read(bytes)) >= 0) {
                                        os.write(bytes, 0, length);
                                        read += length;
                                    }
                                    os.close();

                                    tmp.renameTo(file);
                                } catch (IOException e) {
                                    os.close();

                                    tmp.delete();
                                }

                                try {
                                    is.close();
                                } catch (Exception e) {
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Talrira", "Failed to download file", e);
                        tmp.delete();
                    }
                } finally {
                    httpClient.close();
                }

            }
            } finally {
                mIsBusy.set(false);
            }
        }

        /**
         * A stored ticket entry; every field is final except mName, which the listing stage
         * overwrites with the looked-up name.
         */
        public static class TicketOverview implements Ticket.Overview {
            final String uuid;
            private String mName;
            private final String mSheetId;

            private final String mProviderId;
            private final String mTicketId;

            private final String mDay;
            private final String mTime;

            /**
             * Does not check its arguments; the checks are made by the parser in sync and by the
             * asserts in fromBundle.
             */
            public TicketOverview(@NotNull String uuid,
                                  @NotNull String providerId,
                                  @NotNull String ticketId,
                                  @NotNull String name,
                                  @NotNull String day,
                                  @NotNull String time,
                                  String sheetId) {
                this.uuid = uuid;
                mSheetId = sheetId;

                mProviderId = providerId;
                mTicketId = ticketId;

                mName = "";
                mName = name;

                mDay = day;
                mTime = time;
            }

            /**
             * Tickets have no image, rating, deals, location or time range, so these methods
             * return fixed empty values.
             */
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

            @Override
            @NotNull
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

            /**
             * NaN coordinates mark the ticket as having no location.
             */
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
            @NotNull
            public String getType() {
                return "ticket";
            }

            @Override
            @NotNull
            public String getName() {
                return mName;
            }

            /**
             * With source "s" and uuid "u" this gives "s:/mon_compte/tickets/detail/u", which is
             * also the key of the ticket's stored entry.
             */
            @Override
            @NotNull
            public String getFullId() {
                return getParentId() + "/detail/" + uuid;
            }

            @Override
            @NotNull
            public String getSource() {
                return App.get().getSource();
            }

            @Override
            public String getParentId() {
                return getSource() + ":/mon_compte/tickets";
            }

            @Override
            @NotNull
            public String getProviderId() {
                return mProviderId;
            }

            @Override
            @NotNull
            public String getTicketId() {
                return mTicketId;
            }

            /**
             * Builds Downloads/Tickets/<provider>-<ticket>.pdf and creates the folder if needed.
             * The canonical-path check throws when the name leaves that folder, e.g. a provider id
             * of "../../a" resolves above Downloads.
             */
            @Override
            @NotNull
            public File getFile() {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Tickets");
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        throw new RuntimeException("Could not access download directory.");
                    }
                }
                File file = new File(dir, mProviderId + "-" + mTicketId + ".pdf");
                try {
                    String dirPath = dir.getCanonicalPath() + File.separator;
                    if (!file.getCanonicalPath().startsWith(dirPath)) {
                        throw new RuntimeException("Invalid ticket file name.");
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Could not access download directory.", e);
                }
                return file;
            }

            @Override
            @NotNull
            public String getEventDay() {
                return mDay;
            }

            @Override
            @NotNull
            public String getEventTime() {
                return mTime;
            }

            /**
             * Uses the same keys that fromBundle reads; CLASSNAME is written here but fromBundle
             * never reads it.
             */
            @Override
            @NotNull
            public Bundle toBundle() {
                Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", TicketOverview.class.getName());
                bundle.putString("UUID", uuid);
                bundle.putString("PROVIDER_ID", mProviderId);
                bundle.putString("TICKET_ID", mTicketId);
                bundle.putString("NAME", mName);
                bundle.putString("SHEET_ID", mSheetId);
                bundle.putString("DAY", mDay);
                bundle.putString("TIME", mTime);
                return bundle;
            }

            /**
             * Requires uuid, provider id, ticket id, day and time (asserted); name and sheet id
             * may come back null.
             */
            @NotNull
            public static TicketOverview fromBundle(@NotNull Bundle bundle) {
                String uuid = bundle.getString("UUID", null);
                assert uuid != null;

                String providerId = bundle.getString("PROVIDER_ID", null);
                assert providerId != null;

                String ticketId = bundle.getString("TICKET_ID", null);
                assert ticketId != null;

                String day = bundle.getString("DAY", null);
                assert day != null;

                String time = bundle.getString("TIME", null);
                assert time != null;

                String name = bundle.getString("NAME", null);

                String sheetId = bundle.getString("SHEET_ID", null);

                return new TicketOverview(uuid, providerId, ticketId, name, day, time, sheetId);
            }
        }

        /**
         * A single-page listing whose page is a live view of mOverviews, so addPage and
         * replacePages change what that page returns.
         */
        public static class TicketsDetailed implements Tickets.Detailed {

            private final List<Listing.Detailed.Page> mPages = new ArrayList<>();
            /**
             * The page reads mOverviews each time it is called, not when it is created, so it
             * always reflects the current list.
             */
            private final Listing.Detailed.Page mPage = new Listing.Detailed.Page() {
                @NotNull
                @Override
                public List<? extends Item.Overview> getContent() {
                    return mOverviews;
                }

                @Override
                public int getCount() {
                    return mOverviews.size();
                }
            };
            private final boolean mList;
            private final List<TicketOverview> mOverviews;

            private TicketsDetailed(boolean list, @NotNull List<TicketOverview> overviews) {
                mList = list;
                mOverviews = overviews;
                mPages.add(mPage);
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
             * Exactly one of list and grid is true, chosen by the flag given at construction.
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
             * Only TicketOverview items are kept; any other overview in the page is silently
             * dropped.
             */
            @Override
            public void addPage(@NotNull Listing.Detailed.Page page) {
                for (Item.Overview overview : page.getContent()) {
                    if (overview instanceof TicketOverview) {
                        mOverviews.add((TicketOverview) overview);
                    }
                }
            }

            /**
             * firstPage is ignored: the whole list is replaced by the tickets found in every page
             * of other.
             */
            @Override
            public void replacePages(int firstPage, @NotNull Listing.Detailed other) {
                mOverviews.clear();
                for (Listing.Detailed.Page page : other.getPages()) {
                    addPage(page);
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

            @NotNull
            @Override
            public String getType() {
                // Reports "bookmarks" as its type, not "ticket".
                return "bookmarks";
            }

            @NotNull
            @Override
            public String getName() {
                return App.get().getString(R.string.account_tickets);
            }

            @NotNull
            @Override
            public String getFullId() {
                // Equals TicketOverview.getParentId(), so the stored tickets sit under this
                // listing.
                return getSource() + ":/mon_compte/tickets";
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
            public Map<String, Locations.Coordinates> getAllCoordinates() {
                return Collections.emptyMap();
            }

            /**
             * Posts on MAIN; since Data is registered there, this runs onEvent(UpdateEvent) and a
             * full sync, but does nothing while no user is signed in.
             */
            @Override
            public void update() {
                Account.User user = Account.Connection.MANAGER.getUser();
                if (user != null) {
                    Events.MAIN.post(new UpdateEvent(user));
                }
            }

            @Override
            @NotNull
            public Bundle toBundle() {
                // Items are stored as ITEM_0 to ITEM_(SIZE-1), each holding a ticket's own bundle.
                Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", TicketsDetailed.class.getName());
                bundle.putBoolean("LIST", mList);

                int count = mOverviews.size();
                bundle.putInt("SIZE", count);

                for (int i = 0; i < count; i += 1) {
                    Item.Overview overview = mOverviews.get(i);
                    bundle.putBundle("ITEM_" + i, overview.toBundle());
                }
                return bundle;
            }

            /**
             * Reverses toBundle; a bundle without SIZE reads as 0 and gives an empty listing.
             */
            public static TicketsDetailed fromBundle(@NotNull Bundle bundle) {
                boolean list = bundle.getBoolean("LIST");

                int count = bundle.getInt("SIZE");

                List<TicketOverview> overviews = new ArrayList<>(count);

                for (int i = 0; i < count; i += 1) {
                    Bundle itemBundle = bundle.getBundle("ITEM_" + i);
                    assert itemBundle != null;

                    TicketOverview overview = TicketOverview.fromBundle(itemBundle);
                    overviews.add(overview);
                }
                return new TicketsDetailed(list, overviews);
            }
        }
    }

    /**
     * Marks ticket overviews as both ticket feature items and listing items.
     */
    interface Overview extends Tickets, Item.Overview {
    }

    /**
     * Posted after the store is cleared or rewritten so listeners know to request the listing
     * again.
     */
    enum TicketsEvent implements Events.Event {CHANGED}

    interface Detailed extends Tickets, Listing.Detailed {
    }

    /**
     * Posted when a sync starts that is not tied to a listing request.
     */
    enum SyncingEvent implements Events.Event {INSTANCE}

    /**
     * OFFLINE: no connection at a network stage; FAILED_IDS: the ticket list request failed;
     * FAILED_LISTING: the name lookup failed.
     */
    enum NoUpdateEvent implements Events.Event {OFFLINE, FAILED_IDS, FAILED_LISTING}

    /**
     * Asks Data to sync for the given user; posted from user-info events and from
     * TicketsDetailed.update.
     */
    class UpdateEvent implements Events.Event {
        public final Account.User user;

        public UpdateEvent(@NotNull Account.User user) {
            this.user = user;
        }
    }
}

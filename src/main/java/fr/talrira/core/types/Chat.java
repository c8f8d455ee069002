/*
 * Defines chat messages exchanged with a person, and a singleton, Data.MANAGER, that fetches,
 * sends and caches them through the app's data event bus. A caller's request() posts a
 * RequestEvent. Its async handler may first call sync(), then answers from the local cache through
 * get(). sync() posts the history query, and its success becomes a ChatArrayEvent whose handler
 * rewrites that person's cache entry and then posts ChatEvent. postMessage() sends a message, and
 * its UpdateEvent reaches onEvent, which syncs again. Cache reads and writes share one lock, and
 * each message is stored as a Parcel-marshalled Bundle in URL-safe Base64 text.
 */
package fr.talrira.core.types;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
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
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.core.json.requests.SpecialRequests;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Chat extends Account.Feature
{
    public String getText();

    /**
     * Message time in milliseconds, parsed from the server's created field, or 0 when that text
     * cannot be parsed; get() orders messages by it.
     */
    public long getTime();

    /**
     * True for a message the logged-in user sent and false for one received; sync decides this by
     * comparing the entry's from and to with the user's id.
     */
    public boolean isFromSelf();

    public interface Overview extends Chat, Item.Overview
    {

    }

    /**
     * Posted instead of a refresh: OFFLINE when there is no connection, FAILED_LISTING when the
     * history query cannot be built or fails, and FAILED_POST when sending a message fails.
     */
    public enum NoUpdateEvent implements Events.Event
    {
        OFFLINE, FAILED_LISTING, FAILED_POST
    }

    /**
     * Posted after a person's cached history has been rewritten, so listeners can read it again
     * with get().
     */
    public static class ChatEvent implements Events.Event
    {
        private Person.Overview person;

        public ChatEvent(@NotNull Person.Overview person)
        {
            this.person = person;
        }
    }

    /**
     * Posted when sync starts with request id 0, as it does from onEvent rather than from a
     * request.
     */
    public static class SyncingEvent implements Events.Event
    {
        private Person.Overview person;

        public SyncingEvent(@NotNull Person.Overview person)
        {
            this.person = person;
        }
    }

    /**
     * Asks for a person's history to be synced again. It is returned after a message is sent,
     * posted by ChatOverview.update(), and handled by Data.onEvent.
     */
    public static class UpdateEvent implements Events.Event
    {
        public final Person.Overview person;

        public final Account.User user;

        public UpdateEvent(@NotNull Account.User user, @NotNull Person.Overview person)
        {
            this.person = person;
            this.user = user;
        }
    }

    /**
     * Carries the conversation key the server returned in answer to a sent message.
     */
    public static class ConvKeyUpdateEvent implements Events.Event
    {
        public final Person.Overview person;

        public final String conversationKey;

        public final Account.User user;

        public ConvKeyUpdateEvent(@NotNull Account.User user, @NotNull Person.Overview person, @NotNull String conversationKey)
        {
            this.person = person;
            this.user = user;
            this.conversationKey = conversationKey;
        }
    }

    /**
     * Singleton that owns the per-person chat cache in the chats preferences file, keyed by the
     * person's user id, and calls the chat endpoints.
     */
    static enum Data
    {
        MANAGER;

        private final String SOURCE = App.get().getSource();

        private final String SERVER = App.API.getServer();

        private final String CHAT_HISTORY_URL = SERVER + "/myaccount/objecttypes/message/objects/history";

        private final String CHAT_URL = SERVER + "/myaccount/chat/messages";

        private SharedPreferences mPrefs;

        /**
         * Guards the preferences so get() never reads a person's entry while the ChatArrayEvent
         * handler is replacing it.
         */
        private Lock mLock = new ReentrantLock();

        /**
         * Registering on the data bus is what lets the handler methods below receive the events
         * this class posts.
         */
        Data()
        {
            this.mPrefs = App.get().getSharedPreferences("chats", 0);
            Events.DATA.register(this);
        }

        /*package*/ void start()
        {

        }

        private static enum DummyEvent implements Events.Event
        {
            INSTANCE;
        }

        /**
         * Carries one request() call to the async handler: whether to sync first, the person, the
         * id to answer with, and the creator that turns the result into the reply event.
         */
        private static class RequestEvent implements Events.Event
        {
            public final String name;

            public final boolean update;

            public final int requestId;

            public final Person.Overview person;

            public final Requests.EventCreator<Overview[]> eventCreator;

            private RequestEvent(@NotNull String name, boolean update, @NotNull Person.Overview person, int requestId, @NotNull Requests.EventCreator<Overview[]> evtCreator)
            {
                this.name = name;
                this.update = update;
                this.person = person;
                this.requestId = requestId;
                this.eventCreator = evtCreator;
            }
        }

        /**
         * Carries a freshly fetched history, or an empty one for a blacklisted person, to be
         * written to the cache.
         */
        private static class ChatArrayEvent implements Events.Event
        {
            public final Overview[] data;

            public final Person.Overview person;

            public ChatArrayEvent(@NotNull Person.Overview person, @NotNull Overview[] data)
            {
                this.data = data;
                this.person = person;
            }
        }

        /**
         * Returns the id at once. The answer comes later as the event that evtCreator builds with
         * that same id. Ids come from the shared SpecialRequests.ALLSHEETS counter.
         */
        public int request(@NotNull String name, boolean update, @NotNull Person.Overview person, @NotNull Requests.EventCreator<Overview[]> evtCreator)
        {
            final int requestId = SpecialRequests.ALLSHEETS.nextRequestId();
            Events.DATA.post(new RequestEvent(name, update, person, requestId, evtCreator));
            return requestId;
        }

        /**
         * A conversation key stored on the person wins over the conversationKey argument. With
         * neither, the message is sent without one; any key the server returns is then posted as a
         * ConvKeyUpdateEvent.
         */
        public void postMessage(@NotNull final String message, @NotNull final Account.User user, @NotNull final Person.Overview to, final String conversationKey)
        {
            try
            {
                final JSONObject msgData = new JSONObject();
                if (to.getSocialStatus().getConversationKey() != null)
                {
                    msgData.put("conversation_key", to.getSocialStatus().getConversationKey());
                }
                else if (conversationKey != null)
                {
                    msgData.put("conversation_key", conversationKey);
                }
                msgData.put("message", message);
                msgData.put("to", to.getUserId());
                msgData.put("type", "chat");
                new JSONObject();
                final JSONObject userLocation = Account.Helper.createUserLocation();
                if(userLocation != null)
                {
                    msgData.put("coordinates", userLocation);
                }
                // The body is the JSON text in UTF-8, sent with the user's auth; any exception
                // while building or sending is rethrown unchecked.
                NetworkRequests.NOT_CACHED.postJSON(CHAT_URL, null, null, msgData.toString().getBytes("UTF-8"), user.auth, new JSONParser<String>()
                {
                    @Override
                    public @NotNull String parse(@NotNull JSONObject json, int code)
                    {
                        // A missing or unreadable conversation_key gives null, which success
                        // treats as no new key.
                        if(json.has("conversation_key"))
                        {
                            try
                            {
                                return json.getString("conversation_key");
                            }
                            catch(JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                }, new Requests.EventCreator<String>()
                {
                    @NotNull
                    public Events.Event success(int requestId, @NotNull String ret)
                    {
                        App.Analytics.Tracker.postEvent("mon_compte", App.Analytics.Action.SEND_CHAT_MESSAGE);

                        if(ret != null)
                        {
                            Events.DATA.post(new ConvKeyUpdateEvent(user, to, ret));
                        }
                        // Returning UpdateEvent leads to onEvent and a fresh sync, so the sent
                        // message reaches the cached history.
                        return new UpdateEvent(user, to);
                    }
                    public @NotNull
                    Events.Event failure(int requestId)
                    {
                        return NoUpdateEvent.FAILED_POST;
                    }

                }, 0, true);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Passes request id 0, so sync posts SyncingEvent first.
         */
        public void onEvent(@NotNull UpdateEvent event)
        {
            sync(0, event.person);
        }

        /**
         * Returns the person's cached messages oldest first, or an empty array when nothing is
         * stored. Each stored string is Base64-decoded, unmarshalled into a Parcel and read as a
         * Bundle. An entry that fails any step is logged and skipped, so one bad entry does not
         * drop the rest.
         */
        public Overview[] get(@NotNull Person.Overview person)
        {
            mLock.lock();
            try
            {
                final Set<String> stringSet = mPrefs.getStringSet(person.getUserId(), null);
                final List<Overview> lastMessages = new ArrayList<Overview>(stringSet != null ? stringSet.size() : 0);
                if(stringSet != null)
                {
                    for (String messageString : stringSet)
                    {
                        try
                        {
                            final byte[] messageBytes = B64.URL_SAFE.decodeToBytes(messageString);
                            final Parcel p = Parcel.obtain();
                            p.unmarshall(messageBytes, 0, messageBytes.length);
                            // unmarshall leaves the Parcel's position at the end of the data, so
                            // it is rewound before readBundle.
                            p.setDataPosition(0);
                            final Bundle bundle = p.readBundle();
                            p.recycle();
                            if (bundle != null)
                            {
                                final Overview message = (Overview) Bundleable.Extractor.fromBundle(bundle);
                                lastMessages.add(message);
                            }
                        }
                        catch(Exception ex)
                        {
                            Log.e("Talrira", "Failed to read stored value.", ex);
                        }
                    }
                }

                // Sorts by time ascending by comparing signs rather than narrowing the long
                // difference to int. For example, times 500 and 1000 give a delta of -500, so 500
                // comes first. The stored set's order is not relied on.
                Collections.sort(lastMessages, new Comparator<Overview>()
                {
                    public int compare(@NotNull Overview lhs, @NotNull Overview rhs)
                    {
                        final long lDate = lhs.getTime();
                        final long rDate = rhs.getTime();

                        final long delta = lDate - rDate;

                        if (delta == 0)
                        {
                            return 0;
                        }
                        else if (delta < 0)
                        {
                            return -1;
                        }
                        else
                        {
                            return 1;
                        }
                    }
                });

                return lastMessages.toArray(new Overview[lastMessages.size()]);
            }
            finally
            {
                mLock.unlock();
            }
        }

        /**
         * With update set, the history query is sent before the cache is read, but this reply
         * still carries whatever get() finds now. The refreshed history is written by the
         * ChatArrayEvent handler, which then posts ChatEvent.
         */
        public void onEventAsync(final @NotNull Data.RequestEvent event)
        {
            if (event.update)
            {
                sync(event.requestId, event.person);
            }
            try
            {
                final Overview[] array = get(event.person);
                Events.DATA.post(event.eventCreator.success(event.requestId, array));
            }
            catch (Exception e)
            {
                // Any exception from get() or from the creator is answered with the failure event
                // for the same id.
                Events.DATA.post(event.eventCreator.failure(event.requestId));
            }
        }

        /**
         * Posts SyncingEvent only for id 0. When offline it posts OFFLINE. With no logged-in user,
         * nothing is sent or posted. A blacklisted person gets an empty history, which clears that
         * person's cache.
         */
        private void sync(final int requestId, @NotNull final Person.Overview person)
        {
            if(requestId == 0)
            {
                Events.DATA.post(new SyncingEvent(person));
            }
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected())
            {
                final Account.User user = Account.Connection.MANAGER.getUser();
                if (user != null)
                {
                    if(person.isBlacklisted())
                    {
                        Events.DATA.post(new ChatArrayEvent(person, new Overview[] {}));
                        return;
                    }

                    try
                    {
                        Locations.LISTENER.getLocationOrOverride();
                        final JSONObject msgData = new JSONObject();
                        msgData.put("user_to", person.getUserId());
                        msgData.put("type", "chat");
                        final JSONObject userLocation = Account.Helper.createUserLocation();
                        if(userLocation != null)
                        {
                            msgData.put("coordinates", userLocation);
                        }
                        NetworkRequests.NOT_CACHED.postJSON(CHAT_HISTORY_URL, null, null, msgData.toString().getBytes("UTF-8"), user.auth, new JSONParser<Overview[]>()
                        {
                            public @NotNull
                            Overview[] parse(@NotNull JSONObject json, int code)
                            {
                                // A response without an array throws rather than returning an
                                // empty history, which would have cleared the person's cache.
                                final JSONArray chatArray = json.optJSONArray("array");
                                if (chatArray == null)
                                {
                                    throw new NullPointerException();
                                }
                                final int chatArrayCount = chatArray.length();
                                final List<Chat.Overview> chats = new ArrayList<Chat.Overview>(chatArrayCount);
                                for (int i = 0 ; i < chatArrayCount ; ++i)
                                {
                                    final JSONObject chatObject = chatArray.optJSONObject(i);
                                    if (chatObject == null)
                                    {
                                        continue;
                                    }

                                    final String owner = chatObject.optString("user_id", null);
                                    assert user.id.equals(owner);

                                    final String from = chatObject.optString("from", null);
                                    final String to = chatObject.optString("to", null);
                                    final String msg = chatObject.optString("message", "");
                                    final boolean is_deleted = chatObject.optBoolean("is_deleted", false);
                                    final String datetimeString = chatObject.optString("created", null);

                                    // Entries with no created time, or marked deleted, are left
                                    // out of the history.
                                    if (datetimeString == null || datetimeString.length() == 0 || is_deleted)
                                    {
                                        continue;
                                    }

                                    // An unparseable time becomes 0, so get() sorts that message
                                    // first.
                                    final long time = parseTime(datetimeString);

                                    // Entries where the user is neither sender nor recipient are
                                    // dropped.
                                    if (user.id.equals(from))
                                    {
                                        chats.add(new ChatOverview(person, msg, time, true));
                                    }
                                    else if (user.id.equals(to))
                                    {
                                        chats.add(new ChatOverview(person, msg, time, false));
                                    }
                                }
                                return (Chat.Overview[]) chats.toArray(new Chat.Overview[chats.size()]);
                            }
                        }, new Requests.EventCreator<Overview[]>()
                        {
                            @NotNull
                            public Events.Event success(int requestId, @NotNull Overview[] data)
                            {
                                // The requester is not answered from here; the ChatArrayEvent is
                                // written to the cache by its handler.
                                return new ChatArrayEvent(person, data);
                            }
                            public @NotNull
                            Events.Event failure(int requestId)
                            {
                                return NoUpdateEvent.FAILED_LISTING;
                            }
                        }, 0, true);
                    }
                    catch(Exception e)
                    {
                        // Covers failures while building the request, such as JSON or encoding
                        // errors.
                        Events.DATA.post(NoUpdateEvent.FAILED_LISTING);
                    }
                }
            }
            else
            {
                Events.DATA.post(NoUpdateEvent.OFFLINE);
            }
        }

        @SuppressLint("CommitPrefEdits")
        public void onEventAsync(final @NotNull ChatArrayEvent event)
        {
            mLock.lock();
            try
            {
                // Only this person's entry is cleared; history cached for any other person is
                // kept.
                mPrefs.edit().remove(event.person.getUserId()).commit();
                final SharedPreferences.Editor editor = mPrefs.edit();
                final Set<String> stringSet = new LinkedHashSet<String>(event.data.length); // LinkedHashSet keeps insertion order
                final Chat.Overview[] data = event.data;
                for(Chat.Overview chat : data)
                {
                    final Bundle bundle = chat.toBundle();
                    final Parcel p = Parcel.obtain();
                    p.writeBundle(bundle);
                    final String value = B64.URL_SAFE.encode(p.marshall());
                    p.recycle();
                    stringSet.add(value);
                }
                // An empty data array stores an empty set, so get() then returns no messages.
                editor.putStringSet(event.person.getUserId(), stringSet);
                editor.commit();
            }
            finally
            {
                mLock.unlock();
            }

            Events.DATA.post(new ChatEvent(event.person));
        }

        /**
         * The shared Account.DATE_FORMAT is locked around each parse so callers on different
         * threads do not use it at once; unparseable text gives 0.
         */
        private static long parseTime(@NotNull String date)
        {
            try
            {
                synchronized (Account.DATE_FORMAT) {
                    return Account.DATE_FORMAT.parse(date).getTime();
                }
            }
            catch (ParseException e)
            {
                return 0;
            }
        }

        /**
         * Holds one message in final fields and serves both fetched and cached history; item
         * fields unrelated to chat return fixed empty values.
         */
        private static class ChatOverview implements Overview
        {
            private final Person.Overview mPerson;
            private final String mText;
            private final long mTime;
            private final boolean mFromSelf;

            public ChatOverview(@NotNull Person.Overview person, @NotNull String text, long time, boolean fromSelf)
            {
                mPerson = person;
                mText = text;
                mTime = time;
                mFromSelf = fromSelf;
            }

            @Override
            public @NotNull
            String getType()
            {
                return "chat";
            }

            public @NotNull
            String getName()
            {
                return mPerson.getName();
            }

            /**
             * Built from the parent id and the time. For source s, user 42 and time 1000 it gives
             * s:/account_entries_chat/42//detail/1000, so two messages with the same person and
             * time share an id.
             */
            public @NotNull
            String getFullId()
            {
                return getParentId() + "/detail/" + mTime;
            }

            public @NotNull
            String getSource()
            {
                return App.get().getSource();
            }

            public String getParentId()
            {
                return getSource() + ":/account_entries_chat/" + mPerson.getUserId() + "/";
            }

            public String getImageUrl()
            {
                return mPerson.getImageUrl();
            }

            public boolean canDisplayAsMenu()
            {
                return false;
            }

            public boolean isAvailableOffline()
            {
                return false;
            }

            public int getRatingCount()
            {
                return 0;
            }

            public int getRating()
            {
                return 0;
            }

            public @NotNull
            Item.LabelRating[] getLabelRatings()
            {
                return new Item.LabelRating[] {};
            }

            public boolean hasDeals()
            {
                return false;
            }

            public String getLocationName()
            {
                return null;
            }

            public long getStartTime()
            {
                return 0;
            }

            public long getEndTime()
            {
                return 0;
            }

            public int getStickerImageResourceId()
            {
                return 0;
            }

            public float getLatitude()
            {
                return mPerson.getLatitude();
            }

            public float getLongitude()
            {
                return mPerson.getLongitude();
            }

            public String getText()
            {
                return mText;
            }

            public long getTime()
            {
                return mTime;
            }

            public boolean isFromSelf()
            {
                return mFromSelf;
            }

            /**
             * Refreshing one message refreshes the whole conversation: it posts UpdateEvent, which
             * Data.onEvent turns into a sync. Without a logged-in user nothing happens.
             */
            public void update()
            {
                final Account.User user = Account.Connection.MANAGER.getUser();
                if(user != null)
                {
                    Events.DATA.post(new Chat.UpdateEvent(user, mPerson));
                }
            }

            /**
             * CLASSNAME records the concrete class and PERSON nests the person's own bundle;
             * fromBundle reads these keys back.
             */
            public @NotNull
            Bundle toBundle()
            {
                final Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", ChatOverview.class.getName());
                bundle.putString("TEXT", mText);
                bundle.putLong("TIME", mTime);
                bundle.putBoolean("FROM_SELF", mFromSelf);
                bundle.putBundle("PERSON", mPerson.toBundle());
                return bundle;
            }

            /**
             * TIME defaults to -1 and FROM_SELF to false when absent. The asserts check for
             * missing values only when assertions are enabled.
             */
            public static @NotNull
            ChatOverview fromBundle(@NotNull Bundle bundle)
            {
                final Bundle pBundle = bundle.getBundle("PERSON");
                assert pBundle !=  null;
                final Person.Overview person = (Person.Overview) Bundleable.Extractor.fromBundle(pBundle);
                final String text = bundle.getString("TEXT");
                assert text !=  null;
                final long time = bundle.getLong("TIME", -1);
                assert time != -1;
                final boolean fromSelf = bundle.getBoolean("FROM_SELF", false);
                return new ChatOverview(person, text, time, fromSelf);
            }
        }
    }
}

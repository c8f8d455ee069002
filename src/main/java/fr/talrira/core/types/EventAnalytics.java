/*
 * Queues analytics actions in SharedPreferences and uploads them in bulk. add() stores each action
 * as one comma-separated string under its own key and counts it. A Handler-driven runnable ticks
 * every minute and calls sync() when the last upload is over three minutes old or more than 20
 * actions are pending. sync() reads the stored strings back into actions under the lock and passes
 * them to commit(), which posts a single JSON array with Basic authentication. A successful post
 * deletes the uploaded keys and records LAST_UPDATE, which the next tick checks.
 */
package fr.talrira.core.types;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public interface EventAnalytics
{
    /**
     * An Account.Action plus free key/value pairs, which add() stores after the five fixed fields
     * and commit() sends as extra JSON keys.
     */
    static class AnalyticAction extends Account.Action
    {
        private final Map<String, String> extraData = new HashMap<String, String>();

        public AnalyticAction(@NotNull String eventType, @NotNull String action, @NotNull String objectType, @NotNull String objectId, long date)
        {
            super(eventType, action, objectType, objectId, date);
        }

        public Map<String, String> getExtraData()
        {
            return extraData;
        }
    }

    static enum Instance
    {
        MANAGER;

        /**
         * Parses the date field that add() stored; the fifth comma-separated field must match this
         * form, or sync skips the entry.
         */
        static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ");
        private final String SOURCE = App.get().getSource();
        private final String SERVER = App.API.getServer();
        private final String COMMIT_URL = SERVER + "/myaccount/bulks/events";

        /**
         * Null after stopLooper until startLooper creates a new one; add() checks it before
         * posting.
         */
        private Handler mHandler;
        private Lock mLock = new ReentrantLock();
        /**
         * Actions added since the last successful upload; a count above 20 forces an upload.
         */
        private int addCpt = 0;
        private SharedPreferences mPrefs;

        private final Runnable mRunnable = new Runnable()
        {
            // Reschedules itself in finally, even when sync throws, so the next tick runs 60
            // seconds after this one finishes.
            public void run()
            {
                try
                {
                    // With LAST_UPDATE at 0 (never uploaded), every tick syncs. After an upload at
                    // time T, ticks sync again from T plus 3 minutes onward.
                    long lastUpdateDate = mPrefs.getLong("LAST_UPDATE", 0);
                    // Sync when the last upload is older than 3 minutes or too many events are pending
                    if(lastUpdateDate + 3 * 60 * 1000 < new Date().getTime()
                            || Instance.this.addCpt > 20
                            )
                    {
                        Instance.this.sync();
                    }
                }
                finally
                {
                    mHandler.postDelayed(mRunnable, 60 * 1000);
                }
            }
        };

        /**
         * new Handler() binds to the constructing thread's Looper, so the ticks run on that
         * thread.
         */
        Instance()
        {
            this.mPrefs = App.get().getSharedPreferences("events_analytics", 0);
            this.mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 60 * 1000);
        }

        /**
         * Restarts ticking only after stopLooper has run, so a running loop is never scheduled
         * twice.
         */
        public void startLooper()
        {
            if(mHandler == null)
            {
                this.mHandler = new Handler();
                mHandler.postDelayed(mRunnable, 60 * 1000);
            }
        }
        /**
         * Expects a running loop: mHandler must not be null here.
         */
        public void stopLooper()
        {
            mHandler.removeCallbacks(mRunnable);
            this.mHandler = null;
        }

        /**
         * Stores eventType,action,objectType,objectId,date, followed by ,key;value for each extra.
         * sync splits on those separators, so no field may contain a comma, and no extra key or
         * value may contain a semicolon. A random part joins the date in the key, so actions with
         * the same date do not overwrite each other.
         */
        public void add(AnalyticAction analyticAction)
        {
            final StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(analyticAction.eventType).append(",")
                    .append(analyticAction.action).append(",")
                    .append(analyticAction.objectType).append(",")
                    .append(analyticAction.objectId).append(",")
                    .append(analyticAction.date);

            for(Map.Entry<String, String> extraDatum : analyticAction.getExtraData().entrySet())
            {
                stringBuilder.append(",")
                        .append(extraDatum.getKey()).append(";")
                        .append(extraDatum.getValue());
            }

            mLock.lock();
            try
            {
                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // following sync already sees the entry.
                mPrefs.edit().putString(analyticAction.date + Math.random(), stringBuilder.toString()).apply();
                ++addCpt;
            }
            finally
            {
                mLock.unlock();
            }

            // More than 20 pending actions runs the check now instead of at the next tick, and the
            // same count forces the sync inside it. While the loop is stopped, startLooper's first
            // tick does it.
            if(addCpt > 20 && mHandler != null)
            {
                mHandler.removeCallbacks(mRunnable);
                mHandler.post(mRunnable);
            }
        }

        /**
         * Does nothing when offline. Only String values are read, which skips the LAST_UPDATE long
         * stored in the same file. Each key is recorded before its value is parsed, so an empty or
         * malformed entry is removed along with the others after a successful upload. If no entry
         * parses, commit is not called and those keys stay.
         */
        private void sync()
        {
            if(ConnectivityReceiver.Connectivity.MANAGER.isConnected())
            {
                final List<AnalyticAction> analyticActions = new ArrayList<AnalyticAction>();
                final List<String> keys = new ArrayList<String>();
                mLock.lock();
                try
                {
                    final Map<String, ?> analyticsMap = mPrefs.getAll();
                    if(analyticsMap != null)
                    {
                        for(Map.Entry<String, ?> analyticEntry : analyticsMap.entrySet())
                        {
                            try
                            {
                                Object dataObject = analyticEntry.getValue();
                                if (dataObject instanceof String)
                                {
                                    keys.add(analyticEntry.getKey());
                                    String data = (String) dataObject;
                                    if (data.length() > 0)
                                    {
                                        final String[] analyticStrings = data.split(",");

                                        if (analyticStrings.length < 5)
                                        {
                                            throw new RuntimeException("Invalid number of elements");
                                        }

                                        // Fewer than five fields, an unparseable date, or an extra
                                        // without a semicolon throws here and drops only this
                                        // entry.
                                        AnalyticAction analyticAction = new AnalyticAction(analyticStrings[0], analyticStrings[1], analyticStrings[2], analyticStrings[3], DATE_FORMAT.parse(analyticStrings[4]).getTime());

                                        if(analyticStrings.length > 5)
                                        {
                                            for(int i = 5 ; i < analyticStrings.length ; ++i)
                                            {
                                                final String[] extraData = analyticStrings[i].split(";");
                                                analyticAction.getExtraData().put(extraData[0], extraData[1]);
                                            }
                                        }

                                        analyticActions.add(analyticAction);
                                    }
                                }
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                finally
                {
                    mLock.unlock();
                }
                if(analyticActions.size() > 0)
                {
                    commit(analyticActions, keys);
                }
            }
        }

        /**
         * Sends all actions in one JSON array, one object per action, holding the destination, the
         * user id when logged in, uuid, device id, the five fields and the extras. Extras are
         * written last, so an extra named like a fixed field replaces it. One last object, with
         * the coordinates or empty, is appended: with two actions, they sit at 0 and 1 and the
         * coordinates at 2. Errors are rethrown unchecked.
         */
        public <T extends AnalyticAction> void commit(final @NotNull List<T> actions, final @NotNull List<String> keys)
        {
            final Account.User user = Account.Connection.MANAGER.getUser();
            try
            {
                final JSONArray msgData = new JSONArray();
                int i = 0;
                for(T action : actions)
                {
                    final JSONObject actionJSONObject = new JSONObject();
                    actionJSONObject.put("destination_id", App.API.DESTINATION_ID.get(SOURCE));
                    if(user != null)
                    {
                        actionJSONObject.put("user_id", user.id);
                    }
                    actionJSONObject.put("uuid", action.uuid);
                    actionJSONObject.put("mobile_uid", App.get().getUuid());
                    actionJSONObject.put("event_type", action.eventType);
                    actionJSONObject.put("action", action.action);
                    actionJSONObject.put("object_type", action.objectType);
                    actionJSONObject.put("object_id", action.objectId);
                    actionJSONObject.put("date", action.date);
                    for(Map.Entry<String, String> dateEntry : action.getExtraData().entrySet())
                    {
                        actionJSONObject.put(dateEntry.getKey(), dateEntry.getValue());
                    }
                    msgData.put(i++, actionJSONObject);
                }

                final JSONObject coordinates = new JSONObject();
                final JSONObject userLocation = Account.Helper.createUserLocation();
                if(userLocation != null)
                {
                    coordinates.put("coordinates", userLocation);
                }
                msgData.put(coordinates);

                // Authenticates with the source's configured login and password, Base64-encoded as
                // login:password, rather than with the user's auth.
                final String login = App.API.LOGIN.get(SOURCE);
                final String password = App.API.PASSWORD.get(SOURCE);

                final Map<String, String> extraHeaders = new HashMap<String, String>(1);
                String encodedString = B64.NORMAL.encode(login + ":" + password);
                String authorization = "Basic " + encodedString;
                extraHeaders.put("Authorization", authorization);

                NetworkRequests.NOT_CACHED.postJSON(COMMIT_URL, null, null, msgData.toString().getBytes("UTF-8"), extraHeaders, new JSONParser<String[]>()
                {
                    // Collects the uuids of results that carry both a non-empty code and a
                    // non-empty uuid; a missing array yields an empty list.
                    public @NotNull
                    String[] parse(@NotNull JSONObject json, int code)
                    {
                        Log.i("Analytics", "code=" + code + " " + json);

                        final JSONArray resultArray = json.optJSONArray("array");
                        final List<String> list = new ArrayList<String>(actions.size());
                        if(resultArray != null)
                        {
                            for(int i = 0, length = resultArray.length(); i < length; ++i)
                            {
                                final JSONObject result = resultArray.optJSONObject(i);
                                if (result != null)
                                {
                                    final String resultCode = result.optString("code", null);
                                    if(resultCode != null && resultCode.length() > 0)
                                    {
                                        final String uuid = result.optString("uuid", null);
                                        if(uuid != null && uuid.length() > 0)
                                        {
                                            list.add(uuid);
                                        }
                                    }
                                }
                            }
                        }

                        return list.toArray(new String[list.size()]);
                    }
                }, new Requests.EventCreator<String[]>()
                {
                    // Success removes the stored entries that were read for this upload, records
                    // LAST_UPDATE and resets the counter. On failure nothing is removed, and since
                    // LAST_UPDATE is unchanged the next tick retries.
                    @NotNull
                    public DummyEvent success(int requestId, @NotNull String[] ret)
                    {
                        Log.i("Analytics", "success");
                        Instance.this.addCpt = 0;
                        try
                        {
                            mLock.lock();
                            final SharedPreferences.Editor editor = mPrefs.edit();
                            for(String key : keys)
                            {
                                editor.remove(key);
                            }
                            editor.putLong("LAST_UPDATE", new Date().getTime()).apply();
                        }
                        finally
                        {
                            mLock.unlock();
                        }
                        return new DummyEvent();
                    }
                    public @NotNull
                    DummyEvent failure(int requestId)
                    {
                        Log.e("Analytics", "fail");
                        return new DummyEvent();
                    }
                }, 0, false);
            }
            catch(Exception e)
            {
                throw new RuntimeException(e);
            }

        }

    }

    /**
     * Empty event returned by both of commit's handlers; it carries no data.
     */
    public static class DummyEvent implements Events.Event
    {

    }
}

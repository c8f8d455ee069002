/*
 * Runs as a started Android service that periodically scans for Bluetooth beacons and posts
 * notifications when the device comes near or moves away from known beacons. Each start re-arms an
 * alarm to run again about five minutes later, checks that Bluetooth and login string resources
 * exist, and loads the beacon catalogue from preferences or downloads it over HTTP with basic
 * authentication. Ranging results arrive through BeaconCons, which posts a BeaconEvent on the
 * BEACON bus; onEventMainThread matches them against mBeacons, fires ENTER and LEAVE actions
 * through trigger, and saves the map. mBeacons, keyed by uuid, and the lastRun stamps inside it
 * are shared by all these paths and persisted through Java serialization in the "BEACONS"
 * preference.
 */
package fr.talrira;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.util.Pair;
import android.util.Base64;
import android.util.Log;

import fr.talrira.core.App;
import fr.talrira.core.B64;
import fr.talrira.core.Events;
import fr.talrira.core.NotNull;
import fr.talrira.core.Nullable;
import fr.talrira.core.Requests;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RangedBeacon;
import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconService extends Service {

    /**
     * Twelve hours in milliseconds (43,200,000, which fits in an int); an action that has run is
     * not fired again until this long has passed.
     */
    private static final int LAST_RUN_TIMEOUT = 12*3600*1000;
    private SharedPreferences mPrefs;
    /**
     * Catalogue of known beacons grouped by uuid string; each beacon also carries its last-seen
     * time and its actions' last-run times, so the whole map is what save() writes.
     */
    private Map<String, Set<OrangeBeacon>> mBeacons;
    private BeaconManager mBeaconManager;
    private BeaconCons mBeaconCons;

    public BeaconService() {}

    @Nullable
    @Override
    public IBinder onBind(@NotNull Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // "BEACONS" holds the serialized catalogue and "LAST_MAJ" the time of the last successful
        // download.
        mPrefs = getSharedPreferences("BEACONS", Context.MODE_PRIVATE);
        // Starts empty rather than null, so onStartCommand's restore branch and
        // onEventMainThread's lookups can run before any data arrives.
        mBeacons = new HashMap<>();
        mBeaconManager = BeaconManager.getInstanceForApplication(App.get());
        mBeaconCons = new BeaconCons(mBeaconManager);
        // Two layouts are registered so that ranging reports frames matching either one; both put
        // identifiers at the same offsets, which is why id1, id2 and id3 map to uuid, major and
        // minor later.
        mBeaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        mBeaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        // Registration makes onEventMainThread receive the BeaconEvent objects that BeaconCons
        // posts on the BEACON bus.
        Events.MAIN.register(this);
        Events.DATA.register(this);
        Events.BEACON.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reschedules this service to run again in about 5 minutes
        final PendingIntent pendingIntent = PendingIntent.getService(this, 2, new Intent(this, BeaconService.class), 0);
        // The same service intent with request code 2 is used both here and for cancel, so
        // cancel-then-set keeps at most one pending alarm.
        final AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        assert mgr != null;
        final long t = System.currentTimeMillis();
        mgr.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 and later the alarm may fire anywhere in a 150-second window starting five
            // minutes from now; older versions set an exact time.
            mgr.setWindow(AlarmManager.RTC, t+5*60*1000, 150*1000, pendingIntent);
        } else {
            mgr.set(AlarmManager.RTC, t+5*60*1000, pendingIntent);
        }


        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final boolean bluetooth_available = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
        // getIdentifier returns 0 when the resource is absent, which is how a build without
        // credentials is detected.
        final int idLogin = getResources().getIdentifier("orange_beacon_login", "string", getPackageName());
        final int idPwd = getResources().getIdentifier("orange_beacon_pwd", "string", getPackageName());
        if(idLogin == 0 || idPwd == 0 || !bluetooth_available) {
            Log.w("BeaconService", "Login are empty or bluetooth not available : bluetooth_available="+bluetooth_available);
            // Cancelling the just-armed alarm before stopSelf ends the periodic cycle until
            // something starts the service again.
            mgr.cancel(pendingIntent);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        final String b64 = mPrefs.getString("BEACONS", null);
        // The stored catalogue is only read when nothing is in memory, so a running service keeps
        // its live lastRun and time values.
        if(b64!=null && (mBeacons == null || mBeacons.isEmpty())) {
            try {
                mBeacons = (HashMap) new ObjectInputStream(new ByteArrayInputStream(Base64.decode(b64, Base64.DEFAULT))).readObject();
                for(Map.Entry<String, Set<OrangeBeacon>> e: mBeacons.entrySet()) {
                    for(OrangeBeacon i: e.getValue()) {
                        // Resetting last-seen times to 0 keeps restored beacons out of the LEAVE
                        // window (1.5 to 15 minutes since last seen) until they are actually seen
                        // again.
                        i.setTime(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A download happens when the catalogue is still empty or the last successful download is
        // older than six hours.
        if(mBeacons==null || mBeacons.isEmpty() || mPrefs.getLong("LAST_MAJ", Long.MAX_VALUE) + 6 * 3600 * 1000 < new Date().getTime()) {
            final String login = getString(idLogin);
            final String pwd = getString(idPwd);

            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Basic "+ B64.NORMAL.encode(login+":"+pwd));
            NetworkRequests.NOT_CACHED.getJSON(
                    "https://api.beacon.orange.fr/v1/ibeacons",
                    null,
                    null,
                    headers,
                    new JSONParser<Map<String, Set<OrangeBeacon>>>() {
                        @NotNull
                        @Override
                        public Map<String, Set<OrangeBeacon>> parse(@NotNull JSONObject result, int code) {
                            // Builds a fresh map from the response's "array"; a missing array
                            // yields an empty map rather than an error.
                            Map<String, Set<OrangeBeacon>> res = new HashMap<>();
                            final JSONArray array = result.optJSONArray("array");
                            if(array == null) return res;

                            for(int i=0;i<array.length();i++) {
                                final JSONObject j = array.optJSONObject(i);
                                if(j == null) continue;
                                final String id = j.optString("id");
                                final String uuid = j.optString("uuid");
                                final String major = j.optString("major");
                                final String minor = j.optString("minor");
                                if(id == null || uuid == null || major == null || minor == null) continue;
                                // Every entry that is an object becomes a beacon, even one lacking
                                // fields, because optString returns an empty string rather than
                                // null for missing keys.
                                final OrangeBeacon k = new OrangeBeacon(id, uuid, major, minor);

                                final JSONArray actions = j.optJSONArray("actions");
                                if(actions!=null) {
                                    for (int a = 0; a < actions.length(); a++) {
                                        final JSONObject ja = actions.optJSONObject(a);
                                        if(ja==null) continue;
                                        final String prox = ja.optString("proximity");
                                        final String direction = ja.optString("direction");
                                        final String title= ja.optString("title");
                                        final String action = ja.optString("action");
                                        final String _wstart = ja.optString("weekly_start");
                                        final String _wend = ja.optString("weekly_end");
                                        Integer wstart = null, wend = null;
                                        // An absent or non-numeric weekly field makes parseInt
                                        // throw, leaving that bound null; with either bound null,
                                        // isPlanned is false and the action has no weekly
                                        // restriction.
                                        try {
                                            if(_wstart!=null) wstart = Integer.parseInt(_wstart);
                                            if(_wend!=null) wend = Integer.parseInt(_wend);
                                        } catch (NumberFormatException ignored) {}
                                        // Actions equal in proximity, direction, title and action
                                        // are merged by the HashSet, keeping the first one added.
                                        k.addAction(new OrangeBeaconAction(prox, direction, title, action, wstart, wend));
                                    }
                                }

                                // Beacons are grouped per uuid; beacons sharing a uuid but with
                                // different major or minor go into the same set.
                                if(!res.containsKey(k.getUuid())) {
                                    res.put(k.getUuid(), new HashSet<OrangeBeacon>());
                                }
                                res.get(k.getUuid()).add(k);
                            }
                            return res;
                        }
                    },
                    new Requests.EventCreator<Map<String, Set<OrangeBeacon>>>() {
                        @Override
                        public <D extends Map<String, Set<OrangeBeacon>>> Events.Event success(int code, @NotNull D entity) {
                            // The downloaded map replaces the catalogue whole, so lastRun stamps
                            // from the previous map are dropped.
                            mBeacons = entity;
                            // After a successful refresh in a debuggable build, this fixed uuid
                            // always has an entry with one enter and one leave action.
                            if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                                    && !mBeacons.containsKey("b9407f30-f5f8-466e-aff9-25556b57fe6d")) {
                                final OrangeBeacon test = new OrangeBeacon("1234", "b9407f30-f5f8-466e-aff9-25556b57fe6d", "4321", "1234");
                                test.addAction(new OrangeBeaconAction("FAR", "ENTER", "Mon message", "saintdenisplaine://allsheets/detail/900767", null, null));
                                test.addAction(new OrangeBeaconAction("FAR", "LEAVE", "Vous avez quitt\u00e9", "saintdenisplaine://allsheets/detail/900767", null, null));
                                mBeacons.put("b9407f30-f5f8-466e-aff9-25556b57fe6d", new HashSet<>(Collections.singletonList(test)));
                            }
                            // Persisting the new map and stamping LAST_MAJ stops the next start
                            // from downloading again for six hours.
                            save();
                            mPrefs.edit().putLong("LAST_MAJ", new Date().getTime()).apply();
                            return new DummyEvent();
                        }

                        @Override
                        public Events.Event failure(int code) {
                            return new DummyEvent();
                        }
                    },
                    0
            );
        }
        // Binding starts the scanning connection; BeaconCons.onBeaconServiceConnect then
        // configures and starts ranging.
        mBeaconManager.bind(mBeaconCons);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Serializes mBeacons with Java serialization and stores it Base64-encoded under "BEACONS",
     * the same form onStartCommand decodes.
     */
    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bytes);
            oos.writeObject(mBeacons);
            oos.close();
            mPrefs.edit().putString("BEACONS", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // An empty map is not saved, so a failed or empty download does not overwrite a previously
        // stored catalogue.
        if(mBeacons != null && !mBeacons.isEmpty())
            save();
        // Unbinding and unregistering from all three buses mirror onCreate and onStartCommand, so
        // no more events reach this instance.
        mBeaconManager.unbind(mBeaconCons);
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        Events.BEACON.unregister(this);
        super.onDestroy();
    }

    /**
     * Posts a notification that opens MainActivity with the action string as its data URI and a
     * NOTIFICATION extra; the tag is the beacon uuid and the id is always 3, so a newer
     * notification for the same uuid replaces the older one.
     */
    private void trigger(@NotNull OrangeBeaconAction notif, String id) {
        final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
        assert mNotificationManager != null;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setStyle(new NotificationCompat.InboxStyle().setSummaryText(notif.getTitle()));
        mBuilder.setContentTitle(getString(getResources().getIdentifier("app_name", "string", getPackageName())));
        mBuilder.setContentText(notif.getTitle());
        mBuilder.setSmallIcon(R.drawable.ic_notification_deals);
        mBuilder.setAutoCancel(true).setOnlyAlertOnce(true);
        mBuilder.setColor(0xFFE79C18);
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("NOTIFICATION", true);
        resultIntent.setData(Uri.parse(notif.getAction()));
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_CANCEL_CURRENT replaces any existing pending intent that matches this one, so the
        // notification carries the extras just set.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 2, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(id, 3, mBuilder.build());
    }

    private void dismiss(@NotNull OrangeBeacon notif) {
        final NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
        assert mNotificationManager != null;
        // Uses the same uuid tag and id 3 as trigger, so it removes the notification that trigger
        // posted for that uuid.
        mNotificationManager.cancel(notif.getUuid(), 3);
    }

    private static class DummyEvent implements Events.Event {}

    /**
     * Handles each ranging result on the main thread: records which catalogue beacons are in
     * range, fires ENTER actions for them, then fires LEAVE actions for beacons recently lost, and
     * saves only if some action ran.
     */
    public void onEventMainThread(@NonNull BeaconEvent e) {
        boolean must_save = false;


        Map<String, Pair<OrangeBeacon, Beacon>> present_beacon = new HashMap<>();

        shouldTriggerAction(new OrangeBeaconAction("FAR", "ENTER", "title", "", 421200, 424740));

        for(Beacon i: e.beacons) {
            // Frames that report this service uuid are skipped and never matched against the
            // catalogue.
            if(i.getServiceUuid()==0xFEAA)
                continue;

            String uuid = i.getId1().toString(), major = i.getId2().toString(), minor = i.getId3().toString();
            // A match needs uuid, major and minor to be equal as strings; the matched beacon's
            // last-seen time is refreshed here.
            if(mBeacons.containsKey(uuid)) {
                for(OrangeBeacon j: mBeacons.get(uuid)) {
                    if (j.getMajor().equals(major) && j.getMinor().equals(minor)) {
                        // Keyed by uuid, so if several catalogue beacons with one uuid are in
                        // range in the same result, only the last one matched keeps its entry and
                        // has its ENTER actions considered.
                        present_beacon.put(uuid, new Pair<>(j, i));
                        j.setTime(new Date().getTime());
                    }
                }
            }
        }


        // Trigger all "enter" for the present actions
        long now = new Date().getTime();
        for(Map.Entry<String, Pair<OrangeBeacon, Beacon>> i: present_beacon.entrySet()) {
            for(OrangeBeaconAction a: i.getValue().first.getActions()) {
                if("ENTER".equals(a.getDirection())) {
                    // Example: an action last run at time 0 passes the cooldown at once; after
                    // running at time T it is skipped until now exceeds T + 43,200,000.
                    if (a.getLastRun() + LAST_RUN_TIMEOUT < now && shouldTriggerAction(a)) {
                        a.setLastRun(now);
                        trigger(a, i.getKey());
                        must_save = true;
                    }
                }
            }
        }

        // Trigger all "exit" for the absent actions
        for(Map.Entry<String, Set<OrangeBeacon>> i: mBeacons.entrySet()) {
            for(OrangeBeacon j : i.getValue()) {
                // A beacon counts as just left when it was last seen between 1.5 and 15 minutes
                // ago; beacons never seen since a restore have time 0 and fall outside this
                // window.
                if(j.getTime()+1.5*60*1000 < now & j.getTime()+15*60*1000 > now) {
                    for (OrangeBeaconAction a : j.getActions()) {
                        if ("LEAVE".equals(a.getDirection()) && a.getLastRun() + LAST_RUN_TIMEOUT < now && shouldTriggerAction(a)) {
                            a.setLastRun(now);
                            // The notification tag is the uuid, the same tag ENTER uses, so a
                            // LEAVE notification replaces the ENTER one for that uuid.
                            trigger(a, j.getUuid());
                            must_save = true;
                        }
                    }
                }
            }
        }

        if(must_save)
            save();
    }


    /**
     * Unplanned actions always pass; planned ones pass only when today's weekday index lies
     * between the day indices derived from the weekly bounds.
     */
    private static boolean shouldTriggerAction(OrangeBeaconAction action) {
        if(!action.isPlanned())
            return true;

        final Integer wst = action.getWeeklyStart(), wnd = action.getWeeklyEnd();

        final Calendar mod = Calendar.getInstance();
        // Day of week with Monday as 0
        int wt = mod.get(Calendar.DAY_OF_WEEK)-1;
        // Calendar gives Sunday=1 through Saturday=7; after subtracting 1, Sunday becomes 7, and
        // the decrement gives Monday=0 through Sunday=6. Example: Tuesday is 3, then 2, then 1.
        if(wt==0) wt=7;
        --wt;
        // The bounds are seconds from the start of the week; integer division turns them into day
        // indices, so 90,000 seconds gives day 1, Tuesday.
        int wtst = (int) Math.ceil(wst/86400), wtnd = (int) Math.ceil(wnd/86400);
        if(wt<wtst || wt>wtnd) {
            return false;
        }
        final int ht = mod.get(Calendar.HOUR_OF_DAY), tst = ((wst-wtst*86400)/60/60+2), tnd = ((wnd-wtnd*86400)/60/60+2), tstm = (((wst-wtst*86400)/60/60+2)/60), tndm = (((wnd-wtnd*86400)/60/60+2)/60);

        return true;
    }

    /**
     * A catalogue entry: identifiers from the download plus the mutable last-seen time. It has no
     * equals override, so sets of beacons compare by identity.
     */
    private static class OrangeBeacon implements Serializable {
        private final Set<OrangeBeaconAction> mOrangeBeaconActions = new HashSet<>();
        private final String id;
        private final String uuid;
        private final String major;
        private final String minor;
        /**
         * Milliseconds of the last ranging match; 0 after a restore or for a beacon not yet seen.
         */
        private long time;

        public OrangeBeacon(String id, String uuid, String major, String minor) {
            this.id = id;
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
        }

        /**
         * Null actions are ignored; equal actions are merged by the set.
         */
        public void addAction(OrangeBeaconAction action) {
            if(action != null)
                mOrangeBeaconActions.add(action);
        }

        public String getId() {
            return id;
        }

        public String getUuid() {
            return uuid;
        }

        public String getMajor() {
            return major;
        }

        public String getMinor() {
            return minor;
        }

        public Set<OrangeBeaconAction> getActions() {
            return mOrangeBeaconActions;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    /**
     * One notification rule of a beacon: direction ("ENTER" or "LEAVE" in this code), title shown
     * as the notification text, action used as the URI to open, optional weekly bounds and the
     * last run time.
     */
    private static class OrangeBeaconAction implements Serializable {

        private final String proximity;
        private final String direction;
        private final String title;
        private final String action;
        private final Integer mWeeklyStart, mWeeklyEnd;
        /**
         * Milliseconds of the last time this action fired; 0 means it has never fired, which
         * passes the cooldown check.
         */
        private long lastRun = 0;

        public OrangeBeaconAction(String proximity, String direction, String title, String action, Integer weekly_start, Integer weekly_end)
        {
            this.proximity = proximity;
            this.direction = direction;
            this.title = title;
            this.action = action;
            this.mWeeklyStart = weekly_start;
            this.mWeeklyEnd = weekly_end;
        }

        /**
         * Both weekly bounds must be present for the weekday restriction in shouldTriggerAction to
         * apply.
         */
        public boolean isPlanned() {
            return mWeeklyStart!=null && mWeeklyEnd!=null;
        }

        @Nullable
        public Integer getWeeklyStart() {
            return mWeeklyStart;
        }

        @Nullable
        public Integer getWeeklyEnd() {
            return mWeeklyEnd;
        }

        @Nullable
        public String getProximity() {
            return proximity;
        }

        @Nullable
        public String getDirection() {
            return direction;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getAction() {
            return action;
        }

        public long getLastRun() {
            return lastRun;
        }

        public void setLastRun(long lastRun) {
            this.lastRun = lastRun;
        }

        /**
         * Equality uses only proximity, direction, title and action, with nulls equal to nulls;
         * weekly bounds and lastRun are ignored, matching hashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OrangeBeaconAction that = (OrangeBeaconAction) o;

            return !(proximity != null ? !proximity.equals(that.proximity) : that.proximity != null) && !(direction != null ? !direction.equals(that.direction) : that.direction != null) &&
                    !(title != null ? !title.equals(that.title) : that.title != null) && !(action != null ? !action.equals(that.action) : that.action != null);

        }

        @Override
        public int hashCode() {
            // Combines the same four fields as equals, with 0 for null, so equal actions always
            // share a hash.
            int result = proximity != null ? proximity.hashCode() : 0;
            result = 31 * result + (direction != null ? direction.hashCode() : 0);
            result = 31 * result + (title != null ? title.hashCode() : 0);
            result = 31 * result + (action != null ? action.hashCode() : 0);
            return result;
        }
    }

    /**
     * Carries one ranging result from the range notifier to onEventMainThread through the BEACON
     * bus.
     */
    private static class BeaconEvent implements Events.Event {
        public final Collection<Beacon> beacons;
        public BeaconEvent(@NonNull Collection<Beacon> beacons) {
            this.beacons = beacons;
        }
    }

    /**
     * Bridges the beacon library to this app: it reports the application context from App.get()
     * and routes bind and unbind through it, then sets up ranging once connected.
     */
    private static class BeaconCons implements BeaconConsumer {
        /**
         * A region with all identifiers null matches every beacon, so ranging reports everything
         * the registered parsers decode.
         */
        private final Region mRegion = new Region("Region", null, null, null);
        private final BeaconManager mBeaconManager;

        public BeaconCons(BeaconManager mBeaconManager) {
            this.mBeaconManager = mBeaconManager;
        }

        @Override
        public void onBeaconServiceConnect() {
            // Below API 23 the library is told not to use the Android L scanning path.
            if (Build.VERSION.SDK_INT < 23) {
                BeaconManager.setAndroidLScanningDisabled(true);
            }
            // Scans for 1,100 ms with 400 ms pauses between scans; ranged samples expire after 20
            // seconds.
            mBeaconManager.setForegroundBetweenScanPeriod(2*200);
            mBeaconManager.setForegroundScanPeriod(2*550);
            RangedBeacon.setSampleExpirationMilliseconds(20*1000);
            // Each ranging cycle is posted as an event rather than handled here, so the work in
            // onEventMainThread runs on the main thread.
            mBeaconManager.setRangeNotifier(new RangeNotifier() {
                @Override
                public void didRangeBeaconsInRegion(@NonNull Collection<Beacon> collection, Region region) {
                    Events.BEACON.post(new BeaconEvent(collection));
                }
            });
            try {
                mBeaconManager.startRangingBeaconsInRegion(mRegion);
            } catch (RemoteException e) {
                // The remote failure is rethrown unchecked because this callback cannot declare
                // RemoteException.
                throw new RuntimeException(e);
            }
        }

        @Override
        public Context getApplicationContext() {
            return App.get();
        }

        @Override
        public void unbindService(ServiceConnection sConn) {
            App.get().unbindService(sConn);
        }

        @Override
        public boolean bindService(Intent intent, ServiceConnection sConn, int i) {
            return App.get().bindService(intent, sConn, i);
        }
    }
}

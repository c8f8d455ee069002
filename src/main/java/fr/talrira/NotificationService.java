/*
 * Runs as a self-rescheduling background service that fetches geolocated notifications from a JSON
 * endpoint and shows or cancels system notifications depending on how far the device is from each
 * one. Each start sets an alarm to restart the service and posts a fetch event. The parsed list
 * comes back as a NotificationsEvent, whose handler filters by date, fires entries without
 * coordinates at once and keeps geolocated ones in mNotifs. Later location events re-check those
 * kept entries. The shared mGps field records which location-listener mode is registered, so each
 * handler can switch modes or release the listener, and the service stops itself when nothing is
 * left to watch.
 */
package fr.talrira;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locales;
import fr.talrira.core.Locations;
import fr.talrira.core.NotNull;
import fr.talrira.core.Preferences;
import fr.talrira.core.Requests;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.json.requests.JSONParser;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;
import fr.talrira.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service
{
    /**
     * Chosen once in onCreate and read by the fetch handler to build the request URL.
     */
    private JSONServer mJSONServer;

    /**
     * Geolocated entries kept from the last fetch, re-checked on every location event; starts
     * empty so a location event before any fetch loops over nothing.
     */
    private Notif[] mNotifs = new Notif[0];
    /**
     * Listener mode currently registered: null means no location listener, true means
     * registerActive was used, false means register was used; onDestroy and both handlers read it
     * to undo the right registration.
     */
    private Boolean mGps = null;

    @Override
    public IBinder onBind(@NotNull Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // The TESTING preference wins when set; otherwise the app's own testing flag picks
        // pre-production over production.
        super.onCreate();

        App app = App.get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        boolean testing = preferences.getBoolean(Preferences.TESTING.key, app.isTesting());

        mJSONServer = testing ? JSONServer.PRE_PRODUCTION_SERVER : JSONServer.PRODUCTION_SERVER;

        Events.MAIN.register(this);
        Events.DATA.register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Request code 1 with an explicit intent for this service gives the same PendingIntent on
        // every start, so cancel below removes the alarm set by the previous start.
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, new Intent(this, NotificationService.class), 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        assert alarmManager != null;

        // The next run is due 30 minutes from now; on KitKat and later the system may deliver it
        // anywhere within a further 15-minute window, e.g. between 30 and 45 minutes.
        long time = System.currentTimeMillis();
        alarmManager.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            alarmManager.setWindow(AlarmManager.RTC, time + 30 * 60 * 1000, 15 * 60 * 1000, pendingIntent);
        }
        else
        {
            alarmManager.set(AlarmManager.RTC, time + 30 * 60 * 1000, pendingIntent);
        }

        // Starts the fetch; the result reaches this service later as a NotificationsEvent or
        // FailureEvent, so this method returns before any notification is shown.
        Events.MAIN.post(FetchNotificationRequestEvent.INSTANCE);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        Events.GEOLOCATION.unregister(this);

        // Only the mode recorded in mGps is released; if no fetch ever completed, mGps is null and
        // no location listener is touched.
        if (mGps != null)
        {
            if (mGps)
            {
                Locations.LISTENER.unregisterActive();
            }
            else
            {
                Locations.LISTENER.unregister();
            }
        }

        super.onDestroy();
    }

    public void onEventBackgroundThread(@NotNull FetchNotificationRequestEvent event)
    {
        // Fetch time, captured once so the date filter, the location freshness check and the
        // six-hour check all compare against the same instant.
        final long t = System.currentTimeMillis();
        NetworkRequests.NOT_CACHED.postJSON(mJSONServer.getUrl(), null, null, null, null, new JSONParser<List<Notif>>()
                {
                    @Override
                    @NotNull
                    public List<Notif> parse(@NotNull JSONObject json, int code)
                    {
                        JSONArray array = json.optJSONArray("notifications");
                        assert array != null;

                        int i;
                        int length = array.length();
                        List<Notif> list;

                        // An empty array returns an immutable list; the event handler then clears
                        // mNotifs and calls stopSelf.
                        if (length == 0)
                        {
                            list = Collections.emptyList();
                        }
                        else
                        {
                            list = new ArrayList<Notif>(length);

                            for (i = 0; i < length; i++)
                            {
                                JSONObject jsonObject = array.optJSONObject(i);
                                if (jsonObject != null)
                                {
                                    String id = jsonObject.optString("id", null);
                                    String name = jsonObject.optString("name", null);

                                    // A missing coordinate becomes NaN, which the event handler
                                    // treats as "show regardless of location".
                                    float lat = (float) jsonObject.optDouble("lat", Double.NaN);
                                    float lng = (float) jsonObject.optDouble("lng", Double.NaN);

                                    String start = jsonObject.optString("start_date", null);
                                    String end = jsonObject.optString("end_date", null);

                                    int trigger = jsonObject.optInt("radius_trigger", -1);
                                    int forget = jsonObject.optInt("radius_forget", -1);

                                    String source = jsonObject.optString("zone", null);

                                    // Entries need a non-empty id and name and both radii present;
                                    // a missing radius becomes -1 and drops the entry, while 0 is
                                    // accepted.
                                    if ((id != null) && (id.length() > 0) && (name != null) && (name.length() > 0) && (trigger > -1) && (forget > -1))
                                    {
                                        long s = Dates.longValue(start);
                                        long e = Dates.longValue(end);

                                        // An entry is live when the fetch time lies between start
                                        // and end, with each bound also counting if it falls on
                                        // the same day as the fetch, e.g. an end earlier today
                                        // still passes.
                                        if (((s <= t) || Dates.isSameDay(t, s)) && ((e >= t) || Dates.isSameDay(t, e)))
                                        {
                                            list.add(new Notif(fullId(NotificationService.this, id, source), name, lat, lng, trigger, forget));
                                        }
                                    }

                                }
                            }
                        }

                        return list;
                    }
                }, new Requests.EventCreator<List<Notif>>()
                {
                    @NotNull
                    @Override
                    public <D extends List<Notif>> Events.Event success(int id, @NotNull D notifs)
                    {
                        // Pairs the parsed list with the fetch time so the main-thread handler
                        // works from the same instant.
                        return new NotificationsEvent(t, notifs);
                    }

                    @NotNull
                    @Override
                    public Events.Event failure(int id)
                    {
                        return FailureEvent.INSTANCE;
                    }
                }, 0, false);
    }

    @NotNull
    static String fullId(@NotNull Context context, @NotNull String idArg, String sourceArg)
    {
        // Produces "source:/path". Examples: "shop:/" becomes "shop:/home", "shop:x" becomes
        // "shop:/home", "shop:/deals" is returned unchanged, "deals" with zone "mall" becomes
        // "mall:/deals", "/" with no zone becomes the default source plus ":/home".
        String id = idArg;

        int c = id.indexOf(':');

        if (c != -1) // source présente
        {
            int s = id.indexOf('/');
            // A slash after the colon means the id already carries a source and a path, so only a
            // bare trailing slash is expanded to the home path.
            if (s > c)
            {
                if (id.length() == s + 1)
                {
                    id = id.substring(0, s) + "/home";
                }
                return id;
            }
            // A colon with no slash at all keeps only the source and points it at the home path.
            if (s == -1)
            {
                id = id.substring(0, c) + ":/home";
                return id;
            }
        }

        // Also reached when a slash comes before the colon, e.g. "a/b:c", which then goes through
        // the local or absolute branches below.
        if (id.length() == 0) // zone racine
        {
            id = getDefaultSource(context) + ":/home";
        }
        else if (id.charAt(0) != '/') // local
        {
            if (sourceArg == null) // source par défaut
            {
                if (id.length() == 0)
                {
                    id = getDefaultSource(context) + ":/home";
                }
                else
                {
                    id = getDefaultSource(context) + ":/" + id;
                }
            }
            else // source de la zone
            {
                // The zone given by the server replaces the default source for relative ids.
                id = sourceArg + ":/" + id;
            }
        }
        else // absolu
        {
            if (sourceArg == null) // source par défaut
            {
                if (id.length() == 1)
                {
                    id = getDefaultSource(context) + ":/home";
                }
                else
                {
                    id = getDefaultSource(context) + ":" + id;
                }
            }
            else // source de la zone
            {
                // The zone given by the server replaces the default source for absolute ids; a
                // lone "/" maps to the home path.
                if (id.length() == 1)
                {
                    id = sourceArg + ":/home";
                }
                else
                {
                    id = sourceArg + ":" + id;
                }
            }
        }

        return id;
    }

    private void trigger(@NotNull final Notif notification)
    {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(NotificationService.this);
        assert notificationManagerCompat != null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(NotificationService.this);

        // App name as title, entry name as text and summary; autocancel removes it when tapped and
        // only-alert-once keeps re-posting the same tag silent.
        builder.setStyle(new NotificationCompat.InboxStyle().setSummaryText(notification.name));
        CharSequence name = getString(getResources().getIdentifier("app_name", "string", getPackageName()));
        builder.setContentTitle(name);
        builder.setContentText(notification.name);
        builder.setSmallIcon(R.drawable.ic_notification_deals);
        builder.setAutoCancel(true).setOnlyAlertOnce(true);
        builder.setColor(0xffe79c18);

        Intent intent = new Intent(NotificationService.this, MainActivity.class);
        intent.putExtra("NOTIFICATION", true);
        // The fullId as intent data makes each entry's PendingIntent distinct under
        // Intent.filterEquals, so FLAG_CANCEL_CURRENT only replaces the intent of the same entry
        // despite the shared request code 1.
        intent.setData(Uri.parse(notification.fullId));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(NotificationService.this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(pendingIntent);

        // Tagged by fullId with fixed id 2, so showing the same entry again replaces its
        // notification instead of adding a second one.
        notificationManagerCompat.notify(notification.fullId, 2, builder.build());
    }

    private void dismiss(@NotNull Notif notification)
    {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(NotificationService.this);
        assert notificationManagerCompat != null;

        // Tag and id must match those used in trigger for the cancel to find the notification.
        notificationManagerCompat.cancel(notification.fullId, 2);
    }

    @NotNull
    private static String getDefaultSource(@NotNull Context context)
    {
        return context.getString(R.string.app);
    }

    public void onEventMainThread(@NotNull final NotificationsEvent event)
    {
        List<Notif> notifications = event.notifications;

        if (notifications.size() == 0)
        {
            // Execution continues after stopSelf; with an empty list the loop adds nothing, gps
            // stays null and any registered listener is released below.
            mNotifs = new Notif[0];
            stopSelf();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        assert preferences != null;

        // A fix older than 15 minutes relative to the fetch time yields null, which skips every
        // geolocated entry in this pass.
        Location location = Locations.LISTENER.getLocation(event.time, 15 * 60 * 1000);
        Boolean gps = null;

        List<Notif> list = new ArrayList<Notif>(notifications.size());
        for (Notif notification : notifications)
        {
            // Entries without coordinates are shown straight away and are not kept for later
            // location checks.
            if (Float.isNaN(notification.latitude) || Float.isNaN(notification.longitude))
            {
                trigger(notification);
            }
            else if (location != null)
            {
                final String key = "NOTIFICATION_" + notification.fullId.replaceAll("/", "_");
                long time = preferences.getLong(key, 0);

                // Only entries with no stored time (0) or a stored time more than six hours before
                // the fetch are evaluated; a stale stored time is removed first.
                if ((event.time - time) > AlarmManager.INTERVAL_HOUR * 6)
                {
                    if (time != 0)
                    {
                        preferences.edit().remove(key).apply();
                    }

                    float[] results = new float[1];

                    Location.distanceBetween(notification.latitude, notification.longitude, location.getLatitude(), location.getLongitude(), results);

                    float distance = results[0];
                    // The two radii give a band: with trigger 200 m and forget 500 m, 150 m shows
                    // the notification, 600 m cancels it and 300 m leaves it as it is.
                    if (distance < notification.triggerRadius)
                    {
                        trigger(notification);
                    }

                    if (distance > notification.forgetRadius)
                    {
                        dismiss(notification);
                    }

                    list.add(notification);

                    // gps ends up null when no geolocated entry was kept, false when all kept
                    // entries are 1000 m or farther, and true once any is closer than 1000 m.
                    if (gps == null)
                    {
                        gps = false;
                    }
                    if (!gps)
                    {
                        if (distance < 1000.f)
                        {
                            gps = true;
                        }
                    }
                }
            }
        }

        mNotifs = list.toArray(new Notif[list.size()]);
        // Registration is guarded so repeated fetches while the service lives do not register the
        // same subscriber twice.
        if (!Events.GEOLOCATION.isRegistered(this))
        {
            Events.GEOLOCATION.register(this);
        }

        // When the mode changes, the new registration is made before the old one is removed; when
        // no mode is needed, the previous one is released.
        if (mGps != null)
        {
            if (gps == null)
            {
                if (mGps)
                {
                    Locations.LISTENER.unregisterActive();
                }
                else
                {
                    Locations.LISTENER.unregister();
                }
            }
            else if (mGps != gps)
            {
                if (gps)
                {
                    Locations.LISTENER.registerActive();
                    Locations.LISTENER.unregister();
                }
                else
                {
                    Locations.LISTENER.register();
                    Locations.LISTENER.unregisterActive();
                }
            }
        }
        else if (gps != null)
        {
            if (gps)
            {
                Locations.LISTENER.registerActive();
            }
            else
            {
                Locations.LISTENER.register();
            }
        }

        mGps = gps;

        // With no geolocated entry to watch, the service has no further work until the next alarm.
        if (gps == null)
        {
            stopSelf();
        }
    }

    public void onEventMainThread(@NotNull final Locations.Event event)
    {
        // Uses the list kept by the last fetch; unlike the fetch handler, no six-hour check and no
        // fix-age check apply here.
        Notif[] notifications = mNotifs;
        Location location = event.location;

        Boolean gps = null;

        for (Notif notification : notifications)
        {
            float[] results = new float[1];

            Location.distanceBetween(notification.latitude, notification.longitude, location.getLatitude(), location.getLongitude(), results);

            float distance = results[0];
            if (distance < notification.triggerRadius)
            {
                trigger(notification);
            }

            if (distance > notification.forgetRadius)
            {
                dismiss(notification);
            }

            if (gps == null)
            {
                gps = false;
            }
            if (!gps)
            {
                if (distance < 1000.f)
                {
                    gps = true;
                }
            }
        }

        // Same mode switching as after a fetch, now driven by the new position; e.g. moving within
        // 1000 m of an entry switches from register to registerActive.
        if (mGps != null)
        {
            if (gps == null)
            {
                if (mGps)
                {
                    Locations.LISTENER.unregisterActive();
                }
                else
                {
                    Locations.LISTENER.unregister();
                }
            }
            else if (mGps != gps)
            {
                if (gps)
                {
                    Locations.LISTENER.registerActive();
                    Locations.LISTENER.unregister();
                }
                else
                {
                    Locations.LISTENER.register();
                    Locations.LISTENER.unregisterActive();
                }
            }
        }
        else if (gps != null)
        {
            if (gps)
            {
                Locations.LISTENER.registerActive();
            }
            else
            {
                Locations.LISTENER.register();
            }
        }

        mGps = gps;

        if (gps == null)
        {
            stopSelf();
        }
    }

    public void onEventMainThread(@NotNull FailureEvent event)
    {
        stopSelf();
    }

    /**
     * Immutable entry built by the fetch parser; NaN coordinates mean no location, radii are in
     * metres and compared against distanceBetween results.
     */
    private static class Notif
    {
        public final String fullId;
        public final String name;

        public final float latitude;
        public final float longitude;

        public final int triggerRadius;
        public final int forgetRadius;

        public Notif(@NotNull String fullId, @NotNull String name, float latitude, float longitude, int triggerRadius, int forgetRadius)
        {
            this.fullId = fullId;
            this.name = name;

            this.latitude = latitude;
            this.longitude = longitude;

            this.triggerRadius = triggerRadius;
            this.forgetRadius = forgetRadius;
        }
    }

    /**
     * Singleton posted by onStartCommand to trigger the network fetch.
     */
    private enum FetchNotificationRequestEvent implements Events.Event
    {
        INSTANCE
    }

    private class NotificationsEvent implements Events.Event
    {
        public final List<Notif> notifications;
        public final long time;

        public NotificationsEvent(long time, @NotNull List<Notif> notifications)
        {
            this.notifications = notifications;
            this.time = time;
        }
    }

    /**
     * Posted when the request fails; its handler only stops the service.
     */
    private enum FailureEvent implements Events.Event
    {
        INSTANCE
    }

    private enum JSONServer
    {
        PRODUCTION_SERVER("notif.prod.example", 80, "/notifications.php"),
        PRE_PRODUCTION_SERVER("notif.preprod.example", 80, "/notifications.php");

        private final String server;
        private final int port;
        private final String path;

        private final String device;
        private final String app;

        /**
         * Device selector and app source are read from App when the enum is first used and then
         * reused for every URL.
         */
        JSONServer(@NotNull String server, int port, @NotNull String path)
        {
            this.server = server;
            this.port = port;
            this.path = path;

            App app = App.get();
            this.device = app.getDeviceSelector();
            this.app = app.getSource();
        }

        @NotNull
        public String getUrl()
        {
            StringBuilder url = new StringBuilder(128);

            url.append("http://").append(server);
            if (port != 80)
            {
                url.append(':').append(port);
            }
            url.append(path);
            url.append("?app=").append(app).append("&lang=").append(Locales.toCode()).append("&device=").append(device);
            // current version code
            url.append("&version=").append(77);

            return url.toString();
        }
    }
}

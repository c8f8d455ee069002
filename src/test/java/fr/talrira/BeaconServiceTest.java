/*
 * Tests how the beacon service fetches the beacon list, turns ranged beacons into notifications,
 * applies the 12-hour and weekly-window rules to actions, and behaves with Bluetooth off. Tests
 * either launch the app and let run() start the service that MainActivity queued, or seed the
 * stored list with stored() and build the service directly. In the second case stored() must come
 * before the service is built. range() only reaches the service once the service has registered
 * its ranging notifiers on the app's BeaconManager. beacon() and action() build the service's
 * private nested types by reflection, so the seeded list has the same serialized form the service
 * writes.
 */
package fr.talrira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;

import fr.talrira.ui.R;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

import replacement.Exchange;

/**
 * Beacons. The service fetches its list from the beacon API, over https through the replacement
 * server; the test of the action rules starts from a list as the service stores it, with the times
 * it keeps for each action.
 */
public class BeaconServiceTest extends AppTestBase {
    /**
     * Shared by beacons 1 and 2 of the due-action test. Both therefore post under the same
     * notification tag.
     */
    private static final String UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
    /** The demo data's lighthouse beacons. */
    private static final String LIGHTHOUSE = "5f3e2c1a-7b4d-4e8f-9a6b-0c1d2e3f4a5b";
    /**
     * One hour in milliseconds, the unit of System.currentTimeMillis() used for the actions'
     * last-run times.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Controller of the service under test, set by run() or built directly by a test. Later
     * assertions read the service through it.
     */
    private ServiceController<BeaconService> mService;

    /** The device has Bluetooth LE, and the clock the app reads (Robolectric's) shows the wall clock's time. */
    @Before
    public void device() {
        // Tests that need Bluetooth off switch the adapter off again after this setup method.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void theServersListNotifiesAListedBeaconsEnterActionOncePer12Hours() {
        launch();
        run();
        waitUntil("the list from the server", () -> app().getSharedPreferences("BEACONS", Context.MODE_PRIVATE).contains("LAST_MAJ"));
        // The first request sent to the beacon API host. get() throws if the service sent none,
        // which fails the test.
        final Exchange.Record request = server.requests().stream().filter(r -> "api.beacon.orange.fr".equals(r.host)).findFirst().get();
        assertEquals("/v1/ibeacons", request.path);
        // Expects HTTP Basic auth: login and password joined by a colon, then Base64 without line
        // breaks (NO_WRAP), so the header stays on one line.
        assertEquals("Basic " + Base64.encodeToString((app().getString(R.string.orange_beacon_login) + ":" + app().getString(R.string.orange_beacon_pwd)).getBytes(),
                Base64.NO_WRAP), request.headers.get("authorization"));
        // The service reschedules itself about 5 minutes ahead, measured on the uptime clock, with
        // a tolerance of one minute either way.
        assertEquals(5 * 60 * 1000, alarm().triggerAtTime - SystemClock.uptimeMillis(), 60 * 1000);
        range(LIGHTHOUSE, "10", "1");
        // The service posts beacon notifications with the beacon's uuid as tag and 3 as id.
        final Notification notification = notifications().getNotification(LIGHTHOUSE, 3);
        assertEquals("Bienvenue au phare", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, notifications().size());
        // Hands the notification's saved intent to the running activity as a new intent, as a tap
        // on the notification would.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        waitUntil("the lighthouse's sheet", () -> "Phare de la Pointe Ondine".equals(title()));

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The welcome was run moments ago, well within 12 hours, so ranging the same beacon again
        // must post nothing, even after the earlier notification was cleared.
        range(LIGHTHOUSE, "10", "1");
        assertEquals(0, notifications().size());
    }

    @Test
    public void onlyDueActionsOfListedBeaconsFire() throws Exception {
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so adding 5 mod 7 gives Monday = 0 and
        // Sunday = 6. Example: Wednesday is 4, and (4 + 5) % 7 = 2.
        final int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday is 0
        // Start of tomorrow in seconds from Monday 00:00, wrapping from Sunday back to Monday.
        // From Wednesday: 3 * 86400 = 259200, so the window is Thursday 00:00 to 01:00 and never
        // covers now.
        final int otherDay = (today + 1) % 7 * 86400;
        // Beacon 1 ran 11 h ago and is not yet due. Beacon 2 ran 13 h ago and is due. Beacon 3 is
        // never-run but outside its weekly window.
        stored(beacon("1", UUID, "1", "1", action("ENTER", "Il y a 11 h", "demo:/home", null, null, System.currentTimeMillis() - 11 * HOUR)),
                beacon("2", UUID, "1", "2", action("ENTER", "Il y a 13 h", "demo:/home", null, null, System.currentTimeMillis() - 13 * HOUR)),
                beacon("3", "f7826da6-4fa2-4e98-8024-bc5b71e0893e", "1", "3", action("ENTER", "Un autre jour", "demo:/home", otherDay, otherDay + 3600, 0)));
        // No launch here: the service starts on the seeded list with flags 0 and start id 1.
        mService = Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);
        range(UUID, "1", "1");
        range(UUID, "1", "2");
        range("f7826da6-4fa2-4e98-8024-bc5b71e0893e", "1", "3");
        // A uuid absent from the stored list must post nothing.
        range("e2c56db5-dffb-48d2-b060-d0f5a71096e0", "1", "1");
        // Of the four ranged beacons, only beacon 2 notifies.
        assertEquals(1, notifications().size());
        assertEquals("Il y a 13 h", notifications().getNotification(UUID, 3).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void withBluetoothOffTheServiceStopsAndTheAppAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        run();
        // mService was set by run(). A service that stopped itself leaves no alarm behind.
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        assertNull(alarm());
        waitUntil("the Bluetooth prompt", () -> dialog(activity.getSupportFragmentManager(), "BLUETOOTH_DIALOG_FRAGMENT") != null);
        // Tapping OK in the prompt turns the adapter on and records that the prompt was shown.
        dialog(activity.getSupportFragmentManager(), "BLUETOOTH_DIALOG_FRAGMENT").getView().findViewById(R.id.ok).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("BLUETOOTH_ALREADY", false));
    }

    @Test
    public void aStartWithBluetoothOffKeepsTheStoredListWithItsTimes() throws Exception {
        stored(beacon("1", LIGHTHOUSE, "10", "1", action("ENTER", "Bienvenue au phare", "demo:/home", null, null, System.currentTimeMillis() - HOUR)));
        // The serialized list as seeded, kept to compare after the service is gone.
        final String list = app().getSharedPreferences("BEACONS", Context.MODE_PRIVATE).getString("BEACONS", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mService = Robolectric.buildService(BeaconService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        // Destroying the service gives it the chance to write the list back. The stored string
        // must still equal the seeded one.
        mService.destroy();
        // The lighthouse's welcome an hour ago is still on record, so it is not given again before 12 h.
        assertEquals(list, app().getSharedPreferences("BEACONS", Context.MODE_PRIVATE).getString("BEACONS", null));
    }

    @Test
    public void theBluetoothPromptIsNotAskedAgain() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Marks the prompt as already asked, which the previous test shows is set by tapping OK.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("BLUETOOTH_ALREADY", true).commit();
        launch();
        // Runs everything posted to the main thread, so a dialog that was going to be shown would
        // be attached by now.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity.getSupportFragmentManager(), "BLUETOOTH_DIALOG_FRAGMENT"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Runs the service MainActivity started, as the system would. */
    private void run() {
        // Started services come off Robolectric's queue in order. Entries for other services are
        // consumed and skipped until the one for BeaconService.
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!BeaconService.class.getName().equals(intent.getComponent().getClassName()));
        // Builds the service from the very intent the app queued, so any extras it carries reach
        // onStartCommand.
        mService = Robolectric.buildService(BeaconService.class, intent).create().startCommand(0, 1);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        // Returns the first scheduled alarm whose PendingIntent targets BeaconService, or null
        // when none is set.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (BeaconService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** A scan result, as the beacon library hands it to the range notifiers. */
    private static void range(String uuid, String major, String minor) {
        // The transmit power and rssi are fixed values, so each call ranges a beacon at the same
        // strength.
        final Beacon beacon = new Beacon.Builder().setId1(uuid).setId2(major).setId3(minor).setTxPower(-59).setRssi(-60)
                .setBluetoothAddress("00:11:22:33:44:55").build();
        // Every registered notifier receives the beacon, in a region whose ids are all null.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(app()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacon), new Region("Region", null, null, null));
        }
        // Idles the main looper so work the notifiers posted, such as notifications, is done
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores the list as BeaconService does (a serialized map by uuid, in Base64), refreshed now. */
    private static void stored(Object... beacons) throws Exception {
        // Beacons that share a uuid go into the same set under that uuid.
        final HashMap<String, HashSet<Object>> map = new HashMap<>();
        for (Object beacon : beacons) {
            // The beacon class is private to the service, so its uuid is read by reflection.
            final Method getUuid = beacon.getClass().getDeclaredMethod("getUuid");
            getUuid.setAccessible(true);
            final String uuid = (String) getUuid.invoke(beacon);
            map.computeIfAbsent(uuid, k -> new HashSet<>()).add(beacon);
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map);
        }
        // Base64 DEFAULT may insert line breaks. LAST_MAJ is the key the fetch test waits on as
        // the sign that a list is present.
        app().getSharedPreferences("BEACONS", Context.MODE_PRIVATE).edit().putString("BEACONS", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT))
                .putLong("LAST_MAJ", System.currentTimeMillis()).commit();
    }

    private static Object beacon(String id, String uuid, String major, String minor, Object... actions) throws Exception {
        // Arguments are id, uuid, major and minor, all as strings.
        final Constructor<?> constructor = Class.forName("fr.talrira.BeaconService$OrangeBeacon").getDeclaredConstructor(String.class, String.class, String.class, String.class);
        constructor.setAccessible(true);
        final Object beacon = constructor.newInstance(id, uuid, major, minor);
        for (Object action : actions) {
            // addAction is looked up by the action's runtime class, so it must declare exactly
            // that parameter type.
            final Method add = beacon.getClass().getDeclaredMethod("addAction", action.getClass());
            add.setAccessible(true);
            add.invoke(beacon, action);
        }
        return beacon;
    }

    private static Object action(String direction, String title, String url, Integer weeklyStart, Integer weeklyEnd, long lastRun) throws Exception {
        final Class<?> c = Class.forName("fr.talrira.BeaconService$OrangeBeaconAction");
        final Constructor<?> constructor = c.getDeclaredConstructor(String.class, String.class, String.class, String.class, Integer.class, Integer.class);
        constructor.setAccessible(true);
        // Every action built here has "NEAR" as its first constructor argument, ahead of the
        // direction.
        final Object action = constructor.newInstance("NEAR", direction, title, url, weeklyStart, weeklyEnd);
        final Method setLastRun = c.getDeclaredMethod("setLastRun", long.class);
        setLastRun.setAccessible(true);
        setLastRun.invoke(action, lastRun);
        return action;
    }
}

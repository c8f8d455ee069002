package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fr.talrira.AppTestBase;
import fr.talrira.core.json.requests.Offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import replacement.DemoData;
import replacement.Exchange;

/** J1-J6: start-up, banner, deep links, data source and connectivity, no-data screens, Play services. */
public class StartupJobsTest extends AppTestBase {

    /** Whether the app asked the content server for this item path of a source ("port", "/home"). */
    private boolean requested(String source, String path) {
        for (Exchange.Record r : server.requests()) {
            if (r.host.equals("prod.server.example") && r.path.matches("/" + source + "/[a-z]{2}/android" + path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a document in the server's data set. The server's org.json classes are not the
     * sandbox's, so the call goes through reflection.
     */
    private void putDocument(String key, String json) throws Exception {
        final Class<?> type = Class.forName("org.json.JSONObject", true, DemoData.class.getClassLoader());
        DemoData.class.getMethod("putDocument", String.class, type).invoke(server.data(), key, type.getConstructor(String.class).newInstance(json));
    }

    @Test
    public void firstEntryOfTheZoneAtTheLocationOpens() throws Exception {
        putDocument("port:/home", "{\"$extends\":\"/home\",\"name\":\"Accueil du port\"}");
        launch();
        waitUntil("the title", () -> !title().isEmpty());
        assertTrue(requested("demo", "/") && requested("port", "/"));
        assertEquals("Accueil du port", title());
    }

    @Test
    public void outsideEveryZoneTheAppsOwnFirstEntryOpens() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putFloat("latitude", 43.3f).putFloat("longitude", 3.2f).apply();
        launch();
        waitUntil("the title", () -> !title().isEmpty());
        assertTrue(requested("demo", "/home"));
        assertEquals("Accueil", title());
    }

    /**
     * Fetches the offline packages the server publishes into the folder the app reads them from,
     * and lets the app index them, as after an earlier download.
     */
    private static void installOfflineData() throws Exception {
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v77/offline/data");
        assertTrue(dir.mkdirs());
        final JSONObject latest = new JSONObject(new String(fetch(
                "http://offline.prod.server.example/latest.php?app=demo,port&lang=en&device=android&version=77"), "UTF-8"));
        for (final String source : new String[]{"demo", "port"}) {
            final String url = latest.getJSONObject(source).getString("url");
            try (FileOutputStream out = new FileOutputStream(new File(dir, url.substring(url.lastIndexOf('/') + 1)))) {
                out.write(fetch(url));
            }
        }
        Offline.DATA.update();
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Makes the device lose or regain its network, and tells the app as the system does. */
    private static void setConnected(boolean connected) {
        final Application app = RuntimeEnvironment.getApplication();
        final ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The component of the next activity the app started, or null. */
    private static String nextStarted(Activity activity) {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void failedRootRequestFallsBackToOfflineData() throws Exception {
        installOfflineData();
        server.setFailure("prod.server.example/", 500);
        launch();
        waitUntil("the title", () -> !title().isEmpty());
        assertEquals("Accueil", title());
        assertFalse(requested("port", "/home"));
    }

    @Test
    public void serverErrorsOpenBrokenDataSourceWhichReturnsOnceTheyStop() {
        server.setFailure("prod.server.example/", 500);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil("the broken data source screen", () -> BrokenDataSourceActivity.class.getName().equals(nextStarted(activity)));
        controller.pause().stop().destroy();

        server.clearFailures();
        final BrokenDataSourceActivity broken = Robolectric.buildActivity(BrokenDataSourceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(broken.isFinishing());
        final Intent intent = shadowOf(broken).getNextStartedActivity();
        launch(intent);
        waitUntil("the title", () -> !title().isEmpty());
    }

    @Test
    public void withoutConnectionNorOfflineDataNoDataWaitsForTheNetwork() {
        setConnected(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil("the no-data screen", () -> NoDataActivity.class.getName().equals(nextStarted(activity)));
        controller.pause().stop().destroy();

        final NoDataActivity noData = Robolectric.buildActivity(NoDataActivity.class).setup().get();
        assertFalse(noData.isFinishing());
        setConnected(true);
        assertTrue(noData.isFinishing());
        launch(shadowOf(noData).getNextStartedActivity());
        waitUntil("the title", () -> !title().isEmpty());
    }
}

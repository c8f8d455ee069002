/*
 * Runs MainActivity against the recorded test server and checks what it asks for and what it
 * shows. Tests change server documents with putDocument, make requests fail with setFailure and
 * toggle the network with setConnected. requested() then checks the request log. Some tests build
 * MainActivity themselves so they can wait for a screen the app starts. They then tear it down and
 * relaunch from the intent that screen starts, as the system would.
 */
package fr.talrira.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import fr.talrira.AppTestBase;
import fr.talrira.core.GMS;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ChatVisibleFragment;
import fr.talrira.ui.fragments.MenuFragment;
import fr.talrira.ui.fragments.MenusFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.Exchange;

/** Start-up, banner, deep links, data source and connectivity, no-data screens, Play services. */
public class StartupJobsTest extends AppTestBase {

    /** Whether the app asked the content server for this item path of a source ("port", "/home"). */
    private boolean requested(String source, String path) {
        // Only requests to the content host count. Their path must be /source/, a two-letter
        // language segment, then /android and the given path, which is read as a regex. For
        // example, requested("demo", "/home") matches a path like /demo/en/android/home, and ".*"
        // accepts any item of the source.
        for (Exchange.Record r : server.requests()) {
            if (r.host.equals("prod.server.example") && r.path.matches("/" + source + "/[a-z]{2}/android" + path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the offline packages the server publishes into the folder the app reads them from,
     * as after an earlier download. The app indexes its own source's package now; update() drops
     * the files of sources it does not know yet, so the zone's package is written afterwards, and
     * the app indexes it once it reads the zones from its root menu.
     */
    private static void installOfflineData() throws Exception {
        // mkdirs returns false when the folder already exists, so the assertion also requires a
        // fresh folder.
        final File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v77/offline/data");
        assertTrue(dir.mkdirs());
        // The latest index maps each source name to an object whose url gives its package.
        final JSONObject latest = new JSONObject(new String(fetch(
                "http://offline.prod.server.example/latest.php?app=demo,port&lang=en&device=android&version=77"), "UTF-8"));
        for (final String source : new String[]{"demo", "port"}) {
            final String url = latest.getJSONObject(source).getString("url");
            // Each package is saved under the last segment of its URL, so a URL ending in /a/b.zip
            // is written as b.zip.
            try (FileOutputStream out = new FileOutputStream(new File(dir, url.substring(url.lastIndexOf('/') + 1)))) {
                out.write(fetch(url));
            }
            if (source.equals("demo")) {
                Offline.DATA.update();
            }
        }
    }

    private static byte[] fetch(String url) throws Exception {
        // try-with-resources closes the connection once the whole body has been read into memory.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The component of the next activity the app started, or null. */
    private static String nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through the
        // queue. Intents with no component also give null.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Gives the root menu a start-up banner showing a picture for a second, linking to target.
     * The zone's menu extends the root one, banner included, so the target names its source.
     */
    private void putBanner(String target) throws Exception {
        final JSONObject json = document("/");
        json.getJSONObject("metadata").getJSONObject("app").put("banner", new JSONObject()
                .put("url", target).put("duration", 1)
                .put("img", new JSONObject().put("url", "http://prod.server.example/media/101.jpg")));
        putDocument("/", json);
    }

    /** Starts MainActivity and waits until the banner shows. */
    private ViewFlipper startUntilBanner() {
        // MainActivity is built here rather than through launch(), so the test can wait on the
        // flipper itself. Its second child, index 1, is the banner.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
        final ViewFlipper flipper = activity.findViewById(R.id.startup_flipper);
        waitUntil("the banner", () -> flipper.getDisplayedChild() == 1);
        return flipper;
    }

    /** A link as the system hands it to the app: to the activity (or alias) the manifest gives for it. */
    private static Intent link(String uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The package manager resolves through the manifest's intent filters, so the class name
        // may belong to an alias, not to an activity class.
        final ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("an activity for " + uri, handler);
        // Making the intent explicit delivers it to the resolved handler as the system would, even
        // through controller.newIntent.
        return intent.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name);
    }

    /** The dialog fragment MainActivity shows with this tag, or null. */
    private Fragment dialog(String tag) {
        // The search stops at the first menu fragment found and returns its lookup even when that
        // is null; later fragments are not checked.
        for (final Fragment menu : activity.getSupportFragmentManager().getFragments()) {
            if (menu instanceof MenusFragment || menu instanceof MenuFragment) {
                return menu.getChildFragmentManager().findFragmentByTag(tag);
            }
        }
        return null;
    }

    // Start-up
    @Test
    public void firstEntryOfTheZoneAtTheLocationOpens() throws Exception {
        // The zone's home extends the app's home but renames it, so the title shows that the
        // zone's entry opened and not the app's own.
        putDocument("port:/home", new JSONObject("{\"$extends\":\"/home\",\"name\":\"Accueil du port\"}"));
        launch();
        waitUntil("the title", () -> !title().isEmpty());
        assertTrue(requested("demo", "/") && requested("port", "/"));
        assertEquals("Accueil du port", title());
    }

    @Test
    public void outsideEveryZoneTheAppsOwnFirstEntryOpens() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A stored position outside every zone; apply() writes to the in-memory preferences at
        // once, so launch() reads it.
        prefs.edit().putFloat("latitude", 43.3f).putFloat("longitude", 3.2f).apply();
        launch();
        waitUntil("the title", () -> !title().isEmpty());
        assertTrue(requested("demo", "/home"));
        assertEquals("Accueil", title());
    }

    @Test
    public void failedRootRequestFallsBackToOfflineData() throws Exception {
        installOfflineData();
        // Every request to the content host fails with 500, so the root can only come from the
        // packages installOfflineData saved.
        server.setFailure("prod.server.example/", 500);
        launch();
        waitUntil("the title", () -> !title().isEmpty());
        assertEquals("Accueil", title());
        // The zone's home is never requested, so the fallback did not go on to fetch zone items
        // online.
        assertFalse(requested("port", "/home"));
    }

    // No-data screens
    @Test
    public void serverErrorsOpenBrokenDataSourceWhichReturnsOnceTheyStop() {
        server.setFailure("prod.server.example/", 500);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // MainActivity is only set up, never made visible. It is destroyed once it has started the
        // broken-source screen, just as that screen replaces it.
        waitUntil("the broken data source screen", () -> BrokenDataSourceActivity.class.getName().equals(nextStarted(activity)));
        controller.pause().stop().destroy();

        server.clearFailures();
        final BrokenDataSourceActivity broken = Robolectric.buildActivity(BrokenDataSourceActivity.class).setup().get();
        // Three seconds of simulated time let the broken-source screen retry after the failures
        // were cleared, finish, and start the app again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(broken.isFinishing());
        final Intent intent = shadowOf(broken).getNextStartedActivity();
        // Relaunching from the intent the screen started shows that the app reaches its first item
        // again.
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
        // Finishing is checked with no idle in between: restoring the connection is enough for the
        // no-data screen to close.
        assertTrue(noData.isFinishing());
        launch(shadowOf(noData).getNextStartedActivity());
        waitUntil("the title", () -> !title().isEmpty());
    }

    @Test
    public void losingTheConnectionWithoutOfflineDataOpensNoDataOnlyOnce() {
        launch();
        setConnected(false);
        // The intents started during that second are drained next. Exactly one must be the no-data
        // screen, even if the loss is noticed more than once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int noData = 0;
        for (String started; (started = nextStarted(activity)) != null; ) {
            noData += NoDataActivity.class.getName().equals(started) ? 1 : 0;
        }
        assertEquals(1, noData);
    }

    // Start-up banner
    @Test
    public void startupBannerShowsForItsDurationThenTheFirstItem() throws Exception {
        putBanner("demo:/agenda");
        final ViewFlipper flipper = startUntilBanner();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startup_banner_close).getVisibility());
        // 1 s of banner plus 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(1, flipper.getDisplayedChild());
        waitUntil("the title", () -> !title().isEmpty());
        assertEquals("Accueil", title());
    }

    @Test
    public void startupBannerClosesOnItsButton() throws Exception {
        putBanner("demo:/agenda");
        startUntilBanner();
        activity.findViewById(R.id.startup_banner_close).performClick();
        waitUntil("the title", () -> !title().isEmpty());
        assertEquals("Accueil", title());
    }

    @Test
    public void tapOnTheStartupBannerOpensItsTargetOverTheFirstItem() throws Exception {
        putBanner("demo:/agenda");
        startUntilBanner();
        activity.findViewById(R.id.startup_banner_image).performClick();
        // Tapping the picture opens its target. The count in brackets is the number of agenda
        // entries in the test data.
        waitUntil("the banner's target", () -> title().equals("Agenda (49)"));
    }

    // Deep links
    @Test
    public void notificationLinkOpensItsItem() {
        final Intent intent = link("demo:/agenda");
        intent.putExtra("NOTIFICATION", true);
        intent.putExtra("NOTIFICATION_MESSAGE", "Feu d'artifice ce soir");
        launch(intent);
        waitUntil("the linked item", () -> title().equals("Agenda (49)"));
        assertNotNull(findText(dialog("NOTIFICATION_DIALOG").getView(), "Feu d'artifice ce soir"));
        // The key is the link with its slash turned into an underscore: demo:/agenda gives
        // NOTIFICATION_demo:_agenda. Any stored value above 0 passes.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("NOTIFICATION_demo:_agenda", 0) > 0);

        // a source that is neither the app's nor a zone's is ignored
        server.clearRequests();
        final Intent elsewhere = new Intent(Intent.ACTION_VIEW, Uri.parse("ailleurs:/agenda"));
        // The unknown link is sent straight to MainActivity and the looper idled for a second.
        // Then no request to that source and an unchanged title show it was ignored.
        controller.newIntent(elsewhere.setClass(activity, MainActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(requested("ailleurs", ".*"));
        assertEquals("Agenda (49)", title());
    }

    @Test
    public void httpLinkOpensItsItemThroughTheUrlHandlerAlias() {
        launch();
        final Intent intent = link("http://prod.server.example/agenda/");
        // An http link to the content host resolves to the UrlHandler alias, not to MainActivity
        // by name.
        assertEquals("fr.talrira.ui.activities.UrlHandler", intent.getComponent().getClassName());
        controller.newIntent(intent);
        waitUntil("the linked item", () -> title().equals("Agenda (49)"));
    }

    @Test
    public void chatLinkAsksToBecomeVisibleBeforeChatting() {
        launch();
        // A chat link does not open a chat straight away; the dialog tagged
        // ChatVisibleFragment.TAG must appear first.
        controller.newIntent(link("chat://u42?firstname=Marie&lastname=Martin&avatar="));
        waitUntil("the chat visibility question", () -> dialog(ChatVisibleFragment.TAG) != null);
    }

    @Test
    public void linkToThePackageHostOpensTheLoginWithTheLinkAsRedirect() {
        launch();
        // A link to the host named like the app's package opens the login. The REDIRECT_URI
        // argument keeps the whole link.
        controller.newIntent(link("http://fr.talrira.apps/agenda"));
        waitUntil("the login", () -> dialog("ACCOUNT_LOGIN_DIALOG") != null);
        assertEquals("http://fr.talrira.apps/agenda", dialog("ACCOUNT_LOGIN_DIALOG").getArguments().getString("REDIRECT_URI"));
    }

    // Data source and connectivity
    @Test
    public void lostConnectionShowsItsBannerAndBrowsingGoesOnOffline() throws Exception {
        installOfflineData();
        launch();
        setConnected(false);
        // Offline data is installed first, so losing the connection shows a banner instead of a
        // no-data screen.
        waitUntil("the lost banner", () -> activity.findViewById(R.id.connection_lost).getVisibility() == View.VISIBLE);
        // The log is cleared here, so later lookups see only requests made while offline.
        server.clearRequests();
        tap("Restaurants");
        waitUntil("the offline listing", () -> title().startsWith("Restaurants ("));
        // Listing restaurants offline made no request to the app's own source.
        assertFalse(requested("demo", ".*"));

        setConnected(true);
        waitUntil("the restored banner", () -> activity.findViewById(R.id.connection_restored).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.connection_lost).getVisibility() == View.GONE);
        tap("Hébergements");
        waitUntil("the online listing", () -> title().startsWith("Hébergements ("));
        // After reconnecting, listing accommodation fetches it from the server again.
        assertTrue(requested("demo", "/hebergements"));
    }

    // Play services gate
    @Test
    public void unavailablePlayServicesOpenTheirStorePageAndEndTheApp() {
        // Play services are reported missing before the check below runs, so MainActivity sees
        // them unavailable during setup.
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        // the check the application makes when it starts
        GMS.INSTANCE.start(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.gms_missing), ShadowToast.getTextOfLatestToast());
        // Besides finishing and the toast, the app opens the Play services page in the store.
        assertEquals("market://details?id=com.google.android.gms", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

package fr.talrira.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.core.types.Account;
import fr.talrira.ui.widgets.MainDrawerLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import replacement.DemoData;
import replacement.Exchange;

/** J7-J9: back, exit and drawers; language; side menu and zones. */
public class NavigationJobsTest extends AppTestBase {

    /** Stores a document in the server's data set (its org.json classes are not the sandbox's). */
    private void putDocument(String key, String json) throws Exception {
        final Class<?> type = Class.forName("org.json.JSONObject", true, DemoData.class.getClassLoader());
        DemoData.class.getMethod("putDocument", String.class, type).invoke(server.data(), key, type.getConstructor(String.class).newInstance(json));
    }

    private MainDrawerLayout drawer() {
        return activity.findViewById(R.id.drawer);
    }

    private void tapMenuButton() {
        activity.findViewById(R.id.app_button).performClick();
        settle();
    }

    /**
     * Lets the drawers slide: they move as the window is drawn, frame after frame, which
     * Robolectric does not do by itself.
     */
    private void settle() {
        final View decor = activity.getWindow().getDecorView();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /** The view of the dialog fragment with that tag showing, at any depth under the activity, or null. */
    private View dialog(String tag) {
        return dialog(activity.getSupportFragmentManager(), tag);
    }

    private static View dialog(FragmentManager manager, String tag) {
        for (final Fragment f : manager.getFragments()) {
            if (f instanceof DialogFragment && tag.equals(f.getTag()) && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return f.getView();
            }
            final View found = f == null || f.getHost() == null ? null : dialog(f.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View waitForDialog(String tag) {
        waitUntil(tag, () -> dialog(tag) != null);
        return dialog(tag);
    }

    /** The query of the last search the app sent. */
    private String searched() {
        String query = null;
        for (final Exchange.Record r : server.requests()) {
            if (r.path.matches("/demo/[a-z]{2}/android/search")) {
                query = r.b64Field("search");
            }
        }
        return query;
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

    /** The side menu row of that entry (rows are tagged with their entry's full id). */
    private View row(String fullId) {
        return activity.getWindow().getDecorView().findViewWithTag(fullId);
    }

    /**
     * Signs in through the login dialog: posts its page's form, as the page would (Robolectric's
     * WebView loads nothing), and hands the redirect and its cookie to the dialog's WebViewClient.
     */
    private void logIn(View dialog, String email, String password) throws Exception {
        final WebView web = webView(dialog);
        final HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        final String location = c.getHeaderField("Location");
        CookieManager.getInstance().setCookie(location, c.getHeaderField("Set-Cookie"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        waitUntil("the user", () -> Account.Connection.MANAGER.getUser() != null);
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // J7: back, exit and drawers

    @Test
    public void backLeavesFullscreenThenClosesTheDrawerThenGoesBackThenAsksToExit() {
        launch();
        tap("Agenda");
        waitUntil("the listing", () -> title().equals("Agenda (49)"));

        tapMenuButton();
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        tapMenuButton();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        tapMenuButton();

        final View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        activity.onBackPressed();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));

        activity.onBackPressed();
        settle();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        assertEquals("Agenda (49)", title());

        activity.onBackPressed();
        waitUntil("the first item", () -> title().equals("Accueil"));

        activity.onBackPressed();
        waitForDialog("EXIT_DIALOG").findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheZoneAsksBeforeShowingTheGuideOfTheNewOne() throws Exception {
        putDocument("port:/home", "{\"$extends\":\"/home\",\"name\":\"Accueil du port\"}");
        launch();
        waitUntil("the zone's first item", () -> title().equals("Accueil du port"));
        final ViewPager menus = activity.findViewById(R.id.side_menu);
        assertEquals(1, menus.getCurrentItem());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putFloat("latitude", 43.3f).putFloat("longitude", 3.2f).apply();
        tapMenuButton();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        final View question = waitForDialog("ZONE_CHANGE_DIALOG");
        assertEquals("You are leaving Le port", ((TextView) question.findViewById(R.id.text1)).getText().toString());
        question.findViewById(R.id.ok).performClick();
        waitUntil("the guide of the whole resort", () -> title().equals("Accueil"));
        assertEquals(0, menus.getCurrentItem());
    }

    // J8: language

    @Test
    public void choosingAnotherLanguageRestartsTheAppInIt() {
        launch();
        tap("Paramètres");
        tap("English");
        waitForDialog("LANGUAGE_DIALOG").findViewById(R.id.french).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(activity).getString("LOCALE", null));
        final Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();

        server.clearRequests();
        launch(restart);
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/demo/fr/android/")));
        tap("Paramètres");
        waitUntil("the language label", () -> findText("Français") != null);
    }

    // J9: side menu and zones

    @Test
    public void sideMenuListsTheEntriesAndATapOpensOne() {
        launch();
        for (final String name : new String[]{"Autour de moi", "À voir, à faire", "Hébergements", "Agenda", "Sentier du littoral",
                "Plan de la station", "Carte postale", "Webcam du port", "Alertes citoyennes", "Rencontres", "Paramètres"}) {
            assertNotNull(name, findText(name));
        }
        assertEquals("Rechercher", ((TextView) row("demo:/search").findViewById(R.id.text)).getHint().toString());
        tap("Restaurants");
        waitUntil("the listing", () -> title().startsWith("Restaurants ("));
        assertTrue(row("demo:/restaurants").isSelected());
        assertFalse(row("demo:/agenda").isSelected());
    }

    @Test
    public void listingEntryUnfoldsItsItems() {
        launch();
        final View entry = (View) row("demo:/restaurants").getParent();
        final View button = entry.findViewById(R.id.button);
        final ViewGroup items = entry.findViewById(R.id.submenus);
        button.performClick();
        waitUntil("the restaurants", () -> items.getChildCount() > 0);
        assertEquals(View.VISIBLE, items.getVisibility());
        final View first = ((ViewGroup) items.getChildAt(0)).getChildAt(0);
        final String name = ((TextView) first.findViewById(R.id.text)).getText().toString();
        first.performClick();
        waitUntil("the restaurant", () -> title().equals(name));

        button.performClick();
        assertEquals(View.GONE, items.getVisibility());
    }

    @Test
    public void searchBoxShowsTheResultsOfItsQuery() {
        launch();
        final TextView box = row("demo:/search").findViewById(R.id.text);
        box.setText("phare");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil("the results", () -> title().startsWith("Rechercher ("));
        assertTrue(title().matches(".* \\([1-9][0-9]*\\)"));
        assertEquals("phare", searched());
    }

    @Test
    public void accountEntryAsksToLogInThenUnfoldsTheAccountFeaturesAndChatShowsItsUnreadCount() throws Exception {
        launch();
        final View account = (View) findText(activity.getString(R.string.account_login)).getParent().getParent().getParent();
        ((ViewGroup) account).getChildAt(0).performClick();
        logIn(waitForDialog("ACCOUNT_LOGIN_DIALOG"), "marie@demo.example", "marie2015");

        final TextView badge = ((View) findText("Rencontres").getParent()).findViewById(R.id.menu_chat_unread_count);
        waitUntil("the unread count", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));

        final ViewGroup features = account.findViewById(R.id.submenus);
        ((ViewGroup) account).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, features.getVisibility());
        assertTrue(features.getChildCount() > 0);
    }

    @Test
    public void zoneMenuThatFailedIsAskedAgainWhenBackOnline() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("latitude", 43.3f).putFloat("longitude", 3.2f).apply();
        server.setFailure("prod.server.example/port/", 500);
        launch();
        waitUntil("the first item", () -> title().equals("Accueil"));
        assertNull(findText("Agenda du port"));

        server.clearFailures();
        setConnected(false);
        setConnected(true);
        waitUntil("the zone's menu", () -> findText("Agenda du port") != null);
    }
}

/*
 * Drives the main activity's navigation: the order of back presses, the exit and zone-change
 * dialogs, the language restart, side menu entries and the retry of a failed zone menu after
 * reconnecting. Drawers move only while drawn. So settle() advances the main looper in 20 ms steps
 * and draws the decor after each step, and it follows menu taps and back presses. searched() reads
 * the recorded server requests, and row() finds menu rows by their tag.
 */
package fr.talrira.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.widgets.MainDrawerLayout;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import replacement.Exchange;

/** Back, exit and drawers; language; side menu and zones. */
public class NavigationJobsTest extends AppTestBase {

    private MainDrawerLayout drawer() {
        return activity.findViewById(R.id.drawer);
    }

    private void tapMenuButton() {
        activity.findViewById(R.id.app_button).performClick();
        // Without settle, the drawer would still be mid-slide when isDrawerOpen is read.
        settle();
    }

    /**
     * Lets the drawers slide: they move as the window is drawn, frame after frame, which
     * Robolectric does not do by itself.
     */
    private void settle() {
        final View decor = activity.getWindow().getDecorView();
        // A bitmap the size of the decor, serving only as a target for draw.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 frames of 20 ms each, 600 ms of simulated time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /** The query of the last search the app sent. */
    private String searched() {
        String query = null;
        for (final Exchange.Record r : server.requests()) {
            // Two lowercase letters for the language, e.g. /demo/fr/android/search. The loop keeps
            // overwriting, so the latest search wins.
            if (r.path.matches("/demo/[a-z]{2}/android/search")) {
                query = r.b64Field("search");
            }
        }
        return query;
    }

    /** The side menu row of that entry (rows are tagged with their entry's full id). */
    private View row(String fullId) {
        return activity.getWindow().getDecorView().findViewWithTag(fullId);
    }

    // Back, exit and drawers

    @Test
    public void backLeavesFullscreenThenClosesTheDrawerThenGoesBackThenAsksToExit() {
        launch();
        tap("Agenda");
        waitUntil("the listing", () -> title().equals("Agenda (49)"));

        tapMenuButton();
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));
        tapMenuButton();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        // The third tap reopens the drawer, so the back sequence starts with it open.
        tapMenuButton();

        final View decor = activity.getWindow().getDecorView();
        // Fullscreen on top of the open drawer: the first back must clear only that flag.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        activity.onBackPressed();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue(drawer().isDrawerOpen(Gravity.LEFT));

        activity.onBackPressed();
        // The drawer slides shut, so it must settle before being checked.
        settle();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        assertEquals("Agenda (49)", title());

        activity.onBackPressed();
        waitUntil("the first item", () -> title().equals("Accueil"));

        activity.onBackPressed();
        // The last back asks before exiting, and OK finishes the activity.
        waitForDialog(activity, "EXIT_DIALOG").getView().findViewById(R.id.ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheZoneAsksBeforeShowingTheGuideOfTheNewOne() throws Exception {
        // Overrides the zone's home with the resort's /home under another name, so the title tells
        // which zone's guide is shown.
        putDocument("port:/home", new JSONObject("{\"$extends\":\"/home\",\"name\":\"Accueil du port\"}"));
        launch();
        waitUntil("the zone's first item", () -> title().equals("Accueil du port"));
        final ViewPager menus = activity.findViewById(R.id.side_menu);
        // Page 1 of the side menu pager is the zone's menu and page 0 the resort's, as the check
        // after leaving shows.
        assertEquals(1, menus.getCurrentItem());

        // Moves the stored position outside the zone, so the next menu tap asks about leaving
        // instead of opening the drawer.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putFloat("latitude", 43.3f).putFloat("longitude", 3.2f).apply();
        tapMenuButton();
        assertFalse(drawer().isDrawerOpen(Gravity.LEFT));
        final View question = waitForDialog(activity, "ZONE_CHANGE_DIALOG").getView();
        assertEquals("You are leaving Le port", ((TextView) question.findViewById(R.id.text1)).getText().toString());
        question.findViewById(R.id.ok).performClick();
        waitUntil("the guide of the whole resort", () -> title().equals("Accueil"));
        assertEquals(0, menus.getCurrentItem());
    }

    // Language

    @Test
    public void choosingAnotherLanguageRestartsTheAppInIt() {
        launch();
        tap("Paramètres");
        tap("English");
        // Choosing French finishes the app, with LOCALE saved and a restart intent queued.
        waitForDialog(activity, "LANGUAGE_DIALOG").getView().findViewById(R.id.french).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(activity).getString("LOCALE", null));
        final Intent restart = shadowOf(activity).getNextStartedActivity();
        // The old activity is torn down before the restart intent is launched.
        controller.pause().stop().destroy();

        // Cleared so that only the restarted app's requests are searched.
        server.clearRequests();
        launch(restart);
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("/demo/fr/android/")));
        tap("Paramètres");
        waitUntil("the language label", () -> findText("Français") != null);
    }

    // Side menu and zones

    @Test
    public void sideMenuListsTheEntriesAndATapOpensOne() {
        launch();
        for (final String name : new String[]{"Autour de moi", "À voir, à faire", "Hébergements", "Agenda", "Sentier du littoral",
                "Plan de la station", "Carte postale", "Webcam du port", "Alertes citoyennes", "Rencontres", "Paramètres"}) {
            assertNotNull(name, findText(name));
        }
        // The search row shows a hint and no text.
        assertEquals("Rechercher", ((TextView) row("demo:/search").findViewById(R.id.text)).getHint().toString());
        tap("Restaurants");
        waitUntil("the listing", () -> title().startsWith("Restaurants ("));
        assertTrue(row("demo:/restaurants").isSelected());
        assertFalse(row("demo:/agenda").isSelected());
    }

    @Test
    public void listingEntryUnfoldsItsItems() {
        launch();
        // The row tagged with the id sits inside an entry that holds the unfold button and the
        // submenus group.
        final View entry = (View) row("demo:/restaurants").getParent();
        final View button = entry.findViewById(R.id.button);
        final ViewGroup items = entry.findViewById(R.id.submenus);
        button.performClick();
        waitUntil("the restaurants", () -> items.getChildCount() > 0);
        assertEquals(View.VISIBLE, items.getVisibility());
        // The first child of items is a group, and its first child is the first restaurant's row.
        final View first = ((ViewGroup) items.getChildAt(0)).getChildAt(0);
        final String name = ((TextView) first.findViewById(R.id.text)).getText().toString();
        first.performClick();
        waitUntil("the restaurant", () -> title().equals(name));

        // A second click folds the items.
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
        // The count must be at least 1, without a leading zero.
        assertTrue(title().matches(".* \\([1-9][0-9]*\\)"));
        assertEquals("phare", searched());
    }

    @Test
    public void accountEntryAsksToLogInThenUnfoldsTheAccountFeaturesAndChatShowsItsUnreadCount() throws Exception {
        launch();
        // Three parents above the login label is the account entry. It is taken before login, and
        // the same view is used after it.
        final View account = (View) findText(activity.getString(R.string.account_login)).getParent().getParent().getParent();
        logIn(activity, "marie@demo.example", "marie2015");

        final TextView badge = ((View) findText("Rencontres").getParent()).findViewById(R.id.menu_chat_unread_count);
        waitUntil("the unread count", () -> badge.getVisibility() == View.VISIBLE && "1".contentEquals(badge.getText()));

        final ViewGroup features = account.findViewById(R.id.submenus);
        ((ViewGroup) account).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, features.getVisibility());
        assertTrue(features.getChildCount() > 0);
    }

    @Test
    public void zoneMenuThatFailedIsAskedAgainWhenBackOnline() {
        // A position inside the zone is stored before launch, so the app asks for the zone's menu
        // at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("latitude", 43.3f).putFloat("longitude", 3.2f).apply();
        // The zone's menu request fails with 500, so only the resort's guide shows, without the
        // zone's agenda.
        server.setFailure("prod.server.example/port/", 500);
        launch();
        waitUntil("the first item", () -> title().equals("Accueil"));
        assertNull(findText("Agenda du port"));

        server.clearFailures();
        // Dropping and restoring the connection makes the app ask for the failed menu again.
        setConnected(false);
        setConnected(true);
        waitUntil("the zone's menu", () -> findText("Agenda du port") != null);
    }
}

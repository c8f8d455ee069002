/*
 * Tests the bookmark star on an accommodation sheet and the bookmarks list under the user menu:
 * adding and removing online, starring offline then syncing, and starring while logged out. The
 * star shows its state through alpha, 0.5 when off and 1 when lit, and the tests wait for it to be
 * visible and enabled before acting. onServer checks user 1001's stored bookmark ids to confirm
 * each change reached the server.
 */
package fr.talrira.core.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.views.BookmarksView;
import fr.talrira.ui.views.SheetView;

import org.json.JSONArray;
import org.junit.Test;

/** Bookmarks: the star on a sheet, the list, offline queueing, the server's bookmarks. */
public class BookmarksJobsTest extends AppTestBase {

    private boolean onServer(String id) {
        final JSONArray ids = stored(server, "users", "id", "1001").optJSONArray("bookmarks");
        // The id is matched with its quotes in the array's JSON text, so "101" does not match an
        // id such as "1010" and ids are expected to be stored as strings.
        return ids.toString().contains("\"" + id + "\"");
    }

    /** Opens a sheet of the accommodation listing and returns its star once usable. */
    private View star(String name) {
        tap("Hébergements");
        tap(name);
        final View star = sheet(activity, name).findViewById(R.id.bookmark);
        waitUntil("the star", () -> star.getVisibility() == View.VISIBLE && star.isEnabled());
        return star;
    }

    private BookmarksView openBookmarks() {
        tap("Marie Roux");
        tap(activity.getString(R.string.account_bookmarks));
        waitUntil("the bookmarks", () -> find(activity.getWindow().getDecorView(), BookmarksView.class) != null);
        return find(activity.getWindow().getDecorView(), BookmarksView.class);
    }

    @Test
    public void starAddsAndRemovesAndTheListMergesTheServersBookmarks() {
        launch();
        logIn(activity, "marie@demo.example", "marie2015");
        final View star = star("Hôtel des Embruns");
        // Half alpha means the sheet is not bookmarked yet.
        assertEquals(0.5f, star.getAlpha(), 0);
        star.performClick();
        waitUntil("the bookmark on the server", () -> onServer("101"));
        // The lit star is awaited together with enabled, since the star is usable again only once
        // the update has finished.
        waitUntil("the star lit", () -> star.getAlpha() == 1f && star.isEnabled());

        final BookmarksView list = openBookmarks();
        // The list must show the new bookmark plus two others the server already holds for this
        // user, so the list merges local and server bookmarks.
        waitUntil("the three bookmarks", () -> findText(list, "Hôtel des Embruns") != null
                && findText(list, "La Criée d'Ondine") != null && findText(list, "Plage des Coquillages") != null);

        tapIn(list, "Hôtel des Embruns");
        waitUntil("the sheet in the list", () -> find(list, SheetView.class) != null);
        final View listed = find(list, SheetView.class).findViewById(R.id.bookmark);
        waitUntil("its star lit", () -> listed.getAlpha() == 1f && listed.isShown());
        listed.performClick();
        waitUntil("the bookmark removed on the server", () -> !onServer("101"));
        // Locally the bookmark is keyed by the sheet's detail path, not by the bare id.
        assertFalse(Bookmarks.Data.MANAGER.isBookmarked("sheet/detail/101"));
    }

    @Test
    public void starredOfflineIsSentOnceOnline() {
        launch();
        logIn(activity, "marie@demo.example", "marie2015");
        final View star = star("Hôtel des Embruns");
        setConnected(false);
        star.performClick();
        // Offline, the star lights locally while nothing reaches the server.
        waitUntil("the star lit", () -> star.getAlpha() == 1f);
        assertFalse(onServer("101"));

        setConnected(true);
        final BookmarksView list = openBookmarks();
        // The queued bookmark reaches the server only after reconnecting, with the bookmarks list
        // opened.
        waitUntil("the bookmark on the server", () -> onServer("101"));
        waitUntil("the bookmark listed", () -> findText(list, "Hôtel des Embruns") != null);
    }

    @Test
    public void starWhileLoggedOutAsksForTheLogin() {
        launch();
        final View star = star("Hôtel des Embruns");
        star.performClick();
        // Starring logged out opens the login form; logging in does not add the bookmark by
        // itself, so a second tap is needed.
        assertNotNull(submit(activity, "email", "marie@demo.example", "password", "marie2015"));
        waitUntil("the dialog closes", () -> dialog(activity) == null);
        assertFalse(onServer("101"));
        star.performClick();
        waitUntil("the bookmark on the server", () -> onServer("101"));
    }
}

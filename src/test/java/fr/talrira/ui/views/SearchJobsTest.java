/*
 * Checks searching from the side menu's box, from the listing's own query field and button, with a
 * facet filter and for a later page. It reads the server's recorded requests to see what was sent.
 * searched() waits for the "Rechercher (count)" title and returns the last answered /search
 * request. It then clears the record, so each call sees only requests made since the one before.
 * The query and facets travel base64 encoded and are read with b64Field.
 */
package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestBase;
import fr.talrira.core.Version;
import fr.talrira.core.types.Listing;
import fr.talrira.ui.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import replacement.Exchange;

public class SearchJobsTest extends AppTestBase {
    /** The side menu's search box (the /search entry), found by its hint. */
    private TextView menuBox() {
        // Searched for across the whole window, since the box sits in the side menu.
        final TextView box = byHint(activity.getWindow().getDecorView(), "Rechercher");
        if (box == null) {
            throw new AssertionError("no search box in the side menu");
        }
        return box;
    }

    private static TextView byHint(View view, String hint) {
        // String.valueOf turns a null hint into "null", so views without a hint do not match
        // "Rechercher".
        if (view instanceof TextView && hint.equals(String.valueOf(((TextView) view).getHint()))) {
            return (TextView) view;
        }
        // Depth first, so the first match in child order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final TextView found = byHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The last answered search request, once the app has shown its result. */
    private Exchange.Record searched(String expectedTitle) {
        waitUntil(expectedTitle, () -> title().equals(expectedTitle));
        Exchange.Record last = null;
        for (Exchange.Record r : server.requests()) {
            // Later matches overwrite earlier ones, so the last answered request is returned, or
            // null if none was answered.
            if (r.path.endsWith("/search") && r.status != 0) {
                last = r;
            }
        }
        server.clearRequests();
        return last;
    }

    private int rows() {
        return ((ListAdapterView) activity.findViewById(R.id.list_or_grid)).getAdapter().getCount();
    }

    @Test
    public void theSideMenuSearchBoxShowsTheServersResults() {
        launch();
        final TextView box = menuBox();
        box.setText("phare");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // The query is sent as typed, yields 14 rows, and is copied into the listing's query
        // field.
        assertEquals("phare", searched("Rechercher (14)").b64Field("search"));
        assertEquals(14, rows());
        assertEquals("phare", ((TextView) activity.findViewById(R.id.search_query_field)).getText().toString());
    }

    @Test
    public void theSearchEntryWithNothingTypedListsAllAndTheListingsBoxSearchesAgain() {
        launch();
        menuBox().setText("");
        ((View) menuBox().getParent()).performClick();
        assertEquals("", searched("Rechercher (73)").b64Field("search"));

        // The query is trimmed; a failed search leaves the results shown.
        final TextView field = activity.findViewById(R.id.search_query_field);
        server.setFailure("prod.server.example/demo/en/android/search", 500);
        field.setText("  plage ");
        activity.findViewById(R.id.search_query_button).performClick();
        // The field getting an editor action listener back is taken as the sign that the failed
        // search has been handled.
        waitUntil("the failed search", () -> shadowOf(field).getOnEditorActionListener() != null);
        server.clearFailures();
        // The title still shows 73, so the failed search left the results; the query sent was
        // "plage", trimmed.
        assertEquals("plage", searched("Rechercher (73)").b64Field("search"));

        activity.findViewById(R.id.search_query_button).performClick();
        // The same query clicked again, now without a failure, yields 3 rows.
        assertEquals("plage", searched("Rechercher (3)").b64Field("search"));
        assertEquals(3, rows());
    }

    @Test
    public void aFilterOnSearchResultsKeepsTheQuery() throws JSONException {
        launch();
        final TextView box = menuBox();
        box.setText("phare");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        searched("Rechercher (14)");

        // The "Patrimoine" facet sends the query again along with its facet.
        tap("Patrimoine");
        final Exchange.Record filtered = searched("Rechercher (1)");
        assertEquals("phare", filtered.b64Field("search"));
        assertEquals("{\"bordereau\":{\"values\":[\"PCU\"]}}", new JSONObject(filtered.b64Field("facets")).toString());
    }

    @Test
    public void aFurtherPageWithoutALocationKeepsTheQuery() {
        launch();
        final TextView box = menuBox();
        box.setText("phare");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        searched("Rechercher (14)");

        final Listing.Detailed listing = find(activity.getWindow().getDecorView(), ListingView.class).mListing;
        // Asks for the page at start 20 directly, with empty facets and the two trailing arguments
        // null.
        Version.CURRENT.requestSearchPage(listing.getSource(), listing.getParentId(), listing.getFullId(), "phare", 20, new JSONObject(), null, null);
        waitUntil("the page", () -> server.requests().stream().anyMatch(r -> r.path.endsWith("/search") && r.status != 0));
        // searched() cleared the record, so the first /search request here is this page.
        final Exchange.Record page = server.requests().stream().filter(r -> r.path.endsWith("/search")).findFirst().get();
        assertEquals("20", page.field("start"));
        assertEquals("phare", page.b64Field("search"));
    }
}

/*
 * Exercises the listing screen against the test server: rows in a list or grid, map pins, the
 * detail pager, further pages, pull to refresh and the saved map camera. open() taps a menu entry
 * and waits for its "Name (count)" title. The other helpers then read the current activity: list()
 * gets the adapter view, googleMap() the map whose fragment lies under R.id.map, and pin() a
 * visible marker by its title. overscroll() fakes a finger drag with real touch events and a drawn
 * frame. requested() searches the server's record of answered requests for a path and start
 * offset.
 */
package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestBase;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.types.Item;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MapAndListView;
import fr.talrira.ui.widgets.MapViewV2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import replacement.Exchange;

public class ListingViewTest extends AppTestBase {
    private ListingView open(String entry) {
        tap(entry);
        // The count in parentheses appears once the listing has loaded, so waiting for "entry ("
        // avoids reading an empty adapter.
        waitUntil(entry + " in the title", () -> title().startsWith(entry + " ("));
        return activity.findViewById(R.id.listing);
    }

    private ListAdapterView list() {
        return activity.findViewById(R.id.list_or_grid);
    }

    /** The stand-in map under the listing's map view. */
    private GoogleMap googleMap() {
        final View map = activity.findViewById(R.id.map);
        // Climbs from each map fragment's view through its ancestors, so the map returned is the
        // one inside R.id.map, not another map fragment of the activity.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            for (View v = f.getView(); f instanceof SupportMapFragment && v != null; v = (View) v.getParent()) {
                if (v == map) {
                    return ((SupportMapFragment) f).getMap();
                }
            }
        }
        throw new AssertionError("no map under the listing");
    }

    private Marker pin(String key) {
        for (Marker marker : googleMap().getMarkers()) {
            // Hidden markers are skipped, so a pin filtered out of the listing counts as missing;
            // the title holds the item key, e.g. "103".
            if (marker.isVisible() && key.equals(marker.getTitle())) {
                return marker;
            }
        }
        throw new AssertionError("no pin " + key);
    }

    /** A finger drag on the list past its end (dy < 0) or its top (dy > 0), then the frame drawn. */
    private void overscroll(ListAdapterView list, float fromY, float dy) {
        // Every event shares t as its down time, with event times 200, 300 and 400 ms later, so
        // together they read as one gesture.
        final long t = SystemClock.uptimeMillis();
        final float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A first 50 px step in the drag's direction, then the full distance; e.g. fromY = height
        // - 10 and dy = -100000 go 50 px up, then far above the list's end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, fromY + Math.signum(dy) * 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, fromY + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
        final View window = activity.getWindow().getDecorView();
        // Draws the whole window into a throwaway bitmap of its size, so a draw pass happens while
        // the finger is still down; the lift comes only afterwards.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, fromY + dy, 0));
    }

    private boolean requested(String path, String start) {
        for (Exchange.Record r : server.requests()) {
            // Status 0 is skipped, so only answered requests count; start is compared as text,
            // e.g. "20".
            if (r.path.endsWith(path) && start.equals(r.field("start")) && r.status != 0) {
                return true;
            }
        }
        return false;
    }

    /** Sees the pages the app receives, after the listing has handled them. */
    public static final class Pages {
        int failed = 0;

        public void onEventMainThread(Requests.PageEvent event) {
            failed += event.success ? 0 : 1;
        }
    }

    @Test
    public void listingShowsRowsAndPinsAndATappedRowOpensItsDetail() {
        launch();
        open("Hébergements");
        assertEquals("Hébergements (5)", title());

        final ListAdapterView list = list();
        assertEquals(5, list.getAdapter().getCount());
        final Set<String> pins = new TreeSet<>();
        for (Marker marker : googleMap().getMarkers()) {
            if (marker.isVisible()) {
                pins.add(marker.getTitle());
            }
        }
        // The TreeSet sorts the titles, so the string does not depend on marker order.
        assertEquals("[101, 102, 103, 104, 105]", pins.toString());

        final Item.Overview row = (Item.Overview) list.getAdapter().getItem(2);
        tap(row.getName());
        final ListingView listing = activity.findViewById(R.id.listing);
        final ViewFlipper flipper = activity.findViewById(R.id.listing_mode_flipper);
        // A tapped row flips the mode flipper to the child pager, paged to that very overview
        // object.
        assertSame(listing.mChildPager, flipper.getCurrentView());
        assertSame(row, listing.mChildAdapter.getOverviewAtPosition(listing.mChildPager.getCurrentItem()));
        waitUntil("the detail of the row", () -> findText(listing.mChildPager, row.getName()) != null);

        activity.onBackPressed();
        // Back returns the flipper to its first child, the list.
        assertEquals(0, flipper.getDisplayedChild());

        // Another listing with a map, shown as a grid.
        open("À voir, à faire");
        assertTrue(((ListingListView) list()).grid);
        assertEquals("À voir, à faire (" + list().getAdapter().getCount() + ")", title());
        assertTrue(googleMap().getMarkers().stream().anyMatch(Marker::isVisible));
    }

    @Test
    public void onTheListAMarkerTapShowsTheMapThenATapSelectsItsItemAndAnotherOpensIt() {
        launch();
        final ListingView listing = open("Hébergements");
        final MapViewV2<Map.Entry<String, ?>> map = activity.findViewById(R.id.map);
        final ViewFlipper flipper = activity.findViewById(R.id.listing_mode_flipper);
        final MapAndListView mapAndList = (MapAndListView) map.getParent();

        // The same pin is tapped three times. The first tap expands the map with nothing selected.
        // The second selects item 103 without leaving the list. The third opens its detail.
        googleMap().performMarkerClick(pin("103"));
        assertTrue(mapAndList.isMapExpanded());
        assertNull(map.getSelectedItem());

        googleMap().performMarkerClick(pin("103"));
        assertEquals("103", map.getSelectedItem().getKey());
        assertEquals(0, flipper.getDisplayedChild());

        googleMap().performMarkerClick(pin("103"));
        assertSame(listing.mChildPager, flipper.getCurrentView());
        assertTrue(listing.mChildAdapter.getOverviewAtPosition(listing.mChildPager.getCurrentItem()).getFullId().endsWith("/detail/103"));
    }

    @Test
    public void loadMoreAsksForTheItemsAfterThoseLoadedAndPullToRefreshReloads() {
        launch();
        open("Agenda");
        final ListAdapterView list = list();
        // The first page holds 20 rows.
        assertEquals(20, list.getAdapter().getCount());

        // A failed page leaves the rows as they are and the next pull tries again.
        final Pages pages = new Pages();
        Events.DATA.register(pages);
        server.setFailure("prod.server.example/demo/en/android/agenda", 500);
        // A drag from near the bottom with a huge negative dy pulls past the end, which asks for
        // more.
        overscroll(list, list.getHeight() - 10, -100000);
        waitUntil("the failed page", () -> pages.failed == 1);
        // Even the failed attempt asks for the rows after the 20 loaded.
        assertTrue(requested("agenda", "20"));
        server.clearFailures();
        // Clearing failures and the request record lets the next check see only the retry.
        server.clearRequests();
        assertEquals(20, list.getAdapter().getCount());

        overscroll(list, list.getHeight() - 10, -100000);
        waitUntil("the second page", () -> list.getAdapter().getCount() == 40);
        assertTrue(requested("agenda", "20"));

        server.clearRequests();
        // A drag downward from near the top reloads from start 0, which drops the list back to one
        // page of 20.
        overscroll(list, 10, 100000);
        waitUntil("the reload", () -> list.getAdapter().getCount() == 20);
        assertTrue(requested("agenda", "0"));
        // The server reports 49 items in all while only 20 are loaded.
        assertEquals("Agenda (49)", title());
    }

    @Test
    public void theMapCameraIsSavedWhereItSettles() {
        launch();
        open("Hébergements");
        final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("map", Context.MODE_PRIVATE);
        waitUntil("the list's map camera saved", () -> savedIs(prefs, googleMap().getCameraPosition()));
        final float listZoom = googleMap().getCameraPosition().zoom;

        // A tap on the small map shows it full size, fitted again: that camera replaces the saved one.
        googleMap().performMarkerClick(pin("101"));
        // The zoom must differ from the list's, so the earlier save cannot satisfy the check.
        waitUntil("the full map's camera saved", () -> googleMap().getCameraPosition().zoom != listZoom
                && savedIs(prefs, googleMap().getCameraPosition()));
    }

    private static boolean savedIs(SharedPreferences prefs, CameraPosition camera) {
        // The doubles are narrowed to float to match the stored floats exactly; with the 0f
        // defaults, a missing key matches only a coordinate or zoom of 0.
        return prefs.getFloat("MAP_POSITION_LAT", 0f) == (float) camera.target.latitude
                && prefs.getFloat("MAP_POSITION_LNG", 0f) == (float) camera.target.longitude
                && prefs.getFloat("MAP_POSITION_ZOOM", 0f) == camera.zoom;
    }
}

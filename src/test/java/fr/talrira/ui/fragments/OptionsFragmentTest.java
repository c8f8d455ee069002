/*
 * Drives the options drawer of a listing in Robolectric against the recording test server and
 * checks the facets each reload sends. Each test launches the app and opens a listing with open(),
 * which waits for the count in the title and clears the recorded requests, so later waits see only
 * what a tap or drag caused. reloaded() waits for the last answered request to a path and for the
 * update bar to stop, reads its "facets" field and clears the requests again, so consecutive calls
 * pair up with consecutive user actions. Other helpers find facet rows by tag, send synthetic
 * drags to the sliders and wait for text in the latest dialog. Further tests switch between map
 * and list mode and make a reload fail.
 */
package fr.talrira.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.ListingUpdateBar;
import fr.talrira.ui.widgets.MapAndListView;
import fr.talrira.ui.widgets.SliderBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import replacement.Exchange;

public class OptionsFragmentTest extends AppTestBase {
    /**
     * Waits for "<entry> (" so the listing's first load has finished before its requests are
     * dropped; otherwise that load could be taken for a facet reload.
     */
    private void open(String entry) {
        tap(entry);
        waitUntil(entry + " in the title", () -> title().startsWith(entry + " ("));
        server.clearRequests();
    }

    /** The facet row of the options drawer for that facet id. */
    private View facet(String id) {
        // Only the direct children of the facets container are checked, by tag, and the first
        // match is returned.
        final ViewGroup facets = activity.findViewById(R.id.facets);
        for (int i = 0; i < facets.getChildCount(); i++) {
            if (id.equals(facets.getChildAt(i).getTag())) {
                return facets.getChildAt(i);
            }
        }
        // A missing facet fails the test here rather than handing null to the caller.
        throw new AssertionError("no facet " + id);
    }

    /** The facets of the last answered reload of that listing, once the listing has taken it. */
    private JSONObject reloaded(String path) throws JSONException {
        final ListingUpdateBar bar = activity.findViewById(R.id.map_update_bar);
        // The answered record alone is not enough: the bar must also have stopped, so assertions
        // on the title and the facet views see the applied result.
        waitUntil("a reload of " + path, () -> answered(path) != null && !bar.isRunning());
        // A request without a facets field gives null, turned into "{}" below so callers still get
        // an object.
        final String facets = answered(path).b64Field("facets");
        // Clearing here makes the next reloaded() call wait for a new request instead of finding
        // this one again.
        server.clearRequests();
        return new JSONObject(facets == null ? "{}" : facets);
    }

    /**
     * Returns the last record in iteration order whose path ends with the suffix and whose status
     * is nonzero, or null if there is none.
     */
    private Exchange.Record answered(String path) {
        Exchange.Record last = null;
        for (Exchange.Record r : server.requests()) {
            if (r.path.endsWith(path) && r.status != 0) {
                last = r;
            }
        }
        return last;
    }

    /** A finger put down at the first x (on a thumb), moved through the others and lifted. */
    private void touch(View view, float... xs) {
        // Every event shares the down time t and is spaced 50 ms apart: with xs = {w - 5, w / 4}
        // the down is at t, the single move at t + 50 and the up at t + 100, at the last x.
        final long t = SystemClock.uptimeMillis();
        // All events run along the view's vertical middle; xs needs at least one value or xs[0]
        // throws.
        final float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
    }

    private View inDialog(String text) {
        // Only the latest dialog is searched, so text in a dialog hidden under a newer one is
        // never found.
        waitUntil("\"" + text + "\" in a dialog", () -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        // The search is repeated because the wait keeps only the condition, not the view it found.
        return findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    @Test
    public void eachFacetKindReloadsTheListingAsTheServerFiltersIt() throws JSONException {
        launch();
        open("Hébergements");

        tap("Wi-Fi");
        // The expected string is compared exactly, so it also fixes the key order and that no
        // other facet is sent.
        assertEquals("{\"equipements\":{\"values\":[\"wifi\"]}}", reloaded("hebergements").toString());
        waitUntil("the filtered count", () -> title().equals("Hébergements (4)"));

        // The untouched distance slider stays out of the filters after a reload.
        tap("3 étoiles");
        final JSONObject radio = reloaded("hebergements");
        // A radio choice goes out as a one-element values array.
        assertEquals("[\"3\"]", radio.getJSONObject("stars").getJSONArray("values").toString());
        assertFalse(radio.has("distance"));
        waitUntil("the filtered count", () -> title().equals("Hébergements (1)"));

        final SliderBar slider = facet("distance").findViewById(R.id.facet_seek_bar);
        // The drag starts 5 px from the right end, where the thumb rests, and stops at a quarter
        // of the width; the sent max is checked against the slider's own value, not against a
        // number worked out from pixels.
        touch(slider, slider.getWidth() - 5, slider.getWidth() / 4f);
        assertEquals(slider.getValue(), reloaded("hebergements").getJSONObject("distance").getJSONObject("values").getInt("max"));

        final View range = facet("prix").findViewById(R.id.facet_seek_bar);
        // Two moves, to 70 % and then 50 % of the width, take the high thumb from the right end to
        // the middle.
        touch(range, range.getWidth() - 5, range.getWidth() * 0.7f, range.getWidth() / 2f);
        final JSONObject prices = reloaded("hebergements").getJSONObject("prix").getJSONObject("values");
        final TextView shown = facet("prix").findViewById(R.id.facet_slider_text);
        // The label updates apart from the reload, hence the wait; "0 € → max €" shows the low
        // bound stayed at 0.
        waitUntil("the chosen prices", () -> shown.getText().toString().equals("0 € → " + prices.optInt("max") + " €"));
        assertTrue(prices.getInt("max") < 200);
    }

    @Test
    public void theLowPriceDraggedPastTheHighOneNeverInvertsTheRange() throws JSONException {
        launch();
        open("Hébergements");
        final View range = facet("prix").findViewById(R.id.facet_seek_bar);
        // This first drag puts the high thumb at mid-width, so the next drag of the low thumb has
        // to pass it.
        touch(range, range.getWidth() - 5, range.getWidth() * 0.7f, range.getWidth() / 2f);
        reloaded("hebergements");

        // The low thumb is dragged from the left end to the right end, past the high one.
        touch(range, 5, range.getWidth() * 0.3f, range.getWidth() - 5);
        final JSONObject prices = reloaded("hebergements").getJSONObject("prix").getJSONObject("values");
        // The values JSON is the failure message, so a failing run shows both bounds.
        assertTrue(prices.toString(), prices.getInt("min") <= prices.getInt("max"));
    }

    @Test
    public void theDateRangeIsPickedThroughThePeriodDialog() throws JSONException {
        launch();
        open("Agenda");
        // Locale.ROOT keeps the yyyy-MM-dd text free of the default locale, as the dates sent are
        // compared as plain strings.
        final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        final Calendar tomorrow = Calendar.getInstance();
        // Calendar carries over month and year ends, so tomorrow is right on the last day of a
        // month too.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        facet("dates").findViewById(R.id.facet_value).performClick();
        inDialog(activity.getString(R.string.tomorrow)).performClick();
        final JSONObject dates = reloaded("agenda").getJSONObject("dates").getJSONObject("values");
        assertEquals(day.format(tomorrow.getTime()), dates.getString("start"));
        assertEquals(day.format(tomorrow.getTime()), dates.getString("end"));
        // The title leaving the unfiltered count of 49 shows the listing took the one-day period.
        waitUntil("the day's events", () -> !title().equals("Agenda (49)"));

        // A later "from" picked through the date picker, then OK: the period is put in order.
        facet("dates").findViewById(R.id.facet_value).performClick();
        // from_text is searched from the root of the view holding "tomorrow", which is the period
        // dialog.
        final View from = inDialog(activity.getString(R.string.tomorrow)).getRootView().findViewById(R.id.from_text);
        from.performClick();
        waitUntil("the date picker", () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        final Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 3);
        // Calendar.MONTH is zero-based, which is what updateDate expects.
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This OK belongs to the period dialog; the picker was closed with its own positive
        // button.
        from.getRootView().findViewById(R.id.ok).performClick();
        final JSONObject picked = reloaded("agenda").getJSONObject("dates").getJSONObject("values");
        // The picked day, three days out, comes after the current end (tomorrow), and the reload
        // holds tomorrow as start and the picked day as end.
        assertEquals(day.format(tomorrow.getTime()), picked.getString("start"));
        assertEquals(day.format(start.getTime()), picked.getString("end"));
    }

    @Test
    public void aDateRangeWithoutDefaultShowsAndItsDatesGoOut() throws Exception {
        final JSONObject agenda = document("/agenda");
        // The facet at index 1 loses its "default" before launch, so the app reads the altered
        // document.
        agenda.getJSONArray("facets").getJSONObject(1).remove("default");
        putDocument("/agenda", agenda);
        launch();
        open("Agenda");
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        facet("dates").findViewById(R.id.facet_value).performClick();
        inDialog(activity.getString(R.string.tomorrow)).performClick();
        final JSONObject dates = reloaded("agenda").getJSONObject("dates").getJSONObject("values");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(tomorrow.getTime()), dates.getString("start"));
    }

    @Test
    public void theMapModeShowsTheMapAndTheListButtonGoesBack() {
        launch();
        open("Hébergements");
        // The map's parent is cast to MapAndListView; another layout would throw a
        // ClassCastException here.
        final MapAndListView mapAndList = (MapAndListView) activity.findViewById(R.id.map).getParent();
        assertFalse(mapAndList.isMapExpanded());

        activity.findViewById(R.id.view_mode_map).performClick();
        waitUntil("the map", mapAndList::isMapExpanded);

        tap(activity.getString(R.string.list_view));
        assertFalse(mapAndList.isMapExpanded());
    }

    @Test
    public void theMapTappedAfterTheListButtonShowsItsButtonsAgain() {
        launch();
        open("Hébergements");
        final View map = activity.findViewById(R.id.map);
        final MapAndListView mapAndList = (MapAndListView) map.getParent();
        // The list collapsed the map when it opened; the map mode and then the list button collapse it again.
        activity.findViewById(R.id.view_mode_map).performClick();
        waitUntil("the map", mapAndList::isMapExpanded);
        tap(activity.getString(R.string.list_view));
        assertFalse(mapAndList.isMapExpanded());

        // A tap on the collapsed map expands it and brings back its layers and fullscreen buttons.
        map(activity, map).performMapClick(new LatLng(45.76, 4.83));
        assertTrue(mapAndList.isMapExpanded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layers).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fullscreen).getVisibility());
    }

    @Test
    public void aFailedReloadPutsTheFacetBack() throws JSONException {
        launch();
        open("Hébergements");

        // The 500 is still recorded with a nonzero status, so reloaded() below returns for the
        // failed request too.
        server.setFailure("prod.server.example/demo/en/android/hebergements", 500);
        tap("Wi-Fi");
        reloaded("hebergements");
        // Failures are cleared before the next tap so the Parking reload is answered normally.
        server.clearFailures();
        // The title keeps the unfiltered count of 5, not the Wi-Fi count of 4.
        assertEquals("Hébergements (5)", title());

        tap("Parking");
        // Only parking is sent, showing Wi-Fi was unchecked after the failure.
        assertEquals("{\"equipements\":{\"values\":[\"parking\"]}}", reloaded("hebergements").toString());
        waitUntil("the count with parking", () -> title().equals("Hébergements (3)"));
    }
}

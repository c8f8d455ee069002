package fr.talrira.ui.fragments;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MapAndListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import replacement.Exchange;

public class OptionsFragmentTest extends AppTestBase {
    void dumpRequests() {
        for (Exchange.Record r : server.requests()) {
            if (r.host.startsWith("prod"))
            System.out.println("REQ " + r.status + " " + r.method + " " + r.host + r.path + " start=" + r.field("start") + " search=" + r.b64Field("search") + " facets=" + r.b64Field("facets"));
        }
        server.clearRequests();
    }

    View facet(String key) {
        ViewGroup facets = activity.findViewById(R.id.facets);
        for (int i = 0; i < facets.getChildCount(); i++) {
            if (key.equals(facets.getChildAt(i).getTag())) return facets.getChildAt(i);
        }
        return null;
    }

    void touch(View v, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
    }

    void settle() {
        for (int i = 0; i < 30; i++) waitUntil("x", () -> true);
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        launch();
        tap("Hébergements");
        waitUntil("the title", () -> title().startsWith("Hébergements ("));
        System.out.println("TITLE " + title());
        server.clearRequests();
        tap("Wi-Fi");
        waitUntil("wifi", () -> title().equals("Hébergements (4)"));
        System.out.println("TITLE after wifi " + title());
        dumpRequests();
        tap("3 étoiles");
        waitUntil("radio", () -> !title().equals("Hébergements (4)"));
        System.out.println("TITLE after radio " + title());
        dumpRequests();
        View slider = facet("distance").findViewById(R.id.facet_seek_bar);
        System.out.println("SLIDER " + slider + " w=" + slider.getWidth());
        touch(slider, slider.getWidth() / 4f);
        waitUntil("slider request", () -> server.requests().stream().anyMatch(r -> r.path.endsWith("hebergements") && r.status != 0));
        settle();
        System.out.println("TITLE after slider " + title() + " " + ((TextView) facet("distance").findViewById(R.id.facet_slider_text)).getText());
        dumpRequests();
        View range = facet("prix").findViewById(R.id.facet_seek_bar);
        System.out.println("RANGE " + range + " w=" + range.getWidth());
        long t = SystemClock.uptimeMillis();
        float y = range.getHeight() / 2f;
        range.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, range.getWidth() - 5, y, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, range.getWidth() * 0.7f, y, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, y, 0));
        range.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, range.getWidth() / 2f, y, 0));
        waitUntil("range request", () -> server.requests().stream().anyMatch(r -> r.path.endsWith("hebergements") && r.status != 0));
        settle();
        System.out.println("TITLE after range " + title() + " " + ((TextView) facet("prix").findViewById(R.id.facet_slider_text)).getText());
        dumpRequests();
        View mapMode = activity.findViewById(R.id.view_mode_map);
        System.out.println("MAPMODE vis " + mapMode.getVisibility());
        mapMode.performClick();
        settle();
        View map = activity.findViewById(R.id.map);
        MapAndListView mlv = (MapAndListView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.listing_mode_flipper)).getChildAt(0)).getChildAt(0);
        System.out.println("EXPANDED " + mlv.isMapExpanded());
        activity.findViewById(R.id.map_load_more).performClick();
        settle();
        System.out.println("EXPANDED after list " + mlv.isMapExpanded());

        tap("Agenda");
        waitUntil("the title", () -> title().startsWith("Agenda ("));
        System.out.println("TITLE " + title());
        dumpRequests();
        facet("dates").findViewById(R.id.facet_value).performClick();
        settle();
        View dv = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        View tm = findText(dv, activity.getString(R.string.tomorrow));
        System.out.println("TOMORROW " + tm);
        tm.performClick();
        waitUntil("date request", () -> server.requests().stream().anyMatch(r -> r.path.endsWith("agenda") && r.status != 0));
        settle();
        System.out.println("TITLE after tomorrow " + title());
        dumpRequests();
        facet("dates").findViewById(R.id.facet_value).performClick();
        settle();
        View from = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f);
            for (android.support.v4.app.Fragment c : f.getChildFragmentManager().getFragments()) {
                System.out.println("  CHILD " + c);
                if (c instanceof DatePeriodPickerFragment) from = c.getView().findViewById(R.id.from_text);
            }
        }
        from.performClick();
        settle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        ((android.app.DatePickerDialog) d).updateDate(2026, 11, 20);
        ((android.app.DatePickerDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        System.out.println("FROM " + ((TextView) from).getText());
    }
}

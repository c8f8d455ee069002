package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MapViewV2;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import replacement.Exchange;

public class ListingViewTest extends AppTestBase {
    GoogleMap googleMap() {
        View map = activity.findViewById(R.id.map);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment && f.getView() != null && f.getView().getParent() == map) {
                return ((SupportMapFragment) f).getMap();
            }
        }
        return null;
    }

    void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        System.out.println("CLOCK " + System.currentTimeMillis() + " " + t);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x, fromY + Math.signum(toY - fromY) * 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, x, toY, 0));
        waitUntil("layout", () -> true);
        try {
            java.lang.reflect.Field fb = ListAdapterView.class.getDeclaredField("mBottomBar"); fb.setAccessible(true);
            java.lang.reflect.Field ft = ListAdapterView.class.getDeclaredField("mTopBar"); ft.setAccessible(true);
            View b = (View) fb.get(v), tb = (View) ft.get(v);
            System.out.println("SCROLL " + ((ListAdapterView) v).getCurrentScrollAmount() + " bottom " + b + " parent " + b.getParent() + " lvl " + (b.getBackground() == null ? -1 : b.getBackground().getLevel())
                + " top " + tb + " parent " + tb.getParent() + " lvl " + (tb.getBackground() == null ? -1 : tb.getBackground().getLevel()));
        } catch (Exception e) { throw new RuntimeException(e); }
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, toY, 0));
    }

    void dumpRequests() {
        for (Exchange.Record r : server.requests()) {
            System.out.println("REQ " + r.method + " " + r.host + r.path + " start=" + r.field("start") + " search=" + r.b64Field("search") + " facets=" + r.b64Field("facets"));
        }
    }

    @Test
    public void explore() {
        ShadowLog.stream = System.out;
        launch();
        tap("Hébergements");
        waitUntil("the title", () -> title().startsWith("Hébergements ("));
        System.out.println("TITLE " + title());
        ListAdapterView lv = activity.findViewById(R.id.list_or_grid);
        System.out.println("LIST " + lv.getAdapter().getCount() + " children " + lv.getChildCount());
        GoogleMap g = googleMap();
        System.out.println("MARKERS " + g.getMarkers().size());
        for (Marker m : g.getMarkers()) System.out.println("  M " + m.getTitle() + " " + m.getPosition() + " " + m.isVisible());
        Object first = lv.getAdapter().getItem(0);
        System.out.println("FIRST " + first);
        String name = ((fr.talrira.core.types.Item.Overview) first).getName();
        tap(name);
        ViewFlipper flipper = activity.findViewById(R.id.listing_mode_flipper);
        System.out.println("FLIPPER " + flipper.getDisplayedChild() + "/" + flipper.getChildCount());
        waitUntil("detail", () -> true);
        for (int i = 0; i < 40; i++) waitUntil("x", () -> true);
        dumpRequests();
        activity.onBackPressed();
        System.out.println("FLIPPER after back " + flipper.getDisplayedChild());
        g = googleMap();
        for (Marker m : g.getMarkers()) {
            if (m.isVisible() && m.getTitle() != null) {
                System.out.println("CLICK " + m.getTitle());
                g.performMarkerClick(m);
                break;
            }
        }
        System.out.println("FLIPPER after marker " + flipper.getDisplayedChild());
        activity.onBackPressed();

        server.clearRequests();
        tap("Agenda");
        waitUntil("the title", () -> title().startsWith("Agenda ("));
        System.out.println("TITLE " + title());
        ListAdapterView lv2 = activity.findViewById(R.id.list_or_grid);
        System.out.println("LIST " + lv2.getAdapter().getCount() + " h=" + lv2.getHeight());
        drag(lv2, lv2.getHeight() - 10, -100000);
        for (int i = 0; i < 40; i++) waitUntil("x", () -> true);
        System.out.println("LIST after load more " + lv2.getAdapter().getCount() + " title " + title());
        drag(lv2, 10, 100000);
        for (int i = 0; i < 40; i++) waitUntil("x", () -> true);
        System.out.println("LIST after refresh " + lv2.getAdapter().getCount() + " title " + title());
        dumpRequests();
    }
}

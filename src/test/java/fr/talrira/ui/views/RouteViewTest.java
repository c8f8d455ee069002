package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import fr.talrira.AppTestBase;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.fragments.RouteMapFragment;

import org.junit.Test;

public class RouteViewTest extends AppTestBase {
    @Test
    public void routeOpens() {
        launch();
        tap("Sentier du littoral");
        waitUntil("the route", () -> activity.findViewById(fr.talrira.ui.R.id.route) != null);
        assertNotNull(findText("Le phare"));
        System.out.println("LENGTH " + ((android.widget.TextView) activity.findViewById(fr.talrira.ui.R.id.length)).getText());
        tap("Map");
        waitUntil("the map", () -> find(RouteMapFragment.class) != null && find(RouteMapFragment.class).getView() != null);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(43.1752);
        l.setLongitude(2.9958);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        waitUntil("the poi", () -> find(PointOfInterestFragment.class) != null);
    }

    private <T extends Fragment> T find(Class<T> c) {
        return find(activity.getSupportFragmentManager(), c);
    }

    private static <T extends Fragment> T find(FragmentManager m, Class<T> c) {
        for (Fragment f : m.getFragments()) {
            if (f == null) continue;
            if (c.isInstance(f)) return c.cast(f);
            T t = find(f.getChildFragmentManager(), c);
            if (t != null) return t;
        }
        return null;
    }
}

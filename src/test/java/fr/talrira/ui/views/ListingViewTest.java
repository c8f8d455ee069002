package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.uncopt.android.widget.listadapterview.ListAdapterView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.MapViewV2;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ListingViewTest extends AppTestBase {
    @Test
    public void listingShowsRowsAndPins() {
        ShadowLog.stream = System.out;
        launch();
        tap("Hébergements");
        waitUntil("the title", () -> title().startsWith("Hébergements ("));
        System.out.println("TITLE " + title());
        ListAdapterView lv = activity.findViewById(R.id.list_or_grid);
        System.out.println("LIST " + lv.getAdapter().getCount() + " children " + lv.getChildCount());
        MapViewV2 map = activity.findViewById(R.id.map);
        System.out.println("MAP " + map);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f + " " + f.getView());
            if (f instanceof SupportMapFragment) {
                GoogleMap g = ((SupportMapFragment) f).getMap();
                System.out.println("MARKERS " + (g == null ? null : g.getMarkers().size()));
            }
        }
        tap("Restaurants");
        waitUntil("the title", () -> title().startsWith("Restaurants ("));
        System.out.println("TITLE " + title());
    }
}

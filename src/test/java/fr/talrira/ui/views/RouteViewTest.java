package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.fragments.RouteMapFragment;
import fr.talrira.ui.io.Audio;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class RouteViewTest extends AppTestBase {
    private static final String GUIDE = "http://prod.server.example/media/sentier-belvedere.wav";

    @Test
    public void routeShowsItsStagesAndItsMapOpensThePointReached() throws JSONException {
        JSONObject route = server.data().document("/routes/sentier");
        route.getJSONArray("pois").getJSONObject(1).getJSONArray("medias")
                .put(new JSONObject().put("type", "audio").put("name", "Guide").put("url", GUIDE));
        final List<String> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(String.valueOf(shadow.getDataSource())));
        launch();
        tap("Sentier du littoral");
        waitUntil("the route", () -> activity.findViewById(R.id.route) != null);
        System.out.println("LENGTH " + ((TextView) activity.findViewById(R.id.length)).getText());
        assertNotNull(findText("Le phare"));
        tap("Map");
        waitUntil("the map", () -> find(RouteMapFragment.class) != null && find(RouteMapFragment.class).getView() != null);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(43.1752);
        l.setLongitude(2.9958);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        waitUntil("the poi", () -> find(PointOfInterestFragment.class) != null);
        waitUntil("the guide", () -> Audio.INSTANCE.isPlayingUrl(GUIDE));
        System.out.println("PLAYED " + played);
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

/*
 * Opens the demo route and its map with Robolectric's location and media shadows. It checks what
 * reaching points does: a notification ring on each arrival, the point's dialog and its audio
 * guide. setUp records every data source given to a media player in mPlayed, and gives the route's
 * second point an audio guide. openMap() waits until a GPS request with an interval of at most 1 s
 * exists, so later reach() calls move a device the map follows. rings() counts the default
 * notification sound in mPlayed.
 */
package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.PointOfInterestFragment;
import fr.talrira.ui.fragments.RouteMapFragment;
import fr.talrira.ui.io.Audio;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteViewTest extends AppTestBase {
    private static final String GUIDE = "http://prod.server.example/media/sentier-belvedere.wav";
    /**
     * Latitude first, then longitude, as reach() and the pin check index them.
     */
    private static final double[] BELVEDERE = {43.1752, 2.9958};
    private static final double[] CRIQUE = {43.1712, 2.9835};

    /** What the media players (Robolectric's) were given to play, in order. */
    private final List<DataSource> mPlayed = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Each source a player is given is recorded and reported as 1000 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            mPlayed.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // The belvedere gets a guide of its own: the only audio of the demo route is at the start,
        // where the start pin (which opens nothing) wins.
        final JSONObject route = document("/routes/sentier");
        // The point at index 1 of "pois" gets an audio media appended under "medias".
        route.getJSONArray("pois").getJSONObject(1).getJSONArray("medias")
                .put(new JSONObject().put("type", "audio").put("name", "Guide").put("url", GUIDE));
        // Stored before any test launches the app, so the route is loaded with the added guide.
        putDocument("/routes/sentier", route);
    }

    @Test
    public void routeShowsItsStagesAndItsMapOpensThePointReached() throws Exception {
        final RouteMapFragment map = openMap();
        assertEquals("6.5 km", ((TextView) activity.findViewById(R.id.length)).getText().toString());
        for (String stage : new String[] {"Le phare", "Belvédère des Coquillages", "La crique", "Le fort"}) {
            assertNotNull(stage, findText(stage));
        }
        boolean pin = false;
        for (Marker marker : mapOf(map).getMarkers()) {
            // Becomes true once any marker lies within 1e-5 degrees of both belvedere coordinates.
            pin |= Math.abs(marker.getPosition().latitude - BELVEDERE[0]) < 1e-5 && Math.abs(marker.getPosition().longitude - BELVEDERE[1]) < 1e-5;
        }
        assertTrue("a pin on the belvedere", pin);

        reach(BELVEDERE);
        waitUntil("the point's dialog", () -> find(PointOfInterestFragment.class) != null);
        // Reaching the point rings exactly once, alongside opening its dialog.
        assertEquals(1, rings());
        waitUntil("its guide playing", () -> Audio.INSTANCE.isPlayingUrl(GUIDE));
        final PointOfInterestFragment poi = find(PointOfInterestFragment.class);
        assertNotNull(findText(poi.getView(), "Belvédère des Coquillages"));
        poi.dismiss();

        // Taps the navigation-to-start label in the route map dialog's window; the expected intent
        // has the destination's comma encoded as %2C.
        tapIn(map.getDialog().getWindow().getDecorView(), activity.getString(R.string.navigation_to_start));
        final Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?daddr=43.179%2C3.005", maps.getDataString());
    }

    @Test
    public void aPointWithoutAudioOnlyRingsAndAPointOpensOnce() throws Exception {
        openMap();
        reach(CRIQUE);
        // The cove has no audio: it rings but opens no dialog.
        waitUntil("a ring", () -> rings() == 1);
        assertNull(find(PointOfInterestFragment.class));

        reach(BELVEDERE);
        waitUntil("the point's dialog", () -> find(PointOfInterestFragment.class) != null);
        find(PointOfInterestFragment.class).dismiss();
        // Idling lets the dismissal finish before the device moves again.
        shadowOf(Looper.getMainLooper()).idle();

        // Far from every point, then back: it rings again, but its dialog opened once already.
        reach(new double[] {43.10, 2.90});
        reach(BELVEDERE);
        waitUntil("a third ring", () -> rings() == 3);
        assertNull(find(PointOfInterestFragment.class));
    }

    /** Opens the route from the side menu, then its map. */
    private RouteMapFragment openMap() {
        launch();
        tap("Sentier du littoral");
        waitUntil("the route", () -> activity.findViewById(R.id.route) != null);
        tap("Map");
        waitUntil("the route's map following the GPS", () -> {
            // A GPS request at 1000 ms or less shows the map is following; the map fragment must
            // also be found.
            for (android.location.LocationRequest request : gps().getLocationRequests(LocationManager.GPS_PROVIDER)) {
                if (request.getIntervalMillis() <= 1000) {
                    return find(RouteMapFragment.class) != null;
                }
            }
            return false;
        });
        return find(RouteMapFragment.class);
    }

    private ShadowLocationManager gps() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /** A few seconds later, the device's GPS reports this place. */
    private void reach(double[] place) {
        locate(place[0], place[1]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int rings() {
        // Counts by DataSource equality against the default notification ringtone, over a copy of
        // the recorded list.
        return Collections.frequency(new ArrayList<>(mPlayed), DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)));
    }

    private com.google.android.gms.maps.GoogleMap mapOf(RouteMapFragment route) {
        for (SupportMapFragment map : all(activity.getSupportFragmentManager(), SupportMapFragment.class, new ArrayList<>())) {
            // Climbs ancestors and stops once a parent is not a View.
            for (View v = map.getView(); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v == route.getView()) {
                    return map.getMap();
                }
            }
        }
        throw new AssertionError("no map in the route's map dialog");
    }

    /**
     * Walks nested child fragment managers recursively, adding each added fragment of the type to
     * found; getHost is checked before reaching a child manager.
     */
    private static <T extends Fragment> List<T> all(FragmentManager manager, Class<T> type, List<T> found) {
        for (Fragment f : manager.getFragments()) {
            if (f != null && type.isInstance(f) && f.isAdded()) {
                found.add(type.cast(f));
            }
            if (f != null && f.getHost() != null) {
                all(f.getChildFragmentManager(), type, found);
            }
        }
        return found;
    }
}

/*
 * Opens the settings screen before each test, with the start-up offline download marked as
 * declined. The tests then check the GPS switch, cache clearing, the language dialog, the linked
 * pages and the "My location" dialog. The location tests drive the map inside that dialog's
 * window. They watch the reverse geocoding requests through geocoded() and the name shown in
 * R.id.geocoder. The GPS state is read through Locations.LISTENER and the default shared
 * preferences.
 */
package fr.talrira.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import fr.talrira.AppTestBase;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Sizes;
import fr.talrira.core.json.requests.NetworkRequests;
import fr.talrira.ui.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import replacement.Exchange;

public class SettingsViewTest extends AppTestBase {
    private SharedPreferences mPrefs;

    @Before
    public void openSettings() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The offline download offered at start-up was declined before.
        mPrefs.edit().putBoolean("DOWNLOAD_USER_DISCARD", true).commit();
        launch();
        tap("Paramètres");
        waitUntil("the settings", () -> title().equals("Paramètres"));
    }

    @Test
    public void theSettingsSwitchTheGpsClearTheCacheAndOpenTheirPages() {
        // Off freezes the current location as the one the app uses; on drops it.
        final View gps = (View) activity.findViewById(R.id.gps_switch).getParent();
        assertTrue(gps.isSelected());
        gps.performClick();
        final Location here = Locations.LISTENER.getLocation();
        // NaN defaults make a missing key fail; the stored floats must equal the narrowed current
        // coordinates exactly.
        assertEquals((float) here.getLatitude(), mPrefs.getFloat("latitude", Float.NaN), 0f);
        assertEquals((float) here.getLongitude(), mPrefs.getFloat("longitude", Float.NaN), 0f);
        assertFalse(gps.isSelected());
        gps.performClick();
        // Turning the GPS back on removes both keys.
        assertFalse(mPrefs.contains("latitude") || mPrefs.contains("longitude"));
        assertTrue(gps.isSelected());

        // Something must be cached first, or clearing to 0 would prove nothing.
        waitUntil("pictures in the cache", () -> NetworkRequests.CACHED_ON_DISK.getCacheSize() > 0);
        tap("Clear cache");
        assertEquals(0, NetworkRequests.CACHED_ON_DISK.getCacheSize());
        // The size label shows the formatted size for 0.
        assertEquals(Sizes.format(activity.getResources(), 0), ((TextView) activity.findViewById(R.id.cache_size)).getText().toString());

        tap("English");
        final Dialog languages = waitForDialog(activity, "LANGUAGE_DIALOG").getDialog();
        assertEquals(View.VISIBLE, languages.findViewById(R.id.french).getVisibility());
        languages.findViewById(R.id.cancel).performClick();

        // Pairs each settings label with the title of the page it opens; back must return to the
        // settings before the next pair.
        final String[][] pages = {{"Terms of use", "Conditions du compte"}, {"Privacy policy", "Vie privée"}, {"Credits", "Conditions d'utilisation"}};
        for (String[] page : pages) {
            tap(page[0]);
            waitUntil(page[1], () -> title().equals(page[1]));
            activity.onBackPressed();
            waitUntil("the settings", () -> title().equals("Paramètres"));
        }
    }

    @Test
    public void aPlaceChosenOnTheMapIsNamedAndUsedInsteadOfTheGps() {
        tap("My location");
        final Dialog dialog = waitForDialog(activity, "LOCATE_ME_DIALOG").getDialog();
        final TextView name = dialog.findViewById(R.id.geocoder);
        waitUntil("the name of the place", () -> name.getText().toString().equals("1 Place de la Capitainerie, 11990 Port-Ondine, France"));

        // Moving the camera to a new place makes the dialog name that place instead.
        map(dialog).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(43.1865, 3.0095)));
        waitUntil("the name of the new place", () -> name.getText().toString().contains("Chemin du Phare, 11990 Port-Ondine"));
        dialog.findViewById(R.id.ok).performClick();
        // Idling lets the OK click's work finish before the dialog and the override are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        final Location chosen = Locations.LISTENER.getLocationOverride();
        assertEquals(43.1865f, (float) chosen.getLatitude(), 0f);
        assertEquals(3.0095f, (float) chosen.getLongitude(), 0f);
        // A chosen place switches the GPS setting off.
        assertFalse(((View) activity.findViewById(R.id.gps_switch).getParent()).isSelected());
    }

    @Test
    public void withoutAnAddressThePlaceKeepsItsCoordinates() {
        server.setFailure("maps.googleapis.com", 500);
        tap("My location");
        final Dialog dialog = waitForDialog(activity, "LOCATE_ME_DIALOG").getDialog();
        final TextView name = dialog.findViewById(R.id.geocoder);
        final GoogleMap map = map(dialog);
        // Once geocoding of the opening place fails with 500, the name falls back to the
        // coordinates, e.g. "43.18, 3.0".
        waitUntil("the failed geocoding", () -> geocoded("43.18,3.0") == 500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("43.18, 3.0", name.getText().toString());

        // Out at sea, the geocoder finds no street.
        server.clearFailures();
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(43.1, 3.2)));
        // A 200 answer with no street also leaves the coordinates as the name.
        waitUntil("the empty geocoding", () -> geocoded("43.1,3.2") == 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("43.1, 3.2", name.getText().toString());
    }

    /** The status of the last reverse geocoding request for that place, 0 before it is answered. */
    private int geocoded(String latlng) {
        int status = 0;
        for (Exchange.Record r : server.requests()) {
            // Later matches overwrite earlier ones, so the last request for that place decides.
            if (r.host.equals("maps.googleapis.com") && latlng.equals(r.query.get("latlng"))) {
                status = r.status;
            }
        }
        return status;
    }

    /** The dialog's map, once it shows the place it opens on (the app's centre). */
    private GoogleMap map(Dialog dialog) {
        // A one-slot array lets the lambda store the map it finds.
        final GoogleMap[] map = {null};
        waitUntil("the map", () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Only the map fragment whose view is rooted in the dialog's window is taken.
                if (f instanceof SupportMapFragment && f.getView() != null && f.getView().getRootView() == dialog.getWindow().getDecorView()) {
                    map[0] = ((SupportMapFragment) f).getMap();
                }
            }
            // The map counts as ready once its camera is within 1e-4 degrees of latitude 43.18.
            return map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude - 43.18) < 1e-4;
        });
        return map[0];
    }
}

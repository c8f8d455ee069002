/*
 * Service that, on each start command, caches the configured destination ID in the "destId"
 * preferences and reports the device location to SignificantLocationChanges when it has moved far
 * enough. The last reported coordinates live in fields of this instance and start at 0.
 */
package fr.talrira;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.support.annotation.Nullable;

import fr.talrira.core.App;
import fr.talrira.core.Locations;
import fr.talrira.core.SignificantLocationChanges;

import java.util.Date;

public class GeoLocationService extends Service {
    private float mLastLat;
    private float mLastLng;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it only handles start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Location location = Locations.LISTENER.getLocation(new Date().getTime(), 3600000L);

        // DEST_ID is stored only when a destination ID is configured, so a stored value survives
        // later starts that have no ID.
        if (App.API.DESTINATION_ID.get(App.get().getSource()) != null) {
            final SharedPreferences prefs = getSharedPreferences("destId", 0);
            final String destId = App.API.DESTINATION_ID.get(App.get().getSource());
            if (destId != null) {
                prefs.edit().putString("DEST_ID", destId).apply();
            }
        }

        // Reports only when the summed degree difference exceeds 0.0022184. On the first start of
        // an instance, the comparison is against the 0,0 starting values.
        if (location != null && distanceSq(mLastLat, mLastLng, location.getLatitude(), location.getLongitude()) > 0.0022184) {
            mLastLng = (float) location.getLongitude();
            mLastLat = (float) location.getLatitude();
            // NaN coordinates are stored but not reported.
            if (!Float.isNaN(mLastLat) && !Float.isNaN(mLastLng)) {
                final SharedPreferences prefs = getSharedPreferences("destId", 0);
                final String destId = prefs.getString("DEST_ID", App.API.DESTINATION_ID.get(App.get().getSource()));
                SignificantLocationChanges.update(mLastLat, mLastLng, destId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Sum of the absolute latitude and longitude differences, in degrees.
    private float distanceSq(double oldLat, double oldLng, double newLat, double newLng) {
        final float lat = (float) Math.abs(oldLat - newLat);
        final float lng = (float) Math.abs(oldLng - newLng);
        return lat + lng;
    }
}

// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Hands on to Android's
// LocationManager of the client's context.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    /**
     * Registrations with the LocationManager made for each listener, one per provider.
     */
    private final Map<LocationListener, List<android.location.LocationListener>> mRegistrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager getManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The most recent last known fix over the enabled providers, or null when none has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = getManager(client);
        Location last = null;

        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }

        return last;
    }

    /**
     * The fused provider mixes every source, so each enabled provider but the passive one is asked,
     * at the request's interval and displacement. Fixes reach the listener on the calling thread's
     * looper while the client is connected. A listener asked again replaces its old request.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);

        LocationManager manager = getManager(client);
        List<android.location.LocationListener> registrations = new ArrayList<>();

        for (String provider : manager.getProviders(true)) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider))
                continue;

            android.location.LocationListener registration = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (client.isConnected())
                        listener.onLocationChanged(location);
                }
            };
            manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), registration);
            registrations.add(registration);
        }

        mRegistrations.put(listener, registrations);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<android.location.LocationListener> registrations = mRegistrations.remove(listener);

        if (registrations != null) {
            LocationManager manager = getManager(client);
            for (android.location.LocationListener registration : registrations)
                manager.removeUpdates(registration);
        }
    }
}

// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Describes a polygon to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    private final List<LatLng> mPoints = new ArrayList<>();

    public List<LatLng> getPoints() {
        return mPoints;
    }
}

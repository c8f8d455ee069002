// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Describes a line to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> mPoints = new ArrayList<>();
    private int mColor = 0xff000000;
    private float mWidth = 10f;

    public PolylineOptions add(LatLng... points) {
        Collections.addAll(mPoints, points);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}

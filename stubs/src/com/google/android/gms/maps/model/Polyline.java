// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. A line on a map, kept in memory by
// the map's list of shapes.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Object> mShapes;

    public Polyline(List<Object> shapes) {
        mShapes = shapes;
    }

    public void remove() {
        mShapes.remove(this);
    }
}

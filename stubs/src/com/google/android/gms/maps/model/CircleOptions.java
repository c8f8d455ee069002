// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Describes a circle to add.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng mCenter = null;
    private double mRadius = 0D;

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }
}

// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Describes a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng mPosition = null;
    String mTitle = null;
    float mAnchorU = .5f;
    float mAnchorV = 1f;
    BitmapDescriptor mIcon = null;
    boolean mVisible = true;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public boolean isVisible() {
        return mVisible;
    }
}

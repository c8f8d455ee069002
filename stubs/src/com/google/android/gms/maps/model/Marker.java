// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. A marker on a map, kept in memory
// (nothing is drawn).
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet = null;
    private float mAnchorU;
    private float mAnchorV;
    private BitmapDescriptor mIcon;
    private boolean mVisible;
    private float mAlpha = 1f;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mIcon = options.mIcon;
        mVisible = options.mVisible;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    /**
     * Nothing is drawn, so there is no info window to show.
     */
    public void showInfoWindow() {
    }
}

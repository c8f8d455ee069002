// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Keeps the map's control and gesture
// settings in memory (no control is drawn and no gesture is taken).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mCompass = true;
    private boolean mMapToolbar = true;
    private boolean mMyLocationButton = true;
    private boolean mZoomControls = true;
    private boolean mRotateGestures = true;
    private boolean mScrollGestures = true;
    private boolean mTiltGestures = true;
    private boolean mZoomGestures = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        mRotateGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        mTiltGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGestures = enabled;
    }
}

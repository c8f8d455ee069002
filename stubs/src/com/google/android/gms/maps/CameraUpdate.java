// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. A camera move: a new target and/or a
// new zoom or zoom step.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final float mZoomBy;

    /**
     * A null target keeps the current one; a NaN zoom keeps the current zoom plus zoomBy.
     */
    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        mTarget = target;
        mZoom = zoom;
        mZoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition position) {
        return CameraPosition.fromLatLngZoom(mTarget == null ? position.target : mTarget, Float.isNaN(mZoom) ? position.zoom + mZoomBy : mZoom);
    }
}

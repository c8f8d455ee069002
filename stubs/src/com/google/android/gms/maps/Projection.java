// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Converts screen points to map points
// with the Web Mercator projection of 256 dp tiles, from the camera and the size of the map view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final int mWidth;
    private final int mHeight;
    /**
     * Size of the whole world in pixels at the camera's zoom.
     */
    private final double mWorld;
    /**
     * World pixel of the camera target, which sits in the middle of the view.
     */
    private final double mCenterX;
    private final double mCenterY;

    Projection(CameraPosition camera, int width, int height, float density) {
        mWidth = width;
        mHeight = height;
        mWorld = 256D * density * Math.pow(2D, camera.zoom);
        mCenterX = (camera.target.longitude + 180D) / 360D * mWorld;
        // The poles are out of reach of the projection, so the latitude stops short of them.
        double sin = Math.max(-0.9999D, Math.min(0.9999D, Math.sin(Math.toRadians(camera.target.latitude))));
        mCenterY = (0.5D - Math.log((1D + sin) / (1D - sin)) / (4D * Math.PI)) * mWorld;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = mCenterX + point.x - mWidth / 2D;
        double y = mCenterY + point.y - mHeight / 2D;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1D - 2D * y / mWorld)))), x / mWorld * 360D - 180D);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, mHeight)), fromScreenLocation(new Point(mWidth, 0))));
    }
}

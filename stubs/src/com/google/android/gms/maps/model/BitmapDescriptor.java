// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. An image for a marker, kept as its
// source: a Bitmap, a drawable resource id, or null for the default marker.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final Object mImage;

    BitmapDescriptor(Object image) {
        mImage = image;
    }
}

// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Describes a tile overlay to add.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider mTileProvider = null;
    private float mZIndex = 0f;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }
}

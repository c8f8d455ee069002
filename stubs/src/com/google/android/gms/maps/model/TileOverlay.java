// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. A tile overlay on a map, kept in
// memory by the map's list of shapes (no tile is fetched or drawn).
package com.google.android.gms.maps.model;

public final class TileOverlay {
}

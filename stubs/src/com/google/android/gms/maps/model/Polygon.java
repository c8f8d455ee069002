// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. A polygon on a map, kept in memory
// by the map's list of shapes.
package com.google.android.gms.maps.model;

public final class Polygon {
}

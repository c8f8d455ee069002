// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. A point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * As with the real class, the latitude is clamped to -90..90 and the longitude wrapped into
     * -180..180 (180 itself becomes -180).
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90D, Math.min(90D, latitude));
        this.longitude = longitude >= -180D && longitude < 180D ? longitude : ((longitude + 180D) % 360D + 360D) % 360D - 180D;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && Double.compare(latitude, ((LatLng) o).latitude) == 0 && Double.compare(longitude, ((LatLng) o).longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}

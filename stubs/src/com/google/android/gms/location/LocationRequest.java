// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Holds a request's values.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    // Defaults of the real request: balanced, hourly, at most every ten minutes.
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long mInterval = 60L * 60L * 1000L;
    private long mFastestInterval = 10L * 60L * 1000L;
    private float mSmallestDisplacement = 0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public int getPriority() {
        return mPriority;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return mFastestInterval;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }
}

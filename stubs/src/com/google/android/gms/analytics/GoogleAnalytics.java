// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Sends nothing: the hits of
// its trackers are kept in memory, where a test can read them.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance = null;

    private final Logger mLogger = new Logger();
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private boolean mDryRun = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();
        return sInstance;
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, mHits);
    }

    /**
     * Test hook: every hit sent by the trackers of this instance, oldest first.
     */
    public List<Map<String, String>> getHits() {
        return mHits;
    }
}

// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Adds each hit, with the
// tracker's own parameters, to the list its GoogleAnalytics keeps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {
    private final Map<String, String> mParams = new HashMap<>();
    private final List<Map<String, String>> mHits;

    Tracker(String trackingId, List<Map<String, String>> hits) {
        mParams.put("&tid", trackingId);
        mHits = hits;
    }

    public void setAnonymizeIp(boolean anonymize) {
        mParams.put("&aip", anonymize ? "1" : "0");
    }

    public void setScreenName(String screenName) {
        if (screenName == null)
            mParams.remove("&cd");
        else
            mParams.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mParams);
        hit.putAll(params);
        mHits.add(hit);
    }
}

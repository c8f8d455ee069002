// Stand-in for the Google Play services client, which needs the Play services app of a device
// and whose served versions no longer have the API this code calls. Without that app the answer
// is kept in memory: SUCCESS unless a test sets another.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private static int sAvailability = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return sAvailability;
    }

    /**
     * Test hook: the ConnectionResult code that isGooglePlayServicesAvailable answers from now on.
     */
    public static void setAvailability(int result) {
        sAvailability = result;
    }
}

// Stand-in for Google Play services' GooglePlayServicesUtil (Play services are not served here):
// the stand-in services are present, so the check reports SUCCESS unless a test sets another
// status (setAvailability).
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private static volatile int availability = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    /** Test hook: the status the check reports, e.g. SERVICE_MISSING for a device without them. */
    public static void setAvailability(int status) {
        availability = status;
    }
}

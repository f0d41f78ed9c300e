// Stand-in for the AdColony SDK's AdColony (the SDK is not served here): configured zones become
// active at once and registered listeners hear so on the main looper; pause/resume are logged.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdColony {
    static final String TAG = "AdColony";

    private static final Set<String> sActiveZones = new LinkedHashSet<String>();
    private static final List<AdColonyAdAvailabilityListener> sListeners = new ArrayList<AdColonyAdAvailabilityListener>();

    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        Log.i(TAG, "configure appId=" + appId + " options=" + clientOptions + " zones=" + Arrays.toString(zoneIds));
        for (final String zone : zoneIds) {
            // Zones are active at once here, with no ad fetched. The real SDK reports availability
            // only after loading ads.
            sActiveZones.add(zone);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(sListeners)) {
                        listener.onAdColonyAdAvailabilityChange(true, zone);
                    }
                }
            });
        }
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        sListeners.add(listener);
    }

    public static String statusForZone(String zoneId) {
        return sActiveZones.contains(zoneId) ? "active" : "unknown";
    }

    public static void pause() {
        Log.i(TAG, "pause");
    }

    public static void resume(Activity activity) {
        Log.i(TAG, "resume");
    }

    /** The zone an ad plays from: the first active one, or null when nothing is configured. */
    static String activeZone() {
        return sActiveZones.isEmpty() ? null : sActiveZones.iterator().next();
    }
}

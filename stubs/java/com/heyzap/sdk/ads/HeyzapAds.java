// Stand-in for the Heyzap SDK's HeyzapAds (the SDK is not served here): start() records the
// publisher; the nested listener types carry the ad callbacks.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.util.Log;

public class HeyzapAds {
    static final String TAG = "Heyzap";
    /** The tag ads are fetched and shown under. */
    static final String DEFAULT_TAG = "default";

    /**
     * Only logs, while the real SDK starts its ads.
     */
    public static void start(String publisherId, Activity activity) {
        Log.i(TAG, "start publisherId=" + publisherId);
    }

    public interface OnStatusListener {
        void onAvailable(String tag);

        void onShow(String tag);

        void onHide(String tag);
    }

    public interface OnIncentiveResultListener {
        void onComplete(String tag);
    }
}

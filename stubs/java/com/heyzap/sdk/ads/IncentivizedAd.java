// Stand-in for the Heyzap SDK's IncentivizedAd (the SDK is not served here): fetch() makes one ad
// available (onAvailable); display() plays it (onShow, onComplete, onHide) and uses it up.
// Callbacks on the main looper.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Here fetch always succeeds and display always reports completion on the main looper, unlike
 * Heyzap, where a fetch can fail and a viewer can leave an ad incomplete.
 */
public class IncentivizedAd {
    private static HeyzapAds.OnStatusListener sStatusListener;
    private static HeyzapAds.OnIncentiveResultListener sResultListener;
    private static boolean sAvailable = false;

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        sStatusListener = listener;
    }

    public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
        sResultListener = listener;
    }

    public static void fetch() {
        Log.i(HeyzapAds.TAG, "fetch incentivized");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sAvailable = true;
                if (sStatusListener != null) {
                    sStatusListener.onAvailable(HeyzapAds.DEFAULT_TAG);
                }
            }
        });
    }

    public static boolean isAvailable() {
        return sAvailable;
    }

    public static void display(Activity activity) {
        if (!sAvailable) {
            Log.i(HeyzapAds.TAG, "display: no incentivized ad available");
            return;
        }
        sAvailable = false;
        Log.i(HeyzapAds.TAG, "display incentivized");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String tag = HeyzapAds.DEFAULT_TAG;
                HeyzapAds.OnStatusListener status = sStatusListener;
                if (status != null) status.onShow(tag);
                if (sResultListener != null) sResultListener.onComplete(tag);
                if (status != null) status.onHide(tag);
            }
        });
    }
}

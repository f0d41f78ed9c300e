// Stand-in for the Adjust SDK's Adjust (the SDK is not served here): logs the start, pause, resume
// and each tracked event (tag "Adjust"), one line each.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    /**
     * Only logs; the Adjust SDK starts its tracking here.
     */
    public static void onCreate(AdjustConfig config) {
        Log.i(TAG, "start appToken=" + config.mAppToken + " environment=" + config.mEnvironment
                + " logLevel=" + config.mLogLevel);
    }

    public static void onPause() {
        Log.i(TAG, "pause");
    }

    public static void onResume() {
        Log.i(TAG, "resume");
    }

    public static void trackEvent(AdjustEvent event) {
        StringBuilder line = new StringBuilder("event token=").append(event.mEventToken);
        if (event.mRevenue != null) {
            line.append(" revenue=").append(event.mRevenue).append(' ').append(event.mCurrency);
        }
        line.append(" callbackParameters=").append(event.mCallbackParameters);
        Log.i(TAG, line.toString());
    }
}

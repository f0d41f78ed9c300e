// Stand-in for the AppLovin SDK's AppLovinSdk (the SDK is not served here): records that the SDK
// was initialised; ads load only after that.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdk {
    private static boolean sInitialized = false;

    public static void initializeSdk(Context context) {
        sInitialized = true;
        Log.i("AppLovin", "initializeSdk");
    }

    /** Whether initializeSdk ran (read by the stand-in's interstitial). */
    public static boolean isInitialized() {
        return sInitialized;
    }
}

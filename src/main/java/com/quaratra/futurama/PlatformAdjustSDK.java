/*
 * Static bridge to the Adjust SDK. onCreate builds the configuration, choosing sandbox and verbose
 * logging in debug mode and production with assert-level logging otherwise; pause and resume
 * forward lifecycle events. The two tracking methods send an event tagged with a player_id
 * callback parameter, the IAP variant also attaching revenue in USD.
 */
package com.quaratra.futurama;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.quaratra.griffin.PlatformUtils;

public class PlatformAdjustSDK {
    
    private static final String LOG_TAG = "PlatformAdjustSDK";
    
    public static void onCreate(Context context) {
      
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;

        // Debug mode moves events to the sandbox environment, keeping them apart from production
        // data.
        if (PlatformUtils.isDebugMode) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }

        AdjustConfig config = new AdjustConfig(context, appToken, environment);

        if (PlatformUtils.isDebugMode) {
            config.setLogLevel(LogLevel.VERBOSE);
        } else {
            // Don't print anything
            config.setLogLevel(LogLevel.ASSERT);
        }

        Adjust.onCreate(config);
    }

    public static void onPause() {
        Adjust.onPause();
    }

    public static void onResume() {
        Adjust.onResume();
    }

    public static void trackEventWithId(String eventToken, String playerId) {
        AdjustEvent event = new AdjustEvent(eventToken);
        event.addCallbackParameter("player_id", playerId);

        Adjust.trackEvent(event);
    }

    /**
     * The price is sent as revenue in USD, so callers must pass a USD amount, e.g. 0.99f for a
     * 0.99 USD purchase.
     */
    public static void trackIAP(String eventToken, float priceUSD, String playerId) {
        AdjustEvent event = new AdjustEvent(eventToken);
        event.setRevenue(priceUSD, "USD");
        event.addCallbackParameter("player_id", playerId);

        Adjust.trackEvent(event);
    }

}

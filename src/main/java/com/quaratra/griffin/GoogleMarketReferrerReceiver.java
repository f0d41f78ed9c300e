package com.quaratra.griffin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Keeps the install referrer that Google Play broadcasts (INSTALL_REFERRER) after an install, so
 * the device info sent to the server can carry it.
 */
public class GoogleMarketReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "GoogleMarketReferrer";
    private static final String REFERRER_KEY = "referrer_str";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        Log.d(TAG, "Install referrer: " + referrer);
        if (referrer != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(REFERRER_KEY, referrer).commit();
        }
    }

    /** The stored referrer, or "" when none was received. */
    public static String getReferrerString(SharedPreferences preferences) {
        return preferences.getString(REFERRER_KEY, "");
    }
}

// Stand-in for the Facebook SDK's FacebookSdk (the SDK is not served here): remembers the
// application context it is initialised with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** The context given to sdkInitialize (its application context), or null before it. */
    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}

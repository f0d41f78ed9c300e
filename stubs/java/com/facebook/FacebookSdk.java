// Stand-in for the Facebook SDK's FacebookSdk (the SDK is not served here): the in-memory SDK
// needs no set-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}

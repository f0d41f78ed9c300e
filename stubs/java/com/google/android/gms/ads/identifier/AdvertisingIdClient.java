// Stand-in for Google Play services' AdvertisingIdClient (Play services are not served here):
// this device's advertising id is a random UUID made once per process; ad tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String DEVICE_AD_ID = UUID.randomUUID().toString();

    /** The advertising id info of this device. */
    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(DEVICE_AD_ID, false);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}

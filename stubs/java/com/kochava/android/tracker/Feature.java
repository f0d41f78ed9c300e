// Stand-in for the Kochava SDK's tracker Feature (the SDK is not served here): constructing it
// starts the tracker; each standard event is logged (tag "Kochava"), one line each.
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Feature {
    private static final String TAG = "Kochava";

    public static class INPUTITEMS {
        public static final String KOCHAVA_APP_ID = "kochava_app_id";
    }

    public Feature(Context context, HashMap<String, Object> datamap) {
        Log.i(TAG, "start appId=" + datamap.get(INPUTITEMS.KOCHAVA_APP_ID) + " datamap=" + datamap);
    }

    public static void enableDebug(boolean debug) {
        Log.i(TAG, "debug=" + debug);
    }

    /**
     * Only logs, while real Kochava sends the event.
     */
    public void eventStandard(EventParameters event) {
        Log.i(TAG, "event type=" + event.mType + " name=" + event.mName + " price=" + event.mPrice
                + " contentId=" + event.mContentId);
    }
}

/*
 * Saves a push registration id under key "id" in the private "GCMInfo" preferences, where
 * ContextUtils.getDeviceToken reads it back.
 */
package com.lantatra.gs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the push registration id
 */
public class PushMessagesHandler {

    public static void register(Context ctx, String regID) {
        Extension.debug("onRegistered %s", regID);
        final SharedPreferences pref = ctx.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();

        edit.putString("id", regID);
        // commit writes synchronously, so the id is stored when register returns.
        edit.commit();
    }
}

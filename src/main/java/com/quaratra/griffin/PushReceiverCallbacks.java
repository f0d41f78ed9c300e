/*
 * Handles push-notification receiver events. A message carrying a payload is shown as a
 * notification, while registration and unregistration update the stored token in default shared
 * preferences on a background AsyncTask.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

public class PushReceiverCallbacks {

    public static void onMessage(Context context, Intent intent,
                                 int iconId, int appNameId,
                                 Class<? extends Activity> activityClass) {
        // Messages without a payload extra are ignored. The notification bundle is the intent's
        // own extras plus message, title and icon id.
        String message = intent.getStringExtra("payload");
        if (message != null) {
            String app_name = context.getString(appNameId);
            Bundle notifBundle = intent.getExtras();
            notifBundle.putString("message", message);
            notifBundle.putString("title", app_name);
            notifBundle.putInt("iconid", iconId);
            PlatformUtils.showNotification(context, notifBundle, activityClass);
        }
    }

    public static void onRegistered(final Context context, final String registrationId)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // The token is saved before PlatformUtils is told about it, both off the main
                // thread.
                prefs.edit().putString("push_token", registrationId).commit();

                PlatformUtils.onPushRegistration(registrationId);

                return null;
            }
        }.execute();
    }

    public static void onUnregistered(final Context context)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final SharedPreferences.Editor e = prefs.edit();
                // Both keys are written as null rather than removed.
                e.putString("push_token", null);
                e.putString("push_registration", null);
                e.commit();

                return null;
            }
        }.execute();

    }

    public static void onError(Context context, String errorId)
    {
        // The error id is only logged.
        Log.w("PushReceiver: onError:", errorId);
    }
}

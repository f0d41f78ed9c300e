/*
 * Shows a scheduled notification when an alarm fires, passing on the extras of the alarm's intent
 * and the activity class named in its "activity" extra.
 */
package com.quaratra.griffin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationAlarmReceiver extends BroadcastReceiver {
	@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle extras = intent.getExtras();
				String activityClassName = extras.getString("activity");
				// asSubclass throws if the named class is not an Activity; that case, a missing
				// class or missing extras are only logged, and no notification appears.
				Class<? extends Activity> activityClass =
					Class.forName(activityClassName).asSubclass(Activity.class);

				PlatformUtils.showNotification(context, extras, activityClass);
			} catch (Exception e) {
				// cry if intent parameters are off
				Log.d("NotificationAlarmReceiver", "error sending scheduled notification", e);
			}
		}
}

// Stand-in for the GCM client library's GCMRegistrar (GCM is not served here): register hands the
// app's GCM intent service a new registration id, as the GCM service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";

    private GCMRegistrar() {
    }

    /** The stand-in GCM service is always there, so every device is supported. */
    public static void checkDevice(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String packageName = context.getPackageName();
        Intent query = new Intent(GCMBaseIntentService.ACTION_REGISTRATION).setPackage(packageName);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            Log.w(TAG, "No service of " + packageName + " handles " + GCMBaseIntentService.ACTION_REGISTRATION);
            return;
        }
        ServiceInfo service = services.get(0).serviceInfo;
        String senders = String.join(",", senderIds);
        String seed = packageName + "|" + senders + "|" + UUID.randomUUID();
        String registrationId = "APA91b"
                + UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setClassName(service.packageName, service.name)
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId);
        Log.d(TAG, "Registering " + packageName + " for senders " + senders);
        // Starts the service directly; in the library the result arrives as a broadcast to the
        // app's receiver.
        context.startService(intent);
    }
}

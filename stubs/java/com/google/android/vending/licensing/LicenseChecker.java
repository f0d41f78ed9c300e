// Stand-in for the Play licensing library's LicenseChecker, with the licence server in the same
// process (neither is served here). The server always answers NOT_LICENSED; no key is made or
// checked. Results reach the Policy and the callback on the main looper.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public class LicenseChecker {
    private static final String TAG = "LicenseChecker";

    private final Context context;
    private final Policy policy;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private volatile boolean destroyed;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (policy.allowAccess()) {
            // When the policy already allows access, the licensing library calls allow at once on
            // the calling thread, while this stub posts it, so it arrives later and is dropped
            // after onDestroy.
            deliver(new Runnable() {
                @Override
                public void run() {
                    callback.allow(Policy.LICENSED);
                }
            });
            return;
        }
        final ResponseData data = serverCheckLicense(random.nextInt(), context.getPackageName());
        deliver(new Runnable() {
            @Override
            public void run() {
                policy.processServerResponse(data.responseCode, data);
                if (policy.allowAccess()) {
                    callback.allow(data.responseCode);
                } else {
                    callback.dontAllow(data.responseCode);
                }
            }
        });
    }

    private void deliver(final Runnable result) {
        // The licensing library runs its results on its own background thread rather than on the
        // main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    result.run();
                }
            }
        });
    }

    /** The licence server stand-in: refuses every request. */
    private ResponseData serverCheckLicense(int nonce, String packageName) {
        ResponseData data = new ResponseData();
        data.responseCode = Policy.NOT_LICENSED;
        data.nonce = nonce;
        data.packageName = packageName;
        try {
            data.versionCode = Integer.toString(
                    context.getPackageManager().getPackageInfo(packageName, 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            data.versionCode = "0";
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        data.userId = UUID.nameUUIDFromBytes((packageName + "|" + androidId).getBytes(StandardCharsets.UTF_8)).toString();
        data.timestamp = System.currentTimeMillis();
        Log.d(TAG, "License server answers NOT_LICENSED for " + packageName);
        return data;
    }

    /** Stops delivering results, pending ones included. */
    public synchronized void onDestroy() {
        destroyed = true;
    }
}

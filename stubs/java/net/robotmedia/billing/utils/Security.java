// Stand-in for the robotmedia Android Billing Library's Security utility (IAB2 client; not served
// here): obfuscates a value with the licensing library's AESObfuscator, keyed by the salt, the
// package name and the device's ANDROID_ID.
package net.robotmedia.billing.utils;

import android.content.Context;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;

public class Security {
    private static final String KEY = "net.robotmedia.billing.transaction";

    public static String obfuscate(Context context, byte[] salt, String original) {
        if (original == null) {
            return null;
        }
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        AESObfuscator obfuscator = new AESObfuscator(salt, context.getPackageName(),
                deviceId == null ? "" : deviceId);
        return obfuscator.obfuscate(original, KEY);
    }
}

/*
 * Wraps a Context to read the app's manifest meta-data, device identifiers, the install version
 * and the stored push token, kept as one shared instance built on the first call to get.
 * Properties are read once at construction and then served from that Bundle; required ones throw
 * through Extension.fail when absent. preloadAdvertisingId fills the advertising fields on a
 * background thread and then calls the listener, so until it finishes getAdvertisingId returns ""
 * and isAdvertisingIdEnabled returns false. getDeviceToken reads the same "GCMInfo" preferences
 * entry that PushMessagesHandler.register writes.
 */
package com.lantatra.gs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.lantatra.tools.Encrypt;

import java.lang.reflect.Method;

/**
 * Additional utilities for the context
 */
public class ContextUtils {
    private final Context context;
    private final Bundle properties;
    private static ContextUtils instance;
    private String advertisingId = "";
    private boolean advertisingIdDisabled = true;
    private Class<?> mainActivityClass;

    /**
     * The first call creates the instance; later calls return it and ignore their arguments, so
     * the context and main activity class from that first call stay in use.
     */
    public static ContextUtils get(Context context, Class<?> mainActivityClass) {
        if (instance==null) {
            instance = new ContextUtils(context, mainActivityClass);
        }
        return instance;
    }

    private ContextUtils(Context context, Class<?> mainActivityClass)
    {
        this.context = context;
        // readProperties reads the context field, so context has to be assigned before this call.
        this.properties = readProperties();
        this.mainActivityClass = mainActivityClass;
    }

    public Bundle getProperties() {
        return properties;
    }

    /**
     * Any stored value is turned into text with String.valueOf and trimmed, so an integer
     * meta-data value 42 comes back as "42"; an absent key gives null.
     */
    public String getProperty(String name) {
        Object prop = properties.get(name);
        return prop == null ? null : String.valueOf(prop).trim();
    }

    /**
     * Bundle.getBoolean gives false when the key is absent or holds a non-boolean value.
     */
    public boolean getBooleanProperty(String name) {
        return properties.getBoolean(name);
    }

    /**
     * Extension.fail always throws, so a missing key such as "SGNAppID" ends in a RuntimeException
     * with "Missing property SGNAppID" rather than a returned value.
     */
    public String getRequiredProperty(String name) {
        final String value = getProperty(name);
        return value == null ? Extension.<String>fail("Missing property %s", name) : value;
    }

    private Bundle readProperties()
    {
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();

        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should not fail; if it does, the exception is
            // logged and rethrown as a RuntimeException.
            return Extension.fail(e, "Error reading properties");
        }
    }

    public String getLegacyDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Starts from ANDROID_ID; when Build.SERIAL is non-null it returns Encrypt.SHA1 of the serial
     * followed by ANDROID_ID, and if that call throws it logs a warning and returns the plain
     * ANDROID_ID.
     */
    public String getDeviceId() {
        String secureAndroidId = getLegacyDeviceId();
        String pureIdValue = Build.SERIAL;

        if (pureIdValue != null) {
            try {
                secureAndroidId = Encrypt.SHA1(pureIdValue + secureAndroidId);
            } catch (Exception e) {
                Extension.warn("Can't encrypt SHA1 value");
            }
        }

        return secureAndroidId;
    }

    /**
     * Starts a new thread on every call; the listener is called on that thread after any outcome,
     * including when the library class is absent and Class.forName throws.
     */
    public void preloadAdvertisingId(final AdvertisingIdListener listener)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Looked up by reflection so that Google Play Services stays optional
                    final Class<?> advertisingIdClientCls = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    final Class[] paramsCtx = {Context.class};
                    final Method getAdvertisingIdInfo = advertisingIdClientCls.getDeclaredMethod("getAdvertisingIdInfo", paramsCtx);
                    final Object adInfo = getAdvertisingIdInfo.invoke(null, context);

                    // A null result leaves both fields at their defaults.
                    if (adInfo != null) {
                        final Class<?> cls = adInfo.getClass();
                        final Method getId = cls.getDeclaredMethod("getId");
                        advertisingId = (String) getId.invoke(adInfo);
                        final Method isLimitAdTrackingEnabled = cls.getDeclaredMethod("isLimitAdTrackingEnabled");
                        // The field is the inverse of the public flag: true here means limit ad
                        // tracking is on, and isAdvertisingIdEnabled negates it.
                        advertisingIdDisabled = (Boolean) isLimitAdTrackingEnabled.invoke(adInfo);
                        Extension.debug("advertisingId: %s", advertisingId);
                        Extension.debug("advertisingIdDisabled: %b", advertisingIdDisabled);
                    }
                } catch (IllegalArgumentException e) {
                    Extension.warn("Illegal Argument Exception. Cannot retrive Advertising Id. %s", e);
                } catch (Throwable e) {
                    Extension.warn("Cannot retrive Advertising Id. %s", e);
                }

                listener.onFinished();
            }
        });
        thread.start();
    }


    public interface AdvertisingIdListener {
        public void onFinished();
    }

    public String getAdvertisingId()
    {
        return advertisingId;
    }

    public boolean isAdvertisingIdEnabled()
    {
        return !advertisingIdDisabled;
    }

    /**
     * Returns null when the package lookup fails.
     */
    public String getInstallVersion()
    {
        PackageManager manager = context.getPackageManager();
        String name = context.getPackageName();
        String version = null;
        try {
            PackageInfo info = manager.getPackageInfo(name, 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    public String getAppID()
    {
        return getRequiredProperty( "SGNAppID" );
    }

    /**
     * Resolves the application label through its string resource id.
     */
    public String getApplicationName() {
        int nameId = context.getApplicationInfo().labelRes;
        return context.getString(nameId);
    }

    public String getProperty(String name, String dflt) {
        String value = getProperty(name);
        return value != null ? value : dflt;
    }

    /**
     * Looks up the property (or dflt) as a drawable name in this package, so "icon_small" gives
     * the id of that drawable; getIdentifier returns 0 when no such resource exists.
     */
    public int getDrawable(String name, String dflt) {
        String val = getProperty(name, dflt);
        return context.getResources().getIdentifier(val, "drawable", context.getPackageName());
    }

    /**
     * Explicit intent to the main activity class given to the first get call.
     */
    public Intent getLaunchIntent() {
        return new Intent(context, mainActivityClass);
    }

    /**
     * Gives null until a token has been stored under "id".
     */
    public String getDeviceToken() {
        final SharedPreferences prefs = context.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE);
        return prefs.getString("id", null);
    }
}

/*
 * Entry object for the native plugin: it keeps the current activity and its class in static
 * fields, starts the advertising id lookup through ContextUtils and assembles DeviceInfo
 * snapshots. createInstance constructs the object, records it as activeInstance, then calls
 * initContext, whose listener reports "DEVICE_INFO_READY" to native code through
 * dispatchPlatformEvent once the lookup ends. getDeviceInfo can run before that event, and then
 * its advertising fields still hold the ContextUtils defaults.
 */
package com.lantatra.gs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Instance of the native plugin
 */
public class SGNMobile {
    public static SGNMobile activeInstance;
    public static Activity activity;
    public static Class<?> activityClass;
    public static int REQUEST_CODE_SHARE = 10001;
    public static int NATIVE_SHARE_RESULT_COMPLETED = 1;
    public static int NATIVE_SHARE_RESULT_NOT_COMPLETED = 0;
    public static int NATIVE_SHARE_RESULT_UNKNOWN = -1;


    private AlertDialog nativePopup;
    private long sessionStartTime, sessionEndTime;
    private boolean _isActive = true;
    private String deviceId;
    private String appID;
    private AudioManager audioManager;
    private boolean manualNotifRegistration;
    private String appVersion;
    private String lastShareProvider;

    /**
     * Each new instance replaces the static activity and class for all callers, though
     * ContextUtils keeps whatever it received first.
     */
    public SGNMobile(Activity activity, Class<?> activityClass) {
        activeInstance = this;
        SGNMobile.activity = activity;
        SGNMobile.activityClass = activityClass;
    }


    public boolean isActive() {
        return _isActive;
    }

    protected void initContext()
    {
        ContextUtils.AdvertisingIdListener listener = new ContextUtils.AdvertisingIdListener() {

            @Override
            public void onFinished() {
                Extension.debug("AdvertisingIdListener.onFinished");
                // Runs on the background thread started by preloadAdvertisingId, not on the UI
                // thread.
                dispatchPlatformEvent("DEVICE_INFO_READY");
            }
        };

        getUtils().preloadAdvertisingId(listener);
    }

    public static SGNMobile createInstance(Activity activity, Class<?> activityClass) {
        SGNMobile.activeInstance = new SGNMobile(activity, activityClass);
        SGNMobile.activeInstance.initContext();

        return SGNMobile.activeInstance;
    }

    public Activity getActivity() {
        return activity;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public ContextUtils getUtils() {
        return ContextUtils.get(getActivity(), getActivityClass());
    }

    public DeviceInfo getDeviceInfo() {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.os = "android";
        // A release of "9" gives "android9".
        deviceInfo.osVersion = "android" + android.os.Build.VERSION.RELEASE;
        deviceInfo.packageName = activity.getPackageName();
        deviceInfo.androidId = getUtils().getLegacyDeviceId();
        deviceInfo.deviceId = getUtils().getDeviceId();
        deviceInfo.deviceFamily = "android";
        deviceInfo.deviceModel = android.os.Build.MODEL;
        deviceInfo.macAddress = getMacAddress();

        deviceInfo.idfa = getUtils().getAdvertisingId();
        deviceInfo.idfaIsEnabled = getUtils().isAdvertisingIdEnabled();
        String gcmId = getUtils().getDeviceToken();

        // deviceToken stays null when no push id has been stored.
        if ( gcmId != null) {
            deviceInfo.deviceToken = gcmId;
        }

        return deviceInfo;
    }

    private String getMacAddress() {
        WifiManager manager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * Stores the token so the next getDeviceInfo reports it as deviceToken.
     */
    public void updateRemoteNotificationToken(String token) {
        PushMessagesHandler.register(getActivity(), token);
    }


    /**
     * Implemented in native code; calling it before that code is linked throws
     * UnsatisfiedLinkError.
     */
    private static native void dispatchPlatformEvent(String id);
}

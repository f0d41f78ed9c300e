// Stand-in for the SponsorPay SDK's SponsorPay (the SDK is not served here): start() logs the app
// and user ids (tag "SponsorPay") and returns the credentials token "appId/userId".
package com.sponsorpay.sdk.android;

import android.content.Context;
import android.util.Log;

public class SponsorPay {
    public static String start(String appId, String userId, String securityToken, Context context) {
        Log.i("SponsorPay", "start appId=" + appId + " userId=" + userId);
        return appId + "/" + userId;
    }
}

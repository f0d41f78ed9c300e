// Stand-in for the SponsorPay SDK's SponsorPayLogger (the SDK is not served here): logs the
// logging switch (tag "SponsorPay").
package com.sponsorpay.sdk.android.utils;

import android.util.Log;

public class SponsorPayLogger {
    public static void enableLogging(boolean enable) {
        Log.i("SponsorPay", "logging=" + enable);
    }
}

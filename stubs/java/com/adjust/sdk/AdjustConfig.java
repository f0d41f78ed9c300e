// Stand-in for the Adjust SDK's AdjustConfig (the SDK is not served here): app token, environment
// and log level for Adjust.onCreate.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String mAppToken;
    final String mEnvironment;
    LogLevel mLogLevel;

    public AdjustConfig(Context context, String appToken, String environment) {
        mAppToken = appToken;
        mEnvironment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    public String getEnvironment() {
        return mEnvironment;
    }
}

// Stand-in for the Adjust SDK's AdjustEvent (the SDK is not served here): event token, optional
// revenue and callback parameters.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    final String mEventToken;
    final Map<String, String> mCallbackParameters = new LinkedHashMap<String, String>();
    Double mRevenue;
    String mCurrency;

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        mCallbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }
}

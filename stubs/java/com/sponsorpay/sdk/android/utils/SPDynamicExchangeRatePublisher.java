// Stand-in for the SponsorPay SDK's SPDynamicExchangeRatePublisher (the SDK is not served here):
// builds the explicit Intent for the offer wall, carrying the exchange rate and currency.
package com.sponsorpay.sdk.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class SPDynamicExchangeRatePublisher {
    public static final String OFFER_WALL_ACTIVITY = "com.sponsorpay.sdk.android.OfferWallActivity";
    public static final String EXTRA_EXCHANGE_RATE = "exchange_rate";
    public static final String EXTRA_CURRENCY_ID = "currency_id";
    public static final String EXTRA_SHOULD_STAY_OPEN = "should_stay_open";
    public static final String EXTRA_CURRENCY_NAME = "currency_name";

    public static Intent getIntentForOfferWallActivity(Context context, String exchangeRate, String currencyId,
                                                       boolean shouldStayOpen, String currencyName) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), OFFER_WALL_ACTIVITY));
        intent.putExtra(EXTRA_EXCHANGE_RATE, exchangeRate);
        intent.putExtra(EXTRA_CURRENCY_ID, currencyId);
        intent.putExtra(EXTRA_SHOULD_STAY_OPEN, shouldStayOpen);
        intent.putExtra(EXTRA_CURRENCY_NAME, currencyName);
        return intent;
    }
}

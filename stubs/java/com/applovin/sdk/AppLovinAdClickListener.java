// Stand-in for the AppLovin SDK's AppLovinAdClickListener (the SDK is not served here): the type of
// the click argument of AppLovinIncentivizedInterstitial.show, which the app passes as null.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
}

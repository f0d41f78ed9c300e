// Stand-in for the AppLovin SDK's AppLovinAd (the SDK is not served here): an ad handle.
package com.applovin.sdk;

public interface AppLovinAd {
}

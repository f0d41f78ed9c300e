// Stand-in for the AdColony SDK's AdColonyAd (the SDK is not served here): an ad that knows
// whether it was shown.
package com.jirbo.adcolony;

public class AdColonyAd {
    boolean mShown = false;

    public boolean shown() {
        return mShown;
    }
}

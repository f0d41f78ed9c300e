// Stand-in for the Heyzap SDK's InterstitialAd (the SDK is not served here): holds the status
// listener that the stand-in's ads report to.
package com.heyzap.sdk.ads;

public class InterstitialAd {
    static HeyzapAds.OnStatusListener sStatusListener;

    public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
        sStatusListener = listener;
    }
}

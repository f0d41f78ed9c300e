// Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial (the SDK is not served here):
// preload() loads one ad once the SDK is initialised; show() plays it to its end and uses it up.
// Callbacks on the main looper.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private static final String TAG = "AppLovin";
    /** Error code given when no ad can be had (SDK not initialised, or nothing preloaded). */
    private static final int NO_AD = -1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AppLovinAd mAd;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(final AppLovinAdLoadListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!AppLovinSdk.isInitialized()) {
                    Log.i(TAG, "preload failed: SDK not initialised");
                    listener.failedToReceiveAd(NO_AD);
                    return;
                }
                mAd = new AppLovinAd() {
                };
                Log.i(TAG, "preload: ad received");
                listener.adReceived(mAd);
            }
        });
    }

    /**
     * Unlike the AppLovin SDK, nothing is displayed, and the activity and click listener go
     * unused. The whole ad lifecycle, with a verified reward and a fully watched video, runs in
     * one posted task.
     */
    public void show(Activity activity, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = mAd;
        mAd = null;
        Log.i(TAG, "show: " + (ad != null ? "playing" : "no ad preloaded"));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    rewardListener.validationRequestFailed(null, NO_AD);
                    return;
                }
                displayListener.adDisplayed(ad);
                playbackListener.videoPlaybackBegan(ad);
                rewardListener.userRewardVerified(ad, new HashMap<String, String>());
                playbackListener.videoPlaybackEnded(ad, 100.0, true);
                displayListener.adHidden(ad);
            }
        });
    }
}

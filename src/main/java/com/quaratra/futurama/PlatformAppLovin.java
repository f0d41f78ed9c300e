/*
 * Wraps an AppLovin incentivized interstitial as a rewarded-video adapter. init initializes the
 * SDK, creates the interstitial and starts a preload with this object as load listener. mIsAdReady
 * tracks whether a loaded ad is waiting: adReceived sets it, adDisplayed clears it and adHidden
 * starts the next preload. fetch only reports that flag, and playback, reward and decline
 * callbacks are translated into IncentVideoStatus values for the coordinator.
 */
package com.quaratra.futurama;

import android.app.Activity;
import android.content.Context;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.quaratra.griffin.PlatformUtils;

import java.util.Map;

public class PlatformAppLovin implements PlatformIncentVideoAdapter, AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener, AppLovinAdDisplayListener, AppLovinAdRewardListener {
  private static final String TAG = "PlatformAppLovin";

  private boolean mIsInitialized = false;
  private PlatformIncentVideo mIncentVideo = null;

  AppLovinIncentivizedInterstitial adRewardedIncent = null;

  /**
   * Set only by adReceived and cleared only by adDisplayed; PlatformIncentVideo reads it through
   * isAvailable to choose between adapters.
   */
  private boolean mIsAdReady = false;

  public void init(PlatformIncentVideo incentVideo){
    mIncentVideo = incentVideo;

    Context context = PlatformUtils.getActivity().getApplicationContext();
    Activity activity = PlatformUtils.getActivity();

    AppLovinSdk.initializeSdk(context);

    adRewardedIncent = AppLovinIncentivizedInterstitial.create(activity);

    adRewardedIncent.preload(this);

    // Marked initialized once the preload has been requested, before any ad has arrived.
    mIsInitialized = true;
  }

  public boolean isInitialized() {
    return mIsInitialized;
  }

  @Override
  public void fetch() {
    // No load is triggered here; the cached ready flag is reported as it stands.
    mIncentVideo.onIncentVideoAvailabilityChange(isAvailable());
  }

  @Override
  public boolean isAvailable() {
    return mIsAdReady;
  }

  public void show() {
    // This object is passed for three listener slots, so reward, playback and display callbacks
    // all land in this class; the last argument is null.
    adRewardedIncent.show(PlatformUtils.getActivity(), this, this, this, null);
  }

  public void onPause() {

  }

  public void onResume() {

  }

  @Override
  public void adReceived(AppLovinAd appLovinAd) {
    mIsAdReady = true;
  }

  @Override
  public void failedToReceiveAd(int errorCode) {
  }

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_STARTED);
    }

  @Override
  public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
    // fullyWatched alone decides between VIDEO_FINISHED and VIDEO_ABORTED; percentViewed is not
    // used.
    if (fullyWatched) {
      mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_FINISHED);
    }
    else {
      mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_ABORTED);
    }
  }

  public void adDisplayed(AppLovinAd appLovinAd) {
    // Cleared as soon as the ad appears, so the coordinator stops choosing this adapter until a
    // new ad loads.
    mIsAdReady = false;
  }

  public void adHidden(AppLovinAd appLovinAd) {
    // Starting the next preload on hide means mIsAdReady can turn true again through adReceived.
    adRewardedIncent.preload(this);
  }

  /**
   * A verified reward reports nothing; completion reaches the coordinator only through
   * videoPlaybackEnded.
   */
  public void userRewardVerified(AppLovinAd appLovinAd, Map map){

  }

    @Override
    public void userOverQuota(AppLovinAd appLovinAd, Map map) {
      // Over-quota, rejected reward and failed validation are all reported as VIDEO_ABORTED.
      mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_ABORTED);
    }

    @Override
    public void userRewardRejected(AppLovinAd appLovinAd, Map map) {
      mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_ABORTED);
    }

    @Override
    public void validationRequestFailed(AppLovinAd ad, int responseCode) {
      mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_ABORTED);
    }

    @Override
    public void userDeclinedToViewAd(AppLovinAd ad) {
      // The only path in this class that reports VIDEO_DECLINED.
      mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_DECLINED);
    }
}

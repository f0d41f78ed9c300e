package com.quaratra.futurama;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.quaratra.griffin.PlatformUtils;

/**
 * Adapter over Heyzap's static IncentivizedAd API. Heyzap is started with the publisher id and
 * both listeners are registered once, in init.
 */
public class PlatformHeyzap implements PlatformIncentVideoAdapter, HeyzapAds.OnStatusListener, HeyzapAds.OnIncentiveResultListener {
  private static final String TAG = "PlatformHeyzap";

  private boolean mIsInitialized = false;
  private PlatformIncentVideo mIncentVideo = null;

  @Override
  public void init(PlatformIncentVideo incentVideo) {
    mIncentVideo = incentVideo;
    // Marked initialized before HeyzapAds.start runs.
    mIsInitialized = true;

    HeyzapAds.start("YOUR_HEYZAP_PUBLISHER_ID", PlatformUtils.getActivity());

    IncentivizedAd.setOnStatusListener(this);
    IncentivizedAd.setOnIncentiveResultListener(this);
  }

  public boolean isInitialized() {
    return mIsInitialized;
  }

  public void fetch() {
    // Prepare an incentivized ad for use
    if (!IncentivizedAd.isAvailable()) {
      // When no ad is ready, availability arrives later through onAvailable or onFailedToFetch;
      // otherwise it is reported at once.
      IncentivizedAd.fetch();
    } else {
      mIncentVideo.onIncentVideoAvailabilityChange(true);
    }
  }

  public boolean isAvailable() {
    return IncentivizedAd.isAvailable();
  }

  public void show() {
    // If an incentivized ad is available, show it
    if (IncentivizedAd.isAvailable()) {
      IncentivizedAd.display(PlatformUtils.getActivity());
    }
    else {
      // Calling show with nothing ready reports ABORTED through the same path as a failed display;
      // the tag is not used.
      onFailedToShow("");
    }
  }

  public void onPause() {

  }

  public void onResume() {

  }

  //////////////////////////////////////////////////
  // ad status callbacks

  // called when ads are ready to be displayed
  public void onAvailable(String tag) {
    mIncentVideo.onIncentVideoAvailabilityChange(true);
  }

  // called when fetching an ad fails
  public void onFailedToFetch(String tag) {
    mIncentVideo.onIncentVideoAvailabilityChange(false);
  }

  // called when an ad has been clicked
  public void onClick(String tag) {

  }

  // called when an ad is being shown
  public void onShow(String tag) {
    mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_STARTED);
  }

  // called when an ad could not be shown
  public void onFailedToShow(String tag) {
    mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_ABORTED);
  }

  // called when an ad is hidden
  public void onHide(String tag) {

  }

  ///////////////////////////////////////////////////
  // IncentivizedAd callbacks

  // called if the user watched an incentivized ad
  public void onComplete(String tag) {
    // The end of playback is reported only here, in onIncomplete or in onFailedToShow; onHide
    // sends nothing.
    mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_FINISHED);
  }

  // called if the user clicked out of an incentivized ad
  public void onIncomplete(String tag) {
    mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_ABORTED);
  }

  public void onAudioStarted() {

  }

  public void onAudioFinished() {

  }
}

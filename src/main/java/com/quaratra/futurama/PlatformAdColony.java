/*
 * Wraps the AdColony SDK as a rewarded-video adapter that reports to a PlatformIncentVideo
 * coordinator. init stores the coordinator and runs the SDK configuration on the main thread,
 * either directly or by posting it to the activity's UI thread. After configuration this object is
 * registered as the availability listener, and as the ad listener on each shown ad, so SDK
 * callbacks are forwarded into mIncentVideo as availability flags or IncentVideoStatus values.
 * Availability is read from the SDK's zone status on each call, not cached.
 */
package com.quaratra.futurama;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.quaratra.griffin.PlatformUtils;

public class PlatformAdColony implements PlatformIncentVideoAdapter, AdColonyAdAvailabilityListener, AdColonyAdListener {
  private static final String TAG = "PlatformAdColony";

  private PlatformIncentVideo mIncentVideo = null;

  private boolean mIsInitialized = false;
  /**
   * True while a configuration runnable is posted but has not yet run, so init calls from other
   * threads in that window do not post a second one.
   */
  private boolean mInitializationEnqueued = false;

  /**
   * Reads the app's versionName from the package manager; returns an empty string when the package
   * lookup fails.
   */
  private String getAppVersion() {
    String appVersion = "";

    try {
      Context context = PlatformUtils.getActivity().getApplicationContext();
      PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      appVersion = pinfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {

    }

    return appVersion;
  }

  private void internalInit() {
    mIsInitialized = true;

    // For example, versionName "1.2" gives "version:1.2,store:google".
    String adColonyOptions = "version:" + getAppVersion() + ",store:" + getAdColonyStore();
    AdColony.configure(PlatformUtils.getActivity(), adColonyOptions, getAdColonyAppId(), getAdColonyZone());
    // Registering after configure lets availability changes reach onAdColonyAdAvailabilityChange
    // and from there the coordinator.
    AdColony.addAdAvailabilityListener(this);
  }

  public boolean isInitialized() {
    return mIsInitialized;
  }

  public void init(PlatformIncentVideo incentVideo) {
    // The coordinator is replaced on every call, even when configuration is skipped because it
    // already ran or is pending.
    mIncentVideo = incentVideo;

    if (!mInitializationEnqueued && !mIsInitialized) {
      // The calling thread is compared with the main looper's thread to decide whether configure
      // can run now or must be posted.
      if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
        internalInit();
      }
      else {
        mInitializationEnqueued = true;

        PlatformUtils.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The pending flag is cleared before configuring; internalInit then sets
            // mIsInitialized, which blocks later init calls.
            mInitializationEnqueued = false;
            internalInit();
          }
        });
      }
    }
  }

  @Override
  public void fetch() {
    //No fetch operation on AdColony
    mIncentVideo.onIncentVideoAvailabilityChange(isAvailable());
  }

  @Override
  public boolean isAvailable() {
    // Only the exact status "active" counts; any other value, null included, gives false because
    // equals is called on the literal.
    return "active".equals(AdColony.statusForZone(getAdColonyZone()));
  }

  public void show() {
    // A new V4VC ad is built for each show, with this object as its listener for the start and
    // finish callbacks.
    AdColonyV4VCAd ad = new AdColonyV4VCAd().withListener(this);
    ad.show();
  }

  public void onPause() {
    AdColony.pause();
  }

  public void onResume() {
    AdColony.resume(PlatformUtils.getActivity());
  }

  @Override
  public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {
    // The zone id is ignored; the SDK's flag is forwarded unchanged.
    mIncentVideo.onIncentVideoAvailabilityChange(available);
  }

  public void onAdColonyAdStarted(AdColonyAd ad) {
    mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_STARTED);
  }

  // Called when the ad stops, either because it completed normally, or it was aborted, or an error occured
  public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
    // shown() decides the outcome: a displayed ad reports VIDEO_FINISHED, anything else
    // VIDEO_ABORTED.
    if (ad.shown()) {
      mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_FINISHED);
    }
    else {
      mIncentVideo.onIncentVideoPlaybackStatusChange(IncentVideoStatus.VIDEO_ABORTED);
    }
  }

  private String getAdColonyStore() {
    return "google";
  }

  private String getAdColonyAppId() {
    return "YOUR_ADCOLONY_APP_ID";
  }

  private String getAdColonyZone() {
    return "YOUR_ADCOLONY_ZONE_ID";
  }
}

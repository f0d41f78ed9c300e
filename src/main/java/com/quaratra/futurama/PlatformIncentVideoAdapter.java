package com.quaratra.futurama;

/**
 * Contract for each ad network. Implementations report through the PlatformIncentVideo passed to
 * init.
 */
public interface PlatformIncentVideoAdapter {
  /**
   * Renaming these constants changes the strings that native code receives through name().
   */
  enum IncentVideoStatus {
    VIDEO_STARTED,
    VIDEO_FINISHED,
    VIDEO_ABORTED,
    VIDEO_DECLINED
  }

  public void init(PlatformIncentVideo incentVideo);
  public boolean isInitialized();

  /**
   * Manages ad fetching, if applicable, and reports availability
   */
  public void fetch();
  public boolean isAvailable();

  /**
   * Called when users clicks on the engage offer button
   */

  public void show();

  /**
   * Called when the Android activity is paused.
   */
  public void onPause();
  /**
   * Called when the Android activity is resumed.
   */
  public void onResume();
}

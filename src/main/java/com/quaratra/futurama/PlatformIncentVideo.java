/*
 * Singleton coordinator between native code and the rewarded-video adapters. The static entry
 * points delegate to the shared instance, and adapter callbacks go back out through two native
 * methods, availability as a boolean and playback status as the enum name. init always creates the
 * AdColony adapter and creates the AppLovin one only when forceAdColony is false. getActiveAdapter
 * re-chooses on each call, preferring AppLovin when it reports a loaded ad. fetch and isAvailable
 * use whichever adapter was chosen last, while show and the lifecycle hooks re-choose first.
 */
package com.quaratra.futurama;

public class PlatformIncentVideo {

    private static PlatformIncentVideo shared = null;

    private boolean mIsActiveAdColony = true;
    /**
     * When true, the AppLovin adapter is never created, so AdColony stays the only choice.
     */
    private boolean mUseOnlyAdColony = true;

    private PlatformIncentVideoAdapter mActiveAdapter = null;

    private PlatformAdColony mAdColony = null;
    private PlatformAppLovin mAppLovin = null;

    public static native void onRequestBrandEngageOffers(boolean available);

    public static native void onShowBrandEngageOffers(String status);

    /**
     * Created lazily on the first call; every static entry point goes through here.
     */
    public static PlatformIncentVideo shared() {
        if (PlatformIncentVideo.shared == null) {
            PlatformIncentVideo.shared = new PlatformIncentVideo();
        }

        return PlatformIncentVideo.shared;
    }

    private PlatformIncentVideo() {

    }

    public void init(boolean forceAdColony) {
        mUseOnlyAdColony = forceAdColony;

        mAdColony = new PlatformAdColony();
        mAdColony.init(this);

        if (!mUseOnlyAdColony) {
            mAppLovin = new PlatformAppLovin();
            mAppLovin.init(this);
        }

        // AdColony starts as the active adapter, so isInitialized follows its state until a later
        // choice picks AppLovin.
        mActiveAdapter = mAdColony;
    }

    public boolean isInitialized() {
        // Before init, mActiveAdapter is null and this gives false.
        return (mActiveAdapter != null) && mActiveAdapter.isInitialized();
    }

    public PlatformIncentVideoAdapter getActiveAdapter() {
        // The choice is reset to AdColony on each call, so AppLovin is kept only while it still
        // reports an ad ready.
        mActiveAdapter = mAdColony;
        mIsActiveAdColony = true;

        //  If AppLovin is available use it instead
        //
        if (!mUseOnlyAdColony && (mAppLovin != null) && mAppLovin.isAvailable()) {
            mActiveAdapter = mAppLovin;
            mIsActiveAdColony = false;
        }

        return mActiveAdapter;
    }

    public void fetch() {
        if (isInitialized()) {
            // Uses the adapter chosen last; fetch does not re-choose.
            mActiveAdapter.fetch();
        } else {
            onIncentVideoAvailabilityChange(false);
        }
    }

    public boolean isAvailable() {
        return isInitialized() ? mActiveAdapter.isAvailable() : false;
    }

    public void show() {
        // The return value is ignored; the call is made for its side effect of updating
        // mActiveAdapter and mIsActiveAdColony.
        getActiveAdapter();

        if (isInitialized()) {
            mActiveAdapter.show();
        } else {
            onIncentVideoPlaybackStatusChange(PlatformIncentVideoAdapter.IncentVideoStatus.VIDEO_ABORTED);
        }
    }

    public String getActiveAdNetwork() {
        // For example, once initialized with AppLovin chosen this gives "applovin"; before init it
        // gives "none".
        return isInitialized() ? (mIsActiveAdColony ? "adcolony" : "applovin") : "none";
    }

    public static void onPause() {
        if (PlatformIncentVideo.shared().isInitialized()) {
            // The adapter is re-chosen here, so pause and resume each go to whichever adapter is
            // chosen at that moment.
            PlatformIncentVideo.shared().getActiveAdapter().onPause();
        }
    }

    public static void onResume() {
        if (PlatformIncentVideo.shared().isInitialized()) {
            PlatformIncentVideo.shared().getActiveAdapter().onResume();
        }
    }

    //////////////////////////////////////////////////////
    // adapter callbacks
    public void onIncentVideoPlaybackStatusChange(PlatformIncentVideoAdapter.IncentVideoStatus newStatus) {
        // The status crosses to native code as its enum name, e.g. VIDEO_FINISHED becomes
        // "VIDEO_FINISHED".
        PlatformIncentVideo.onShowBrandEngageOffers(newStatus.name());
    }

    public void onIncentVideoAvailabilityChange(boolean available) {
        PlatformIncentVideo.onRequestBrandEngageOffers(available);
    }

    //////////////////////////////////////////////////////
    // static entry points
    //////////////////////////////////////////////////////
    static public void platformInit(boolean forceAdColony) {
        shared().init(forceAdColony);
    }
    static public void requestBrandEngageOffers() {
        shared().fetch();
    }
    static public void showBrandEngageOffers() {
        shared().show();
    }
    static public boolean canStartBrandEngageOffers() {
        return shared().isAvailable();
    }
    static public boolean platformIsInitialized() {
        return shared().isInitialized();
    }
    static public String platformGetActiveAdNetwork() {
        return shared().getActiveAdNetwork();
    }
}

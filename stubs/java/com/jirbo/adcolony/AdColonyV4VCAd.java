// Stand-in for the AdColony SDK's AdColonyV4VCAd (the SDK is not served here): show() plays the ad
// of the first active zone to its end (started, then attempt finished with shown() true); with no
// configured zone only the attempt-finished callback comes, with shown() false. Main looper.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AdColonyV4VCAd extends AdColonyAd {
    private AdColonyAdListener mListener;

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        final Handler handler = new Handler(Looper.getMainLooper());
        final String zone = AdColony.activeZone();
        Log.i(AdColony.TAG, "show zone=" + zone);
        if (zone == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) mListener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                mShown = true;
                if (mListener != null) mListener.onAdColonyAdStarted(AdColonyV4VCAd.this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) mListener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
                    }
                });
            }
        });
    }
}

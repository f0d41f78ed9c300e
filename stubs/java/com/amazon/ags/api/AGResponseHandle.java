// Stand-in for the Amazon GameCircle SDK's AGResponseHandle (the SDK is not served here): holds a
// request's result and hands it to the callback on the main looper.
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T> {
    private final T result;

    public AGResponseHandle(T result) {
        this.result = result;
    }

    public void setCallback(final AGResponseCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(result);
            }
        });
    }
}

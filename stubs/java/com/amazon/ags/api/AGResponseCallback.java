// Stand-in for the Amazon GameCircle SDK's AGResponseCallback (the SDK is not served here).
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
    void onComplete(T result);
}

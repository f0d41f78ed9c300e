// Stand-in for the Facebook SDK's FacebookOperationCanceledException (the SDK is not served
// here): the error a dialog completes with when the user cancels it.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}

// Stand-in for the Amazon GameCircle SDK's AmazonGamesCallback (the SDK is not served here).
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceReady(AmazonGamesClient client);

    void onServiceNotReady(AmazonGamesStatus reason);
}

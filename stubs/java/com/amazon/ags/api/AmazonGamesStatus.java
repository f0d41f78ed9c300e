// Stand-in for the Amazon GameCircle SDK's AmazonGamesStatus (the SDK is not served here).
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    INITIALIZING, SERVICE_CONNECTED, SERVICE_DISCONNECTED, SERVICE_NOT_OPTED_IN, CANNOT_BIND
}

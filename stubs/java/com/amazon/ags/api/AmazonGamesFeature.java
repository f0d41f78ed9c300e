// Stand-in for the Amazon GameCircle SDK's AmazonGamesFeature (the SDK is not served here).
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Achievements
}

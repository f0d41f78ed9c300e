// Stand-in for the Amazon GameCircle SDK's AmazonGames (the SDK is not served here).
package com.amazon.ags.api;

import com.amazon.ags.api.achievements.AchievementsClient;

public interface AmazonGames {
    AchievementsClient getAchievementsClient();
}

// Stand-in for the Amazon GameCircle SDK's GetAchievementsResponse (the SDK is not served here).
package com.amazon.ags.api.achievements;

import java.util.Map;

public final class GetAchievementsResponse {
    private final Map<String, Achievement> achievements;
    private final String error;

    public GetAchievementsResponse(Map<String, Achievement> achievements, String error) {
        this.achievements = achievements;
        this.error = error;
    }

    public boolean isError() {
        return error != null;
    }

    /** The error, or null when there is none. */
    public String getError() {
        return error;
    }

    public Map<String, Achievement> getAchievementsMap() {
        return achievements;
    }

    @Override
    public String toString() {
        return "GetAchievementsResponse{achievements=" + achievements + ", error=" + error + "}";
    }
}

// Stand-in for the Amazon GameCircle SDK's UpdateProgressResponse (the SDK is not served here).
package com.amazon.ags.api.achievements;

public final class UpdateProgressResponse {
    private final String achievementId;
    private final boolean newlyUnlocked;

    public UpdateProgressResponse(String achievementId, boolean newlyUnlocked) {
        this.achievementId = achievementId;
        this.newlyUnlocked = newlyUnlocked;
    }

    /**
     * Always false here, while the GameCircle SDK reports a failed request.
     */
    public boolean isError() {
        return false;
    }

    public boolean isNewlyUnlocked() {
        return newlyUnlocked;
    }

    @Override
    public String toString() {
        return "UpdateProgressResponse{achievementId=" + achievementId + ", newlyUnlocked=" + newlyUnlocked + "}";
    }
}

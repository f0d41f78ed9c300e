// Stand-in for Google Play games' Achievement (Play services are not served here):
// a snapshot of one achievement in the in-memory store kept by GamesClient.
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    /**
     * No STATE_HIDDEN (2) here, so no achievement is ever hidden.
     */
    public static final int STATE_REVEALED = 1;

    private final String achievementId;
    private final int type;
    private final int state;
    private final int totalSteps;
    private final int currentSteps;

    public Achievement(String achievementId, int type, int state, int totalSteps, int currentSteps) {
        this.achievementId = achievementId;
        this.type = type;
        this.state = state;
        this.totalSteps = totalSteps;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() {
        return achievementId;
    }

    public int getType() {
        return type;
    }

    public int getState() {
        return state;
    }

    /** Steps to unlock; 0 for a standard achievement. */
    public int getTotalSteps() {
        return totalSteps;
    }

    /** Steps made so far; 0 for a standard achievement. */
    public int getCurrentSteps() {
        return currentSteps;
    }
}

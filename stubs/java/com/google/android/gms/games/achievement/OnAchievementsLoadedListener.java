// Stand-in for Google Play games' OnAchievementsLoadedListener (Play services are not served here).
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener {
    /** statusCode 0 is OK. */
    void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}

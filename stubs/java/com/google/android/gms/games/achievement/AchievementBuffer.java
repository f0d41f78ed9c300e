// Stand-in for Google Play games' AchievementBuffer (Play services are not served here):
// the achievements of one load; invalid after close().
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public final class AchievementBuffer {
    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    public int getCount() {
        return achievements == null ? 0 : achievements.size();
    }

    public Achievement get(int position) {
        if (achievements == null) {
            throw new IllegalStateException("AchievementBuffer is closed");
        }
        return achievements.get(position);
    }

    public void close() {
        achievements = null;
    }
}

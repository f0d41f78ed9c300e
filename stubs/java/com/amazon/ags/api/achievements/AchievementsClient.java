// Stand-in for the Amazon GameCircle SDK's AchievementsClient (the SDK is not served here): the
// achievements live in memory for the process, empty at first; updateProgress stores progress
// (creating an unknown achievement); the overlay shows nothing and is only counted and logged.
package com.amazon.ags.api.achievements;

import android.util.Log;

import com.amazon.ags.api.AGResponseHandle;

import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    private static final String TAG = "AchievementsClient";
    private static final Map<String, Achievement> store = new LinkedHashMap<String, Achievement>();
    private static int overlayShown = 0;

    public AGResponseHandle<GetAchievementsResponse> getAchievements() {
        Map<String, Achievement> copy;
        synchronized (store) {
            copy = new LinkedHashMap<String, Achievement>(store);
        }
        return new AGResponseHandle<GetAchievementsResponse>(new GetAchievementsResponse(copy, null));
    }

    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percent) {
        boolean newlyUnlocked;
        synchronized (store) {
            Achievement old = store.get(achievementId);
            Achievement now = new Achievement(achievementId, percent);
            store.put(achievementId, now);
            newlyUnlocked = now.isUnlocked() && (old == null || !old.isUnlocked());
        }
        Log.i(TAG, "updateProgress " + achievementId + " " + percent + (newlyUnlocked ? " (unlocked)" : ""));
        return new AGResponseHandle<UpdateProgressResponse>(new UpdateProgressResponse(achievementId, newlyUnlocked));
    }

    public void showAchievementsOverlay() {
        synchronized (store) {
            overlayShown++;
        }
        Log.i(TAG, "showAchievementsOverlay (nothing is shown)");
    }

    /** Test hook: how many times the overlay was asked for. */
    public static int getOverlayShownCount() {
        synchronized (store) {
            return overlayShown;
        }
    }
}

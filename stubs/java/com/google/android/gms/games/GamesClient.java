// Stand-in for Google Play games' GamesClient (Play services are not served here): the local
// user's achievements live in memory, one store per process, empty at first.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GamesClient {
    private static final String TAG = "GamesClient";
    public static final int STATUS_OK = 0;

    /** The process-wide store, by achievement id, in order of creation. */
    private static final Map<String, Achievement> STORE = new LinkedHashMap<>();

    private final String accountName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GamesClient(String accountName) {
        this.accountName = accountName;
    }

    public String getCurrentAccountName() {
        return accountName;
    }

    public Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
    }

    /** Delivers the current achievements with status OK on the main looper. */
    public void loadAchievements(final OnAchievementsLoadedListener listener, boolean forceReload) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Achievement> current;
                synchronized (STORE) {
                    current = new ArrayList<>(STORE.values());
                }
                listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(current));
            }
        });
    }

    /** Unlocks the achievement, creating a standard one when the id is unknown. */
    public void unlockAchievement(String id) {
        synchronized (STORE) {
            Achievement a = STORE.get(id);
            if (a == null) {
                STORE.put(id, new Achievement(id, Achievement.TYPE_STANDARD, Achievement.STATE_UNLOCKED, 0, 0));
            } else {
                STORE.put(id, new Achievement(id, a.getType(), Achievement.STATE_UNLOCKED,
                        a.getTotalSteps(), a.getTotalSteps()));
            }
        }
    }

    /** Adds steps to an incremental achievement, unlocking it when it reaches its total. */
    public void incrementAchievement(String id, int numSteps) {
        synchronized (STORE) {
            Achievement a = STORE.get(id);
            if (a == null || a.getType() != Achievement.TYPE_INCREMENTAL) {
                Log.w(TAG, "incrementAchievement: " + id + " is not an incremental achievement");
                return;
            }
            if (numSteps <= 0) {
                return;
            }
            int steps = (int) Math.min((long) a.getCurrentSteps() + numSteps, a.getTotalSteps());
            int state = steps >= a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState();
            STORE.put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, state, a.getTotalSteps(), steps));
        }
    }

    /** Test hook: defines (or redefines) an incremental achievement, revealed, at 0 steps. */
    public void defineIncrementalAchievement(String id, int totalSteps) {
        if (totalSteps <= 0) {
            throw new IllegalArgumentException("totalSteps must be positive");
        }
        synchronized (STORE) {
            STORE.put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, Achievement.STATE_REVEALED, totalSteps, 0));
        }
    }
}

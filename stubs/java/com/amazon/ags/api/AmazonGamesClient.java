// Stand-in for the Amazon GameCircle SDK's AmazonGamesClient (the SDK is not served here): the
// service is always ready; initialize hands the client to the callback on the main looper.
package com.amazon.ags.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;

import java.util.EnumSet;

public class AmazonGamesClient implements AmazonGames {
    private static final String TAG = "AmazonGamesClient";
    private static AmazonGamesClient instance;

    private final AchievementsClient achievementsClient = new AchievementsClient();

    private AmazonGamesClient() {
    }

    public static synchronized void initialize(Context context, final AmazonGamesCallback callback,
            EnumSet<AmazonGamesFeature> features) {
        if (instance == null) {
            instance = new AmazonGamesClient();
        }
        final AmazonGamesClient client = instance;
        Log.i(TAG, "initialize " + features);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceReady(client);
            }
        });
    }

    public static synchronized void release() {
        Log.i(TAG, "release");
        instance = null;
    }

    @Override
    public AchievementsClient getAchievementsClient() {
        return achievementsClient;
    }
}

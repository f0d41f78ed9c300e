// Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine and its sound player are not
// here): keeps the background music state and logs each change; no sound is played.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";
    private static String backgroundMusic = null;
    private static boolean paused = false;

    public static synchronized boolean isBackgroundMusicPlaying() {
        return backgroundMusic != null && !paused;
    }

    public static synchronized void playBackgroundMusic(String path, boolean loop) {
        backgroundMusic = path;
        paused = false;
        Log.i(TAG, "playBackgroundMusic " + path + (loop ? " (loop)" : ""));
    }

    public static synchronized void pauseBackgroundMusic() {
        paused = backgroundMusic != null;
        Log.i(TAG, "pauseBackgroundMusic");
    }

    public static synchronized void resumeBackgroundMusic() {
        paused = false;
        Log.i(TAG, "resumeBackgroundMusic " + backgroundMusic);
    }

    public static synchronized void stopBackgroundMusic() {
        backgroundMusic = null;
        paused = false;
        Log.i(TAG, "stopBackgroundMusic");
    }

    public static void end() {
        stopBackgroundMusic();
    }
}

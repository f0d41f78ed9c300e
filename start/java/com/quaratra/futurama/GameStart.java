package com.quaratra.futurama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game as a device would, with Robolectric as the host: the launcher opens
 * SplashScreen, the user allows the permissions, the splash timer runs, and the FUGameActivity
 * that SplashScreen started comes up. The log goes to stdout. Run by the README's start command;
 * it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() {
        // Sends Robolectric's log to stdout so the run can be followed.
        ShadowLog.stream = System.out;
        startGame();
    }

    /** Launches SplashScreen and answers its permission prompt as the user; runs the splash timer. */
    public static ActivityController<SplashScreen> answerPermissions(boolean allow) {
        // The device: storage is mounted, and unbinding a service does not report it disconnected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        // By the end of this idle, SplashScreen must have asked for its permissions.
        idleFor(10);

        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting on the shadow application too makes later permission checks agree with the
        // results passed on.
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Moves the clock 1500 ms so the splash timer fires; a longer timer would leave no game
        // intent to find.
        idleFor(1500);
        return splash;
    }

    /** The activity the splash started, skipping the permission prompt's own intent; null if none. */
    public static Intent startedActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Intents without a component, such as the permission prompt's, are skipped.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Starts the game with the permissions allowed; returns the game activity resumed and focused. */
    public static ActivityController<FUGameActivity> startGame() {
        Intent next = startedActivity(answerPermissions(true).get());
        ActivityController<FUGameActivity> game = Robolectric.buildActivity(FUGameActivity.class, next).setup();
        // Window focus is given after setup, as a device gives it once the window is shown.
        game.windowFocusChanged(true);
        idleFor(10);
        return game;
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due in that time.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

/*
 * Checks FUGameActivity's behaviour under Robolectric across several areas. These are broadcast
 * handling and its end after destroy, background music across updateBGM, focus, mute and other
 * audio, and the AudioFocus states recorded on pause, resume and screen broadcasts. The licence
 * check and its cache, low-memory forwarding, volume keys with immersive mode and the one-time
 * launcher shortcut are also covered. Music commands are read from Cocos2dxHelper log lines and
 * engine calls from StartTest.engineLines, usually after GameStart.idleFor so that queued work has
 * run. Most tests begin with startGame, which drops the start-up log and broadcasts so that
 * assertions see only their own effects.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.PreferenceObfuscator;
import com.quaratra.futurama.FUGameActivity;
import com.quaratra.futurama.GameStart;
import com.quaratra.futurama.StartTest;
import com.quaratra.futurama.VideoViewActivity;
import com.quaratra.griffin.AudioFocus.StatesEnum;
import com.quaratra.griffin.licensing.LicenseCheckerPolicy;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Action counted by the focus tests: one broadcast is expected when focus returns with music
     * unmuted, and none when it is muted.
     */
    private static final String RESTART_MUSIC = "com.quaratra.music.restart";
    /**
     * Launcher action carrying shortcut install requests, counted by the shortcut test.
     */
    private static final String SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the engine's music player (the Cocos2dxHelper stand-in) was told, in order. */
    private static List<String> music() {
        // Returns the messages in log order, so a test can compare the exact sequence of music
        // calls.
        return ShadowLog.getLogsForTag("Cocos2dxHelper").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        GameStart.idleFor(10);
    }

    private static void updateBgm(String file) {
        PlatformUtils.updateBGM(file);
        GameStart.idleFor(10);
    }

    /** Another app installed on the device, which holds none of the game's permissions. */
    private Context anotherApp() throws Exception {
        // The package is installed first because createPackageContext fails for a package the
        // package manager does not know.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        return app.createPackageContext(info.packageName, 0);
    }

    /** Starts the game, lets its start-up music settle and forgets the log and broadcasts so far. */
    private ActivityController<FUGameActivity> startGame() {
        ActivityController<FUGameActivity> game = GameStart.startGame();
        // Idles before clearing, so start-up music and broadcasts are logged before they are
        // forgotten.
        GameStart.idleFor(10);
        ShadowLog.clear();
        shadowOf(app).clearBroadcastIntents();
        return game;
    }

    @Test
    public void broadcastActionsRunWhileTheGameLivesAndStopAfterDestroy() throws Exception {
        ActivityController<FUGameActivity> game = startGame();
        // Four PlatformUtils calls and a locale broadcast, made while the game is alive, should
        // each take effect: engine callbacks, a WebViewActivity start carrying the URL, and an
        // open-settings command logged under BPC.
        PlatformUtils.displayWebView("https://example.com/news");
        PlatformUtils.onPurchaseCompleteCallback("{\"sku\":\"bag\"}");
        PlatformUtils.onProductsLoadedCallback("[\"bag\"]");
        PlatformUtils.openSettings();
        broadcast(Intent.ACTION_LOCALE_CHANGED);

        assertTrue(StartTest.engineLines().containsAll(List.of("PlatformUtils.onPurchaseComplete({\"sku\":\"bag\"})",
                "PlatformUtils.onProductsLoaded([\"bag\"])", "PlatformUtils.onLocaleChanged()")));
        Intent web = GameStart.startedActivity(game.get());
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/news", web.getStringExtra("url"));
        assertTrue(ShadowLog.getLogsForTag("BPC").stream()
                .anyMatch(l -> l.msg.equals("Execute Command Action: com.quaratra.griffin.open_settings")));

        ShadowLog.clear();
        // Broadcasts sent from the other package must be ignored: no purchase callback reaches the
        // engine and no video activity is started.
        Context other = anotherApp();
        other.sendBroadcast(new Intent("com.quaratra.purchase.response").putExtra("purchaseInfo", "{\"sku\":\"free\"}"));
        other.sendBroadcast(new Intent(VideoViewActivity.VIDEOVIEW_SHOW_INTENT).putExtra("videoPathOrURL", "https://example.com/ad.mp4"));
        GameStart.idleFor(10);
        assertEquals(Collections.emptyList(), StartTest.engineLines());
        assertNull(GameStart.startedActivity(game.get()));

        // After destroy, neither a direct callback nor the locale broadcast produces any engine
        // line.
        game.pause().stop().destroy();
        ShadowLog.clear();
        PlatformUtils.onProductsLoadedCallback("[]");
        broadcast(Intent.ACTION_LOCALE_CHANGED);
        assertEquals(Collections.emptyList(), StartTest.engineLines());
    }

    @Test
    public void backgroundMusicFollowsUpdateBgmMuteFocusAndOtherAudio() throws Exception {
        ActivityController<FUGameActivity> game = startGame();
        // A new file pauses and then plays it looping, whereas the same file a second time pauses
        // and resumes instead of restarting.
        updateBgm("music/level1.mp3");
        assertEquals("music/level1.mp3", game.get().getBackgroundMusicFile());
        assertEquals(List.of("pauseBackgroundMusic", "playBackgroundMusic music/level1.mp3 (loop)"), music());
        ShadowLog.clear();
        updateBgm("music/level1.mp3");
        assertEquals(List.of("pauseBackgroundMusic", "resumeBackgroundMusic music/level1.mp3"), music());

        ShadowLog.clear();
        // Without focus the new file is remembered but nothing plays, and muting before focus
        // returns keeps it silent.
        game.windowFocusChanged(false);
        PlatformUtils.updateBGM("music/level2.mp3");
        PlatformUtils.setBooleanPreference("muteMusic", true);
        game.windowFocusChanged(true);
        GameStart.idleFor(10);
        assertEquals("music/level2.mp3", game.get().getBackgroundMusicFile());
        assertEquals(Collections.emptyList(), music());

        PlatformUtils.setBooleanPreference("muteMusic", false);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // While other music is active, a new file only pauses the current music, and after 600 ms
        // of real time no play call has happened.
        shadowOf(audio).setIsMusicActive(true);
        updateBgm("music/level3.mp3");
        Thread.sleep(600);
        assertEquals(List.of("pauseBackgroundMusic"), music());
        shadowOf(audio).setIsMusicActive(false);
        // Polls up to 40 times at 50 ms, about two seconds in all, for the play call that follows
        // once the other audio stops.
        for (int i = 0; i < 40 && music().size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of("pauseBackgroundMusic", "playBackgroundMusic music/level3.mp3 (loop)"), music());
    }

    @Test
    public void pausedGameWaitsAndRestartsItsMusicWhenFocusComesBack() {
        ActivityController<FUGameActivity> game = startGame();
        // The file chosen at start-up is the one expected to play again when focus returns.
        String music = game.get().getBackgroundMusicFile();
        game.windowFocusChanged(false);
        game.pause();
        // Pausing without focus records UNFOCUS, and resuming then records WAITING until focus
        // returns; regaining focus sends one restart broadcast and replays the same file looping.
        assertTrue(AudioFocus.lastStateWas(StatesEnum.UNFOCUS));
        game.resume();
        assertTrue(AudioFocus.lastStateWas(StatesEnum.WAITING));
        game.windowFocusChanged(true);
        GameStart.idleFor(10);
        assertEquals(1, broadcasts(RESTART_MUSIC).size());
        assertEquals("playBackgroundMusic " + music + " (loop)", music().get(music().size() - 1));
    }

    @Test
    public void lockedPauseIsNotRecordedScreenStatesAreAndMuteKeepsTheMusicStopped() {
        ActivityController<FUGameActivity> game = startGame();
        // With the background locked, pause records no UNFOCUS, although screen broadcasts are
        // still recorded.
        GameActivity.lockBackground();
        game.pause();
        assertFalse(AudioFocus.lastStateWas(StatesEnum.UNFOCUS));
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(AudioFocus.lastStateWas(StatesEnum.SCREENOFF));
        game.resume();
        assertTrue(AudioFocus.lastStateWas(StatesEnum.WAITING));
        // With music muted, the return of focus sends no restart broadcast.
        PlatformUtils.setBooleanPreference("muteMusic", true);
        game.windowFocusChanged(true);
        GameStart.idleFor(10);
        assertTrue(broadcasts(RESTART_MUSIC).isEmpty());

        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(AudioFocus.lastStateWas(StatesEnum.SCREENON));
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(AudioFocus.lastStateWas(StatesEnum.USERPRESENT));
    }

    @Test
    public void licenceIsRefusedCachedAndCheckedAgainOnResume() {
        ActivityController<FUGameActivity> game = GameStart.startGame();
        // After start the status is 0 and the engine is told onLocaleReverted(0).
        assertEquals(0, game.get().getUserLicenseStatus());
        assertTrue(StartTest.engineLines().contains("PlatformUtils.onLocaleReverted(0)"));

        ShadowLog.clear();
        // Resume sets the status to -1 while the check runs again. After idling it is 0, and the
        // engine has been told exactly once since the log was cleared.
        game.pause().resume();
        assertEquals(-1, game.get().getUserLicenseStatus());
        GameStart.idleFor(10);
        assertEquals(0, game.get().getUserLicenseStatus());
        assertEquals(1, Collections.frequency(StartTest.engineLines(), "PlatformUtils.onLocaleReverted(0)"));

        // Reads the cache back with the same salt, package name and device id that the activity
        // uses; the stored lastResponse is Policy.NOT_LICENSED as a string.
        PreferenceObfuscator cache = new PreferenceObfuscator(
                app.getSharedPreferences(LicenseCheckerPolicy.class.getName(), Context.MODE_PRIVATE),
                new AESObfuscator(game.get().getObfuscationSalt(), app.getPackageName(), PlatformUtils.getDeviceId()));
        assertEquals(Integer.toString(Policy.NOT_LICENSED), cache.getString("lastResponse", null));
    }

    @Test
    public void lowMemoryReachesTheEngineOnTheGlThread() {
        ActivityController<FUGameActivity> game = startGame();
        // Three trim levels and onLowMemory produce only two engine calls, so not every level is
        // forwarded, and none arrives before idling, so the calls are queued.
        game.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        game.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        game.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        game.get().onLowMemory();
        assertEquals(Collections.emptyList(), StartTest.engineLines());
        GameStart.idleFor(10);
        assertEquals(List.of("PlatformUtils.onLowMemory()", "PlatformUtils.onLowMemory()"), StartTest.engineLines());
    }

    @Test
    public void volumeKeysAdjustTheMusicAndTheGlViewStaysImmersive() {
        ActivityController<FUGameActivity> game = startGame();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Starting at 5, each key moves one step: up gives 6 and down returns to 5. Both keys are
        // consumed, while other keys return false.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        View gl = game.get().getGLView();
        // Immersive sticky, hidden navigation and fullscreen must all be set from start-up.
        int immersive = gl.getSystemUiVisibility();
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        assertEquals(hidden, immersive & hidden);
        // The system shows its bars again: the flags are cleared and the view is told.
        gl.setSystemUiVisibility(0);
        gl.dispatchSystemUiVisibilityChanged(0);
        // The view restores its full earlier value, not just the three hidden flags.
        assertEquals(immersive, gl.getSystemUiVisibility());
    }

    @Test
    public void shortcutIsInstalledOnTheFirstStartOnly() {
        ActivityController<FUGameActivity> game = GameStart.startGame();
        // Start-up sends an install broadcast named Game, with the app's icon resource and an
        // intent that opens FUGameActivity.
        Intent shortcut = broadcasts(SHORTCUT).get(0);
        assertEquals("Game", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getPackageName() + ":drawable/icon", icon.resourceName);
        Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(FUGameActivity.class.getName(), opens.getComponent().getClassName());

        // A second request sends no new broadcast, so the count stays at 1.
        game.get().createIcon("Game");
        assertEquals(1, broadcasts(SHORTCUT).size());
    }
}

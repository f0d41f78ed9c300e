package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.model.people.Person;
import com.quaratra.futurama.FUGameActivity;
import com.quaratra.futurama.GameStart;
import com.quaratra.futurama.StartTest;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    private ActivityController<FUGameActivity> controller;
    private FUGameActivity game;
    private final String id = Long.toString(System.nanoTime());

    @Before
    public void startSignedOut() {
        controller = GameStart.startGame();
        game = controller.get();
        PlatformGoogle.logout();
        // The engine starts the achievement system at launch.
        PlatformGoogle.startupGoogleAchievementSystem();
        shadowOf(game).clearNextStartedActivities();
        ShadowLog.clear();
    }

    @After
    public void leaveNoUser() {
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
        PlatformGoogle.logout();
        PlatformAmazon.teardownAmazonAchievementSystem();
    }

    /** The engine's lines since the last call. */
    private static List<String> engine() {
        GameStart.idleFor(10);
        List<String> lines = StartTest.engineLines();
        ShadowLog.clear();
        return lines;
    }

    private static void engineGets(String... lines) {
        assertEquals(Arrays.asList(lines), engine());
    }

    /** As in a fresh process (the flag is static). */
    private static void notLoadedYet(Class<?> platform, String flag) throws Exception {
        Field loaded = platform.getDeclaredField(flag);
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
    }

    private static float google(String id) {
        return PlatformGoogle.getGoogleAchievementProgressById(id);
    }

    @Test
    public void googleSignIn() {
        PlatformGoogle.authorizeWithPrompt(false);
        engineGets("PlatformGoogle.handleResponse(0, , false)");
        PlatformGoogle.authorizeWithPrompt(true);
        engineGets("PlatformGoogle.handleResponse(0, , true)", "PlatformGoogle.setAchievementsLoadedFlag(true)");
        game.onSignInFailed();
        engineGets("PlatformGoogle.handleResponse(0, {\"ConnectErrorType\":1}, false)");

        Person me = game.getGooglePlusClient().getCurrentPerson();
        PlatformGoogle.requestUserData();
        engineGets("PlatformGoogle.handleResponse(1, {\"id\":\"" + me.getId() + "\",\"name\":{\"givenName\":\"Player\"},\"image\":{\"url\":\""
                + me.getImage().getUrl().replace("/", "\\/") + "\"}}, true)");
        PlatformUtils.setStringPreference("GoogleUserData", "{\"id\":\"cached\"}");
        PlatformGoogle.requestUserData();
        engineGets("PlatformGoogle.handleResponse(1, {\"id\":\"cached\"}, true)");
        PlatformGoogle.authorizeWithPrompt(false);
        engineGets("PlatformGoogle.handleLocalResponse(0, , true)");

        PlatformGoogle.logout();
        assertFalse(game.isGoogleSignedIn() || PlatformGoogle.isCachedTokenValid());
        PlatformGoogle.requestUserData();
        engineGets("PlatformGoogle.handleResponse(1, , false)");

        // Signed in, then renewed silently; the game stops and starts again without the token.
        PlatformGoogle.authorizeWithPrompt(true);
        PlatformGoogle.authorizeWithPrompt(false);
        engine();
        PlatformUtils.removePreference("google_access_token");
        controller.pause().stop().restart();
        // The engine asks while the game's own sign-in runs: that sign-in answers it.
        PlatformGoogle.authorizeWithPrompt(true);
        engineGets("PlatformGoogle.handleResponse(0, , true)", "PlatformGoogle.setAchievementsLoadedFlag(true)");
    }

    @Test
    public void googleDownloadsWithACachedTokenStartTheSystemOnce() throws Exception {
        notLoadedYet(PlatformGoogle.class, "googleAchievementsInitialized");
        PlatformUtils.setBooleanPreference("google_access_token", true);
        PlatformGoogle.downloadGoogleAchievements(false);
        PlatformGoogle.downloadGoogleAchievements(false);
        assertEquals(1, Collections.frequency(engine(), "PlatformGoogle.handleLocalResponse(0, , true)"));
    }

    @Test
    public void googleAchievements() throws Exception {
        String steps = "inc-" + id, single = "std-" + id;
        notLoadedYet(PlatformGoogle.class, "googleAchievementsLoaded");
        assertEquals(-1f, google(steps), 0f);
        game.getGoogleGamesClient().defineIncrementalAchievement(steps, 10);
        PlatformGoogle.downloadGoogleAchievements(false);
        assertTrue(engine().contains("PlatformGoogle.setAchievementsLoadedFlag(true)"));

        PlatformGoogle.setGoogleAchievementProgress(steps, 45f);
        PlatformGoogle.setGoogleAchievementProgress(steps, 30f);
        assertEquals(40f, google(steps), 0f);
        PlatformGoogle.setGoogleAchievementProgress(steps, 75f);
        PlatformGoogle.achievementCompleteGoogle(single);
        JSONObject all = new JSONObject(PlatformGoogle.getAllGoogleAchievementsProgress());
        assertEquals("70.0 100.0", all.getDouble(steps) + " " + all.getDouble(single));
        // The service got 4 then 3 steps and the unlock.
        PlatformGoogle.downloadGoogleAchievements(false);
        assertTrue(engine().contains("PlatformGoogle.setAchievementsLoadedFlag(true)"));
        assertEquals("70.0 100.0", google(steps) + " " + google(single));

        // Signed out, a reset is local; the entry counts its steps again from 0.
        PlatformGoogle.resetGoogleAchievements();
        assertEquals(0f, google(steps), 0f);
        PlatformGoogle.setGoogleAchievementProgress(steps, 50f);
        assertEquals(50f, google(steps), 0f);

        PlatformGoogle.showGoogleAchievements();
        GameStart.idleFor(10);
        assertTrue(game.isGoogleSignedIn());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        PlatformGoogle.showGoogleAchievements();
        ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS 9002", shown.intent.getAction() + " " + shown.requestCode);
    }

    /** The web sign-in page that the engine's sign-in opened. */
    private GoogleOAuthActivity webSignIn() {
        PlatformGoogle.authorizeWithPrompt(true);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GameActivity.RC_GOOGLE_OAUTH, started.requestCode);
        return Robolectric.buildActivity(GoogleOAuthActivity.class, started.intent).setup().get();
    }

    private static WebView page(Activity oauth) {
        return oauth.findViewById(oauth.getResources().getIdentifier("webView", "id", oauth.getPackageName()));
    }

    /** Hands the finished page's result to the game, as the system does. */
    private void returnResult(Activity oauth) {
        assertTrue(oauth.isFinishing());
        shadowOf(game).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
    }

    @Test
    public void googleWebSignIn() throws Exception {
        GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
        GoogleOAuthActivity denied = webSignIn();
        // The user leaves the page and comes back.
        Robolectric.buildActivity(GoogleOAuthActivity.class).setup().pause().resume();
        WebView web = page(denied);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://accounts.google.com/o/oauth2/auth?client_id=YOUR_GOOGLE_CLIENT_ID"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/?error=access_denied");
        returnResult(denied);
        engineGets("PlatformGoogle.handleResponse(0, {\"ConnectErrorType\":2}, false)");

        GoogleOAuthActivity back = webSignIn();
        back.onBackPressed();
        returnResult(back);
        engineGets("PlatformGoogle.handleResponse(0, , false)");

        // The client library sends the code to Google's token server, out of reach here: it fails.
        GoogleOAuthActivity code = webSignIn();
        web = page(code);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/?code=4/abc&scope=x");
        for (long end = System.currentTimeMillis() + 60000; !code.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            GameStart.idleFor(10);
        }
        returnResult(code);
        engineGets("PlatformGoogle.handleResponse(0, {\"ConnectErrorType\":2}, false)");
    }

    @Test
    public void amazonAchievements() throws Exception {
        String done = "amz-done-" + id, half = "amz-half-" + id;
        notLoadedYet(PlatformAmazon.class, "m_achievementsLoaded");
        assertEquals(-1f, PlatformAmazon.getAmazonAchievementProgressById(done), 0f);

        PlatformAmazon.startupAmazonAchievementSystem();
        engineGets("PlatformAmazon.setAchievementsLoadedFlag(true)");
        PlatformAmazon.achievementCompleteAmazon(done);
        PlatformAmazon.setAmazonAchievementProgress(half, 40f);
        JSONObject all = new JSONObject(PlatformAmazon.getAllAmazonAchievementsProgress());
        assertEquals("100.0 40.0", all.getDouble(done) + " " + all.getDouble(half));
        int overlays = AchievementsClient.getOverlayShownCount();
        PlatformAmazon.showAmazonAchievements();
        assertEquals(overlays + 1, AchievementsClient.getOverlayShownCount());

        // The service kept the updates: the next session downloads them.
        PlatformAmazon.teardownAmazonAchievementSystem();
        assertFalse(PlatformAmazon.isAmazonGameServiceReady());
        PlatformAmazon.startupAmazonAchievementSystem();
        assertEquals(-1f, PlatformAmazon.getAmazonAchievementProgressById(done), 0f);
        engineGets("PlatformAmazon.setAchievementsLoadedFlag(true)");
        assertEquals(-1f, PlatformAmazon.getAmazonAchievementProgressById("unknown-" + id), 0f);
        assertEquals(100f + " " + 40f, PlatformAmazon.getAmazonAchievementProgressById(done) + " " + PlatformAmazon.getAmazonAchievementProgressById(half));
    }
}

package com.quaratra.futurama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.jirbo.adcolony.AdColonyAd;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsAndTrackersTest {

    /** The engine's lines since the last call. */
    private static List<String> engine() {
        GameStart.idleFor(10);
        List<String> lines = StartTest.engineLines();
        ShadowLog.clear();
        return lines;
    }

    private static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    private static List<String> shows(String... statuses) {
        List<String> lines = new ArrayList<>();
        for (String status : statuses) {
            lines.add("PlatformIncentVideo.onShowBrandEngageOffers(" + status + ")");
        }
        return lines;
    }

    @Test
    public void rewardedVideo() throws Exception {
        // As in a fresh process: nothing has set the ads up yet (the instance is static).
        Field shared = PlatformIncentVideo.class.getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
        ActivityController<FUGameActivity> game = GameStart.startGame();
        engine();

        PlatformIncentVideo.showBrandEngageOffers();
        PlatformIncentVideo.requestBrandEngageOffers();
        assertEquals(Arrays.asList("PlatformIncentVideo.onShowBrandEngageOffers(VIDEO_ABORTED)",
                "PlatformIncentVideo.onRequestBrandEngageOffers(false)"), engine());
        assertFalse(PlatformIncentVideo.platformIsInitialized());
        assertEquals("none", PlatformIncentVideo.platformGetActiveAdNetwork());

        PlatformIncentVideo.platformInit(true);
        assertTrue(PlatformIncentVideo.platformIsInitialized());
        assertTrue(engine().contains("PlatformIncentVideo.onRequestBrandEngageOffers(true)"));
        PlatformIncentVideo.requestBrandEngageOffers();
        assertEquals(Arrays.asList("PlatformIncentVideo.onRequestBrandEngageOffers(true)"), engine());
        assertTrue(PlatformIncentVideo.canStartBrandEngageOffers());
        PlatformIncentVideo.showBrandEngageOffers();
        assertEquals(shows("VIDEO_STARTED", "VIDEO_FINISHED"), engine());
        assertEquals("adcolony", PlatformIncentVideo.platformGetActiveAdNetwork());
        // AdColony ends an attempt whose ad was not shown.
        ((PlatformAdColony) PlatformIncentVideo.shared().getActiveAdapter()).onAdColonyAdAttemptFinished(new AdColonyAd());
        assertEquals(shows("VIDEO_ABORTED"), engine());

        game.pause().resume();
        assertEquals(Arrays.asList("pause", "resume"), logged("AdColony"));

        PlatformIncentVideo.platformInit(false);
        engine();
        PlatformIncentVideo.showBrandEngageOffers();
        assertEquals(shows("VIDEO_STARTED", "VIDEO_FINISHED"), engine());
        assertEquals("applovin", PlatformIncentVideo.platformGetActiveAdNetwork());
        ((PlatformAppLovin) PlatformIncentVideo.shared().getActiveAdapter()).userDeclinedToViewAd(null);
        assertEquals(shows("VIDEO_DECLINED"), engine());

        PlatformHeyzap heyzap = new PlatformHeyzap();
        heyzap.init(PlatformIncentVideo.shared());
        heyzap.fetch();
        assertEquals(Arrays.asList("PlatformIncentVideo.onRequestBrandEngageOffers(true)"), engine());
        heyzap.show();
        assertEquals(shows("VIDEO_STARTED", "VIDEO_FINISHED"), engine());
    }

    @Test
    public void trackersLogTheGamesEvents() {
        ActivityController<FUGameActivity> game = GameStart.startGame();
        game.pause().resume();
        PlatformAdjustSDK.trackEventWithId("level", "p42");
        PlatformAdjustSDK.trackIAP("buy", 2.5f, "p42");
        assertEquals(Arrays.asList("start appToken=YOUR_ADJUST_APP_TOKEN environment=production logLevel=ASSERT",
                "resume", "pause", "resume",
                "event token=level callbackParameters={player_id=p42}",
                "event token=buy revenue=2.5 USD callbackParameters={player_id=p42}"), logged("Adjust"));

        PlatformKochava.configReady("kochava-app");
        PlatformKochava.trackIap("gem", 2.5f);
        PlatformKochava.trackTutorial("t1");
        assertEquals(Arrays.asList("start appId=kochava-app datamap={kochava_app_id=kochava-app, request_attribution=true}",
                "debug=false", "event type=Purchase name=gem price=2.5 contentId=null",
                "event type=TutorialComplete name=null price=null contentId=t1"), logged("Kochava"));
    }

    @Test
    public void debugBuildTracksInTheSandbox() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        GameStart.startGame();
        PlatformKochava.configReady("kochava-app");
        assertEquals("start appToken=YOUR_ADJUST_APP_TOKEN environment=sandbox logLevel=VERBOSE", logged("Adjust").get(0));
        assertTrue(logged("Kochava").contains("debug=true"));
    }
}

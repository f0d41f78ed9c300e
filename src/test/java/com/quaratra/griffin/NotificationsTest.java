/*
 * Drives local notifications, push messages and notification taps through PlatformUtils under
 * Robolectric, checking what the shadow AlarmManager schedules and what the shadow
 * NotificationManager shows. Most tests start the game first. Alarms never fire by themselves:
 * fireNextAlarm fires the earliest one and idles the looper so its broadcast can post a
 * notification. Effects on the engine are read back from StartTest.engineLines. Private statics of
 * PlatformUtils are overwritten by reflection to imitate a process that has just started.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.quaratra.futurama.FUGameActivity;
import com.quaratra.futurama.GameStart;
import com.quaratra.futurama.StartTest;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every helper and test shares this shadow, so the alarms a test schedules are the ones it
     * peeks at and fires.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private List<Notification> shown() {
        // Returns every notification currently posted; tests read get(0) as the first one, so an
        // assertion on get(0) fails with an exception when nothing was posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private int resource(String name, String type) {
        // getIdentifier returns 0 for a name the package lacks, so a missing drawable would make
        // the icon comparison expect 0.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** The device fires the next alarm and delivers its broadcast. */
    private void fireNextAlarm() {
        // Firing only sends the alarm's PendingIntent; the idle that follows lets the receiver run
        // before the caller inspects notifications.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        GameStart.idleFor(10);
    }

    private static void assertShows(String title, String text, Notification notification) {
        // Both extras must be present: a missing one makes getCharSequence return null, and
        // toString then throws, failing the test.
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Sets a static of PlatformUtils as a new process would find it. */
    private static void asInANewProcess(String field, Object value) throws Exception {
        // getDeclaredField reaches private fields, setAccessible allows the write, and the null
        // target works because the field is static; an unknown name throws NoSuchFieldException.
        Field f = PlatformUtils.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private void handleGcmIntent(Intent intent) {
        // handleIntent runs the service's intent handling on the test thread, but work it passes
        // on to AsyncTask still waits for the paused executor of the push test.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void scheduledNotificationFiresWithLabelMessageIconAndImage() {
        GameStart.startGame();
        // Floors now to a whole second, so 1234567 ms becomes 1234000, and a trigger time rounded
        // down to the second still meets the lower bound below.
        long before = System.currentTimeMillis() / 1000 * 1000;
        // The image is an asset the device's AssetManager holds (the framework's).
        PlatformUtils.scheduleLocalNotification("Your delivery is ready", 90, "Planet Express", "open", "shop",
                "", "images/android-logo-mask.png", "ic_stat_notify", "n1");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The 90 passed above is a delay in seconds: the trigger must lie between 90000 ms after
        // the floored start and 90000 ms after this check.
        assertTrue(alarm.getTriggerAtMs() >= before + 90000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 90000);
        // Scheduling only sets the alarm; nothing is posted until it fires.
        assertTrue(shown().isEmpty());

        fireNextAlarm();
        assertShows("Planet Express", "Your delivery is ready", shown().get(0));
        // The small icon is resolved from the drawable name passed as the eighth argument.
        assertEquals(resource("ic_stat_notify", "drawable"), shown().get(0).getSmallIcon().getResId());
        // The large icon comes from the image asset named in the seventh argument.
        assertNotNull(shown().get(0).getLargeIcon());
    }

    @Test
    public void missingAssetsDisabledNotificationsAndClearingAllNotifications() throws Exception {
        GameStart.startGame();
        // Neither the sound nor the image file exists: the notification is still posted, with no
        // large icon and the default sound.
        PlatformUtils.scheduleLocalNotification("Come back", 60, "Game", "", "", "missing.ogg", "missing.png", "icon", "n1");
        fireNextAlarm();
        assertNull(shown().get(0).getLargeIcon());
        // Masking with DEFAULT_SOUND isolates that bit, so other default flags do not affect the
        // check.
        assertEquals(Notification.DEFAULT_SOUND, shown().get(0).defaults & Notification.DEFAULT_SOUND);

        // With this preference set, the alarm below still fires but posts nothing, so the count
        // stays at the earlier 1.
        PlatformUtils.setBooleanPreference("disable_notifications", true);
        PlatformUtils.scheduleLocalNotification("Hidden", 60, "Game", "", "", "", "", "icon", "n2");
        fireNextAlarm();
        assertEquals(1, shown().size());

        // Each schedule is made with the counter back at 0, as two fresh processes would find it;
        // both alarms are still expected to stay scheduled, and both to be removed by
        // clearNotifications.
        asInANewProcess("notificationId", 0);
        PlatformUtils.scheduleLocalNotification("Later", 600, "Game", "", "", "", "", "icon", "n3");
        asInANewProcess("notificationId", 0);
        PlatformUtils.scheduleLocalNotification("Much later", 6000, "Game", "", "", "", "", "icon", "n4");
        assertEquals(2, alarms.getScheduledAlarms().size());
        // A receiver clears them in a process that has not started the game.
        asInANewProcess("initialActivity", null);
        PlatformUtils.clearNotifications(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(shown().isEmpty());
    }

    @Test
    public void tappedNotificationAndDeepLinksReachTheEngine() throws Exception {
        // Starts from the launch intent produced after permissions are granted, then attaches a
        // deep-link URI before the activity is set up.
        Intent launch = GameStart.startedActivity(GameStart.answerPermissions(true).get());
        ActivityController<FUGameActivity> game =
                Robolectric.buildActivity(FUGameActivity.class, launch.setData(Uri.parse("game://offer/7"))).setup();
        // A URI present at launch is reported through setLaunchUri, unlike one arriving later.
        assertTrue(StartTest.engineLines().contains("PlatformUtils.setLaunchUri(game://offer/7)"));

        PlatformUtils.scheduleLocalNotification("Sale", 5, "Game", "open", "shop", "", "", "icon", "n7");
        fireNextAlarm();
        // The user taps it: the system hands its intent to the single-top game activity.
        shown().get(0).contentIntent.send();
        // The started intent is handed to the running activity as onNewIntent, which is how it
        // reaches the engine as a launch action and a tracked notification id.
        game.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(StartTest.engineLines().containsAll(List.of(
                "PlatformUtils.setLaunchAction(open, shop)", "PlatformUtils.trackLaunchWithNotification(n7)")));

        // A VIEW intent arriving while the activity runs is reported through onNewUri rather than
        // setLaunchUri.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://offer/8")));
        assertTrue(StartTest.engineLines().contains("PlatformUtils.onNewUri(game://offer/8)"));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void pushRegistrationStoresTheTokenErrorsAreLoggedAndUnregistrationClearsIt() {
        // AsyncTask work queues on this paused executor until runAll, so each token change is
        // checked only after its background step has run.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        GameStart.startGame();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        PlatformUtils.registerForPush();
        // The host runs the service the GCM stand-in started (after the billing binds made at start).
        Intent registration = shadowOf(app).getNextStartedService();
        // Skips started-service intents without an explicit component; if none has one,
        // getNextStartedService returns null and the loop throws, failing the test.
        while (registration.getComponent() == null) {
            registration = shadowOf(app).getNextStartedService();
        }
        String id = registration.getStringExtra("registration_id");
        handleGcmIntent(registration);
        background.runAll();
        // The stored token is the registration id with a "gcm_" prefix, and the engine is told the
        // same value.
        assertEquals("gcm_" + id, prefs.getString("push_token", null));
        assertTrue(StartTest.engineLines().contains("PlatformUtils.onPushRegistration(gcm_" + id + ")"));

        handleGcmIntent(new Intent(registration.getAction()).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // An error extra is only logged: the tag carries the callback name and the message is the
        // error code.
        assertEquals("SERVICE_NOT_AVAILABLE", ShadowLog.getLogsForTag("PushReceiver: onError:").get(0).msg);

        // An unregistered extra naming this package removes the stored token once the background
        // work runs.
        handleGcmIntent(new Intent(registration.getAction()).putExtra("unregistered", app.getPackageName()));
        background.runAll();
        assertNull(prefs.getString("push_token", null));
    }

    @Test
    public void pushMessageShowsANotificationOnlyWithAPayload() {
        GameStart.startGame();
        int icon = resource("ic_stat_notify", "drawable");
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("other", "x");
        PushReceiverCallbacks.onMessage(app, push, icon, resource("app_name", "string"), FUGameActivity.class);
        assertTrue(shown().isEmpty());

        push.putExtra("payload", "Double points today");
        PushReceiverCallbacks.onMessage(app, push, icon, resource("app_name", "string"), FUGameActivity.class);
        assertShows("Game", "Double points today", shown().get(0));
    }

    @Test
    public void showNotificationPostsABigTextNotificationOpeningTheActivity() {
        GameStart.startGame();
        int icon = resource("ic_stat_notify", "drawable");
        int number = PlatformUtils.showNotification(app, "New episode", "Game", "A new episode is out", icon, FUGameActivity.class);
        // The returned number is one past the id the notification was posted under, so a return of
        // 1 means id 0.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(number - 1);
        assertEquals("A new episode is out", shadowOf(notification).getBigText().toString());
        // The content intent opens the activity class that was passed in.
        assertEquals(FUGameActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isActivity());

        // A null activity class returns -1 and posts nothing, leaving only the earlier
        // notification.
        assertEquals(-1, PlatformUtils.showNotification(app, "t", "T", "b", icon, null));
        assertEquals(1, shown().size());
    }
}

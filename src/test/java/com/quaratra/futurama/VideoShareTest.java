package com.quaratra.futurama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quaratra.futurama.subtitles.Caption;
import com.quaratra.futurama.subtitles.FormatSRT;
import com.quaratra.futurama.subtitles.TimedTextObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoShareTest {

    private static final String PACKAGE = "com.quaratra.futurama.beta";
    private static final String PROFILE_MEDIA = "facebook.intent.action.PROFILE_MEDIA_CREATE";

    /** The engine asks for a video; the game activity's receiver starts the player with it. */
    private static VideoViewActivity showVideo(Activity game, String path, int source, String subtitles) {
        return showVideo(game, path, source, subtitles, true).get();
    }

    private static ActivityController<VideoViewActivity> showVideo(Activity game, String path, int source, String subtitles, boolean allowSkip) {
        VideoViewActivity.showVideoView(path, "https://example.com/intro_low.mp4", source, allowSkip, subtitles);
        GameStart.idleFor(10);
        Intent started = shadowOf(game).getNextStartedActivity();
        while (!VideoViewActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(game).getNextStartedActivity();
        }
        return Robolectric.buildActivity(VideoViewActivity.class, started).setup();
    }

    private static View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", PACKAGE));
    }

    private static ShadowVideoView video(Activity player) {
        return shadowOf((VideoView) view(player, "videoView"));
    }

    @Test
    public void streamingVideoPausesPlaysAndSkips() {
        VideoViewActivity player = showVideo(GameStart.startGame().get(), "https://example.com/intro.mp4", 1, "");
        assertEquals("https://example.com/intro.mp4", video(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());

        view(player, "pauseButton").performClick();
        assertEquals(ShadowVideoView.PAUSE, video(player).getCurrentVideoState());
        assertEquals(View.VISIBLE, view(player, "playButton").getVisibility());
        assertEquals(View.VISIBLE, view(player, "scrim").getVisibility());
        view(player, "playButton").performClick();
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        assertEquals(View.INVISIBLE, view(player, "playButton").getVisibility());
        assertEquals(View.INVISIBLE, view(player, "scrim").getVisibility());

        view(player, "skipButton").performClick();
        assertTrue(player.isFinishing());
        assertEquals(ShadowVideoView.STOP, video(player).getCurrentVideoState());
        assertEquals(Arrays.asList("VideoViewActivity.notifySkip()"), playerLines());
    }

    @Test
    public void unskippableVideoEndedPlayerReleasesTheSensorAndPlayerWithoutPathOrSourceCloses() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity game = GameStart.startGame().get();
        int listening = shadowOf(sensors).getListeners().size();
        ActivityController<VideoViewActivity> player = showVideo(game, "https://example.com/intro.mp4", 1, "", false);
        assertEquals(View.INVISIBLE, view(player.get(), "skipButton").getVisibility());
        assertEquals(listening + 1, shadowOf(sensors).getListeners().size());
        video(player.get()).getOnCompletionListener().onCompletion(null);
        player.pause().stop().destroy();
        assertEquals(listening, shadowOf(sensors).getListeners().size());

        // Finishing in onCreate, the player is destroyed without resuming, as the system does.
        Intent noPath = new Intent().putExtra("videoSource", 1);
        assertTrue(Robolectric.buildActivity(VideoViewActivity.class, noPath).create().destroy().get().isFinishing());
        Intent noSource = new Intent().putExtra("videoPathOrURL", "https://example.com/intro.mp4");
        assertTrue(Robolectric.buildActivity(VideoViewActivity.class, noSource).create().destroy().get().isFinishing());
    }

    /** The engine lines the player sent. */
    private static List<String> playerLines() {
        List<String> lines = StartTest.engineLines();
        lines.removeIf(line -> !line.startsWith("VideoViewActivity."));
        return lines;
    }

    @Test
    public void localVideoCompletionAndBackSendDoneAndHideVideoViewCloses() {
        Activity game = GameStart.startGame().get();
        // Any raw resource serves as a local source; the app's one raw resource is its subtitles.
        VideoViewActivity player = showVideo(game, "subtitles.mp4", 0, "");
        int raw = game.getResources().getIdentifier("subtitles", "raw", PACKAGE);
        assertTrue(raw != 0);
        assertEquals("android.resource://" + PACKAGE + "/" + raw, video(player).getVideoURIString());
        video(player).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());

        player = showVideo(game, "subtitles.mp4", 0, "");
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
        assertEquals(Arrays.asList("VideoViewActivity.notifyDone()", "VideoViewActivity.notifyDone()"), playerLines());

        player = showVideo(game, "subtitles.mp4", 0, "");
        VideoViewActivity.hideVideoView();
        GameStart.idleFor(10);
        assertTrue(player.isFinishing());
        assertEquals(2, playerLines().size());
    }

    @Test
    public void errorsRetrySwitchToLowResOnListedCodesAndTheThirdSendsError() {
        VideoViewActivity player = showVideo(GameStart.startGame().get(), "https://example.com/intro.mp4", 1, "");
        MediaPlayer.OnErrorListener errors = video(player).getOnErrorListener();
        assertTrue(errors.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0));
        assertEquals("https://example.com/intro.mp4", video(player).getVideoURIString());
        assertTrue(errors.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals("https://example.com/intro_low.mp4", video(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, video(player).getCurrentVideoState());
        assertFalse(player.isFinishing());
        assertTrue(playerLines().isEmpty());

        errors.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertTrue(player.isFinishing());
        assertEquals(Arrays.asList("VideoViewActivity.notifyError()"), playerLines());
    }

    @Test
    public void formatSrtParsesCaptionsAndWarnsOfMalformedEntries() throws Exception {
        String srt = "1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n"
                + "two\n00:00:03,000 --> 00:00:04,000\nNo number\n\n"
                + "3\n00:00:05 --> 00:00:06,000\nBad time\n\n"
                + "4\n01:02:03,004 --> 01:02:04,000\nLast\n";
        TimedTextObject text = new FormatSRT().parseFile("test.srt",
                new ByteArrayInputStream(srt.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, text.captions.size());
        Caption first = text.captions.get(1000);
        assertEquals(2500, first.end.getMilliseconds());
        assertEquals("Hello<br />world", first.content);
        assertEquals("Last", text.captions.get(3723004).content);
        assertEquals(2, text.warnings.split("\n").length);
    }

    @Test
    public void subtitlesShowTheCaptionHoldingThePositionAndHideAfterItsEnd() {
        VideoViewActivity player = showVideo(GameStart.startGame().get(), "https://example.com/intro.mp4", 1, "subtitles.srt");
        VideoView videoView = (VideoView) view(player, "videoView");
        TextView subtitle = (TextView) view(player, "subtitleView");
        video(player).getOnPreparedListener().onPrepared(null);

        videoView.seekTo(1500);
        GameStart.idleFor(60);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals("Hello\nworld", subtitle.getText().toString());

        videoView.seekTo(3000);
        GameStart.idleFor(60);
        assertEquals(View.INVISIBLE, subtitle.getVisibility());

        videoView.seekTo(4500);
        GameStart.idleFor(60);
        assertEquals(View.VISIBLE, subtitle.getVisibility());
        assertEquals("Goodbye", subtitle.getText().toString());
    }

    /** The device has an app installed whose activity takes the filter. */
    private static void install(Activity game, String pkg, String label, int versionCode, IntentFilter filter) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(game.getPackageManager()).installPackage(info);
        if (filter != null) {
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = pkg;
            activity.name = pkg + ".Share";
            activity.nonLocalizedLabel = label;
            activity.applicationInfo = info.applicationInfo;
            shadowOf(game.getPackageManager()).addOrUpdateActivity(activity);
            shadowOf(game.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
        }
    }

    private static IntentFilter filter(String action, String type) throws IntentFilter.MalformedMimeTypeException {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        return filter;
    }

    private static void pick(AlertDialog alert, String label) {
        ListView list = alert.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(row.getResources().getIdentifier("name", "id", PACKAGE))).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void shareListsTheSendAppsAndSendsToThePickedOne() throws Exception {
        FUGameActivity game = GameStart.startGame().get();
        install(game, "com.example.mail", "Mail", 1, filter(Intent.ACTION_SEND, "image/png"));
        install(game, "com.facebook.katana", "Facebook", 1, filter(Intent.ACTION_SEND, "image/png"));
        String path = PlatformShare.initImage("shot.png");
        assertEquals(game.getFileStreamPath("shot.png").getPath(), path);
        assertTrue(new File(path).exists());

        PlatformShare.share("Subject", "Message", path);
        GameStart.idleFor(10);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Share with...", shadowOf(alert).getTitle().toString());
        ListView list = alert.getListView();
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((ImageView) row.findViewById(game.getResources().getIdentifier("icon", "id", PACKAGE))).getDrawable() != null);
        pick(alert, "Mail");
        Intent sent = started(game, Intent.ACTION_SEND);
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Share"), sent.getComponent());
        assertEquals("Subject", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Message", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(new File(path)), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        PlatformShare.share("Subject", "Message", path);
        GameStart.idleFor(10);
        pick((AlertDialog) ShadowAlertDialog.getLatestDialog(), "Facebook");
        PlatformShare.share("Subject", "Message", path);
        GameStart.idleFor(10);
        ShadowAlertDialog.getLatestDialog().cancel();
        GameStart.idleFor(10);
        assertEquals(Arrays.asList("PlatformShare.shareComplete()",
                "PlatformShare.sendShareToFacebook(Message, " + path + ")", "PlatformShare.shareComplete()"),
                shareLines());
    }

    /** The activity with this action that the game started, if any (the others are dropped). */
    private static Intent started(Activity game, String action) {
        for (Intent next = shadowOf(game).getNextStartedActivity(); next != null; next = shadowOf(game).getNextStartedActivity()) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    private static List<String> shareLines() {
        List<String> lines = StartTest.engineLines();
        lines.removeIf(line -> !line.startsWith("PlatformShare."));
        return lines;
    }

    @Test
    public void profilePictureReportsTheCodeAndDeepLinksWhenZero() throws Exception {
        FUGameActivity game = GameStart.startGame().get();
        PlatformShare.setAsFacebookProfilePicture("/data/shot.png");
        install(game, "com.facebook.katana", "Facebook", 32027499, null);
        PlatformShare.setAsFacebookProfilePicture("/data/shot.png");
        install(game, "com.facebook.katana", "Facebook", 32027500, null);
        PlatformShare.setAsFacebookProfilePicture("/data/shot.png");
        assertEquals(null, started(game, PROFILE_MEDIA));
        install(game, "com.facebook.katana", "Facebook", 32027500,
                filter(PROFILE_MEDIA, "image/*"));
        PlatformShare.setAsFacebookProfilePicture("/data/shot.png");

        Intent deepLink = started(game, PROFILE_MEDIA);
        assertEquals("com.facebook.katana", deepLink.getPackage());
        assertEquals(Uri.parse("file:///data/shot.png"), deepLink.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Arrays.asList("PlatformShare.setAsFacebookProfilePictureComplete(-1)",
                "PlatformShare.setAsFacebookProfilePictureComplete(-2)", "PlatformShare.setAsFacebookProfilePictureComplete(-3)",
                "PlatformShare.setAsFacebookProfilePictureComplete(0)"), shareLines());
    }
}

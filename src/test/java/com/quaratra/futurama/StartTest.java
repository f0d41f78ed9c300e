package com.quaratra.futurama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.quaratra.griffin.PlatformUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The lines the engine stand-in logged, in order. */
    public static List<String> engineLines() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameEngine")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void allowedPermissionsStartTheGame() {
        ActivityController<FUGameActivity> game = GameStart.startGame();

        assertTrue(game.get().hasWindowFocus());
        assertSame(game.get(), PlatformUtils.getActivity());
        assertTrue(PlatformUtils.canGetAccounts() && PlatformUtils.canGetPhoneState() && PlatformUtils.canWriteExternalStorage());
        assertTrue(engineLines().contains("PlatformUtils.setReadyToSendSentryMessages()"));
        assertTrue(engineLines().contains("PlatformUtils.onLocaleReverted(0)"));
        assertEquals(0, game.get().getUserLicenseStatus());
    }

    @Test
    public void refusedPermissionShowsTheNoticeAndClosesTheSplash() {
        SplashScreen splash = GameStart.answerPermissions(false).get();
        assertNull(GameStart.startedActivity(splash));

        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        String message = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.startsWith("The game cannot run without these permissions."));

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameStart.idleFor(10);
        assertTrue(splash.isFinishing());
        assertTrue(engineLines().isEmpty());
    }
}

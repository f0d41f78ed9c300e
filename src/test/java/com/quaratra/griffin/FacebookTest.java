/*
 * Drives PlatformFacebook through the Facebook SDK under Robolectric and checks what comes back to
 * the game engine. It reads that from log lines under the GameEngine and AppEventsLogger tags.
 * Each test starts the game logged out with an empty log, and a login is simulated by installing
 * an AccessToken with chosen permissions. The tests cover authorization, Graph requests, request
 * and feed dialogs, link and photo sharing, app events, and the attribution id read from a content
 * provider cursor.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.internal.WebDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.quaratra.futurama.GameStart;
import com.quaratra.futurama.StartTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /** The Facebook app is installed and shares the attribution id. */
    private static void facebookAppSharesAttributionId(String id) {
        // The registered cursor has one row whose only recognised column is index 0, which holds
        // the id; any other column name gives -1 and any other index gives null.
        shadowOf(PlatformUtils.getActivity().getContentResolver()).setCursor(PlatformFacebook.ATTRIBUTION_ID_CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return PlatformFacebook.ATTRIBUTION_ID_COLUMN_NAME.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return column == 0 ? id : null;
            }

            @Override
            public void close() {
            }
        });
    }

    @Before
    public void startLoggedOut() {
        // Logging out and then clearing the log means each test starts with no token and sees only
        // its own engine calls.
        GameStart.startGame();
        PlatformFacebook.logout();
        ShadowLog.clear();
    }

    /** The lines logged under the tag since the last call. */
    private static List<String> logged(String tag) {
        // Idles first so that queued engine calls are logged before reading, and clears afterwards
        // so each call returns only the lines logged since the previous one.
        GameStart.idleFor(10);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        ShadowLog.clear();
        return lines;
    }

    private static void engineGets(String... lines) {
        // Asserts the exact lines the engine received since the last check, in order.
        assertEquals(Arrays.asList(lines), logged("GameEngine"));
    }

    private static void login(String... permissions) {
        // Sets the SDK's current token directly, so the code under test sees a logged-in user
        // holding just these permissions.
        AccessToken.setCurrentAccessToken(new AccessToken("token-1", Arrays.asList(permissions)));
    }

    @Test
    public void loginFollowsTheToken() {
        // With no token, the call whose third argument is false answers false at once, while the
        // call with true ends in a valid session; every answer here uses request id 0 and an empty
        // payload.
        PlatformFacebook.authorize("key", new String[] {"email"}, false, false);
        engineGets("PlatformFacebook.handleResponse(0, , false)");
        PlatformFacebook.authorize("key", new String[] {"email"}, true, false);
        engineGets("PlatformFacebook.handleResponse(0, , true)");
        assertTrue(PlatformFacebook.isSessionValid());
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), PlatformFacebook.getAccessToken());
        PlatformFacebook.authorize("key", new String[] {"email"}, false, false);
        engineGets("PlatformFacebook.handleResponse(0, , true)");

        PlatformFacebook.logout();
        assertFalse(PlatformFacebook.isSessionValid());
        // After logout the token getter yields an empty string rather than the old token.
        assertEquals("", PlatformFacebook.getAccessToken());
    }

    @Test
    public void graphRequestsAnswerTheEngine() throws Exception {
        login("email");
        // Requests get ids 1 to 10 in call order, and graph() relies on that sequence to match
        // each answer to its request.
        PlatformFacebook.requestGraphWithFields("me", 1, "id");
        PlatformFacebook.requestDeauth(2);
        PlatformFacebook.requestGraphForFriendsWithFields("id", 3);
        PlatformFacebook.requestGraphBatch("[]", 4);
        PlatformFacebook.requestLikeForAppId("42", 5);
        PlatformFacebook.requestNotifications(6);
        PlatformFacebook.deleteNotification("n7", 7);
        // The list form of callOGAction adds the access token to the parameters, while the JSON
        // form on the next line passes only the given fields.
        PlatformFacebook.callOGAction("me/a:b", new ArrayList<>(Arrays.asList("level")), new ArrayList<>(Arrays.asList("3")), 8);
        PlatformFacebook.callOGAction("me/a:c", "{\"level\":4}", 9);
        PlatformFacebook.requestFqlQuerty("SELECT 1", 10);
        // A friends request adds limit=5000, and an FQL query goes to /fql with the query text as
        // q.
        assertEquals(Arrays.asList("me GET {fields=id}", "me/permissions DELETE {}", "me/friends GET {fields=id, limit=5000}",
                "me POST {batch=[]}", "42/Likes GET {}", "me/apprequests GET {}", "n7 DELETE {}",
                "me/a:b POST {access_token=token-1, level=3}", "me/a:c POST {level=4}", "/fql GET {q=SELECT 1}"), graph());

        PlatformFacebook.logout();
        // Once logged out, both Graph and FQL requests answer false at once with an empty payload,
        // each under its own id.
        PlatformFacebook.requestGraph("me", 11);
        PlatformFacebook.requestFqlQuerty("SELECT 1", 12);
        engineGets("PlatformFacebook.handleResponse(11, , false)", "PlatformFacebook.handleResponse(12, , false)");
    }

    /** The engine's answers to requests 1, 2, ... as "path METHOD {parameters}". */
    private static List<String> graph() throws Exception {
        // Each line must be handleResponse with the next id in sequence and success true. The JSON
        // in between is the answer: its path and method are taken out and the rest is printed as a
        // map, so an answer {path:me, method:GET, fields:id} to request 1 becomes "me GET
        // {fields=id}".
        List<String> answers = new ArrayList<>();
        for (String line : logged("GameEngine")) {
            String head = "PlatformFacebook.handleResponse(" + (answers.size() + 1) + ", ";
            assertTrue(line, line.startsWith(head) && line.endsWith(", true)"));
            // 7 is the length of the trailing ", true)", which is cut off along with the head.
            JSONObject answer = new JSONObject(line.substring(head.length(), line.length() - 7));
            // A TreeMap sorts the keys, so the printed parameters do not depend on JSON key order.
            Map<String, Object> parameters = new TreeMap<>();
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                parameters.put(key, answer.get(key));
            }
            answers.add(parameters.remove("path") + " " + parameters.remove("method") + " " + parameters);
        }
        return answers;
    }

    private static WebDialog webDialog() {
        // Idles so that the dialog gets created, then requires the newest dialog to be a WebDialog
        // that is showing.
        GameStart.idleFor(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WebDialog && dialog.isShowing());
        return (WebDialog) dialog;
    }

    @Test
    public void dialogsReportHowTheyClosed() {
        login("publish_actions");
        PlatformFacebook.showTargetedAppRequestDialog("app", "join me", "data", "11,22");
        // A sent targeted request reports 1 with the recipient ids. As the assertion below checks,
        // cancelling and completing with an empty bundle both report 2, and completing with an
        // error reports 3.
        webDialog().send();
        engineGets("PlatformFacebook.handleDialogClosedWithFbIds(1, 11,22)");
        PlatformFacebook.showAppRequestDialog("app", "join me", "data", false);
        webDialog().cancel();
        PlatformFacebook.showAppRequestDialog("app", "join me", "data", true);
        webDialog().complete(new Bundle(), null);
        PlatformFacebook.showTargetedAppRequestDialog("app", "join me", "data", "11");
        webDialog().complete(null, new FacebookException("network"));
        engineGets("PlatformFacebook.handleDialogClosed(2)", "PlatformFacebook.handleDialogClosed(2)", "PlatformFacebook.handleDialogClosed(3)");

        // Without publish permission the dialog waits for the permission login.
        login("email");
        // The latest dialog is remembered to prove that the feed call opens no dialog while the
        // permission login is still pending.
        Dialog before = ShadowDialog.getLatestDialog();
        PlatformFacebook.showTargetedFeedDialog("app", "33", "desc", "https://example.com", "pic", "name", "caption");
        // The permission login answers as request 0 with success and leaves publish_actions on the
        // token.
        engineGets("PlatformFacebook.handleResponse(0, , true)");
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("publish_actions"));
        // Called with no arguments, it shows the feed dialog for the target from the earlier call,
        // so sending it reports id 33.
        PlatformFacebook.showTargetedFeedDialog();
        WebDialog feed = webDialog();
        assertEquals("feed", shadowOf(feed).getTitle());
        feed.send();
        engineGets("PlatformFacebook.handleDialogClosedWithFbIds(1, 33)");
    }

    @Test
    public void sharingAndEvents() throws Exception {
        // The post opens a ShareDialog with link content: the title comes from the fourth
        // argument, the description from the second and the URL from the third.
        PlatformFacebook.requestPostToFeed("share", "text", "https://example.com/x", "Title", "d", "img", "{}", 1);
        ShareLinkContent link = (ShareLinkContent) ((ShareDialog) ShadowDialog.getLatestDialog()).getShareContent();
        assertEquals("Title text https://example.com/x", link.getContentTitle() + " " + link.getContentDescription() + " " + link.getContentUrl());

        File image = new File(PlatformUtils.getActivity().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4x3 PNG written to the cache lets the test check the size of the bitmap placed in
            // the shared photo.
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PlatformFacebook.requestUploadImage(image.getPath(), "post", 2);
        ShareDialog shown = (ShareDialog) ShadowDialog.getLatestDialog();
        Bitmap photo = ((SharePhotoContent) shown.getShareContent()).getPhotos().get(0).getBitmap();
        assertTrue(shown.isShowing() && photo.getWidth() == 4 && photo.getHeight() == 3);

        // The four event calls produce one AppEventsLogger line each, in call order; logPurchase
        // passes the price as the value and the id, count and currency as parameters.
        PlatformFacebook.publishInstall();
        PlatformFacebook.logAchievedLevel("5");
        PlatformFacebook.logPurchase("1.5", "gem", "3", "USD");
        PlatformFacebook.logCompletedTutorial("t1");
        assertEquals(Arrays.asList("activateApp appId=YOUR_FACEBOOK_APP_ID", "logEvent fb_mobile_level_achieved params={fb_level=5}",
                "logEvent fb_mobile_purchase value=1.5 params={fb_content_id=gem, fb_currency=USD, fb_num_items=3}",
                "logEvent fb_mobile_tutorial_completion params={fb_content_id=t1, fb_success=1}"), logged("AppEventsLogger"));
        assertEquals("YOUR_FACEBOOK_APP_ID", PlatformFacebook.getFacebookAppId());
        // With no provider cursor registered the attribution id is empty, and once the cursor is
        // registered it returns the row's value.
        assertEquals("", PlatformFacebook.getAttributionId());
        facebookAppSharesAttributionId("aid-1");
        assertEquals("aid-1", PlatformFacebook.getAttributionId());
    }
}

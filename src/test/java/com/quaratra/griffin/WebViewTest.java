/*
 * Robolectric tests for the in-app web view, driven as the game would drive it. Each test starts
 * the game through GameStart, asks PlatformUtils for a page, and builds WebViewActivity from the
 * intent the game activity fired. They check page loading and in-view link handling through the
 * shadow's WebViewClient, the progress bar, the back key, closing through PlatformUtils, and an
 * immediate finish when no URL is given. The main looper is idled after each step so that queued
 * work runs before the asserts.
 */
package com.quaratra.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaratra.futurama.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    /** The engine asks for the page; the game activity starts WebViewActivity with it. */
    private static ActivityController<WebViewActivity> display(String url) {
        GameActivity game = GameStart.startGame().get();
        PlatformUtils.displayWebView(url);
        GameStart.idleFor(10);
        Intent started = shadowOf(game).getNextStartedActivity();
        // This loop skips any other activities the game started first, so it relies on a
        // WebViewActivity intent being queued.
        while (!WebViewActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(game).getNextStartedActivity();
        }
        // Only the controller is built here, so each caller chooses how far the lifecycle runs.
        return Robolectric.buildActivity(WebViewActivity.class, started);
    }

    private static View view(WebViewActivity activity, String name) {
        // The id is resolved by name through the app's resources, so no compile-time reference to
        // R is needed.
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void displayWebViewShowsThePageAndCloseWebViewClosesIt() {
        // setup runs create, start and resume, so the first load has already been issued.
        WebViewActivity activity = display("https://example.com/news").setup().get();
        WebView webView = (WebView) view(activity, "webView");
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://example.com/news", web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(activity, "progressBar").getVisibility());

        WebViewClient client = web.getWebViewClient();
        // A true result means the client handles the link itself by loading it in the same view,
        // as the next assert shows.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/story"));
        assertEquals("https://example.com/story", web.getLastLoadedUrl());
        // Robolectric loads no pages, so the test calls the finish callback itself.
        client.onPageFinished(webView, "https://example.com/story");
        assertEquals(View.GONE, view(activity, "progressBar").getVisibility());

        PlatformUtils.closeWebView();
        // Idling lets any work that closeWebView queued on the main looper run before the check.
        GameStart.idleFor(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backGoesBackWhileItCanThenCloses() {
        WebViewActivity activity = display("https://example.com/news").setup().get();
        ShadowWebView web = shadowOf((WebView) view(activity, "webView"));
        // The shadow reports whatever history state the test sets.
        web.setCanGoBack(true);
        pressBack(activity);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        pressBack(activity);
        // The count stays at 1 because, with no history, back finishes the activity instead of
        // calling goBack.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(WebViewActivity activity) {
        // Both halves of the key press are sent, so handling on either key-down or key-up is
        // exercised.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        GameStart.idleFor(10);
    }

    @Test
    public void withNoUrlItFinishesAtOnce() {
        // Only create runs, because with a null URL the activity finishes during onCreate.
        ActivityController<WebViewActivity> controller = display(null).create();
        assertTrue(controller.get().isFinishing());
        // The device destroys an activity that finished in onCreate without starting it.
        controller.destroy();
    }
}

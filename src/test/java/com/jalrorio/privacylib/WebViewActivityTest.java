/*
 * Starts WebViewActivity with a url extra and an optional title extra, then inspects its WebView
 * through ShadowWebView, which records loads without fetching anything. The tests cover the title
 * bar, the script and DOM storage settings, links loading inside the same WebView, a progress bar
 * that follows WebChromeClient progress, back going through history before finishing, and teardown
 * of the WebView on destroy. All tests share open, and it returns the controller so that one test
 * can drive the lifecycle as far as destroy.
 */
package com.jalrorio.privacylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The policy page, started as WebViewActivity.start starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * Every page is started with this fixed URL; the shadow only records it.
     */
    private static final String URL = "https://agreement.publisher.example/page";

    @Test
    public void pageShowsItsTitleAndLoadsItsUrlWithScriptsKeepingLinksInside() {
        WebViewActivity activity = open("隐私政策").get();
        WebView webView = activity.findViewById(R.id.web_view);

        assertEquals("隐私政策", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // Returning true means the client handled the URL itself. The next assertion shows it did
        // so by loading the URL in the same WebView.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, URL + "/next"));
        assertEquals(URL + "/next", shadowOf(webView).getLastLoadedUrl());

        WebViewActivity untitled = open(null).get();
        // When the title extra is absent, the bar shows the text null instead of staying blank.
        assertEquals("null", ((TextView) untitled.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void progressBarFollowsTheLoadAndHidesAtTheEnd() {
        WebViewActivity activity = open("t").get();
        WebView webView = activity.findViewById(R.id.web_view);
        ProgressBar bar = activity.findViewById(R.id.progress_bar);

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        // At 100 the bar is hidden, and any later lower value shows it again, so a new load brings
        // it back.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(10, bar.getProgress());
    }

    @Test
    public void backKeyAndBackIconGoBackInHistoryThenClose() {
        WebViewActivity byKey = open("t").get();
        ShadowWebView keyView = shadowOf((WebView) byKey.findViewById(R.id.web_view));
        keyView.setCanGoBack(true);
        // With history, back steps back once and keeps the page open. Without history, back
        // finishes the activity.
        byKey.onBackPressed();
        assertEquals(1, keyView.getGoBackInvocations());
        assertFalse(byKey.isFinishing());
        keyView.setCanGoBack(false);
        byKey.onBackPressed();
        assertTrue(byKey.isFinishing());

        WebViewActivity byIcon = open("t").get();
        ShadowWebView iconView = shadowOf((WebView) byIcon.findViewById(R.id.web_view));
        iconView.setCanGoBack(true);
        // The back icon follows the same rule as the back key, and uses a fresh activity so the
        // goBack counts stay separate.
        byIcon.findViewById(R.id.ic_back).performClick();
        assertEquals(1, iconView.getGoBackInvocations());
        assertFalse(byIcon.isFinishing());
        iconView.setCanGoBack(false);
        byIcon.findViewById(R.id.ic_back).performClick();
        assertTrue(byIcon.isFinishing());
    }

    @Test
    public void closingThePageTearsTheWebViewDown() {
        ActivityController<WebViewActivity> controller = open("t");
        ShadowWebView webView = shadowOf((WebView) controller.get().findViewById(R.id.web_view));

        // Pausing, stopping and destroying in that order mimics leaving the page. By the end the
        // WebView must have cleared its history and been destroyed.
        controller.pause().stop().destroy();
        assertTrue(webView.wasClearHistoryCalled());
        assertTrue(webView.wasDestroyCalled());
    }

    private static ActivityController<WebViewActivity> open(String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        intent.putExtra("url", URL);
        // On null the extra is left out rather than put as null, so the activity sees no title
        // extra at all.
        if (title != null) {
            intent.putExtra("title", title);
        }
        // setup runs create, start and resume, so the WebView is configured and loading by the
        // time this returns.
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }
}

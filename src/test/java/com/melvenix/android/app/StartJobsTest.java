/*
 * Checks how MainActivity starts and moves about: which URL the page loads for each incoming
 * intent, how back unwinds the app's layers, fullscreen custom views, sign-in detours and their
 * timeout, links that leave the page, and load errors and renderer crashes. Tests reach the page's
 * WebViewClient and WebChromeClient through YouTubePageShadow and call their callbacks directly,
 * as the web view would, then read the last URL loaded. captions() registers one track for
 * startvideo1 before each test and close() shuts the app down after it.
 */
package com.melvenix.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvenix.android.Await;
import com.melvenix.android.appearance.CaptionPresetSample;
import com.melvenix.android.caption.ui.HighlightedWordTextView;
import com.melvenix.android.player.YouTubeSignInFlow;
import com.melvenix.android.shared.AndroidUiStrings;
import com.melvenix.stubs.YouTubePageShadow;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * Set by each test; close() skips it when a test failed before starting the app.
     */
    private App app;

    @Before
    public void captions() throws Exception {
        YouTubePageShadow.reset();
        YouTubePageShadow.captions("startvideo1", YouTubePageShadow.Track.file(".en", "en", false, App.SAMPLE));
    }

    @After
    public void close() {
        if (app != null) app.close();
    }

    private WebView page() {
        // Skips web views whose URL contains /assets/asr/, so the video page is found even when
        // another web view is present; null when none is.
        return app.all(WebView.class).stream().filter(view -> !String.valueOf(view.getUrl()).contains("/assets/asr/")).findFirst().orElse(null);
    }

    private String loaded() {
        // Idling first lets loads posted while an intent was handled happen before the URL is
        // read.
        app.idle();
        return Shadow.<YouTubePageShadow>extract(page()).getLastLoadedUrl();
    }

    private static WebResourceRequest mainFrame(String url) {
        // A minimal request marked as a main-frame GET made by a user gesture, without headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static RenderProcessGoneDetail crash() {
        return new RenderProcessGoneDetail() {
            // Reports a crash rather than a kill, with priority 0.
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
    }


    @Test
    public void theAppStartsOnYouTubeAndBackUnwindsItsLayers() throws Exception {
        app = App.start(null);
        // With no link the app opens the mobile home page.
        assertEquals("https://m.youtube.com/", loaded());
        page().loadUrl("https://m.youtube.com/watch?v=startvideo1");
        Await.until(() -> app.cardText() != null && app.described("Open subtitle settings") != null);

        app.openSettings();
        assertNotNull(app.text("Subtitle settings"));
        // Back closes the settings panel first.
        app.activity().onBackPressed();
        app.idle();
        assertNull(app.text("Subtitle settings"));

        app.described("Article").performClick();
        Await.until(() -> app.text("Today we travel together.") != null);
        // Then the article reader.
        app.activity().onBackPressed();
        Await.until(() -> app.text("Today we travel together.") == null);

        // Then the page goes back in its own history to the home page.
        app.activity().onBackPressed();
        assertEquals("https://m.youtube.com/", page().getUrl());
        app.activity().onBackPressed();
        // With nothing left to unwind, back moves the task behind others rather than finishing.
        assertTrue(shadowOf(app.activity()).isTaskMovedToBack());
    }

    @Test
    public void youTubeLinksOpenAsMobilePagesOnStartAndLater() throws Exception {
        app = App.start(null);
        // A shared text with a link inside: the link is found in the text and its t parameter is
        // kept.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at https://youtube.com/watch?v=startvideo1&t=3 now");
        app.controller.newIntent(send);
        assertEquals("https://m.youtube.com/watch?v=startvideo1&t=3", loaded());
        // Each pair is an incoming link and the mobile URL expected for it: a desktop host, the
        // short host, the app's own scheme and a shorts page.
        for (String[] link : new String[][]{
                {"https://www.youtube.com/watch?v=abcdefghijk", "https://m.youtube.com/watch?v=abcdefghijk"},
                {"https://youtu.be/bcdefghijkl", "https://m.youtube.com/watch?v=bcdefghijkl"},
                {"melvenix://youtube/watch?v=cdefghijklm", "https://m.youtube.com/watch?v=cdefghijklm"},
                {"https://m.youtube.com/shorts/defghijklmn", "https://m.youtube.com/shorts/defghijklmn"}}) {
            app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            assertEquals(link[1], loaded());
        }
        // Plain http and other hosts are refused, so the page stays on the last accepted link.
        for (String refused : new String[]{"http://www.youtube.com/watch?v=abcdefghijk", "https://example.org/watch?v=abcdefghijk"}) {
            app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(refused)));
            assertEquals("https://m.youtube.com/shorts/defghijklmn", loaded());
        }
        // Restarting covers a link that arrives at launch rather than while running.
        app.close();
        app = App.start("https://youtu.be/startvideo1");
        assertEquals("https://m.youtube.com/watch?v=startvideo1", loaded());
    }

    @Test
    public void thePagesCustomViewGoesFullscreenInLandscapeWithTheCardOverIt() throws Exception {
        app = App.start("https://m.youtube.com/watch?v=startvideo1");
        Await.until(() -> app.cardText() != null);
        WebChromeClient chrome = Shadow.<YouTubePageShadow>extract(page()).getWebChromeClient();
        View video = new FrameLayout(app.activity());
        // An array lets the lambda record that the page's hide callback was called.
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        app.idle();
        // While the custom view shows, the activity asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity().getRequestedOrientation());
        assertTrue(video.isAttachedToWindow());
        Await.until(() -> app.cardText() != null);

        // The settings open in fullscreen too; the appearance page shows its sample right of the
        // panel, and the real card hides meanwhile.
        String settings = AndroidUiStrings.get("en", "fullscreenSettingsOpen");
        Await.until(() -> app.described(settings) != null);
        app.described(settings).performClick();
        Await.until(() -> app.text("Change subtitle appearance  ›") != null);
        app.text("Change subtitle appearance  ›").performClick();
        Await.until(() -> app.all(HighlightedWordTextView.class).stream()
                .anyMatch(view -> view.isShown() && view.getText().toString().equals(CaptionPresetSample.ORIGINAL)));
        // The real card hides while the sample is shown.
        Await.until(() -> app.cardText() == null);
        // The first back leaves the appearance page and the second the settings, after which the
        // card shows again.
        app.activity().onBackPressed();
        app.activity().onBackPressed();
        Await.until(() -> app.cardText() != null);
        // The third back leaves fullscreen: the callback runs, the video view detaches and
        // orientation is no longer fixed.
        app.activity().onBackPressed();
        app.idle();
        assertTrue(hidden[0]);
        assertFalse(video.isAttachedToWindow());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity().getRequestedOrientation());
    }

    @Test
    public void aGoogleSignInDetourReturnsToTheVideo() throws Exception {
        app = App.start("https://m.youtube.com/watch?v=startvideo1");
        WebViewClient client = Shadow.<YouTubePageShadow>extract(page()).getWebViewClient();
        // The sign-in host is not overridden, so it loads inside the page.
        assertFalse(client.shouldOverrideUrlLoading(page(), mainFrame("https://accounts.google.com/ServiceLogin")));
        page().loadUrl("https://accounts.google.com/ServiceLogin");
        // A session cookie on the mobile site marks the sign-in done, after which the page returns
        // to the video.
        CookieManager.getInstance().setCookie("https://m.youtube.com", "SID=signed-in");
        Await.until(() -> "https://m.youtube.com/watch?v=startvideo1".equals(loaded()));

        // Other hosts are overridden and handed to the browser.
        assertTrue(client.shouldOverrideUrlLoading(page(), mainFrame("https://example.org/help")));
        assertEquals("https://example.org/help", app.browser().getDataString());
        // An intent: link is overridden too, but no browser view is started for it.
        assertTrue(client.shouldOverrideUrlLoading(page(), mainFrame("intent://scan/#Intent;end")));
        assertNull(app.browser());
    }

    @Test
    public void aSignInThatNeverEndsRestoresTheVideoAfterItsTimeout() throws Exception {
        app = App.start("https://m.youtube.com/watch?v=startvideo1");
        page().loadUrl("https://accounts.google.com/ServiceLogin");
        assertEquals("https://accounts.google.com/ServiceLogin", loaded());
        // Idles one second past the sign-in timeout so its restore has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(YouTubeSignInFlow.SIGN_IN_TIMEOUT_MS + 1_000));
        assertEquals("https://m.youtube.com/watch?v=startvideo1", loaded());
    }

    @Test
    public void pageErrorsShowTheErrorViewAndRendererCrashesRecreateThePageOnce() throws Exception {
        app = App.start("https://m.youtube.com/watch?v=startvideo1");
        String reload = AndroidUiStrings.get("en", "reloadPage");
        WebView first = page();
        // A host-lookup failure on the main frame shows the error view.
        Shadow.<YouTubePageShadow>extract(first).getWebViewClient()
                .onReceivedError(first, mainFrame("https://m.youtube.com/watch?v=startvideo1"), new WebResourceError() {
                    @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                    @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                });
        Button button = app.all(Button.class).stream().filter(b -> reload.equals(b.getText().toString())).findFirst().get();
        // The message can be read on the error view's background.
        TextView message = app.text(AndroidUiStrings.get("en", "pageError") + "\n" + AndroidUiStrings.get("en", "browserError"));
        int background = ((ColorDrawable) ((View) message.getParent()).getBackground()).getColor();
        // A luminance gap above 0.5 between text and background is taken as readable.
        assertTrue(Math.abs(Color.luminance(message.getCurrentTextColor()) - Color.luminance(background)) > 0.5);
        button.performClick();
        app.idle();
        // Reload removes the error view and loads the same watch URL again.
        assertFalse(button.isAttachedToWindow());
        assertEquals("https://m.youtube.com/watch?v=startvideo1", loaded());

        // A second crash before the new page has finished loading shows the error view.
        Shadow.<YouTubePageShadow>extract(first).getWebViewClient().onRenderProcessGone(first, crash());
        WebView second = page();
        assertTrue(second != null && second != first);
        // A second crash before that page loads shows the error view instead of another new page.
        Shadow.<YouTubePageShadow>extract(second).getWebViewClient().onRenderProcessGone(second, crash());
        app.idle();
        assertTrue(app.all(Button.class).stream().anyMatch(b -> reload.equals(b.getText().toString())));
    }

    @Test
    public void theWebsiteLinkOpensTheReleaseChannelPage() throws Exception {
        app = App.start("https://m.youtube.com/watch?v=startvideo1");
        app.openSettings();
        // The tap is expected to open the browser on the site's release channel page.
        app.text("Y2 Reader").performClick();
        assertEquals("https://www.app-home.example/?y2_android=release", app.browser().getDataString());
    }
}

/*
 * These Robolectric tests drive the whole app through App on a watch page with stubbed captions,
 * covering account flows started from settings. Each test starts the app at one video URL, acts on
 * views found by their text, and uses Await.until to wait for results from other threads or the
 * main looper. Sign-in happens outside the app, through signInOnWebsite or App.signIn, and the
 * tests pause and resume the activity before checking the result. The setup resets the page shadow
 * and registers one English caption track; the teardown closes the app if a test started it.
 */
package com.melvenix.android.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvenix.android.Await;
import com.melvenix.android.app.App;
import com.melvenix.stubs.AccountStubs;
import com.melvenix.stubs.NaturalSentenceStubs;
import com.melvenix.stubs.YouTubePageShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private App app;

    @Before
    public void page() throws Exception {
        YouTubePageShadow.reset();
        YouTubePageShadow.captions("acctvideo01", YouTubePageShadow.Track.file(".en", "en", true, App.UNPUNCTUATED));
    }

    @After
    public void close() {
        // app is still null when a test fails before App.start.
        if (app != null) app.close();
    }


    /**
     * Upgrade opens the pricing page with an androidAuthAttempt value; the test approves that
     * attempt as the website would, then expects the email in settings.
     */
    @Test
    public void upgradeOpensPricingAndTheApprovedSignInShowsInSettings() throws Exception {
        app = App.start("https://m.youtube.com/watch?v=acctvideo01");
        app.openSettings();
        app.text("Upgrade").performClick();
        Intent[] opened = new Intent[1];
        // A one-slot array lets the lambda keep the browser intent it found.
        Await.until(() -> (opened[0] = app.browser()) != null);
        String url = opened[0].getDataString();
        assertTrue(url, url.startsWith("https://www.app-home.example/pricing?androidAuthAttempt="));
        // The attempt is everything after the first '=', which here belongs to the only query
        // parameter.
        AndroidAccountManagerTest.signInOnWebsite(url.substring(url.indexOf('=') + 1), "upgrade@example.org");
        app.controller.pause().resume();
        app.openSettings();
        Await.until(() -> app.text("upgrade@example.org") != null);
    }

    @Test
    public void signOutFromTheLongPressedEmailRevokesTheSession() throws Exception {
        // The account exists before the app starts, and its token is kept to check that the server
        // has dropped it.
        String token = App.signIn("out@example.org").getString("pluginAccessToken");
        app = App.start("https://m.youtube.com/watch?v=acctvideo01");
        app.openSettings();
        Await.until(() -> app.text("out@example.org") != null);
        app.text("out@example.org").performLongClick();
        Await.until(() -> app.text("Sign out") != null);
        app.text("Sign out").performClick();
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog alert && alert.isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out must both remove the email from settings and remove the account from the stub
        // server.
        Await.until(() -> app.text("out@example.org") == null && AccountStubs.account(token) == null);
    }

    @Test
    public void aQuotaDenialBlocksViewingUntilTheAccountChanges() throws Exception {
        app = App.start("https://m.youtube.com/watch?v=acctvideo01");
        Context context = RuntimeEnvironment.getApplication();
        String[] anonymous = new String[1];
        // The test waits until the anonymous identity has been stored as JSON, then reads its
        // token.
        Await.until(() -> (anonymous[0] = context.getSharedPreferences("y2_android_account_secrets", Context.MODE_PRIVATE)
                .getString("aiIdentity", null)) != null);
        // Setting that token's usage to the allowance makes the next AI request be refused for
        // quota.
        NaturalSentenceStubs.used.put(new JSONObject(anonymous[0]).getString("token"), NaturalSentenceStubs.ALLOWANCE);
        Await.until(() -> app.text("Today's free AI allowance is used up.") != null);
        app.openSettings();
        assertNotNull(app.text("Today's free AI allowance is used up. Upgrade for more."));
        app.activity().onBackPressed();
        app.text("Upgrade for more").performClick();
        Intent[] opened = new Intent[1];
        Await.until(() -> (opened[0] = app.browser()) != null);
        assertTrue(opened[0].getDataString().startsWith("https://www.app-home.example/pricing"));

        // Signing in changes the account, so after a resume the quota notice has to go away.
        App.signIn("quota@example.org");
        app.controller.pause().resume();
        Await.until(() -> app.text("Today's free AI allowance is used up.") == null);
    }
}

/*
 * These Robolectric tests check AndroidAccountManager against StubServer through the web sign-in
 * handoff. Each test builds the manager with callbacks that record account states as
 * plan|signedIn|email strings and capture the URL it asks to open. openPricing produces a URL
 * carrying an auth attempt, signInOnWebsite approves it as the browser would, and resume lets the
 * manager finish the exchange. The tests then check the bearers handed out and what the stub
 * server holds.
 */
package com.melvenix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.melvenix.android.Await;
import com.melvenix.stubs.AccountStubs;
import com.melvenix.stubs.StubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidAccountManagerTest {
    private final List<String> states = new ArrayList<>();
    private final AtomicReference<String> opened = new AtomicReference<>();
    private AndroidAccountManager manager;

    @Before
    public void start() throws Exception {
        StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Kotlin function types return Unit, so each Java callback returns Unit.INSTANCE.
        manager = new AndroidAccountManager(context,
                (plan, signedIn, email) -> { states.add(plan + "|" + signedIn + "|" + email); return kotlin.Unit.INSTANCE; },
                url -> { opened.set(url); return kotlin.Unit.INSTANCE; },
                release -> kotlin.Unit.INSTANCE);
    }

    @After
    public void stop() {
        manager.dispose();
    }

    @Test
    public void upgradeSignsInAfterTheWebsiteApprovesThenSignOutRevokes() throws Exception {
        String anonymous = manager.aiBearer();
        // Before sign-in, AI calls use an anonymous bearer of 64 lowercase hex characters, and
        // there is no account bearer.
        assertTrue(anonymous, anonymous.matches("[a-f0-9]{64}"));
        assertNull(manager.accountBearer());

        manager.openPricing(AndroidPricingUrl.forLocale("de"));
        Await.until(() -> opened.get() != null);
        // The "de" locale puts /de/ in the pricing path.
        assertTrue(opened.get(), opened.get().startsWith("https://www.app-home.example/de/pricing?androidAuthAttempt="));
        String attempt = opened.get().substring(opened.get().indexOf('=') + 1);

        assertEquals(200, signInOnWebsite(attempt, "reader@example.org"));
        manager.resume();
        Await.until(() -> states.contains("Free|true|reader@example.org"));
        String account = manager.aiBearer();
        // After sign-in, AI calls use the account bearer, which the stub server knows.
        assertNotEquals(anonymous, account);
        assertNotNull(AccountStubs.account(account));
        assertEquals(account, manager.accountBearer());
        Await.until(() -> AccountStubs.linked.containsValue("reader@example.org"));

        manager.logout();
        // After logout, the last state is signed out with an empty email, the server drops the
        // account and the same anonymous bearer returns.
        Await.until(() -> states.get(states.size() - 1).equals("Free|false|"));
        Await.until(() -> AccountStubs.account(account) == null);
        assertNull(manager.accountBearer());
        assertEquals(anonymous, manager.aiBearer());
    }

    @Test
    public void exchangeWithAWrongVerifierIsRefusedAndDropsTheAttempt() throws Exception {
        manager.openPricing(AndroidPricingUrl.forLocale("en"));
        Await.until(() -> opened.get() != null);
        String attempt = opened.get().substring(opened.get().indexOf('=') + 1);
        SharedPreferences secrets = RuntimeEnvironment.getApplication()
                .getSharedPreferences("y2_android_account_secrets", Context.MODE_PRIVATE);
        JSONObject pending = new JSONObject(secrets.getString("pending", null));
        // The stored verifier is replaced with a different 43-character one, so the exchange
        // cannot match the attempt; commit writes it before the sign-in step.
        secrets.edit().putString("pending", pending.put("codeVerifier", "x".repeat(43)).toString()).commit();
        assertEquals(200, signInOnWebsite(attempt, "wrong@example.org"));

        manager.resume();
        // The refused exchange still removes the pending attempt and leaves the manager signed
        // out.
        Await.until(() -> secrets.getString("pending", null) == null);
        Await.until(() -> !states.isEmpty());
        assertEquals("Free|false|", states.get(states.size() - 1));
        assertNull(manager.accountBearer());
    }

    /** What a person does in the browser: gives an e-mail on the website's sign-in step. */
    public static int signInOnWebsite(String attempt, String email) throws Exception {
        // This posts the attempt and email as a form to the website's sign-in step and returns
        // only the status code.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://www.app-home.example/signin").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("androidAuthAttempt=" + attempt + "&email=" + email).getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }
}

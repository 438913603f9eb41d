package com.melvenix.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvenix.android.Await;
import com.melvenix.android.MainActivity;
import com.melvenix.android.account.AndroidAccountManagerTest;
import com.melvenix.android.appearance.CaptionPresetSample;
import com.melvenix.android.caption.ui.HighlightedWordTextView;
import com.melvenix.android.caption.ui.StableCurrentWordSpan;
import com.melvenix.stubs.StubServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as its users do and finds what it shows. */
public final class App {
    public static final Path SAMPLE = Path.of("stubs/captions/sample.json3");
    public static final Path UNPUNCTUATED = Path.of("stubs/captions/unpunctuated.json3");
    public final ActivityController<MainActivity> controller;

    private App(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static App start(String url) throws Exception {
        StubServer.start();
        return new App(url == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Signs the app in as a person would through the website, before the app starts: a sign-in
     * attempt, the e-mail given on the website's sign-in step, and the exchange; the bundle goes
     * where the app keeps it.
     */
    public static JSONObject signIn(String email) throws Exception {
        StubServer.start();
        String verifier = "v".repeat(43);
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        JSONObject attempt = post("https://api.app.example/api/android/auth/start", null,
                new JSONObject().put("codeChallenge", challenge));
        AndroidAccountManagerTest.signInOnWebsite(attempt.getString("attemptId"), email);
        JSONObject bundle = post("https://api.app.example/api/android/auth/exchange", attempt.getString("pollSecret"),
                new JSONObject().put("attemptId", attempt.getString("attemptId")).put("codeVerifier", verifier));
        RuntimeEnvironment.getApplication().getSharedPreferences("y2_android_account_secrets", Context.MODE_PRIVATE)
                .edit().putString("token", bundle.toString()).commit();
        return bundle;
    }

    /** POSTs JSON and returns the data of the {success, data} reply. */
    public static JSONObject post(String url, String bearer, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        if (bearer != null) connection.setRequestProperty("Authorization", "Bearer " + bearer);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }

    public MainActivity activity() {
        return controller.get();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every view of the type in the window, visible or not. */
    public <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), type, found);
        return found;
    }

    /** The shown view with this content description, or null. */
    public View described(String description) {
        for (View view : all(View.class)) {
            if (view.isShown() && description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        return null;
    }

    /**
     * Pauses the video at this time with the page scripts the app itself uses, so that what a test
     * reads does not depend on how long the work before it took.
     */
    public void pauseAt(double seconds) {
        android.webkit.WebView page = all(android.webkit.WebView.class).get(0);
        page.evaluateJavascript("(function(){const v=document.querySelector('video');if(v&&!v.paused)v.pause();})()", null);
        page.evaluateJavascript("(function(){const v=document.querySelector('video');if(v){v.currentTime=" + seconds + ";}})()", null);
        idle();
    }

    /** The next ACTION_VIEW the app started (a browser link), or null. */
    public Intent browser() {
        Intent next = org.robolectric.Shadows.shadowOf(activity()).getNextStartedActivity();
        return next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
    }

    /** Opens the settings panel with the gear. */
    public void openSettings() throws Exception {
        Await.until(() -> described("Open subtitle settings") != null);
        described("Open subtitle settings").performClick();
        idle();
    }

    /** The shown TextView whose text is exactly this, or null. */
    public TextView text(String exact) {
        for (TextView view : all(TextView.class)) {
            if (view.getText().toString().equals(exact) && view.isShown()) return view;
        }
        return null;
    }

    /** The caption card's original line (not the appearance sample's). */
    public TextView card() {
        return all(HighlightedWordTextView.class).stream()
                .filter(view -> view.isShown() && !view.getText().toString().equals(CaptionPresetSample.ORIGINAL))
                .findFirst().orElse(null);
    }

    public String cardText() {
        TextView card = card();
        return card == null ? null : card.getText().toString();
    }

    /** The word the card highlights as current, or null. */
    public String currentWord() {
        TextView card = card();
        if (card == null || !(card.getText() instanceof Spanned spanned)) return null;
        StableCurrentWordSpan[] spans = spanned.getSpans(0, spanned.length(), StableCurrentWordSpan.class);
        return spans.length == 0 ? null
                : spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString();
    }

    public void close() {
        controller.pause().stop().destroy();
        idle();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), type, found);
        }
    }
}

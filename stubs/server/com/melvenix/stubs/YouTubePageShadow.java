// Stand-in for the YouTube page in the app's WebView (Robolectric's WebView runs no script): a
// shadow of android.webkit.WebView. loadUrl runs the WebViewClient's page callbacks for that URL;
// goBack returns to the previous page the same way; evaluateJavascript answers the app's page scripts as a YouTube watch page with the app's scripts
// installed would: the playback snapshot of a simulated video (time runs with the Robolectric
// clock while playing), window.__melveNixCaptionCapture.read, list and readTiming from the caption
// files given to it, and the app's play/pause, pause and seek scripts. Any other script gets null.
package com.melvenix.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class YouTubePageShadow extends ShadowWebView {
    /** One caption track of a video; laterBody is what the player's own request brings later, or null. */
    public record Track(String key, String languageCode, String name, boolean generated, String format,
                        String body, String laterBody) {
        /** A track from a caption file; its format is the file's extension (json3, xml or vtt). */
        public static Track file(String key, String languageCode, boolean generated, Path file) throws Exception {
            String name = file.getFileName().toString();
            return new Track(key, languageCode, languageCode, generated, name.substring(name.lastIndexOf('.') + 1),
                    Files.readString(file), null);
        }
    }

    private static final Pattern ARGUMENTS = Pattern.compile("\\.(read|list|readTiming)\\((\"(?:[^\"\\\\]|\\\\.)*\")(?:,\\s*(\"(?:[^\"\\\\]|\\\\.)*\"))?\\)");
    private static final Pattern SEEK = Pattern.compile("v\\.currentTime=([0-9.]+)");
    /** The player asks for its own caption body this long after the page's read. */
    public static final long LATER_BODY_AFTER_MS = 2_000;

    private static final Map<String, List<Track>> captions = new ConcurrentHashMap<>();
    /** The simulated video: its position when last changed, and the clock then. */
    private static double position;
    private static long positionAt;
    private static boolean playing;
    private static String readyKey;
    private static long readyAt;
    public static volatile boolean adPlaying;
    public static volatile double durationSeconds = 600;

    /** Serves these tracks for the video; the first read of a track answers "loading", the next "ready". */
    public static void captions(String videoId, Track... tracks) {
        captions.put(videoId, List.of(tracks));
    }

    public static synchronized void reset() {
        captions.clear();
        adPlaying = false;
        durationSeconds = 600;
        position = 0;
        positionAt = SystemClock.uptimeMillis();
        playing = false;
        readyKey = null;
    }

    public static synchronized double seconds() {
        double now = playing ? position + (SystemClock.uptimeMillis() - positionAt) / 1000.0 : position;
        return Math.min(now, durationSeconds);
    }

    public static synchronized boolean playing() {
        return playing && seconds() < durationSeconds;
    }

    private static synchronized void set(double seconds, boolean play) {
        position = seconds;
        positionAt = SystemClock.uptimeMillis();
        playing = play;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> scripts = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Every script this page was asked to run, in order. */
    public List<String> scripts() {
        return scripts;
    }

    /** The pages visited, for Back. */
    private final List<String> visited = new java.util.ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (visited.isEmpty() || !visited.get(visited.size() - 1).equals(url)) visited.add(url);
        visit(url);
    }

    @Implementation
    @Override
    protected boolean canGoBack() {
        return visited.size() > 1;
    }

    @Implementation
    @Override
    protected void goBack() {
        if (!canGoBack()) return;
        visited.remove(visited.size() - 1);
        visit(visited.get(visited.size() - 1));
    }

    private void visit(String url) {
        super.loadUrl(url);
        WebView view = (WebView) realView;
        if (videoId(url) != null) {
            synchronized (YouTubePageShadow.class) { readyKey = null; }
            set(0, true);
        }
        main.post(() -> {
            WebViewClient client = getWebViewClient();
            // A destroyed page reports nothing.
            if (client == null || wasDestroyCalled()) return;
            client.onPageStarted(view, url, null);
            client.doUpdateVisitedHistory(view, url, false);
            client.onPageFinished(view, url);
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        String answer;
        try {
            answer = answer(script);
        } catch (Exception error) {
            answer = null;
        }
        String encoded = answer == null ? "null" : JSONObject.quote(answer);
        if (callback != null) main.post(() -> callback.onReceiveValue(encoded));
    }

    private String answer(String script) throws Exception {
        String videoId = videoId(getUrl());
        if (script.contains("playerBottomFraction")) {
            if (videoId == null) return null;
            double seconds = seconds();
            return new JSONObject().put("videoId", videoId).put("currentSeconds", seconds)
                    .put("paused", !playing()).put("ended", seconds >= durationSeconds).put("hasVideo", true)
                    .put("adPlaying", adPlaying).put("youtubeSheetOpen", false)
                    .put("playerVisible", true).put("playerBottomFraction", 0.35).toString();
        }
        if (script.contains("__melveNixCaptionCapture")) {
            Matcher call = ARGUMENTS.matcher(script);
            if (!call.find() || videoId == null) return null;
            String asked = (String) new org.json.JSONTokener(call.group(2)).nextValue();
            String key = call.group(3) == null ? null : (String) new org.json.JSONTokener(call.group(3)).nextValue();
            return capture(call.group(1), videoId, asked, key);
        }
        if (videoId == null) return null;
        Matcher seek = SEEK.matcher(script);
        if (seek.find()) {
            set(Double.parseDouble(seek.group(1)), playing());
        } else if (script.contains("v.play()")) {
            set(seconds(), !playing());
        } else if (script.contains("v.pause()")) {
            set(seconds(), false);
        }
        return null;
    }

    private static String capture(String method, String videoId, String asked, String key) throws Exception {
        List<Track> tracks = captions.getOrDefault(videoId, List.of());
        if (method.equals("list")) {
            JSONArray list = new JSONArray();
            for (Track track : tracks) {
                list.put(new JSONObject().put("key", track.key()).put("languageCode", track.languageCode())
                        .put("name", track.name()).put("generated", track.generated()));
            }
            return new JSONObject().put("videoId", asked).put("tracks", list).toString();
        }
        if (!asked.equals(videoId)) return new JSONObject().put("status", "idle").put("videoId", asked).toString();
        Track track = tracks.stream().filter(t -> "auto".equals(key) ? !t.generated() : t.key().equals(key)).findFirst()
                .orElse("auto".equals(key) && !tracks.isEmpty() ? tracks.get(0) : null);
        if (track == null) return new JSONObject().put("status", tracks.isEmpty() ? "no_tracks" : "idle").put("videoId", asked).toString();
        String readyTrack = videoId + "/" + track.key();
        synchronized (YouTubePageShadow.class) {
            if (method.equals("read") && !readyTrack.equals(readyKey)) {
                readyKey = readyTrack;
                readyAt = SystemClock.uptimeMillis();
                return new JSONObject().put("status", "loading").put("videoId", asked).toString();
            }
            if (method.equals("readTiming") && (!readyTrack.equals(readyKey) || track.laterBody() == null
                    || SystemClock.uptimeMillis() - readyAt < LATER_BODY_AFTER_MS)) {
                return null;
            }
        }
        String body = method.equals("readTiming") ? track.laterBody() : track.body();
        JSONObject reply = new JSONObject().put("status", "ready").put("videoId", asked).put("body", body)
                .put("languageCode", track.languageCode()).put("format", method.equals("readTiming") ? "json3" : track.format())
                .put("generated", track.generated()).put("vssId", track.key())
                .put("wordTimingCount", anchors(body, method.equals("readTiming") ? "json3" : track.format()));
        if (method.equals("readTiming")) reply.put("canonicalVssId", track.key());
        return reply.toString();
    }

    /** Word anchors of a json3 body: segments with their own offset. */
    private static int anchors(String body, String format) {
        if (!format.equals("json3")) return 0;
        Matcher offsets = Pattern.compile("\"tOffsetMs\"").matcher(body);
        int count = 0;
        while (offsets.find()) count++;
        return count;
    }

    /** The watch page's video id, or null off a YouTube watch or shorts page. */
    static String videoId(String url) {
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        if (!"https".equals(uri.getScheme()) || !(host.equals("youtube.com") || host.endsWith(".youtube.com"))) return null;
        String id = "/watch".equals(uri.getPath()) ? uri.getQueryParameter("v") : null;
        if (id == null && uri.getPath() != null && uri.getPath().matches("/(shorts|live)/[\\w-]{11}/?")) id = uri.getPath().split("/")[2];
        return id != null && id.matches("[\\w-]{11}") ? id : null;
    }
}

/*
 * Aligns a caption document to speech by running a recognition runtime in a hidden 1x1 WebView and
 * relaying audio to it from the player WebView. On playback the engine is created lazily, and its
 * onReady callback triggers configureSession. The runtime then asks for audio through
 * EngineBridge.onAudioRequest, and the player page answers through AudioBridge. Finally, onResult
 * turns word timings into a new CaptionDocument passed to onAligned. Every bridge callback is
 * posted to the main looper before touching shared fields. Messages are dropped when they come
 * from a stale session id in sessionOwner or from a bridge whose WebView is no longer current.
 */
package com.melvenix.android.caption.asr;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.webkit.WebViewAssetLoader;

import com.melvenix.android.caption.CaptionDocument;
import com.melvenix.android.player.VideoPlaybackSnapshot;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Coordinates the local Whisper runtime hosted in a hidden WebView with the player page's audio capture. */
public final class AndroidAsrCoordinator {
    /**
     * TRUSTED is the virtual host the engine page is served from; requests to any other host are
     * not intercepted, and navigation to them is blocked.
     */
    private static final String TAG = "Y2LocalASR", TRUSTED = "appassets.androidplatform.net";
    private final Context context;
    private final boolean debugLogging;
    private final FrameLayout root;
    private final AndroidAsrModelStore models;
    private final Consumer<CaptionDocument> onAligned;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps pending request id to video id; AudioBridge accepts data only for ids present here, and
     * an entry leaves on answer, error, last chunk, or after 8.5 seconds.
     */
    private final Map<String, String> audioRequests = new LinkedHashMap<>();

    private WebView engine, player;
    private CaptionDocument document;
    private VideoPlaybackSnapshot latestPlayback;
    /**
     * Empty means no configured session; configureSession only proceeds while it is empty, so
     * clearing it is what allows a new session.
     */
    private String sessionOwner = "";
    /**
     * engineReady turns true only after the page calls onReady; closed is set only by dispose and
     * permanently stops createEngine.
     */
    private boolean engineReady, running, closed;

    private void trace(String message) {
        if (debugLogging) {
            Log.i(TAG, message);
        }
    }

    public AndroidAsrCoordinator(Context context, FrameLayout root, AndroidAsrModelStore models, Consumer<CaptionDocument> onAligned) {
        this.context = context;
        // trace logs only in debuggable builds.
        debugLogging = (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        this.root = root;
        this.models = models;
        this.onAligned = Objects.requireNonNull(onAligned);
    }

    /**
     * Needs both the store enabled and its model files verified.
     */
    public boolean enabled() { return models.enabled() && models.verifiedReady(); }

    public void bindPlayer(WebView player) { this.player = player; reset(); }
    /**
     * A new document drops the old session and pending requests first; configureSession does
     * nothing until running and the engine is ready.
     */
    public void onDocument(CaptionDocument document) { this.document = document; reset(); configureSession(); }
    public void onPageNavigation() { document = null; reset(); }
    public void start() { running = true; configureSession(); updatePlayback(); }
    public void stop() { running = false; reset(); }

    /**
     * Forgets the session but keeps the engine; the runtime is told to reset only if it is ready
     * to receive calls.
     */
    private void reset() {
        sessionOwner = ""; audioRequests.clear(); latestPlayback = null;
        if (engineReady) engine.evaluateJavascript("window.Y2AsrRuntime?.reset();", null);
    }

    private void configureSession() {
        // A call while a session already exists returns early, so repeated playback updates do not
        // reconfigure.
        if (!running || !enabled() || !engineReady || document == null || !sessionOwner.isEmpty()) return;
        sessionOwner = UUID.randomUUID().toString();
        JSONArray cueArray = new JSONArray();
        for (CaptionDocument.CaptionCue cue : document.cues()) {
            // Cues become [startSeconds, endSeconds, text], e.g. 1500 ms becomes 1.5; their order
            // matches document.cues(), which readOverlay relies on for cue indexes.
            cueArray.put(new JSONArray(List.of(cue.startMs() / 1000d, cue.endMs() / 1000d, cue.text())));
        }
        // JSONObject.quote produces escaped string literals, and the cue array's JSON text serves
        // as a JavaScript array literal.
        engine.evaluateJavascript("window.Y2AsrRuntime?.configure(" + JSONObject.quote(sessionOwner)
                + "," + JSONObject.quote(document.videoId())
                + "," + JSONObject.quote(document.languageCode()) + "," + cueArray + ");", null);
        trace("ASR shared session configured; video=" + document.videoId() + "; model=" + models.version());
    }

    public void onPlayback(VideoPlaybackSnapshot playback) {
        latestPlayback = playback;
        // The engine is created on the first snapshot seen while running and enabled, and again
        // after a renderer crash set it to null.
        if (running && !closed && enabled() && engine == null) createEngine();
        configureSession(); updatePlayback();
    }

    private void updatePlayback() {
        if (!engineReady) return;
        // current is true only when the snapshot is usable and belongs to the captioned video; the
        // runtime still receives an update with false otherwise.
        boolean current = running && !closed && enabled() && player != null && document != null
                && latestPlayback != null && latestPlayback.isUsable()
                && document.videoId().equals(latestPlayback.videoId());
        // A missing or unusable snapshot sends time 0.
        double time = latestPlayback == null || !latestPlayback.isUsable() ? 0d : latestPlayback.currentSeconds();
        engine.evaluateJavascript("window.Y2AsrRuntime?.update(" + time + "," + current + ");", null);
    }

    private void createEngine() {
        if (engine != null || closed || !enabled()) return;
        trace("ASR creating local Whisper engine");
        // Alpha 0 plus the 1x1 layout below keep the page invisible while it stays attached and
        // running.
        engine = new WebView(context); engineReady = false; engine.setAlpha(0f);
        engine.getSettings().setJavaScriptEnabled(true);
        // The page loads everything through the interception below, and file, content, DOM storage
        // and mixed content access are switched off.
        engine.getSettings().setAllowFileAccess(false);
        engine.getSettings().setAllowContentAccess(false);
        engine.getSettings().setDomStorageEnabled(false);
        engine.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The bridge remembers this WebView so late callbacks from a replaced engine are ignored.
        engine.addJavascriptInterface(new EngineBridge(engine), "Y2AsrEngine");
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder().setDomain(TRUSTED)
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context)).build();
        engine.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Returning null leaves requests to other hosts to the WebView's normal loading.
                if (!TRUSTED.equals(uri.getHost())) return null;
                String path = uri.getPath();
                // Only the two model files are served from local storage; everything else under /models/ is 404.
                if (path != null && path.startsWith("/models/")) {
                    String name = path.substring("/models/".length());
                    if (!name.equals("encoder.onnx") && !name.equals("decoder_qk.onnx")) {
                        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                                new ByteArrayInputStream(new byte[0]));
                    }
                    // The WebView reads the stream; a missing or unreadable model file yields a
                    // 404 instead of an exception.
                    try {
                        return new WebResourceResponse("application/octet-stream", null,
                                new FileInputStream(models.modelFile(name)));
                    } catch (Exception ignored) {
                        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
                                new ByteArrayInputStream(new byte[0]));
                    }
                }
                // Other paths, such as /assets/asr/index.html, go to the asset loader, which maps
                // /assets/ to the app's assets.
                return loader.shouldInterceptRequest(uri);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return !TRUSTED.equals(request.getUrl().getHost());
            }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Log.w(TAG, "ASR renderer gone; discard acoustic engine");
                // Cleanup is posted and skipped if this view is no longer the engine; returning
                // true marks the crash as handled so the app process is not killed, and engine
                // becomes null so a later onPlayback recreates it.
                main.post(() -> {
                    if (engine != view) return;
                    engineReady = false; sessionOwner = ""; root.removeView(view); view.destroy(); engine = null;
                });
                return true;
            }
        });
        root.addView(engine, new FrameLayout.LayoutParams(1, 1));
        engine.loadUrl("https://" + TRUSTED + "/assets/asr/index.html");
    }

    private final class EngineBridge {
        private final WebView owner;
        private EngineBridge(WebView owner) { this.owner = owner; }

        @JavascriptInterface public void onReady() { main.post(() -> {
            // A ready signal from a discarded engine is ignored.
            if (engine != owner) return;
            engineReady = true; configureSession(); updatePlayback();
        }); }

        @JavascriptInterface public void onAudioRequest(String requestId, String videoId, double start, double duration, boolean reset) {
            main.post(() -> {
                // Requests are dropped unless a session exists for the same video, the start is
                // finite and non-negative, the duration lies in (0, 29.5], and the id has at most
                // 90 characters; e.g. duration 30 is dropped.
                if (engine != owner || !running || !enabled() || player == null || document == null
                        || !document.videoId().equals(videoId) || sessionOwner.isEmpty()
                        || !Double.isFinite(start) || start < 0 || !Double.isFinite(duration)
                        || duration <= 0 || duration > 29.5d || requestId.length() > 90) return;
                audioRequests.put(requestId, videoId);
                main.postDelayed(() -> audioRequests.remove(requestId), 8_500L);
                // The reset flag picks the player page's available function instead of request.
                player.evaluateJavascript("window.__y2AsrCapture?." + (reset ? "available" : "request") + "("
                        + JSONObject.quote(requestId) + "," + JSONObject.quote(videoId) + "," + start + "," + duration + ");", null);
            });
        }

        @JavascriptInterface public void onResult(String sessionId, String json) {
            main.post(() -> {
                // Only results for the current session id count; anything from before a reset is
                // discarded.
                if (engine != owner || !sessionOwner.equals(sessionId) || document == null) return;
                // One invalid word anchor makes readOverlay throw, so the whole overlay is
                // discarded and onAligned is not called.
                try { onAligned.accept(readOverlay(document, new JSONObject(json).getJSONArray("words"))); }
                catch (JSONException e) { Log.w(TAG, "Invalid Whisper timing overlay", e); }
            });
        }

        @JavascriptInterface public void onLog(String message) { main.post(() -> {
            if (engine == owner) trace(message);
        }); }
    }

    /** Receives captured audio from the player page and forwards it to the engine for pending requests only. */
    public final class AudioBridge {
        private final WebView owner;
        private AudioBridge(WebView owner) { this.owner = owner; }
        /**
         * Requires this bridge's WebView to be the bound player, the engine ready, and the id
         * pending for the document's video.
         */
        private boolean accepts(String requestId, String videoId) {
            return owner == player && engineReady && document != null && videoId.equals(document.videoId())
                    && videoId.equals(audioRequests.get(requestId));
        }
        @JavascriptInterface public void onAvailable(String requestId, String videoId, double start, double duration, double next) {
            main.post(() -> {
                // An availability answer consumes the request; a non-finite next value is sent as
                // 0.
                if (!accepts(requestId, videoId) || !Double.isFinite(duration)) return;
                audioRequests.remove(requestId);
                engine.evaluateJavascript("window.Y2AsrRuntime?.available(" + JSONObject.quote(requestId)
                        + "," + duration + "," + (Double.isFinite(next) ? next : 0) + ");", null);
            });
        }
        @JavascriptInterface public void onChunk(String requestId, String videoId, double start, int index, int total, String chunk) {
            main.post(() -> {
                // Caps each chunk at 60,000 characters and the count at 100, with index inside [0,
                // total).
                if (!accepts(requestId, videoId) || chunk == null || chunk.length() > 60_000
                        || index < 0 || total < 1 || total > 100 || index >= total) return;
                engine.evaluateJavascript("window.Y2AsrRuntime?.chunk(" + JSONObject.quote(requestId)
                        + "," + index + "," + total + "," + JSONObject.quote(chunk) + ");", null);
                // The id stays pending until the last chunk; with total 3, it is removed after
                // index 2.
                if (index + 1 == total) audioRequests.remove(requestId);
            });
        }
        @JavascriptInterface public void onError(String requestId, String videoId, String message) {
            main.post(() -> {
                if (!accepts(requestId, videoId)) return;
                audioRequests.remove(requestId);
                engine.evaluateJavascript("window.Y2AsrRuntime?.error(" + JSONObject.quote(requestId)
                        + "," + JSONObject.quote(message) + ");", null);
            });
        }
        @JavascriptInterface public void onSeek(String videoId, double time) {
            main.post(() -> {
                // Seeks need no pending request, only the bound player, a ready engine, the
                // matching video and a finite non-negative time.
                if (owner == player && engineReady && document != null && document.videoId().equals(videoId)
                        && Double.isFinite(time) && time >= 0)
                    engine.evaluateJavascript("window.Y2AsrRuntime?.seek(" + time + ");", null);
            });
        }
    }

    /**
     * Builds one word bucket per cue, checks each anchor against its cue's text length, and rounds
     * seconds to milliseconds, e.g. 1.2345 becomes 1235. The cues are then rebuilt with their
     * words while the document's other fields are kept.
     */
    private static CaptionDocument readOverlay(CaptionDocument original, JSONArray words) throws JSONException {
        List<List<CaptionDocument.CaptionWord>> buckets = new ArrayList<>();
        for (CaptionDocument.CaptionCue ignored : original.cues()) buckets.add(new ArrayList<>());
        // Each word is [cueIndex, charStart, charEnd, startSeconds, endSeconds].
        for (int i = 0; i < words.length(); i++) {
            JSONArray word = words.getJSONArray(i);
            int cue = word.getInt(0), start = word.getInt(1), end = word.getInt(2);
            long startMs = Math.round(word.getDouble(3) * 1000d), endMs = Math.round(word.getDouble(4) * 1000d);
            // charEnd is exclusive and may equal the text length; a word must also end strictly
            // after it starts.
            if (cue < 0 || cue >= buckets.size() || start < 0 || end <= start
                    || end > original.cues().get(cue).text().length() || startMs < 0 || endMs <= startMs) {
                throw new JSONException("Invalid Whisper word anchor");
            }
            buckets.get(cue).add(new CaptionDocument.CaptionWord(startMs, endMs, start, end));
        }
        List<CaptionDocument.CaptionCue> cues = new ArrayList<>();
        for (int i = 0; i < original.cues().size(); i++) {
            CaptionDocument.CaptionCue cue = original.cues().get(i);
            cues.add(new CaptionDocument.CaptionCue(cue.startMs(), cue.endMs(), cue.text(), buckets.get(i)));
        }
        return new CaptionDocument(original.videoId(), original.languageCode(), original.generated(), original.format(), cues);
    }

    /**
     * AudioBridge checks its owner against player, so this must be given the same WebView passed
     * to bindPlayer.
     */
    public void installAudioBridge(WebView player) { player.addJavascriptInterface(new AudioBridge(player), "Y2AsrAudio"); }

    /**
     * closed is set before disable so createEngine cannot rebuild during or after disposal.
     */
    public void dispose() { closed = true; disable(); player = null; }
    /**
     * Unlike dispose, leaves closed false, so a later start and playback snapshot can recreate the
     * engine.
     */
    public void disable() { stop(); destroyEngine(); }

    private void destroyEngine() {
        // Bridges bound to the destroyed WebView then fail their owner check.
        if (engine != null) { root.removeView(engine); engine.destroy(); engine = null; }
        engineReady = false; sessionOwner = ""; audioRequests.clear();
    }
}

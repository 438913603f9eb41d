/*
 * Reads caption documents from a page loaded in a WebView by running scripts against a page-side
 * capture object, parses the returned body on a background thread, and hands the result to
 * listeners. Playback snapshots drive it: onPlayback follows the active video, throttles track
 * listing and source reads, and pauses work while an ad plays, while web messages from the page
 * can trigger a read at once. Each asynchronous callback captures the generation counter and
 * WebView, and sometimes the URL and video id, and drops its result if any of them changed, so
 * clear, stop, selectTrack and ad pauses invalidate pending work by bumping generation. After a
 * document loads, a timing watch polls for about 15.5 seconds and delivers a word-timed document
 * through the timing-upgrade listener.
 */
package com.melvenix.android.caption;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.melvenix.android.player.VideoPlaybackSnapshot;
import com.melvenix.android.shared.StartupDiagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PageCaptionReader {
  private static final String TAG = "Y2CaptionReader";
  /**
   * Minimum gap between source reads started by onPlayback, and also the period of the timing
   * watch.
   */
  private static final long READ_INTERVAL_MS = 650L;
  /**
   * Both slots receive JSON-quoted values (video id, then track key), so they land in the script
   * as string literals; the script yields null when the capture object or its read function is
   * absent.
   */
  private static final String READ_SCRIPT_TEMPLATE = """
      (function() {
        const capture = window.__melveNixCaptionCapture;
        return capture && typeof capture.read === 'function'
          ? capture.read(%s, %s) : null;
      })();
      """;

  private final Consumer<CaptionDocument> onDocument;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One daemon thread runs parses one at a time in submission order and does not keep the process
   * alive.
   */
  private final ExecutorService parseExecutor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "Y2CaptionParse");
    thread.setDaemon(true);
    return thread;
  });
  private final CaptionDocumentParser parser = new CaptionDocumentParser();
  private Consumer<List<CaptionTrackOption>> onTracks = ignored -> {};
  private WebView webView;
  /**
   * Video the latest usable snapshot refers to; every callback checks its own video against it.
   */
  private String activeVideoId;
  /**
   * Video whose document has been delivered; null until then, and this is what separates the
   * source-read phase from the timing-watch phase.
   */
  private String loadedVideoId;
  private String loadedLanguage;
  private String loadedVssId;
  private boolean running;
  /**
   * True while a read script or its parse is outstanding, so onPlayback and web messages never
   * start a second read.
   */
  private boolean inFlight;
  private boolean pausedForAd;
  /**
   * Bumped on each invalidation; callbacks compare their captured copy and discard results from an
   * older generation.
   */
  private long generation;
  private long lastReadAt;
  private long lastTrackReadAt;
  private String selectedTrack = "auto";
  private String lastDebugStatus = "";

  private Consumer<CaptionDocument> onTimingUpgrade = ignored -> {};
  private final Runnable timingTick = this::pollTimingUpgrade;
  /**
   * The watch stops once elapsedRealtime reaches this; the cancel path leaves it set, so
   * onPlayback can resume after an ad if time remains.
   */
  private long timingDeadline;
  /**
   * Highest word-timing anchor count accepted so far; a response must exceed it to be delivered.
   */
  private int timingCount;
  private boolean timingPending;

  public void setOnTimingUpgrade(Consumer<CaptionDocument> listener) {
    onTimingUpgrade = Objects.requireNonNull(listener);
  }

  /**
   * Runs as the watch tick: it reschedules itself, asks the page for timing data, and parses an
   * accepted body off the main thread before passing it to onTimingUpgrade.
   */
  private void pollTimingUpgrade() {
    if (!running || pausedForAd || webView == null || loadedVideoId == null) {
      return;
    }
    if (SystemClock.elapsedRealtime() >= timingDeadline) {
      if (CaptionTimingDiagnostics.enabled()) {
        Log.d(TAG, "Word timing watch finished: video=" + loadedVideoId + " anchors=" + timingCount);
      }
      return;
    }
    // Rescheduling comes before the pending check so the tick stays alive while a request is
    // outstanding; removing first keeps a single tick queued when start, a web message and a
    // resume all post it.
    main.removeCallbacks(timingTick);
    main.postDelayed(timingTick, READ_INTERVAL_MS);
    if (timingPending) {
      return;
    }
    WebView activeWebView = webView;
    long tokenGeneration = generation;
    String video = loadedVideoId;
    String url = activeWebView.getUrl();
    // Set before the script runs so ticks every 650 ms do not stack requests; it stays set through
    // the parse.
    timingPending = true;
    String script = "(function(){const c=window.__melveNixCaptionCapture;"
        + "return c&&c.readTiming?c.readTiming(" + JSONObject.quote(video) + ","
        + JSONObject.quote(selectedTrack) + "):null;})();";
    activeWebView.evaluateJavascript(script, raw -> {
      // A stale callback leaves timingPending alone because each call that bumps generation also
      // resets it through cancelTimingWatch.
      if (tokenGeneration != generation || activeWebView != webView || !running) {
        return;
      }
      timingPending = false;
      if (!Objects.equals(url, activeWebView.getUrl()) || !video.equals(activeVideoId)) {
        return;
      }
      try {
        // evaluateJavascript delivers the result JSON-encoded, so a string from the page arrives
        // as a quoted JSON string; the first decode unwraps it, and null or any non-string value
        // is skipped.
        Object parsed = new JSONTokener(raw).nextValue();
        if (!(parsed instanceof String)) {
          return;
        }
        JSONObject object = new JSONObject((String) parsed);
        logCaptureDiagnostics(object);
        int anchors = object.optInt("wordTimingCount");
        // Accepted only for a generated json3 track matching the loaded video, language and vss id
        // with more anchors than before; e.g. loaded with 0, a response with 40 is taken, and a
        // later one still at 40 is ignored.
        if (video.equals(object.optString("videoId"))
            && object.optBoolean("generated")
            && "json3".equals(object.optString("format"))
            && java.util.Objects.equals(loadedLanguage, object.optString("languageCode"))
            && java.util.Objects.equals(loadedVssId, object.optString("canonicalVssId"))
            && anchors > timingCount) {
          String body = object.optString("body");
          if (!body.isEmpty() && body.length() <= 1500000) {
            String language = loadedLanguage;
            // Raised before parsing so the next ticks already compare against the new count.
            timingCount = anchors;
            timingPending = true;
            parseExecutor.execute(() -> {
              long parseStart = StartupDiagnostics.now();
              CaptionDocument document = parser.parse(
                  video, language, true, "json3", body);
              StartupDiagnostics.elapsed("native_parse_timing", parseStart,
                  "length=" + body.length());
              long postedAt = StartupDiagnostics.now();
              main.post(() -> {
                StartupDiagnostics.elapsed("main_queue_timing", postedAt, "");
                // Checked again because the reader may have been invalidated while the parse ran.
                if (tokenGeneration != generation || activeWebView != webView
                    || !running) {
                  return;
                }
                timingPending = false;
                if (!Objects.equals(url, activeWebView.getUrl())
                    || !video.equals(activeVideoId)
                    || document == null) {
                  return;
                }
                if (CaptionTimingDiagnostics.enabled()) {
                  Log.d(TAG, "Late word timing received: anchors=" + anchors);
                }
                onTimingUpgrade.accept(document);
              });
            });
          }
        }
      } catch (Exception ignored) {
        // Malformed page responses are ignored.
      }
    });
  }

  /**
   * Logs nothing unless diagnostics are on and the response carries debugEvents; the status is
   * logged only when it changes, so a steady status is not repeated every tick.
   */
  private void logCaptureDiagnostics(JSONObject object) {
    if (!CaptionTimingDiagnostics.enabled() || !object.has("debugEvents")) {
      return;
    }
    String status = object.optString("status");
    if (!status.equals(lastDebugStatus)) {
      Log.d(TAG, "Capture status=" + status);
      lastDebugStatus = status;
    }
    JSONArray events = object.optJSONArray("debugEvents");
    if (events == null) {
      return;
    }
    for (int index = 0; index < events.length(); index++) {
      Log.d(TAG, "Capture event=" + events.optJSONObject(index));
    }
  }

  /**
   * Removes the queued tick and releases the pending flag so a later watch can send requests
   * again.
   */
  private void cancelTimingWatch() {
    main.removeCallbacks(timingTick);
    timingPending = false;
  }

  public PageCaptionReader(Consumer<CaptionDocument> onDocument) {
    this.onDocument = Objects.requireNonNull(onDocument);
  }

  public void setOnTracks(Consumer<List<CaptionTrackOption>> listener) {
    onTracks = Objects.requireNonNull(listener);
  }

  /**
   * Selects a caption track by key; a missing or blank key selects the
   * automatic track.
   */
  public void selectTrack(String key) {
    // Selecting the key already in use does nothing, so no reload happens.
    String safeKey = key == null || key.isBlank() ? "auto" : key;
    if (selectedTrack.equals(safeKey)) {
      return;
    }
    selectedTrack = safeKey;
    // The loaded document is forgotten and lastReadAt zeroed, so the next onPlayback reads again
    // with the new key at once; the active video and track list are kept, and null tells the
    // consumer the shown captions are gone.
    cancelPageAcquisition();
    generation++;
    cancelTimingWatch();
    loadedVideoId = null;
    inFlight = false;
    lastReadAt = 0L;
    onDocument.accept(null);
  }

  public void bind(WebView nextWebView) {
    // Drops all state from the previous WebView before switching.
    clear();
    if (webView != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // The listener is scoped to one WebView instance, so the previous one
      // is unregistered before switching.
      WebViewCompat.removeWebMessageListener(webView, "__y2CaptionEvents");
    }
    webView = nextWebView;
    if (webView != null && WebViewFeature.isFeatureSupported(
        WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(
          webView,
          "__y2CaptionEvents",
          Set.of("https://youtube.com", "https://*.youtube.com"),
          (view, message, sourceOrigin, fromMainFrame, replyProxy) -> {
            // A message counts only from the main frame of the current WebView while running and
            // outside an ad, with data equal to the active video id; it bypasses the read-interval
            // throttle.
            if (!fromMainFrame || view != webView || !running || pausedForAd
                || !Objects.equals(activeVideoId, message.getData())) {
              return;
            }
            if (loadedVideoId != null) {
              pollTimingUpgrade();
            } else if (!inFlight) {
              poll(activeVideoId);
            }
          });
    }
  }

  private void cancelPageAcquisition() {
    // Fire-and-forget; optional chaining makes it a no-op when the page has no capture object.
    if (webView != null) {
      webView.evaluateJavascript("window.__melveNixCaptionCapture?.cancel();", null);
    }
  }

  public void onPageNavigation() {
    clear();
  }

  /**
   * Resumes the timing watch for a loaded document; the tick returns at once if the deadline
   * passed, and source reads resume on the next onPlayback.
   */
  public void start() {
    running = true;
    if (loadedVideoId != null) {
      main.post(timingTick);
    }
  }

  /**
   * Loaded video, language and deadline are kept, so start can resume the watch.
   */
  public void stop() {
    running = false;
    cancelPageAcquisition();
    cancelTimingWatch();
    generation++;
    inFlight = false;
  }

  public void dispose() {
    stop();
    if (webView != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.removeWebMessageListener(webView, "__y2CaptionEvents");
    }
    webView = null;
    // Interrupts the parse thread; no parse can be queued after this.
    parseExecutor.shutdownNow();
  }

  /**
   * Handles ad pauses first, then video changes, then track refresh and the throttled source read.
   */
  public void onPlayback(VideoPlaybackSnapshot snapshot) {
    if (snapshot != null && snapshot.adPlaying()) {
      if (!pausedForAd) {
        pausedForAd = true;
        // Only an unfinished acquisition is cancelled in the page.
        if (loadedVideoId == null) {
          cancelPageAcquisition();
        }
        generation++;
        inFlight = false;
        cancelTimingWatch();
      }
      return;
    }
    if (pausedForAd) {
      pausedForAd = false;
      // The watch resumes only if its window has time left.
      if (running && loadedVideoId != null
          && SystemClock.elapsedRealtime() < timingDeadline) {
        main.post(timingTick);
      }
    }
    // An unusable snapshot resets everything, but only once per active video.
    if (snapshot == null || !snapshot.isUsable()) {
      if (activeVideoId != null) {
        clear();
      }
      return;
    }
    if (!snapshot.videoId().equals(activeVideoId)) {
      clear();
      // Caption track selection is scoped to one video; clear() resets it
      // before the new video becomes active.
      activeVideoId = snapshot.videoId();
    }
    if (!running || webView == null) {
      return;
    }
    refreshTracks(snapshot.videoId());
    // Once a document is loaded, or a read is outstanding, only track listing continues.
    if (loadedVideoId != null || inFlight) {
      return;
    }
    long now = SystemClock.elapsedRealtime();
    // E.g. a read at 500 ms skips a snapshot at 1000 ms (gap 500 < 650) and lets one at 1200 ms
    // through.
    if (now - lastReadAt < READ_INTERVAL_MS) {
      return;
    }
    lastReadAt = now;
    poll(activeVideoId);
  }

  /**
   * Full reset: invalidates callbacks, restores the automatic track and tells listeners there are
   * no tracks and no document; loadedLanguage and loadedVssId stay until the next load sets them.
   */
  private void clear() {
    cancelPageAcquisition();
    generation++;
    pausedForAd = false;
    cancelTimingWatch();
    inFlight = false;
    activeVideoId = null;
    loadedVideoId = null;
    lastReadAt = 0L;
    lastTrackReadAt = 0L;
    selectedTrack = "auto";
    onTracks.accept(Collections.emptyList());
    onDocument.accept(null);
  }

  /**
   * Lists tracks at most every 3 seconds; a stale result is dropped without touching the current
   * list.
   */
  private void refreshTracks(String videoId) {
    long now = SystemClock.elapsedRealtime();
    if (now - lastTrackReadAt < 3_000L) {
      return;
    }
    WebView activeWebView = webView;
    if (activeWebView == null) {
      return;
    }
    lastTrackReadAt = now;
    long tokenGeneration = generation;
    String script = "(function(){const c=window.__melveNixCaptionCapture;"
        + "return c&&typeof c.list==='function'?c.list("
        + JSONObject.quote(videoId) + "):null;})();";
    activeWebView.evaluateJavascript(script, raw -> {
      if (tokenGeneration != generation || activeWebView != webView
          || !videoId.equals(activeVideoId)) {
        return;
      }
      try {
        Object parsed = new JSONTokener(raw).nextValue();
        if (!(parsed instanceof String)) {
          return;
        }
        JSONObject object = new JSONObject((String) parsed);
        if (!videoId.equals(object.optString("videoId"))) {
          return;
        }
        JSONArray array = object.optJSONArray("tracks");
        if (array == null) {
          return;
        }
        ArrayList<CaptionTrackOption> tracks = new ArrayList<>();
        // Reads at most 100 entries and skips any without a key or language code; the list handed
        // out is an unmodifiable copy.
        for (int index = 0; index < array.length() && index < 100; index++) {
          JSONObject entry = array.optJSONObject(index);
          if (entry == null) {
            continue;
          }
          String key = entry.optString("key");
          String language = entry.optString("languageCode");
          if (!key.isBlank() && !language.isBlank()) {
            tracks.add(new CaptionTrackOption(
                key,
                language,
                entry.optString("name"),
                entry.optBoolean("generated")));
          }
        }
        onTracks.accept(List.copyOf(tracks));
      } catch (Exception ignored) {
        // Malformed page responses leave the track list unchanged.
      }
    });
  }

  private void poll(String videoId) {
    WebView activeWebView = webView;
    if (activeWebView == null || videoId == null) {
      return;
    }
    // Stays true until the callback; if the callback is stale, the invalidating call has already
    // reset it.
    inFlight = true;
    long tokenGeneration = generation;
    String url = activeWebView.getUrl();
    String script = String.format(READ_SCRIPT_TEMPLATE,
        JSONObject.quote(videoId), JSONObject.quote(selectedTrack));
    activeWebView.evaluateJavascript(script, raw -> {
      if (tokenGeneration != generation || activeWebView != webView || !running
          || !videoId.equals(activeVideoId)) {
        return;
      }
      inFlight = false;
      // A URL change during the read means the page navigated, so all state is reset.
      if (!Objects.equals(url, activeWebView.getUrl())) {
        clear();
        return;
      }
      try {
        Object parsed = new JSONTokener(raw).nextValue();
        if (!(parsed instanceof String)) {
          return;
        }
        JSONObject object = new JSONObject((String) parsed);
        logCaptureDiagnostics(object);
        if (!"ready".equals(object.optString("status"))
            || !videoId.equals(object.optString("videoId"))) {
          return;
        }
        String body = object.optString("body");
        // Same 1,500,000-character cap as the timing path.
        if (body.isEmpty() || body.length() > 1500000) {
          return;
        }
        String language = object.optString("languageCode");
        String format = object.optString("format");
        boolean generated = object.optBoolean("generated");
        String vssId = object.optString("vssId");
        int anchors = object.optInt("wordTimingCount");
        // Parsing runs on the parse executor; only the final state mutation
        // returns to the UI thread.
        inFlight = true;
        parseExecutor.execute(() -> {
          long parseStart = StartupDiagnostics.now();
          CaptionDocument document = parser.parse(videoId, language, generated, format, body);
          StartupDiagnostics.elapsed("native_parse_source", parseStart,
              "length=" + body.length());
          long postedAt = StartupDiagnostics.now();
          main.post(() -> {
            StartupDiagnostics.elapsed("main_queue_source", postedAt, "");
            if (tokenGeneration != generation || activeWebView != webView || !running
                || !videoId.equals(activeVideoId)) {
              return;
            }
            inFlight = false;
            // Leaving loadedVideoId null lets the next throttled onPlayback retry the read.
            if (document == null || document.cues().isEmpty()) {
              // The format and body length identify the failing path without
              // exposing caption text.
              if (CaptionTimingDiagnostics.enabled()) {
                Log.d(TAG, "Caption parse empty: format=" + format
                    + " length=" + body.length());
              }
              return;
            }
            CaptionTimingDiagnostics.document("parsed_source", document);
            loadedVideoId = videoId;
            // Body text stays out of diagnostics; only metadata is logged.
            if (CaptionTimingDiagnostics.enabled()) {
              Log.d(TAG, "Original captions loaded: video=" + videoId
                  + " generated=" + generated
                  + " vssId=" + vssId
                  + " lang=" + language
                  + " format=" + format
                  + " cues=" + document.cues().size());
            }
            long deliveryStart = StartupDiagnostics.now();
            onDocument.accept(document);
            StartupDiagnostics.elapsed("source_delivery", deliveryStart,
                "video=" + videoId);
            // Stored after delivery and matched against later timing responses.
            loadedLanguage = language;
            loadedVssId = vssId;
            // Generated captions may gain word timing later; watch for an
            // upgrade until the deadline passes.
            timingCount = generated ? anchors : 0;
            // A 15.5-second window gives about 23 ticks at 650 ms.
            timingDeadline = SystemClock.elapsedRealtime() + 15_500L;
            main.removeCallbacks(timingTick);
            main.post(timingTick);
            if (CaptionTimingDiagnostics.enabled()) {
              Log.d(TAG, "Word timing watch started: anchors=" + timingCount);
            }
          });
        });
      } catch (Exception ignored) {
        // Malformed page responses are ignored.
      }
    });
  }
}

/*
 * Runs a script in the bound WebView over and over and turns each reply into a
 * VideoPlaybackSnapshot for the consumer. Only one script evaluation is outstanding at a time. A
 * generation counter is bumped on bind, stop, navigation, timeout and each new request, so
 * callbacks from earlier requests do nothing. Polling runs only once both bind and start have
 * happened, and bind and onPageNavigation first publish null so listeners drop the previous video.
 * The interval follows the last reply: fast for playback or ads, slower when paused or when there
 * is no video.
 */
package com.melvenix.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.melvenix.android.shared.StartupDiagnostics;

import java.util.Objects;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Polls the active WebView player conservatively. The pipeline is single-flight,
 * so a slow JavaScript bridge cannot accumulate a backlog of stale samples.
 */
public final class YouTubePlaybackObserver {
  /**
   * Cadences the callback chooses from: 120 ms for playback or an ad, 500 ms when paused, 900 ms
   * when there is no usable video.
   */
  private static final long PLAYING_INTERVAL_MS = 120;
  private static final long PAUSED_INTERVAL_MS = 500;
  private static final long NO_VIDEO_INTERVAL_MS = 900;
  private static final long REQUEST_TIMEOUT_MS = 1_000;
  /**
   * Returns null unless the page is an HTTPS youtube.com host with an eleven-character ID from
   * /watch?v=, /shorts/ or /live/. It prefers a playing video, then one with data, then the first.
   * The sample comes back as a JSON string, so evaluateJavascript delivers it to parse as a quoted
   * string literal.
   */
  private static final String PLAYBACK_SNAPSHOT_SCRIPT =
      "(function() {\n"
          + "  try {\n"
          + "    const url = new URL(window.location.href);\n"
          + "    const host = url.hostname.toLowerCase().replace(/\\.$/, '');\n"
          + "    if (url.protocol !== 'https:' ||\n"
          + "        !(host === 'youtube.com' || host.endsWith('.youtube.com'))) return null;\n"
          + "    let videoId = url.pathname === '/watch' ? url.searchParams.get('v') : null;\n"
          + "    if (!videoId) {\n"
          + "      const match = url.pathname.match(/^\\/(?:shorts|live)\\/([\\w-]{11})(?:\\/|$)/);\n"
          + "      videoId = match ? match[1] : null;\n"
          + "    }\n"
          + "    if (!videoId || !/^[\\w-]{11}$/.test(videoId)) return null;\n"
          + "    const videos = Array.from(document.querySelectorAll('video'));\n"
          + "    const video = videos.find(v => !v.paused && !v.ended) ||\n"
          + "                  videos.find(v => v.readyState > 0) || videos[0];\n"
          + "    const player = document.querySelector('#movie_player') ||\n"
          + "                   document.querySelector('.html5-video-player') || video;\n"
          + "    // Match the Chrome extension's YouTubeAdDetector. Hidden ad\n"
          + "    // modules remain in the DOM while actual content plays.\n"
          + "    const visibleAdIndicator = Array.from(document.querySelectorAll(\n"
          + "      '.ytp-ad-player-overlay, .ytp-ad-module, .video-ads .ytp-ad-module, ' +\n"
          + "      '.ytp-ad-text, .ytp-ad-preview-container, .ytp-ad-skip-button-container, ' +\n"
          + "      '.ytp-ad-player-overlay-instream-info, .ytp-ad-simple-ad-badge'\n"
          + "    )).some(el => {\n"
          + "      const rect = el.getBoundingClientRect();\n"
          + "      return rect.width > 0 && rect.height > 0 &&\n"
          + "             window.getComputedStyle(el).display !== 'none';\n"
          + "    });\n"
          + "    const adPlaying = !!(player?.classList.contains('ad-showing') ||\n"
          + "                         player?.classList.contains('ad-interrupting') ||\n"
          + "                         visibleAdIndicator);\n"
          + "    const rect = player && player.getBoundingClientRect();\n"
          + "    const visible = !!rect && rect.width > 0 && rect.height > 0 &&\n"
          + "                    rect.bottom > 0 && rect.top < window.innerHeight;\n"
          + "    return JSON.stringify({\n"
          + "      videoId: videoId,\n"
          + "      currentSeconds: video && Number.isFinite(video.currentTime) ? video.currentTime : 0,\n"
          + "      paused: !video || video.paused,\n"
          + "      ended: !!video && video.ended,\n"
          + "      hasVideo: !!video && video.readyState > 0,\n"
          + "      adPlaying: adPlaying,\n"
          + "      youtubeSheetOpen: Array.from(document.querySelectorAll(\n"
          + "        'bottom-sheet-container > *, .ytm-bottom-sheet-overlay-renderer'\n"
          + "      )).some(el => {\n"
          + "        const r = el.getBoundingClientRect();\n"
          + "        const css = window.getComputedStyle(el);\n"
          + "        return r.width > 0 && r.height > 0 &&\n"
          + "               r.top < window.innerHeight && r.bottom > 0 &&\n"
          + "               css.display !== 'none' && css.visibility !== 'hidden' &&\n"
          + "               css.opacity !== '0';\n"
          + "      }),\n"
          + "      playerVisible: visible,\n"
          + "      playerBottomFraction: visible && window.innerHeight > 0\n"
          + "        ? Math.max(0, Math.min(1, rect.bottom / window.innerHeight)) : 0\n"
          + "    });\n"
          + "  } catch (_) {\n"
          + "    return null;\n"
          + "  }\n"
          + "})();\n";

  /**
   * Ticks and evaluateJavascript callbacks both run on the main looper, so this state is read and
   * changed without locking.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Consumer<VideoPlaybackSnapshot> onSnapshot;
  /**
   * One Runnable instance lets schedule cancel the queued tick with removeCallbacks before
   * posting, so at most one tick is queued.
   */
  private final Runnable tick = this::poll;
  private WebView page;
  private boolean active;
  private boolean pending;
  /**
   * Each request captures this value, and any later bump makes its callback return without effect.
   */
  private int generation;
  private long nextDelayMs = NO_VIDEO_INTERVAL_MS;
  private long pendingAtMs;

  public YouTubePlaybackObserver(Consumer<VideoPlaybackSnapshot> onSnapshot) {
    this.onSnapshot = Objects.requireNonNull(onSnapshot);
  }

  /**
   * Switching pages drops any in-flight reply and clears pending, so the new page is sampled at
   * once if started.
   */
  public void bind(WebView page) {
    generation++;
    this.page = page;
    pending = false;
    nextDelayMs = NO_VIDEO_INTERVAL_MS;
    onSnapshot.accept(null);
    schedule(0);
  }

  public void start() {
    active = true;
    schedule(0);
  }

  /**
   * Bumping generation and clearing pending means a late reply is ignored and a later start sends
   * a fresh request.
   */
  public void stop() {
    active = false;
    generation++;
    pending = false;
    handler.removeCallbacks(tick);
  }

  public void onPageNavigation() {
    generation++;
    pending = false;
    nextDelayMs = NO_VIDEO_INTERVAL_MS;
    onSnapshot.accept(null);
    schedule(0);
  }

  /**
   * Posts only when active and bound, so whichever of start and bind comes first just waits for
   * the other.
   */
  private void schedule(long delayMs) {
    handler.removeCallbacks(tick);
    if (active && page != null) handler.postDelayed(tick, delayMs);
  }

  private void poll() {
    WebView target = page;
    if (!active || target == null) return;
    long now = SystemClock.elapsedRealtime();
    // Example: a request sent at 10000 ms and still pending at a tick at 11200 ms (1200 > 1000) is
    // dropped and replaced below.
    if (pending && now - pendingAtMs > REQUEST_TIMEOUT_MS) {
      // Invalidate the request so an old callback cannot resume out of order.
      pending = false;
      generation++;
    }
    if (!pending) {
      pending = true;
      pendingAtMs = now;
      int requestGeneration = ++generation;
      // The URL is captured before evaluation so that a navigation during the script run can be
      // detected in the callback.
      String requestUrl = target.getUrl();
      target.evaluateJavascript(PLAYBACK_SNAPSHOT_SCRIPT, result -> {
        if (!active || target != page || requestGeneration != generation) return;
        long completedAt = SystemClock.elapsedRealtime();
        if (completedAt - pendingAtMs >= 250) {
          // This is a metadata-only latency event; never include playback data.
          StartupDiagnostics.elapsed("playback_bridge_slow", pendingAtMs, "");
        }
        pending = false;
        // If the URL changed while the script ran, the sample may describe the old page, so null
        // is published and a new poll runs at once.
        if (!Objects.equals(requestUrl, target.getUrl())) {
          onSnapshot.accept(null);
          schedule(0);
          return;
        }
        VideoPlaybackSnapshot snapshot = parse(result);
        onSnapshot.accept(snapshot);
        // An ad forces the fast rate even when paused. The tick at the end of this poll already
        // used the old delay, so the new one applies from the next poll.
        nextDelayMs = snapshot != null && snapshot.adPlaying()
            ? PLAYING_INTERVAL_MS
            : snapshot == null || !snapshot.hasVideo()
            ? NO_VIDEO_INTERVAL_MS
            : snapshot.paused() ? PAUSED_INTERVAL_MS : PLAYING_INTERVAL_MS;
      });
    }
    // The next tick is scheduled even while a request is outstanding, so ticks keep running during
    // a slow reply and can apply the timeout.
    schedule(nextDelayMs);
  }

  /**
   * raw is the JSON form of the script's result. A script null is not a String and yields null,
   * while the stringified object arrives quoted and is unwrapped first.
   */
  private static VideoPlaybackSnapshot parse(String raw) {
    try {
      Object value = new JSONTokener(raw).nextValue();
      if (!(value instanceof String json)) return null;
      JSONObject object = new JSONObject(json);
      String videoId = object.optString("videoId");
      // Applies the script's eleven-character rule again; a missing key gives an empty string,
      // which fails.
      if (!videoId.matches("[A-Za-z0-9_-]{11}")) return null;
      return new VideoPlaybackSnapshot(
          videoId,
          object.optDouble("currentSeconds", Double.NaN),
          object.optBoolean("paused", true),
          object.optBoolean("ended", false),
          object.optBoolean("hasVideo", false),
          object.optBoolean("playerVisible", false),
          (float) object.optDouble("playerBottomFraction", 0),
          object.optBoolean("adPlaying", false),
          object.optBoolean("youtubeSheetOpen", false));
    } catch (Exception ignored) {
      return null;
    }
  }
}

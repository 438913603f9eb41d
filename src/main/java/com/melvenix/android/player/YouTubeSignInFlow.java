/*
 * Sorts URLs into YouTube, Google sign-in, other HTTPS or blocked. It also tracks a sign-in
 * detour: start records the YouTube URL to come back to, onCookieCheck waits for a signed-out to
 * signed-in cookie change and then returns that URL, and onYouTubePageFinished clears the state
 * once that page or the same watch video loads. Eight minutes after start, waiting and the in-app
 * redirect allowance both end; cancel and reset clear everything.
 */
package com.melvenix.android.player;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

/**
 * Tracks the temporary Google sign-in detour and its origin/domain and
 * cookie-transition rules.
 */
public final class YouTubeSignInFlow {
  /** Classes of HTTPS destinations. */
  public enum Destination { YOUTUBE, GOOGLE_SIGN_IN, EXTERNAL_HTTPS, BLOCK }

  /**
   * Only exact host matches count, so subdomains of these hosts fall through to the YouTube or
   * external checks.
   */
  private static final Set<String> LOGIN_HOSTS = Set.of(
      "accounts.google.com", "accounts.youtube.com", "accounts.googleusercontent.com",
      "consent.google.com", "google.com", "myaccount.google.com");
  /**
   * Only these cookie names mean signed in; any other cookie, such as a preference cookie, is
   * ignored.
   */
  private static final Set<String> YOUTUBE_SESSION_COOKIES = Set.of(
      "SID", "HSID", "SSID", "APISID", "SAPISID", "LOGIN_INFO",
      "__Secure-1PSID", "__Secure-3PSID", "__Secure-1PAPISID", "__Secure-3PAPISID");

  public static final long SIGN_IN_TIMEOUT_MS = 8 * 60_000L;

  private boolean waitingForCookies;
  private boolean returningToVideo;
  private String returnUrl;
  private boolean initiallyHadCookies;
  private boolean sawMissingCookies;
  private long startedAtMillis;

  public static Destination classifyUrl(String value) {
    URI uri;
    try { uri = URI.create(value); } catch (Exception ignored) { return Destination.BLOCK; }
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null
        || uri.getPort() != -1 && uri.getPort() != 443) return Destination.BLOCK;
    String host = uri.getHost();
    if (host == null) return Destination.BLOCK;
    // Lowercased with one trailing dot removed, so "YouTube.com." matches youtube.com.
    host = host.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");
    if (LOGIN_HOSTS.contains(host)) return Destination.GOOGLE_SIGN_IN;
    if (host.equals("youtu.be") || host.equals("youtube.com")
        || host.endsWith(".youtube.com")) return Destination.YOUTUBE;
    return Destination.EXTERNAL_HTTPS;
  }

  public static boolean isYouTubeUrl(String value) {
    return classifyUrl(value) == Destination.YOUTUBE;
  }

  /** Google's explicit sign-out pages clear identity without setting YouTube cookies. */
  public static boolean isGoogleSignOutUrl(String value) {
    if (classifyUrl(value) != Destination.GOOGLE_SIGN_IN) return false;
    URI uri;
    try { uri = URI.create(value); } catch (Exception ignored) { return false; }
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    if (!host.equals("accounts.google.com") && !host.equals("accounts.youtube.com")) return false;
    String path = uri.getPath();
    if (path == null) return false;
    // Trailing slashes are removed and case is ignored, so /Logout/ matches.
    path = path.replaceAll("/+$", "").toLowerCase(Locale.ROOT);
    return path.equals("/logout") || path.equals("/signoutoptions");
  }

  /** Authentication requires at least one session cookie, not only YouTube preferences. */
  public static boolean hasYouTubeSessionCookie(String cookies) {
    if (cookies == null || cookies.isBlank()) return false;
    for (String pair : cookies.split(";")) {
      // Compares only the name before the first '=', trimmed of the space that follows each ';'.
      if (YOUTUBE_SESSION_COOKIES.contains(pair.split("=", 2)[0].trim())) return true;
    }
    return false;
  }

  /**
   * Returns false without changes while a detour is already active or when the URL is not a
   * YouTube URL.
   */
  public boolean start(String youtubeUrl, boolean hasCookies, long nowMillis) {
    if (waitingForCookies || returningToVideo || !isYouTubeUrl(youtubeUrl)) return false;
    returnUrl = youtubeUrl;
    initiallyHadCookies = hasCookies;
    sawMissingCookies = false;
    startedAtMillis = nowMillis;
    waitingForCookies = true;
    return true;
  }

  public boolean isWaitingForCookies() {
    return waitingForCookies;
  }

  public boolean isReturningToVideo() {
    return returningToVideo;
  }

  public boolean isActive() {
    return waitingForCookies || returningToVideo;
  }

  public String originalVideoUrl() {
    return returnUrl;
  }

  public boolean hasTimedOut(long nowMillis) {
    return isActive() && nowMillis - startedAtMillis >= SIGN_IN_TIMEOUT_MS;
  }

  /** HTTPS redirects stay inside the app while the flow is active and not timed out. */
  public boolean keepHttpsRedirectInsideApp(long nowMillis) {
    return (waitingForCookies || returningToVideo)
        && nowMillis - startedAtMillis < SIGN_IN_TIMEOUT_MS;
  }

  /** Returns a URL only once the signed-out to signed-in transition has happened. */
  public String onCookieCheck(boolean hasCookies, long nowMillis) {
    if (!waitingForCookies || hasTimedOut(nowMillis)) return null;
    if (!hasCookies) {
      sawMissingCookies = true;
      return null;
    }
    // If cookies were present at start, some check must first see them missing. For example,
    // checks of true, true return null, while false then true returns the URL.
    if (initiallyHadCookies && !sawMissingCookies) return null;
    waitingForCookies = false;
    returningToVideo = true;
    return returnUrl;
  }

  public void onYouTubePageFinished(String url) {
    if (!returningToVideo || returnUrl == null) return;
    // Ends the flow only when the loaded page is the return URL itself or a watch page for the
    // same video.
    if (returnUrl.equals(url) || isSameWatchVideo(returnUrl, url)) reset();
  }

  /** Whether both YouTube URLs are watch pages for the same video. */
  private static boolean isSameWatchVideo(String expected, String actual) {
    if (!isYouTubeUrl(expected) || !isYouTubeUrl(actual)) return false;
    String expectedId = watchVideoId(expected);
    return expectedId != null && expectedId.equals(watchVideoId(actual));
  }

  private static String watchVideoId(String value) {
    URI uri;
    try { uri = URI.create(value); } catch (Exception ignored) { return null; }
    // Only /watch pages qualify. The first v= parameter decides, and an invalid ID there gives
    // null rather than trying a later v=.
    if (!"/watch".equals(uri.getPath()) || uri.getRawQuery() == null) return null;
    for (String pair : uri.getRawQuery().split("&")) {
      if (pair.startsWith("v=")) {
        String videoId = pair.substring("v=".length());
        return videoId.matches("[A-Za-z0-9_-]{11}") ? videoId : null;
      }
    }
    return null;
  }

  /**
   * Returns the stored return URL, or null if there is none, before clearing all state.
   */
  public String cancel() {
    String url = returnUrl;
    reset();
    return url;
  }

  public void reset() {
    returnUrl = null;
    startedAtMillis = 0;
    initiallyHadCookies = false;
    sawMissingCookies = false;
    waitingForCookies = false;
    returningToVideo = false;
  }
}

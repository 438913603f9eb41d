package com.melvenix.android.player;

import java.net.URI;
import java.util.Locale;

/** Parses the app's private watch deep link. */
public final class YouTubeWatchDeepLink {
  private YouTubeWatchDeepLink() {}

  /** Returns a mobile YouTube watch URL, or {@code null} for any other target. */
  public static String toMobileWatchUrl(String value) {
    if (value == null) return null;
    URI uri;
    try {
      uri = URI.create(value);
    } catch (IllegalArgumentException ignored) {
      return null;
    }

    if (!"melvenix".equalsIgnoreCase(uri.getScheme())
        || uri.getRawUserInfo() != null
        || uri.getPort() != -1
        || uri.getRawFragment() != null
        || uri.getHost() == null
        || !"youtube".equals(uri.getHost().toLowerCase(Locale.ROOT))
        || !"/watch".equals(uri.getRawPath())
        || uri.getRawQuery() == null) {
      return null;
    }

    String videoId = null;
    for (String parameter : uri.getRawQuery().split("&")) {
      // Only the first "v=" is used. If it is malformed the whole link is rejected rather than
      // trying a later one.
      if (!parameter.startsWith("v=")) continue;
      String candidate = parameter.substring(2);
      // A YouTube watch ID is exactly eleven URL-safe base64 characters.
      if (!candidate.matches("[A-Za-z0-9_-]{11}")) return null;
      videoId = candidate;
      break;
    }
    return videoId == null
        ? null
        : "https://m.youtube.com/watch?v=" + videoId;
  }
}

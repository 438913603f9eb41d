/*
 * Immutable sample of one page's playback state. The two shorter constructors set the missing ad
 * and sheet flags to false, and isUsable decides whether a sample can be acted on.
 */
package com.melvenix.android.player;

/** Current top-level YouTube playback state. */
public record VideoPlaybackSnapshot(
    String videoId,
    double currentSeconds,
    boolean paused,
    boolean ended,
    boolean hasVideo,
    boolean playerVisible,
    float playerBottomFraction,
    boolean adPlaying,
    boolean youtubeSheetOpen) {
  public VideoPlaybackSnapshot(
      String videoId,
      double currentSeconds,
      boolean paused,
      boolean ended,
      boolean hasVideo,
      boolean playerVisible,
      float playerBottomFraction) {
    this(
        videoId, currentSeconds, paused, ended, hasVideo,
        playerVisible, playerBottomFraction, false, false);
  }

  public VideoPlaybackSnapshot(
      String videoId,
      double currentSeconds,
      boolean paused,
      boolean ended,
      boolean hasVideo,
      boolean playerVisible,
      float playerBottomFraction,
      boolean adPlaying) {
    this(
        videoId, currentSeconds, paused, ended, hasVideo,
        playerVisible, playerBottomFraction, adPlaying, false);
  }

  /**
   * True only for a loaded, unfinished, non-ad video with a real ID and a finite, non-negative
   * time, so a sample parsed without currentSeconds (NaN) is rejected.
   */
  public boolean isUsable() {
    return videoId != null
        && !videoId.isBlank()
        && !adPlaying
        && hasVideo
        && !ended
        && Double.isFinite(currentSeconds)
        && currentSeconds >= 0;
  }
}

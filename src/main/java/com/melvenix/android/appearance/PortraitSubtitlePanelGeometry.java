/*
 * Returns the subtitle panel's top and height as the span from the visible video's bottom edge
 * down to availableBottom, limited to the container.
 */
package com.melvenix.android.appearance;

/** Computes portrait subtitle panel geometry from measured source-video bounds. */
public final class PortraitSubtitlePanelGeometry {

  private PortraitSubtitlePanelGeometry() {}

  public static Bounds calculate(
      int containerTop,
      int availableBottom,
      int playerTop,
      int playerWidth,
      int videoHeight,
      float videoRatio,
      int fallbackLeading
  ) {
    int minTop = Math.max(0, containerTop);
    int maxBottom = Math.max(minTop, availableBottom);
    int visibleVideoHeight;
    int videoTop;
    // A ratio in (0, 1] scales the measured videoHeight.
    if (Float.isFinite(videoRatio) && videoRatio > 0f && videoRatio <= 1f && videoHeight > 0) {
      visibleVideoHeight = Math.round(videoHeight * videoRatio);
      videoTop = playerTop;
    } else {
      // Without a usable measured ratio, assume a 16:9 video at the player width.
      videoTop = playerTop + Math.max(0, fallbackLeading);
      // For example, playerWidth 1080 gives 607.5, which rounds to 608.
      visibleVideoHeight = Math.round(Math.max(0, playerWidth) * 9f / 16f);
    }
    // The panel starts at the video's bottom but never above containerTop or below
    // availableBottom, so the height is never negative.
    int top = Math.max(minTop, Math.min(maxBottom, videoTop + visibleVideoHeight));
    return new Bounds(top, Math.max(0, maxBottom - top));
  }

  public record Bounds(int top, int height) {}
}

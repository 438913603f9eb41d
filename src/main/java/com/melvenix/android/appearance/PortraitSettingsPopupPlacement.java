/*
 * Places a popup above a source row, inside the container's side margins; if space runs short it
 * shrinks instead of covering the row.
 */
package com.melvenix.android.appearance;

/** Placement for the portrait caption-style window. It never covers its source row. */
public final class PortraitSettingsPopupPlacement {
  private PortraitSettingsPopupPlacement() {}

  public static Bounds above(
      int containerLeft,
      int containerTop,
      int containerWidth,
      int sourceLeft,
      int sourceTop,
      int popupWidth,
      int popupHeight,
      int horizontalMargin,
      int topReserve,
      int bottomMargin
  ) {
    // Negative offsets and margins count as zero; containerLeft 0, margin 16, containerWidth 360
    // and popupWidth 300 keep left within 16..44.
    int minLeft = Math.max(0, containerLeft) + Math.max(0, horizontalMargin);
    int maxRight = Math.max(minLeft, containerWidth - Math.max(0, horizontalMargin));
    int width = Math.max(0, Math.min(Math.max(0, popupWidth), maxRight - minLeft));
    int left = clamp(sourceLeft, minLeft, Math.max(minLeft, maxRight - width));
    int minTop = Math.max(0, containerTop) + Math.max(0, topReserve);
    int maxBottom = Math.max(minTop, sourceTop - Math.max(0, bottomMargin));
    // The bottom is pinned at sourceTop less bottomMargin: topReserve 24, sourceTop 400, margin 8
    // and popupHeight 500 give height 368 and top 24.
    int height = Math.min(Math.max(0, popupHeight), maxBottom - minTop);
    return new Bounds(left, maxBottom - height, width, height);
  }

  private static int clamp(int value, int minimum, int maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  public record Bounds(int left, int top, int width, int height) {}
}

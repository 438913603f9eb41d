/*
 * Works out the caption width as a fraction of the screen width. Portrait and fullscreen each have
 * their own default, and every fraction is clamped to 0.35–0.94.
 */
package com.melvenix.android.appearance;

public final class CaptionWidthPolicy {
    public static final float MIN_FRACTION = .35f;
    public static final float MAX_FRACTION = .94f;
    public static final float PORTRAIT_DEFAULT = .86f;
    public static final float FULLSCREEN_DEFAULT = .7f;

    private CaptionWidthPolicy() {
    }

    public static float normalize(float fraction, boolean fullscreen) {
        // NaN or infinite values, such as a corrupt stored value, fall back to the mode's default
        // instead of being clamped.
        if (!Float.isFinite(fraction)) return defaultFraction(fullscreen);
        return Math.max(MIN_FRACTION, Math.min(MAX_FRACTION, fraction));
    }

    public static int width(int totalWidthPx,
                            int sideMarginPx,
                            int minWidthPx,
                            float fraction,
                            boolean fullscreen) {
        // The fraction is applied to the total width, but the result is capped at the width left
        // after both margins. A minimum width wins over a smaller fraction but is capped in the
        // same way. For example, with total 1080, margin 24, minimum 600 and fraction .86, the
        // available width is 1032, the requested width is round(928.8) = 929, and the result is
        // 929.
        int sideReserve = Math.max(0, sideMarginPx) * 2;
        int availableWidthPx = Math.max(0, totalWidthPx - sideReserve);
        if (availableWidthPx == 0) return 0;
        int preferredPx = Math.max(0, minWidthPx);
        int requestedPx = Math.round(totalWidthPx * normalize(fraction, fullscreen));
        return Math.max(
                Math.min(availableWidthPx, preferredPx),
                Math.min(availableWidthPx, requestedPx)
        );
    }

    public static float afterHorizontalDrag(float startFraction,
                                            float endDeltaXPx,
                                            int totalWidthPx,
                                            boolean fullscreen) {
        if (totalWidthPx <= 0) return normalize(startFraction, fullscreen);
        // A drag adds its share of the total width: .7 + 108/1080 gives .8.
        return normalize(startFraction + endDeltaXPx / totalWidthPx, fullscreen);
    }

    public static float defaultFraction(boolean fullscreen) {
        return fullscreen ? FULLSCREEN_DEFAULT : PORTRAIT_DEFAULT;
    }
}

/*
 * Maps a caption's top-left corner between pixels on a surface and fractions of the range that
 * corner may occupy, so a position saved as fractions can be restored at any surface size. Every
 * public conversion first builds the same box. x runs from the horizontal inset to surface width
 * minus caption width minus that inset. y runs from the top inset to surface height minus caption
 * height minus the bottom inset. toFraction turns a pixel corner into fractions, fromFraction
 * turns fractions back into pixels, and fromAbsolute and defaultPosition clamp a pixel corner into
 * the box.
 */
package com.melvenix.android.appearance;

/** Pure-Java geometry for resolution-independent fullscreen caption placement. */
public final class FullscreenCaptionPlacement {

    private FullscreenCaptionPlacement() {
    }

    /**
     * Accepts only a non-null point whose coordinates are both finite and within 0 to 1 inclusive;
     * NaN fails the isFinite checks.
     */
    public static boolean valid(Fraction point) {
        return point != null
                && Float.isFinite(point.x())
                && Float.isFinite(point.y())
                && point.x() >= 0f
                && point.x() <= 1f
                && point.y() >= 0f
                && point.y() <= 1f;
    }

    public static Point fromFraction(
            int surfaceWidth,
            int surfaceHeight,
            int captionWidth,
            int captionHeight,
            int horizontalInset,
            int topInset,
            int bottomInset,
            Fraction position
    ) {
        int minX = start(horizontalInset);
        int maxX = end(surfaceWidth, captionWidth, horizontalInset, minX);
        int minY = start(topInset);
        int maxY = end(surfaceHeight, captionHeight, bottomInset, minY);
        // A null or invalid position falls back to horizontally centred and at the bottom of the
        // range, y = 1.
        Fraction safe = valid(position) ? position : new Fraction(0.5f, 1f);
        // Example: surface width 1000, caption width 200 and inset 50 give minX 50 and maxX 750,
        // so x = 0.5 yields 50 + round(700 * 0.5) = 400.
        return new Point(
                minX + Math.round((maxX - minX) * safe.x()),
                minY + Math.round((maxY - minY) * safe.y())
        );
    }

    public static Point fromAbsolute(
            int surfaceWidth,
            int surfaceHeight,
            int captionWidth,
            int captionHeight,
            int horizontalInset,
            int topInset,
            int bottomInset,
            int left,
            int top
    ) {
        int minX = start(horizontalInset);
        int maxX = end(surfaceWidth, captionWidth, horizontalInset, minX);
        int minY = start(topInset);
        int maxY = end(surfaceHeight, captionHeight, bottomInset, minY);
        // Out-of-range corners are pulled to the nearest edge of the box rather than rejected.
        return new Point(clamp(left, minX, maxX), clamp(top, minY, maxY));
    }

    /** Converts current resolution coordinates into rotation-independent fractions. */
    public static Fraction toFraction(
            int surfaceWidth,
            int surfaceHeight,
            int captionWidth,
            int captionHeight,
            int horizontalInset,
            int topInset,
            int bottomInset,
            int left,
            int top
    ) {
        int minX = start(horizontalInset);
        int maxX = end(surfaceWidth, captionWidth, horizontalInset, minX);
        int minY = start(topInset);
        int maxY = end(surfaceHeight, captionHeight, bottomInset, minY);
        // Example: left 400 with minX 50 and maxX 750 gives (400 - 50) / 700 = 0.5, which
        // fromFraction maps back to 400 at the same size.
        return new Fraction(ratio(left, minX, maxX), ratio(top, minY, maxY));
    }

    /** Default position: horizontally centered, caption bottom raised by {@code bottomMargin}. */
    public static Point defaultPosition(
            int surfaceWidth,
            int surfaceHeight,
            int captionWidth,
            int captionHeight,
            int horizontalInset,
            int topInset,
            int bottomInset,
            int bottomMargin
    ) {
        // The centred x and the bottom-margin y are computed against the full surface, then
        // clamped into the inset box by fromAbsolute.
        return fromAbsolute(
                surfaceWidth,
                surfaceHeight,
                captionWidth,
                captionHeight,
                horizontalInset,
                topInset,
                bottomInset,
                (surfaceWidth - captionWidth) / 2,
                surfaceHeight - captionHeight - bottomMargin
        );
    }

    private static int start(int inset) {
        return Math.max(0, inset);
    }

    /**
     * Negative inputs count as zero, and the result never drops below the start, so a caption
     * larger than the surface leaves a zero-width range instead of an inverted one.
     */
    private static int end(int total, int size, int inset, int minimum) {
        return Math.max(minimum,
                Math.max(0, total) - Math.max(0, size) - Math.max(0, inset));
    }

    private static float ratio(int value, int minimum, int maximum) {
        // A range with no width has no meaningful fraction, so the midpoint is returned.
        if (maximum <= minimum) return 0.5f;
        return (float) (clamp(value, minimum, maximum) - minimum) / (float) (maximum - minimum);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Point(int left, int top) {
    }

    public record Fraction(float x, float y) {
    }
}

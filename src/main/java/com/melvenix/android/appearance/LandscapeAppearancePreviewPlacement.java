package com.melvenix.android.appearance;

/** Pure landscape preview geometry. */
public final class LandscapeAppearancePreviewPlacement {

    private LandscapeAppearancePreviewPlacement() {
    }

    /** Returns preview bounds right of the panel, inside the insets and vertical margins. */
    public static Bounds toRight(
            int surfaceWidth,
            int surfaceHeight,
            int minimumLeft,
            int topInset,
            int rightInset,
            int bottomInset,
            int panelWidth,
            int gap,
            int instantWidth,
            int requestedVerticalMargin
    ) {
        // Keep the preview clear of the panel and the gap after it.
        int left = Math.max(Math.max(0, minimumLeft), panelWidth + Math.max(0, gap));
        // The right limit excludes the right inset and instantWidth. The width is measured from
        // left and is clamped to 0 when the panel leaves no room.
        int effectiveWidth = Math.max(0, surfaceWidth
                - Math.max(0, rightInset) - Math.max(0, instantWidth));
        int top = Math.max(0, topInset) + Math.max(0, requestedVerticalMargin);
        // bottom is never above top, so the height is never negative.
        int bottom = Math.max(top, surfaceHeight
                - Math.max(0, bottomInset) - Math.max(0, requestedVerticalMargin));
        return new Bounds(left, top, Math.max(0, effectiveWidth - left), Math.max(0, bottom - top));
    }

    public record Bounds(int left, int top, int width, int height) {
        /**
         * A preview with zero width or height should not be shown.
         */
        public boolean usable() {
            return width > 0 && height > 0;
        }
    }
}

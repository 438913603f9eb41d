/*
 * Holds the caption background and shadow opacities as percentages, clamped to 0–100 on
 * construction, and converts them to 0–255 alpha values. Instances are immutable, and the with
 * methods return clamped copies.
 */
package com.melvenix.android.appearance;

public record CaptionSurfaceEffects(int backgroundOpacityPercent, int shadowOpacityPercent) {
    public static CaptionSurfaceEffects defaults() {
        return new CaptionSurfaceEffects(30, 0);
    }

    public CaptionSurfaceEffects {
        backgroundOpacityPercent = normalize(backgroundOpacityPercent);
        shadowOpacityPercent = normalize(shadowOpacityPercent);
    }

    public static int normalize(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /**
     * Scales a percentage to a byte: the default 30% gives round(76.5) = 77.
     */
    public int backgroundAlpha() {
        return Math.round(backgroundOpacityPercent * 255f / 100f);
    }

    /**
     * Puts the alpha in the top byte and leaves RGB at zero, giving a translucent black. At 100%
     * the result is a negative int, which is still valid ARGB.
     */
    public int captionBackgroundArgb() {
        return backgroundAlpha() << 24;
    }

    public int shadowAlpha() {
        return Math.round(shadowOpacityPercent * 255f / 100f);
    }

    public CaptionSurfaceEffects withBackground(int value) {
        return new CaptionSurfaceEffects(value, shadowOpacityPercent);
    }

    public CaptionSurfaceEffects withShadow(int value) {
        return new CaptionSurfaceEffects(backgroundOpacityPercent, value);
    }
}

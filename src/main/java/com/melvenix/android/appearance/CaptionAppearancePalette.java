/*
 * Holds the six caption colors and a word background style as an immutable value. Shorter
 * constructors fill the trailing colors with fixed defaults. New palettes are derived by copying,
 * as withWordBackgroundStyle does, and colorFor maps a caption highlight state to its text color.
 */
package com.melvenix.android.appearance;

import androidx.annotation.ColorInt;

import com.melvenix.android.caption.IncrementalCaptionHighlightPolicy;

/**
 * Immutable caption color palette. A missing word background style falls back
 * to CLOUD_VELVET_BLUE.
 */
public record CaptionAppearancePalette(
        @ColorInt int pendingText,
        @ColorInt int readText,
        @ColorInt int activeText,
        @ColorInt int activeBackground,
        @ColorInt int translationText,
        @ColorInt int translationHighlightText,
        WordBackgroundStyle wordBackgroundStyle) {

    public CaptionAppearancePalette(
            @ColorInt int pendingText,
            @ColorInt int readText,
            @ColorInt int activeText,
            @ColorInt int activeBackground,
            @ColorInt int translationText,
            @ColorInt int translationHighlightText) {
        this(pendingText, readText, activeText, activeBackground, translationText,
                translationHighlightText, WordBackgroundStyle.CLOUD_VELVET_BLUE);
    }

    /**
     * Each shorter constructor supplies one more trailing default and delegates to the next longer
     * one. The four-color form therefore ends with fixed translation colors and the
     * CLOUD_VELVET_BLUE style.
     */
    public CaptionAppearancePalette(
            @ColorInt int pendingText,
            @ColorInt int readText,
            @ColorInt int activeText,
            @ColorInt int activeBackground,
            @ColorInt int translationText) {
        this(pendingText, readText, activeText, activeBackground, translationText, 0xFF71FBF6);
    }

    public CaptionAppearancePalette(
            @ColorInt int pendingText,
            @ColorInt int readText,
            @ColorInt int activeText,
            @ColorInt int activeBackground) {
        this(pendingText, readText, activeText, activeBackground, 0xFFE2E8F0);
    }

    public CaptionAppearancePalette {
        if (wordBackgroundStyle == null) wordBackgroundStyle = WordBackgroundStyle.CLOUD_VELVET_BLUE;
    }

    public static CaptionAppearancePalette pluginDefaults() {
        return new CaptionAppearancePalette(
                0xFFD4FF00, 0xFFFFBBF3, 0xFF71FBF6, 0xFF275A85, 0xFFE2E8F0, 0xFF71FBF6);
    }

    /**
     * CUSTOM and OFF keep the current background color; any other style replaces it with that
     * style's base color. For example, choosing CLOUD_VELVET_BLUE discards a custom background.
     */
    public CaptionAppearancePalette withWordBackgroundStyle(WordBackgroundStyle style) {
        int background = style == WordBackgroundStyle.CUSTOM || style == WordBackgroundStyle.OFF
                ? activeBackground : style.baseColor();
        return new CaptionAppearancePalette(pendingText, readText, activeText, background,
                translationText, translationHighlightText, style);
    }

    @ColorInt
    public int colorFor(IncrementalCaptionHighlightPolicy.State state) {
        // Only the three text colors have a state here; the background and translation colors are
        // never returned.
        return switch (state) {
            case PENDING -> pendingText;
            case READ -> readText;
            case ACTIVE -> activeText;
        };
    }
}

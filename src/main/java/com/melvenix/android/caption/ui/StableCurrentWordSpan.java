/*
 * Holds the active-word colour, the scale flag and an optional background, all taken from the
 * palette and the mode. Its only effect on drawn text is the colour. A scaled span makes the word
 * transparent, so the enlarged copy is the only visible one.
 */
package com.melvenix.android.caption.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.CharacterStyle;

import com.melvenix.android.appearance.CaptionAppearancePalette;
import com.melvenix.android.appearance.CurrentWordEffectMode;

/**
 * Marks the active word without changing layout; HighlightedWordTextView paints its
 * background and, when scaled, its enlarged glyphs.
 */
public final class StableCurrentWordSpan extends CharacterStyle {
    private final int foreground;
    private final boolean scaled;
    private final RoundedWordHighlightSpan background;

    public StableCurrentWordSpan(CaptionAppearancePalette palette, CurrentWordEffectMode mode,
            float density) {
        foreground = palette.activeText();
        scaled = mode.scales();
        // Null when the style has no background; the view checks for this before painting.
        background = palette.wordBackgroundStyle().hasBackground()
                ? new RoundedWordHighlightSpan(
                        palette.wordBackgroundStyle(), palette.activeBackground(), foreground, density)
                : null;
    }

    public int foreground() { return foreground; }
    public RoundedWordHighlightSpan background() { return background; }
    public boolean scaled() { return scaled; }

    @Override public void updateDrawState(TextPaint paint) {
        // Non-scaled words get the foreground colour directly from this span.
        paint.setColor(scaled ? Color.TRANSPARENT : foreground);
    }
}

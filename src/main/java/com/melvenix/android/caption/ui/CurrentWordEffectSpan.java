/*
 * Marks the active caption word with one of three spans, chosen by the effect mode and the
 * palette. applyStable instead adds a StableCurrentWordSpan and leaves the painting to
 * HighlightedWordTextView. The scaling variant reports the word's natural width in getSize but
 * draws it enlarged by SCALE around its centre on the baseline, so it can overlap its neighbours
 * rather than push them aside. When the palette has a word background, drawing inside the scaled
 * canvas is handed to a RoundedWordHighlightSpan.
 */
package com.melvenix.android.caption.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ReplacementSpan;

import com.melvenix.android.appearance.CaptionAppearancePalette;
import com.melvenix.android.appearance.CurrentWordEffectMode;

public final class CurrentWordEffectSpan extends ReplacementSpan {
    /**
     * Enlargement factor; a word 100px wide draws about 116px wide.
     */
    private static final float SCALE = 1.16f;
    private final int foreground;
    private final RoundedWordHighlightSpan background;

    private CurrentWordEffectSpan(CaptionAppearancePalette palette, float density) {
        foreground = palette.activeText();
        // Created only when the style has a background; otherwise null, and draw paints plain
        // coloured text.
        background = palette.wordBackgroundStyle().hasBackground()
                ? new RoundedWordHighlightSpan(
                        palette.wordBackgroundStyle(), palette.activeBackground(), foreground, density)
                : null;
    }

    public static void apply(SpannableString text, int start, int end,
            CaptionAppearancePalette palette, CurrentWordEffectMode mode, float densityScale) {
        // Does nothing for a mode without highlighting or for a range that is empty, negative or
        // past the text end, e.g. start 4 and end 4.
        if (!mode.highlights() || start < 0 || end > text.length() || end <= start) return;
        Object span;
        // Scaling takes priority: a scaling mode always gets this class, which draws any
        // background itself. Otherwise the word gets a rounded background span if the palette has
        // a background, or just a colour span.
        if (mode.scales()) {
            span = new CurrentWordEffectSpan(palette, densityScale);
        } else if (palette.wordBackgroundStyle().hasBackground()) {
            span = new RoundedWordHighlightSpan(
                    palette.wordBackgroundStyle(), palette.activeBackground(), palette.activeText(), densityScale);
        } else {
            span = new ForegroundColorSpan(palette.activeText());
        }
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void applyStable(SpannableString text, int start, int end,
            CaptionAppearancePalette palette, CurrentWordEffectMode mode, float densityScale) {
        if (!mode.highlights() || start < 0 || end > text.length() || end <= start) return;
        text.setSpan(new StableCurrentWordSpan(palette, mode, densityScale),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fontMetrics) {
        // Reports the unscaled width, so line breaking and the following text ignore the
        // enlargement.
        return Math.round(paint.measureText(text, start, end));
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int baseline, int bottom, Paint paint) {
        float charWidth = paint.measureText(text, start, end);
        float centerX = x + charWidth / 2f;
        int saved = canvas.save();
        // Scales about the word's horizontal centre on the baseline, so the word grows equally to
        // both sides and away from the baseline.
        canvas.scale(SCALE, SCALE, centerX, baseline);
        if (background != null) {
            background.draw(canvas, text, start, end, x, top, baseline, bottom, paint);
        } else {
            // Colour, style and shader of the shared paint are saved and restored, so later text
            // drawn with the same paint is unaffected.
            int previousColor = paint.getColor();
            Paint.Style previousStyle = paint.getStyle();
            Shader previousShader = paint.getShader();
            paint.setColor(foreground);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(text, start, end, x, baseline, paint);
            paint.setColor(previousColor);
            paint.setStyle(previousStyle);
            paint.setShader(previousShader);
        }
        canvas.restoreToCount(saved);
    }
}

/*
 * Paints a rounded rectangle with a vertical gradient fill and a thin outline behind a word, then
 * draws the word on top in its own colour. Preset styles use fixed colour stops and outline
 * colours. OFF and CUSTOM derive theirs by mixing the background colour with white.
 * HighlightedWordTextView calls paintBackground directly with its own rectangle instead of the
 * span's measured width.
 */
package com.melvenix.android.caption.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.style.ReplacementSpan;

import com.melvenix.android.appearance.WordBackgroundStyle;

/** Draws a word inside a rounded gradient highlight of the chosen background style. */
public final class RoundedWordHighlightSpan extends ReplacementSpan {
    private final int background, foreground; private final WordBackgroundStyle style;
    private final float density;
    public RoundedWordHighlightSpan(int background, int foreground, float density) {
        // A background equal to the CLOUD_VELVET_BLUE base colour maps to that preset. Any other
        // colour maps to CUSTOM, which derives its stops from the colour.
        this(background == WordBackgroundStyle.CLOUD_VELVET_BLUE.baseColor()
                ? WordBackgroundStyle.CLOUD_VELVET_BLUE : WordBackgroundStyle.CUSTOM,
                background, foreground, density);
    }
    public RoundedWordHighlightSpan(WordBackgroundStyle style, int background, int foreground,
            float density) {
        // A null style falls back to CLOUD_VELVET_BLUE.
        this.style = style == null ? WordBackgroundStyle.CLOUD_VELVET_BLUE : style;
        this.background = background;
        this.foreground = foreground;
        this.density = density;
    }
    public int background() { return background; }
    public int foreground() { return foreground; }
    public WordBackgroundStyle style() { return style; }
    /**
     * Returns a new array on every call. GOLD_CAPSULE has two stops and the other styles three,
     * and paintBackground picks position arrays to match.
     */
    public int[] gradientStops() { return switch (style) {
        case CLOUD_VELVET_BLUE -> new int[]{0xD19DCCE2, 0xDB5B96BE, 0xEB275A85};
        case MORNING_DEW_GREEN -> new int[]{0xDBD6F1CF, 0xE69ACDA9, 0xF0588E70};
        case CHERRY_MIST_PINK -> new int[]{0xD6FBD2E0, 0xE0E599B9, 0xEDA2567A};
        case GOLD_CAPSULE -> new int[]{0x8CB1690C, 0xD6522802};
        case OFF, CUSTOM -> customStops();
    }; }
    public int strokeColor() { return switch (style) {
        case CLOUD_VELVET_BLUE -> 0xEFCCECFF;
        case MORNING_DEW_GREEN -> 0xF5E4F8D9;
        case CHERRY_MIST_PINK -> 0xF5FFE7F1;
        case GOLD_CAPSULE -> 0xDBFFD26A;
        // For derived styles, the outline is the background moved 70 percent of the way to white,
        // with alpha 0xF0.
        case OFF, CUSTOM -> blend(background, Color.WHITE, .7f, 0xF0);
    }; }
    /**
     * Stops run from the lightest at the top to the plain background at the bottom. A red channel
     * of 100 becomes 100*0.52 + 255*0.48 = 174.4, rounded to 174, then 134, then 100.
     */
    private int[] customStops() { return new int[] {
            blend(background, Color.WHITE, .48f, 0xDB),
            blend(background, Color.WHITE, .22f, 0xE0),
            Color.argb(0xEF, Color.red(background), Color.green(background), Color.blue(background))}; }
    @Override public int getSize(Paint paint, CharSequence text, int start, int end,
                                Paint.FontMetricsInt fm) {
        // Returns the plain text width, so the highlight does not change layout.
        return Math.round(paint.measureText(text, start, end));
    }
    @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
                               float x, int top, int baseline, int bottom, Paint paint) {
        float width = paint.measureText(text, start, end);
        paintBackground(canvas, x, top, x + width, bottom);
        // Paint state is saved and restored because the text paint is shared.
        int previousColor = paint.getColor(); Paint.Style previousStyle = paint.getStyle();
        Shader previousShader = paint.getShader();
        paint.setShader(null);
        paint.setColor(foreground); paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, start, end, x, baseline, paint);
        paint.setColor(previousColor); paint.setStyle(previousStyle);
        paint.setShader(previousShader);
    }
    public void paintBackground(Canvas canvas, float pillLeft, float top,
                                float pillRight, float bottom) {
        // A zero or negative width or height draws nothing.
        if (pillRight <= pillLeft || bottom <= top) return;
        // The corner radius is 15 percent of the height but at least 2dp; 40px tall at density 2
        // gives max(4, 6) = 6.
        float radius = Math.max(2f * density, (bottom - top) * .15f);
        // Shrinks the box by one dp at top and bottom and widens it by one dp on each side.
        RectF rect = new RectF(pillLeft - density, top + density,
                pillRight + density, bottom - density);
        int[] stops = gradientStops();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from the rectangle's top to its bottom; three stops sit at 0, 0.53 and
        // 1, and two stops at the ends.
        paint.setShader(new LinearGradient(pillLeft, rect.top, pillLeft, rect.bottom, stops,
                stops.length == 2 ? new float[]{0f, 1f} : new float[]{0f, .53f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The same paint is reused for the outline, stroked on the same rectangle after the fill.
        paint.setShader(null); paint.setColor(strokeColor());
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f, density));
        canvas.drawRoundRect(rect, radius, radius, paint);
    }
    private static int blend(int source, int target, float amount, int alpha) {
        float inverse = 1f - amount;
        // Interpolates each channel linearly: amount 0 keeps the source and 1 gives the target.
        // The source alpha is replaced by the given alpha.
        return Color.argb(alpha, Math.round(Color.red(source) * inverse + Color.red(target) * amount),
                Math.round(Color.green(source) * inverse + Color.green(target) * amount),
                Math.round(Color.blue(source) * inverse + Color.blue(target) * amount));
    }
}

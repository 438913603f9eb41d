/*
 * Draws StableCurrentWordSpan markings in three passes: rounded backgrounds first, then the normal
 * text, in which the span turns scaled words transparent, then an enlarged copy of each scaled
 * word on top. Because the span changes only paint colour, line breaks and glyph positions match
 * the unhighlighted text. forEachFragment splits a span that wraps into one piece per line.
 * wordBounds turns each piece into a rectangle confined to its line by WordHighlightLineGeometry.
 * rangeBounds and scaledPaint are reused across fragments and frames instead of being allocated
 * for each one.
 */
package com.melvenix.android.caption.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;

import com.melvenix.android.word.WordSelectionTextView;

/** Keeps glyph widths stable while drawing a scaled active-word overlay. */
public final class HighlightedWordTextView extends WordSelectionTextView {
    private static final float ACTIVE_SCALE = 1.16f;

    private final RectF rangeBounds = new RectF();
    private final TextPaint scaledPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public HighlightedWordTextView(Context context) { super(context); }

    @Override protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        CharSequence raw = getText();
        // Plain text, a missing layout or empty text takes the ordinary drawing path.
        if (!(raw instanceof Spanned spanned) || layout == null || raw.length() == 0) {
            super.onDraw(canvas);
            return;
        }
        StableCurrentWordSpan[] spans = spanned.getSpans(0, spanned.length(), StableCurrentWordSpan.class);
        if (spans.length == 0) {
            super.onDraw(canvas);
            return;
        }
        int saved = canvas.save();
        // Moves into layout coordinates, offsetting by total padding as the text itself is drawn.
        // The canvas already carries the view's scroll.
        canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
        for (StableCurrentWordSpan span : spans) {
            // Backgrounds are painted before super.onDraw so the text lands on top of them.
            if (span.background() != null) {
                forEachFragment(spanned, layout, span, (start, end, line) -> {
                    wordBounds(layout, start, end, line);
                    span.background().paintBackground(canvas, rangeBounds.left, rangeBounds.top,
                            rangeBounds.right, rangeBounds.bottom);
                });
            }
        }
        canvas.restoreToCount(saved);
        // Draw the unchanged glyphs and selection geometry at normal size first.
        super.onDraw(canvas);
        saved = canvas.save();
        canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
        for (StableCurrentWordSpan span : spans) {
            // Non-scaled spans are already fully drawn, in their foreground colour, by the normal
            // pass.
            if (!span.scaled()) continue;
            // Copies the view's paint for each span so size and typeface match the normal text.
            // Colour, shader and style are then forced so the overlay is a solid fill in the
            // span's colour.
            scaledPaint.set(getPaint());
            scaledPaint.setColor(span.foreground());
            scaledPaint.setShader(null);
            scaledPaint.setStyle(Paint.Style.FILL);
            forEachFragment(spanned, layout, span, (start, end, line) -> {
                wordBounds(layout, start, end, line);
                float baseline = layout.getLineBaseline(line);
                // Direction is taken from the fragment's own offsets. If start lies right of end,
                // the text is right-aligned and anchored at the right edge, so the glyphs start
                // from the correct side.
                boolean rtl = layout.getPrimaryHorizontal(start) > layout.getPrimaryHorizontal(end);
                scaledPaint.setTextAlign(rtl ? Paint.Align.RIGHT : Paint.Align.LEFT);
                float drawX = rtl ? rangeBounds.right : rangeBounds.left;
                int local = canvas.save();
                // Scaling about the fragment's centre on its baseline keeps the enlarged word
                // centred over the transparent original.
                canvas.scale(ACTIVE_SCALE, ACTIVE_SCALE,
                        (rangeBounds.left + rangeBounds.right) * 0.5f, baseline);
                canvas.drawText(spanned, start, end, drawX, baseline, scaledPaint);
                canvas.restoreToCount(local);
            });
        }
        canvas.restoreToCount(saved);
    }

    private void wordBounds(Layout layout, int start, int end, int line) {
        // Uses the paragraph direction rather than the per-fragment test in onDraw, because it
        // decides which line edge the end is stretched to.
        boolean rtl = layout.getParagraphDirection(line) == Layout.DIR_RIGHT_TO_LEFT;
        float startX = layout.getPrimaryHorizontal(start);
        float endX = layout.getPrimaryHorizontal(end);
        // True when the fragment reaches the end of a line that is not the layout's last, i.e. the
        // word wraps; its end is then stretched to the line edge.
        boolean lastFragment = line + 1 < layout.getLineCount() && end == layout.getLineEnd(line);
        WordHighlightLineGeometry.Bounds bounds = WordHighlightLineGeometry.forFragment(
                startX, endX, layout.getLineLeft(line), layout.getLineRight(line),
                lastFragment, rtl);
        // Vertically the rectangle spans the full line, from top to bottom.
        rangeBounds.set(bounds.left(), layout.getLineTop(line), bounds.right(), layout.getLineBottom(line));
    }

    private static void forEachFragment(Spanned spanned, Layout layout,
            StableCurrentWordSpan span, Fragment fragment) {
        // Span offsets are clamped to the text length before being passed to the layout.
        int start = Math.max(0, spanned.getSpanStart(span));
        int end = Math.min(spanned.length(), spanned.getSpanEnd(span));
        if (end <= start) return;
        int firstLine = layout.getLineForOffset(start);
        // Uses end - 1 because end is exclusive; an end that falls on a line break would otherwise
        // select the following line.
        int lastLine = layout.getLineForOffset(end - 1);
        for (int line = firstLine; line <= lastLine; line++) {
            int fragmentStart = Math.max(start, layout.getLineStart(line));
            int fragmentEnd = Math.min(end, layout.getLineEnd(line));
            // Skips any line on which the span covers no characters.
            if (fragmentEnd > fragmentStart) fragment.draw(fragmentStart, fragmentEnd, line);
        }
    }

    private interface Fragment {
        void draw(int start, int end, int line);
    }
}

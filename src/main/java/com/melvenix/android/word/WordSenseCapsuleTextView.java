/*
 * Paints rounded capsule backgrounds behind every WordSenseCapsuleSpan in its text, then lets
 * TextView draw the text on top. For each span it walks the layout lines the span covers, measures
 * that line's piece, widens pieces that touch a line edge to the line's edge, and asks
 * WordSenseCapsuleGeometry for the rectangle. It also works out where the span abuts another
 * capsule span, so touching capsules are inset rather than padded. All capsules share one fill
 * Paint whose colour is reset per span.
 */
package com.melvenix.android.word;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.TextView;

public final class WordSenseCapsuleTextView extends TextView {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordSenseCapsuleTextView(Context context) {
        super(context);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        CharSequence textValue = getText();
        Layout layout = getLayout();
        // Without spanned text or a built layout there are no positions to measure, so only the
        // normal text is drawn.
        if (!(textValue instanceof Spanned text) || layout == null) {
            super.onDraw(canvas);
            return;
        }
        WordSenseCapsuleSpan[] spans =
                text.getSpans(0, text.length(), WordSenseCapsuleSpan.class);
        if (spans.length == 0) {
            super.onDraw(canvas);
            return;
        }

        // Moves the canvas into layout coordinates, past padding and against scroll; it is
        // restored before super.onDraw, which positions the text itself.
        int save = canvas.save();
        canvas.translate(getTotalPaddingLeft() - getScrollX(), getTotalPaddingTop() - getScrollY());
        float radius = dp(6f);
        float density = getResources().getDisplayMetrics().density;
        // Capsule height comes from the paint's ascent and descent around each baseline, so every
        // line gets the same band whatever the line spacing.
        Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
        for (WordSenseCapsuleSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // A span that was removed or collapsed reports a negative or empty range and is
            // skipped.
            if (start < 0 || end <= start) {
                continue;
            }
            boolean joinadjacentLeft = false;
            boolean joinadjacentRight = false;
            // A span joins on a side when any other capsule span ends exactly at its start or
            // starts exactly at its end; this compares every pair of spans.
            for (WordSenseCapsuleSpan candidate : spans) {
                if (candidate == span) {
                    continue;
                }
                joinadjacentLeft |= text.getSpanEnd(candidate) == start;
                joinadjacentRight |= text.getSpanStart(candidate) == end;
            }
            backgroundPaint.setColor(span.backgroundColor());
            int firstLine = layout.getLineForOffset(start);
            // end - 1 is the last covered character, so a span ending exactly at a line break does
            // not reach into the next line.
            int lastLine = layout.getLineForOffset(Math.max(start, end - 1));
            for (int line = firstLine; line <= lastLine; line++) {
                int segmentStart = Math.max(start, layout.getLineStart(line));
                // The visible end leaves out trailing whitespace, so a capsule does not cover the
                // spaces at a line's end; a piece made only of such spaces comes out empty and is
                // skipped.
                int segmentEnd = Math.min(end, layout.getLineVisibleEnd(line));
                if (segmentEnd <= segmentStart) {
                    continue;
                }
                float startX = layout.getPrimaryHorizontal(segmentStart);
                float endX = layout.getPrimaryHorizontal(segmentEnd);
                boolean rightToLeft =
                        layout.getParagraphDirection(line) == Layout.DIR_RIGHT_TO_LEFT;
                if (segmentStart == layout.getLineStart(line)) {
                    startX = rightToLeft ? layout.getLineRight(line) : layout.getLineLeft(line);
                }
                // At a line's end the offset can belong to the next line, so the line's trailing
                // edge is used instead (the left edge in a right-to-left paragraph).
                if (segmentEnd == layout.getLineVisibleEnd(line)) {
                    endX = rightToLeft ? layout.getLineLeft(line) : layout.getLineRight(line);
                }
                // A piece narrower than one pixel, e.g. startX 40 and endX 40.5, is stretched to
                // the line's trailing edge so it stays visible.
                if (Math.abs(startX - endX) < 1f) {
                    endX = rightToLeft ? layout.getLineLeft(line) : layout.getLineRight(line);
                }
                float baseline = layout.getLineBaseline(line);
                float top = baseline + fontMetrics.ascent;
                float bottom = baseline + fontMetrics.descent;
                // Joins apply only at the span's own ends and never at a line edge, so a span that
                // wraps keeps its padding where the line breaks even when a neighbour touches it.
                boolean joinLeft = joinadjacentLeft
                        && segmentStart == start
                        && segmentStart > layout.getLineStart(line);
                boolean joinRight = joinadjacentRight
                        && segmentEnd == end
                        && segmentEnd < layout.getLineVisibleEnd(line);
                WordSenseCapsuleGeometry.Bounds bounds = WordSenseCapsuleGeometry.bounds(
                        startX,
                        endX,
                        top,
                        bottom,
                        density,
                        joinLeft,
                        joinRight
                );
                canvas.drawRoundRect(
                        bounds.left(),
                        bounds.top(),
                        bounds.right(),
                        bounds.bottom(),
                        radius,
                        radius,
                        backgroundPaint
                );
            }
        }
        canvas.restoreToCount(save);
        super.onDraw(canvas);
    }

    /**
     * Converts through display metrics; at density 2 the 6dp corner radius becomes 12 pixels.
     */
    private float dp(float value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }
}

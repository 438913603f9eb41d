/*
 * A TextView for a word reader that reports finger drags to one DragListener installed by
 * beginGesture, draws a translucent highlight over a character range, and converts between touch
 * points, token ranges and window coordinates. While a listener is set, move, up and cancel events
 * go to it instead of the TextView's default handling, and up or cancel also removes it.
 * Optionally, a press that lands off the rendered text is declined so the parent receives the
 * touch.
 */
package com.melvenix.android.word;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.List;

/** Word-reader text view with lightweight finger gesture reporting. */
public class WordSelectionTextView extends TextView {

    /**
     * Coordinates passed to onMove are local to this view; a gesture ends with at most one of
     * onRelease or onCancel.
     */
    public interface DragListener {
        void onMove(float x, float y);
        void onRelease();
        void onCancel();
    }

    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path selectionPath = new Path();
    private DragListener gesture;
    private boolean passBlankTextTouchesToParent;
    private float lastDownX;
    private float lastDownY;
    /**
     * -1 in both means no highlight; onDraw also skips empty or out-of-range spans.
     */
    private int highlightedStart = -1;
    private int highlightedEnd = -1;

    public WordSelectionTextView(Context context) { super(context); init(); }
    public WordSelectionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTextIsSelectable(false);
        setClickable(true);
        setLongClickable(true);
        selectionPaint.setColor(0x8B7BA9F2);
        selectionPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Position of the latest ACTION_DOWN in view coordinates, recorded even when that press is
     * passed to the parent.
     */
    public float downX() { return lastDownX; }
    public float downY() { return lastDownY; }

    public void setPassBlankTextTouchesToParent(boolean pass) {
        passBlankTextTouchesToParent = pass;
    }

    private boolean isOnRenderedText(float x, float y) {
        Layout layout = getLayout();
        if (layout == null || layout.getLineCount() == 0) return false;
        // Converts view coordinates to layout coordinates by removing padding and adding scroll.
        float localX = x - getTotalPaddingLeft() + getScrollX();
        float localY = y - getTotalPaddingTop() + getScrollY();
        if (localY < 0f || localY >= layout.getHeight()) return false;
        int line = layout.getLineForVertical((int) localY);
        // WordTextHitRegionPolicy gets the line's horizontal extent and vertical bounds along with
        // a slack of 3 dp.
        float threshold = 3f * getResources().getDisplayMetrics().density;
        return WordTextHitRegionPolicy.contains(localX, localY,
                layout.getLineLeft(line), layout.getLineRight(line),
                layout.getLineTop(line), layout.getLineBottom(line), threshold);
    }

    public void beginGesture(DragListener listener) { gesture = listener; }
    public void endGesture() { gesture = null; }

    public void setWordHighlight(int start, int end) {
        highlightedStart = start;
        highlightedEnd = end;
        invalidate();
    }

    public void clearWordHighlight() {
        highlightedStart = highlightedEnd = -1;
        invalidate();
    }

    public int wordIndexAt(float x, float y,
                           List<WordSenseTokenRangePolicy.Range> ranges) {
        Layout layout = getLayout();
        if (layout == null || ranges.isEmpty()) return -1;
        int localY = Math.round(y - getTotalPaddingTop() + getScrollY());
        // Clamping y into the layout height maps touches above or below the text to the first or
        // last line.
        localY = Math.max(0, Math.min(localY, Math.max(0, layout.getHeight() - 1)));
        int line = layout.getLineForVertical(localY);
        float localX = x - getTotalPaddingLeft() + getScrollX();
        int offset = layout.getOffsetForHorizontal(line, localX);
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < ranges.size(); i++) {
            WordSenseTokenRangePolicy.Range range = ranges.get(i);
            // Distance is zero when the offset lies in start..end inclusive. With ranges 0..4 and
            // 6..10, offset 5 is 1 from each and the earlier wins, index 0; offset 11 gives 7 and
            // 1, index 1.
            int distance = offset < range.start()
                    ? range.start() - offset
                    : offset > range.end() ? offset - range.end() : 0;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
                if (distance == 0) break;
            }
        }
        return best;
    }

    public int wordIndexAtRaw(float rawX, float rawY,
                              List<WordSenseTokenRangePolicy.Range> ranges) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Converts screen coordinates to view coordinates using this view's on-screen position.
        return wordIndexAt(rawX - location[0], rawY - location[1], ranges);
    }

    public int[] windowPointForOffset(int offset, boolean below) {
        Layout layout = getLayout();
        if (layout == null) return null;
        // The offset is clamped to the text length; the result is that character's horizontal
        // position in window coordinates, at the top of its line or, with below, at the bottom.
        int safeOffset = Math.max(0, Math.min(offset, getText().length()));
        int line = layout.getLineForOffset(safeOffset);
        int[] text = new int[2];
        getLocationInWindow(text);
        int x = text[0] + getTotalPaddingLeft() - getScrollX()
                + Math.round(layout.getPrimaryHorizontal(safeOffset));
        int y = text[1] + getTotalPaddingTop() - getScrollY()
                + (below ? layout.getLineBottom(line) : layout.getLineTop(line));
        return new int[]{x, y};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastDownX = event.getX();
                lastDownY = event.getY();
                // Returning false from ACTION_DOWN declines the whole gesture, so the parent
                // handles it; this never happens while a drag listener is installed.
                if (passBlankTextTouchesToParent && gesture == null
                        && !isOnRenderedText(lastDownX, lastDownY)) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (gesture != null) {
                    gesture.onMove(event.getX(), event.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (gesture != null) {
                    // The listener is cleared before the callback, so the callback may install a
                    // new one without it being wiped.
                    DragListener current = gesture;
                    gesture = null;
                    current.onRelease();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (gesture != null) {
                    DragListener current = gesture;
                    gesture = null;
                    current.onCancel();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        // Draws only when 0 <= start < end <= text length, so stale indices after a text change
        // are ignored.
        if (layout == null || highlightedStart < 0
                || highlightedEnd <= highlightedStart
                || highlightedEnd > getText().length()) return;
        selectionPath.reset();
        layout.getSelectionPath(highlightedStart, highlightedEnd, selectionPath);
        int save = canvas.save();
        // The path is in layout coordinates, so it is shifted by padding to line up with the drawn
        // text. The canvas already carries the view's scroll.
        canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
        canvas.drawPath(selectionPath, selectionPaint);
        canvas.restoreToCount(save);
    }
}

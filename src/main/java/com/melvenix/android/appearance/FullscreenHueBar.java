/*
 * Draws a horizontal rainbow track with a ring cursor and turns touch positions into a hue between
 * 0 and 359. Drawing and hueAt both use a 9 dp inset on each side, so the ends of the track line
 * up with hue 0 and 359. setHue stores the value and redraws. Touches report the hue to the
 * listener, and released marks the lift.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.melvenix.android.shared.TapFeedback;

/** Horizontal hue bar that keeps the visible track inset from its bounds. */
final class FullscreenHueBar extends View {

    @FunctionalInterface
    interface SelectionListener {
        void onSelection(float hue, boolean released);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SelectionListener callback;
    /**
     * Expected in 0 to 359, the range that onDraw spreads across the track.
     */
    private float hue;

    FullscreenHueBar(Context context) {
        super(context);
    }

    void setOnSelection(SelectionListener listener) {
        callback = listener;
    }

    void setHue(float value) {
        hue = value;
        invalidate();
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Example: width 218 and inset 9 make x 109 give (109 - 9) / 200 = 0.5, so hue 179.5. Taking
     * the max with 1 avoids a zero or negative span on narrow views.
     */
    static float hueAt(float x, float width, float inset) {
        float fraction = (x - inset) / Math.max(1f, width - 2f * inset);
        return Math.min(359f, Math.max(0f, fraction * 359f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // h is half the height, so the track and the cursor are centred vertically.
        float w = getWidth(), h = getHeight() / 2f, inset = dp(9f), radius = dp(5f);
        // Skips drawing when the insets leave no track width.
        if (w <= inset * 2f || h <= 0f) return;
        // Seven stops, red through yellow, green, cyan, blue and magenta and back to red, are
        // spread evenly between the inset ends.
        paint.setShader(new LinearGradient(inset, 0f, w - inset, 0f,
                new int[] {0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff,
                        0xff0000ff, 0xffff00ff, 0xffff0000}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(inset, h - radius, w - inset, h + radius, radius, radius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xff0f172a);
        paint.setStrokeWidth(dp(2f));
        // The inverse of hueAt: hue 0 sits at the left inset and 359 at the right.
        float cursorX = inset + (hue / 359f) * (w - inset * 2f);
        canvas.drawCircle(cursorX, h, dp(7f), paint);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cursorX, h, dp(7f), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN
                && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            TapFeedback.tap(this);
            // Keeps a scrolling parent from stealing the horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (callback != null && getWidth() > 0) {
            // The inset passed here must match the one in onDraw so the touched point and the
            // drawn cursor agree.
            callback.onSelection(hueAt(event.getX(), getWidth(), dp(9f)),
                    action == MotionEvent.ACTION_UP);
        }
        return true;
    }
}

/*
 * Draws a rounded square picker whose horizontal axis is saturation and whose vertical axis is
 * value, both 0 to 100, for the hue in the current Hsv. setHsv stores the colour and redraws.
 * Touch down, move and up are turned into saturation and value and reported to the listener, with
 * released true only on lift. The drawn cursor and the touch mapping share the same axes: left
 * edge saturation 0, top edge value 100.
 */
package com.melvenix.android.appearance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.melvenix.android.shared.TapFeedback;

/** Compact saturation/value square with a white-to-pure-hue wash and a black fade. */
final class FullscreenColorSquare extends View {

    @FunctionalInterface
    interface SelectionListener {
        /**
         * Both levels lie in 0 to 100, and released is true only for the final event of a gesture.
         */
        void onSelection(float saturation, float value, boolean released);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SelectionListener callback;
    /**
     * Starts at hue 0 with full saturation and value, so the cursor sits at the top-right corner
     * until setHsv is called.
     */
    private CaptionColorMath.Hsv hsv = new CaptionColorMath.Hsv(0f, 100f, 100f);

    FullscreenColorSquare(Context context) {
        super(context);
    }

    void setOnSelection(SelectionListener listener) {
        callback = listener;
    }

    void setHsv(CaptionColorMath.Hsv value) {
        hsv = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (w <= 0f || h <= 0f) return;

        float radius = 9f;
        canvas.save();
        Path clip = new Path();
        clip.addRoundRect(0f, 0f, w, h, radius, radius, Path.Direction.CW);
        // Clipping to the rounded shape keeps the gradient fills out of the corners; restore below
        // removes the clip before the border is stroked.
        canvas.clipPath(clip);
        // The first layer runs from white on the left to the pure hue, at saturation and value
        // 100, on the right.
        paint.setShader(new LinearGradient(0f, 0f, w, 0f, Color.WHITE,
                CaptionColorMath.toColor(new CaptionColorMath.Hsv(hsv.hue(), 100f, 100f)),
                Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, w, h, paint);
        // The second layer fades from transparent at the top to black at the bottom, darkening the
        // wash to represent value.
        paint.setShader(new LinearGradient(0f, 0f, 0f, h, Color.TRANSPARENT, Color.BLACK,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, w, h, paint);
        // Clearing the shader lets the border and cursor draw in solid colours.
        paint.setShader(null);
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0xaacbd5e1);
        canvas.drawRoundRect(1f, 1f, w - 1f, h - 1f, radius, radius, paint);

        float cursorX = hsv.saturation() * w / 100f;
        // Value is inverted on screen, so 100 maps to y 0; for example, value 25 in a
        // 200-pixel-tall square puts the cursor at y 150.
        float cursorY = (100f - hsv.value()) * h / 100f;
        paint.setColor(Color.BLACK);
        // A thick black ring under a thin white one keeps the cursor visible on both light and
        // dark areas.
        paint.setStrokeWidth(4f);
        canvas.drawCircle(cursorX, cursorY, 7f, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2f);
        canvas.drawCircle(cursorX, cursorY, 7f, paint);
        // Resetting to fill leaves the shared paint ready for the gradient rectangles of the next
        // draw.
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN
                && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            // Other actions, such as cancel, are not consumed.
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            TapFeedback.tap(this);
            // Keeps a scrolling parent from taking over the gesture once dragging starts.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (callback != null && getWidth() > 0 && getHeight() > 0) {
            // Touch points outside the view are clamped to the edges; for example, y 150 of 200
            // gives value 100 - 75 = 25.
            callback.onSelection(clamp(event.getX() / getWidth() * 100f),
                    clamp(100f - event.getY() / getHeight() * 100f),
                    action == MotionEvent.ACTION_UP);
        }
        return true;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(100f, value));
    }
}

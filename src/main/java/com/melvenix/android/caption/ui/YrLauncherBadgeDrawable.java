/*
 * Draws a circular badge centred in its bounds: a radial-gradient fill lit from the upper left,
 * with a PURPLE outline on the same circle. The radius starts at the 15dp base and shrinks to half
 * the smaller side minus the border width. Alpha and colour-filter changes take effect on the next
 * draw.
 */
package com.melvenix.android.caption.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A purple ring with a dark radial fill, using a 15dp base radius and a ring
 * at least one pixel wide.
 */
public final class YrLauncherBadgeDrawable extends Drawable {
    public static final int PURPLE = 0xFF7C5CFF;
    public static final int DARK = 0xFF14161A;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float badgeRadius;
    private final float borderWidth;
    private int alpha = 255;

    public YrLauncherBadgeDrawable(float density) {
        badgeRadius = 15f * density;
        // At least one pixel, even at low densities.
        borderWidth = Math.max(1f, density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        // With density 2 the base is 30 and the border 2, so 40x60 bounds give min(30, 20 - 2) =
        // 18.
        float radius = Math.min(badgeRadius, Math.max(
                0f, Math.min(bounds.width(), bounds.height()) / 2f - borderWidth));
        // Bounds too small to hold the border draw nothing.
        if (radius <= 0f) return;
        paint.setStyle(Paint.Style.FILL);
        // The gradient centre is moved up and left, its radius is 1.7 times the circle's, and it
        // fades from PURPLE to DARK by 72 percent.
        paint.setShader(new RadialGradient(
                centerX - radius * .4f, centerY - radius * .5f, radius * 1.7f,
                new int[]{PURPLE, DARK, DARK},
                new float[]{0f, .72f, 1f},
                Shader.TileMode.CLAMP));
        paint.setAlpha(alpha);
        // Both circles use a radius half a border width smaller, so the stroke's outer edge lands
        // on the computed radius.
        canvas.drawCircle(centerX, centerY, radius - borderWidth * .5f, paint);
        paint.setShader(null);
        paint.setColor(PURPLE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setAlpha(alpha);
        canvas.drawCircle(centerX, centerY, radius - borderWidth * .5f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Always reports translucent, whatever the alpha.
     */
    @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

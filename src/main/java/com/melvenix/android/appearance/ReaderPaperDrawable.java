/*
 * Draws a paper-like card: a rounded clip, a diagonal three-stop gradient, a repeating dot
 * texture, faint horizontal lines and a light edge stroke. The dot tile is built once in the
 * constructor, while draw rebuilds the gradient from the current bounds on every call. The alpha
 * from setAlpha scales every layer, but a colour filter reaches only the gradient and dot layers,
 * which are drawn through base.
 */
package com.melvenix.android.appearance;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class ReaderPaperDrawable extends Drawable {
  private final float radius;
  private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint fibers = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path clip = new Path();
  /**
   * A 64-pixel tile holding two dot grids, repeated in both directions across the bounds.
   */
  private final BitmapShader dots;
  private int alpha = 255;

  public ReaderPaperDrawable(float density, float radiusDp) {
    radius = radiusDp * density;
    int tile = 64;
    Bitmap bitmap = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The first grid steps 7 pixels across and 8 down, giving 9 by 8 = 72 dots; the second steps
    // 11 and 13, giving 6 by 5 = 30.
    for (int y = 1; y < tile; y += 8) {
      for (int x = 1; x < tile; x += 7) {
        dot.setColor(Color.argb(21, 100, 75, 45));
        canvas.drawCircle(x, y, 0.47f, dot);
      }
    }
    for (int y = 5; y < tile; y += 13) {
      for (int x = 3; x < tile; x += 11) {
        dot.setColor(Color.argb(78, 255, 255, 255));
        canvas.drawCircle(x, y, 0.60f, dot);
      }
    }
    dots = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    fibers.setColor(Color.argb(5, 108, 82, 49));
    fibers.setStrokeWidth(Math.max(0.4f, density * 0.4f));
    edge.setStyle(Paint.Style.STROKE);
    edge.setStrokeWidth(Math.max(1f, density));
    edge.setColor(0x44ffffff);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    if (bounds.isEmpty()) {
      return;
    }
    RectF rectangle = new RectF(bounds);
    // Saving first lets restoreToCount undo the clip, so later drawing on the same canvas is not
    // confined to the rounded shape.
    int state = canvas.save();
    clip.reset();
    clip.addRoundRect(rectangle, radius, radius, Path.Direction.CW);
    canvas.clipPath(clip);
    // The gradient spans the current bounds, so it is recreated on each draw rather than once in
    // the constructor.
    base.setShader(
        new LinearGradient(
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom,
            new int[] {0xfff9f2e3, 0xfff3ead8, 0xffeee0c6},
            new float[] {0f, 0.55f, 1f},
            Shader.TileMode.CLAMP));
    base.setAlpha(alpha);
    canvas.drawRect(rectangle, base);
    base.setShader(dots);
    base.setAlpha(alpha);
    canvas.drawRect(rectangle, base);
    base.setShader(null);
    // The fibres and the edge fade with the rest of the paper.
    fibers.setAlpha(5 * alpha / 255);
    edge.setAlpha(0x44 * alpha / 255);
    // One line every 6 pixels from top to bottom, trimmed by the rounded clip.
    for (float y = bounds.top; y < bounds.bottom; y += 6f) {
      canvas.drawLine(bounds.left, y, bounds.right, y, fibers);
    }
    // A half-pixel inset centres the edge stroke slightly inside the bounds instead of on them.
    RectF stroke =
        new RectF(
            bounds.left + 0.5f,
            bounds.top + 0.5f,
            bounds.right - 0.5f,
            bounds.bottom - 0.5f);
    canvas.drawRoundRect(stroke, radius, radius, edge);
    canvas.restoreToCount(state);
  }

  @Override
  public void setAlpha(int alpha) {
    this.alpha = alpha;
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    base.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // TRANSLUCENT because the corners outside the rounded clip stay uncovered and the layers use
    // partial alpha.
    return PixelFormat.TRANSLUCENT;
  }
}

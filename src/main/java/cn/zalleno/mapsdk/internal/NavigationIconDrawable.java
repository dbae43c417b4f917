/*
 * Draws the icon by mapping a 24-unit grid onto the current bounds. It translates to the bounds'
 * origin and scales each axis separately, so a non-square bounds stretches the shape. The curve
 * and start ring are stroked and the end dot is filled, all with the single paint set up in the
 * constructor.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Route-overview icon on a 24-unit grid: a winding route between a start ring and an end dot. */
public final class NavigationIconDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();

    public NavigationIconDrawable(int color) {
        paint.setColor(color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the translate and scale from affecting anything drawn later on the
        // canvas.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // The style is reset on every draw because the previous draw left the paint in FILL.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        path.reset();
        // The curve runs from (6,18) to (18,7). The ring at (6,19) overlaps its start and the dot
        // at (18,5) caps its end.
        path.moveTo(6f, 18f);
        path.cubicTo(6f, 12f, 18f, 13f, 18f, 7f);
        canvas.drawPath(path, paint);
        canvas.drawCircle(6f, 19f, 2.5f, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(18f, 5f, 3f, paint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

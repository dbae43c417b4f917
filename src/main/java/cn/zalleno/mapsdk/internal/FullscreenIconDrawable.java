/*
 * Draws a stroked icon defined on a 24 by 24 grid and scaled to whatever bounds the drawable gets.
 * The constructor builds the path once and sets up an antialiased stroke paint with round caps and
 * joins. draw maps the grid onto the bounds. setAlpha and setColorFilter change that shared paint
 * and request a redraw.
 */
package cn.zalleno.mapsdk.internal;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

public final class FullscreenIconDrawable extends Drawable {
    public final Path iconPath;
    public final Paint strokePaint;

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT; the icon is only strokes, so the rest of the bounds stays
        // transparent.
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
        this.strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        this.strokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        // Saving and restoring keeps the translate and scale from affecting later drawing on the
        // same canvas.
        int saveCount = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // The stroke width scales along with the path: 48 by 48 bounds give a scale of 2, so the
        // 1.8 unit stroke draws about 3.6 pixels wide.
        canvas.scale(getBounds().width() / 24.0f, getBounds().height() / 24.0f);
        canvas.drawPath(this.iconPath, this.strokePaint);
        canvas.restoreToCount(saveCount);
    }

    public FullscreenIconDrawable(int iconColor) {
        super();
        this.strokePaint = new Paint(1);
        this.iconPath = new Path();
        this.strokePaint.setColor(iconColor);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(1.8f);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // Four corner brackets, each inset 3 units from the edges, with 5-unit arms.
        this.iconPath.moveTo(8.0f, 3.0f);
        this.iconPath.lineTo(3.0f, 3.0f);
        this.iconPath.lineTo(3.0f, 8.0f);
        this.iconPath.moveTo(16.0f, 3.0f);
        this.iconPath.lineTo(21.0f, 3.0f);
        this.iconPath.lineTo(21.0f, 8.0f);
        this.iconPath.moveTo(3.0f, 16.0f);
        this.iconPath.lineTo(3.0f, 21.0f);
        this.iconPath.lineTo(8.0f, 21.0f);
        this.iconPath.moveTo(16.0f, 21.0f);
        this.iconPath.lineTo(21.0f, 21.0f);
        this.iconPath.lineTo(21.0f, 16.0f);
        // An open two-segment polyline across the middle, drawn separately from the corners.
        this.iconPath.moveTo(8.0f, 15.0f);
        this.iconPath.lineTo(11.0f, 9.0f);
        this.iconPath.lineTo(16.0f, 13.0f);
    }
}

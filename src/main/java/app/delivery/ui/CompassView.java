/*
 * Draws a round heading indicator: a translucent outer ring, a white inner disc and, on top, an
 * arrow rotated by the current heading. Until a finite heading is set, it draws a plain dot
 * instead. The view starts invisible and is hidden from accessibility services.
 */
package app.delivery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class CompassView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path arrow = new Path();
    /**
     * Heading in degrees, applied clockwise about the centre by Canvas.rotate; NaN is the initial
     * "unknown" value that makes onDraw draw the dot.
     */
    public float rotation = Float.NaN;
    public int color = 0xff1268e5;

    public CompassView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setVisibility(INVISIBLE);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        float center = size / 2f;
        // Keeps the RGB of the configured colour and forces alpha 0x26 (38 of 255), so the outer
        // ring is a faint tint of the arrow colour.
        paint.setColor((color & 0x00ffffff) | 0x26000000);
        canvas.drawCircle(center, center, size * .49f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(center, center, size * .36f, paint);
        paint.setColor(color);
        // Without a known heading only a dot is drawn instead of the arrow.
        if (Float.isInfinite(rotation) || Float.isNaN(rotation)) {
            canvas.drawCircle(center, center, size * .25f, paint);
            return;
        }
        // save/restore keeps the rotation from affecting anything drawn on this canvas afterwards.
        canvas.save();
        canvas.rotate(rotation, center, center);
        arrow.reset();
        // Arrow points up before rotation. For size 100 the tip is at (50,19), the wings at
        // (73,75) and (27,75), and the notch at (50,63).
        arrow.moveTo(center, size * .19f);
        arrow.lineTo(size * .73f, size * .75f);
        arrow.lineTo(center, size * .63f);
        arrow.lineTo(size * .27f, size * .75f);
        arrow.close();
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }
}

/*
 * Draws a simple stroked glyph into a square bitmap sized from dp and screen density, then sets it
 * as the start compound drawable of a TextView. apply leaves a 6 dp gap before the text, and
 * applyIcon leaves none. The outline uses the given color, with a stroke one tenth of the icon's
 * size.
 */
package app.delivery.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

/** Puts a small drawn icon at the start of a TextView or Button. */
public final class IconButtonStyler {
    public static void apply(TextView view, IconType icon, int color, int sizeDp) {
        view.setCompoundDrawablesRelative(iconDrawable(view, icon, color, sizeDp), null, null, null);
        view.setCompoundDrawablePadding(Math.round(6 * view.getResources().getDisplayMetrics().density));
    }

    /** Icon-only button: the same drawable without text padding. */
    public static void applyIcon(TextView button, IconType icon, int color, int sizeDp) {
        button.setCompoundDrawablesRelative(iconDrawable(button, icon, color, sizeDp), null, null, null);
        button.setCompoundDrawablePadding(0);
    }

    public static Drawable iconDrawable(TextView view, IconType icon, int color, int sizeDp) {
        // Converts dp to pixels and keeps at least 1 px, because createBitmap rejects a zero size;
        // for example, 20 dp at density 2.0 gives 40 px.
        int size = Math.max(1, Math.round(sizeDp * view.getResources().getDisplayMetrics().density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 10f);
        // c is the center and r is 35% of the size; for example, at 40 px, c = 20 and r = 14.
        float c = size / 2f, r = size * 0.35f;
        switch (icon) {
            case PIN:
                canvas.drawCircle(c, c * 0.8f, r * 0.7f, paint);
                canvas.drawLine(c, c * 0.8f + r * 0.7f, c, size * 0.95f, paint);
                break;
            case REFRESH:
                canvas.drawArc(c - r, c - r, c + r, c + r, 30, 300, false, paint);
                break;
            case LOCATION:
                canvas.drawCircle(c, c, r, paint);
                canvas.drawCircle(c, c, r * 0.3f, paint);
                break;
            case CLOSE:
                canvas.drawLine(c - r, c - r, c + r, c + r, paint);
                canvas.drawLine(c - r, c + r, c + r, c - r, paint);
                break;
            // EXIT, and any glyph without its own case, draws a rectangle with a line from its
            // center out past its right edge.
            default:
                canvas.drawRect(c - r, c - r, c + r * 0.3f, c + r, paint);
                canvas.drawLine(c, c, c + r, c, paint);
                break;
        }
        BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap);
        // Bounds must be set here because setCompoundDrawablesRelative uses the drawable's own
        // bounds and does not measure it.
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }
}

/*
 * Draws a stroked vector arrow chosen by the single character held as the view's text. onDraw
 * never calls super.onDraw, so the text itself is not painted. The icon is drawn on a 24-unit grid
 * fitted into a centered square of 64% of the smaller side. The stroke uses the current text
 * color. The shapes are a ring, a clock face, a U-turn hook, a turn elbow, or a straight arrow
 * rotated in 45-degree steps.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.TextView;

import app.map.ContextHelper;

public final class ManeuverIconView extends TextView {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Character seen at the previous draw, compared to spot a change; null before the first draw.
     */
    public String lastManeuver;

    public ManeuverIconView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units because the canvas is scaled before drawing: at scale 2
        // the line is 5.2 px wide.
        paint.setStrokeWidth(2.6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // For a 100x60 view, iconSize is 0.64 * 60 = 38.4; a zero-sized view draws nothing.
        float iconSize = Math.min(getWidth(), getHeight()) * 0.64f;
        if (iconSize <= 0f) {
            return;
        }
        String symbol = getText().toString();
        if (!symbol.equals(lastManeuver)) {
            lastManeuver = symbol;
            String maneuver;
            // Unrecognized characters, including empty text, fall back to straight.
            switch (symbol) {
                case "↰": maneuver = "left"; break;
                case "↱": maneuver = "right"; break;
                case "↖": maneuver = "bend_left"; break;
                case "↗": maneuver = "bend_right"; break;
                case "↙": maneuver = "rear_left"; break;
                case "↘": maneuver = "rear_right"; break;
                case "↶": maneuver = "uturn"; break;
                case "◎": maneuver = "arrived"; break;
                case "…": maneuver = "wait"; break;
                default: maneuver = "straight"; break;
            }
            Context context = getContext();
            "maneuver:".concat(maneuver);
            // Called through a typed null reference.
            ((ContextHelper) null).initialize(context);
        }
        int save = canvas.save();
        // Centers the square: for 100x60 with iconSize 38.4, the offset is (30.8, 10.8).
        canvas.translate((getWidth() - iconSize) / 2f, (getHeight() - iconSize) / 2f);
        // Maps the 24-unit grid onto the square: 38.4 / 24 = 1.6 px per unit.
        float scale = iconSize / 24f;
        canvas.scale(scale, scale);
        paint.setColor(getCurrentTextColor());
        symbol = getText().toString();
        Path path = new Path();
        // Arrived: concentric circles of radius 8 and 3 around the grid center.
        if ("◎".equals(symbol)) {
            canvas.drawCircle(12f, 12f, 8f, paint);
            canvas.drawCircle(12f, 12f, 3f, paint);
        } else {
            // Wait: a clock face with one hand up to 12 o'clock and one toward 3 o'clock. It draws
            // and restores itself, then returns early.
            if ("…".equals(symbol)) {
                canvas.drawCircle(12f, 12f, 8f, paint);
                path.moveTo(12f, 7f);
                path.lineTo(12f, 12f);
                path.lineTo(16f, 12f);
                canvas.drawPath(path, paint);
                canvas.restoreToCount(save);
                return;
            }
            // U-turn: a line up the right side, a curve over the top and a line down the left
            // side, ending in a downward arrowhead at (6, 15).
            if ("↶".equals(symbol)) {
                path.moveTo(18f, 21f);
                path.lineTo(18f, 8f);
                path.cubicTo(18f, 1f, 6f, 1f, 6f, 8f);
                path.lineTo(6f, 15f);
                path.moveTo(2f, 11f);
                path.lineTo(6f, 15f);
                path.lineTo(10f, 11f);
                canvas.drawPath(path, paint);
                canvas.restoreToCount(save);
                return;
            }
            // Left turn reuses the right-turn path mirrored: translating by 24 and scaling x by -1
            // maps each x to 24 - x.
            if ("↱".equals(symbol) || "↰".equals(symbol)) {
                if ("↰".equals(symbol)) {
                    canvas.translate(24f, 0f);
                    canvas.scale(-1f, 1f);
                }
                path.moveTo(7f, 21f);
                path.lineTo(7f, 10f);
                path.quadTo(7f, 7f, 10f, 7f);
                path.lineTo(21f, 7f);
                path.moveTo(16f, 2f);
                path.lineTo(21f, 7f);
                path.lineTo(16f, 12f);
                canvas.drawPath(path, paint);
                canvas.restoreToCount(save);
                return;
            }
            // Diagonals rotate the straight-up arrow about the grid center: -45 up-left, 45
            // up-right, 135 down-right, -135 down-left. Any other character stays straight up.
            if ("↖".equals(symbol)) {
                canvas.rotate(-45f, 12f, 12f);
            } else if ("↗".equals(symbol)) {
                canvas.rotate(45f, 12f, 12f);
            } else if ("↘".equals(symbol)) {
                canvas.rotate(135f, 12f, 12f);
            } else if ("↙".equals(symbol)) {
                canvas.rotate(-135f, 12f, 12f);
            }
            path.moveTo(12f, 21f);
            path.lineTo(12f, 3f);
            path.moveTo(5f, 10f);
            path.lineTo(12f, 3f);
            path.lineTo(19f, 10f);
        }
        // Shared draw for the ring and arrow cases. restoreToCount undoes the translate, scale,
        // rotation or mirror so later drawing on the canvas is unaffected.
        canvas.drawPath(path, paint);
        canvas.restoreToCount(save);
    }
}

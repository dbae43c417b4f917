/*
 * Draws either a compass icon or an action bar container's background, chosen by the constructor
 * used: the no-arg constructor sets kind 0 with a Paint, and the ActionBarContainer constructor
 * sets kind 1. Every override switches on kind and casts target to match. Kind 0 draws in a 36×36
 * unit space that is scaled to the bounds. Kind 1 delegates drawing and outline to the container's
 * background drawables. styleAsCompassButton sizes a kind 0 instance to 36dp and installs it as a
 * button's only visible content.
 */
package cn.zalleno.mapsdk.internal;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import androidx.appcompat.widget.ActionBarContainer;

import app.map.ContextHelper;

/**
 * kind = 0 时绘制指南针图标；kind = 1 时绘制 {@link ActionBarContainer} 的背景。
 */
public final class CompassDrawable extends Drawable {

    /**
     * Holds a Paint when kind is 0 and an ActionBarContainer when kind is 1; the casts in each
     * method depend on this pairing staying consistent.
     */
    public final Object target;

    /**
     * Set only by the constructors and never changed afterwards; it selects the branch in every
     * override.
     */
    public final int kind;

    /**
     * The single Paint is reused by every draw call, which changes its style, color, stroke and
     * text settings in place each time.
     */
    public CompassDrawable() {
        this.kind = 0;
        this.target = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the compass keeps the alpha on its paint; kind 1 ignores alpha.
        switch (kind) {
            case 0:
                ((Paint) target).setAlpha(alpha);
                invalidateSelf();
                break;
            default:
                break;
        }
    }

    // 空实现，未被调用
    private final void setFilterHint(ColorFilter filter) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        // The filter stays on the shared paint because draw never clears it; kind 1 ignores the
        // call.
        switch (kind) {
            case 0:
                ((Paint) target).setColorFilter(filter);
                invalidateSelf();
                break;
            default:
                break;
        }
    }

    // 空实现，未被调用
    private final void setAlphaHint(int alpha) {
    }

    @Override
    public void getOutline(Outline outline) {
        // Kind 1 takes its outline from the split background in split mode and from the main
        // background otherwise; if the chosen drawable is null, the outline is left untouched. The
        // stacked background never contributes to the outline.
        switch (kind) {
            case 1:
                ActionBarContainer abc = (ActionBarContainer) target;
                Drawable vd;
                if (abc.mIsSplit) {
                    if (abc.mSplitBackground == null) {
                        return;
                    }
                    vd = abc.mSplitBackground;
                } else {
                    vd = abc.mBackground;
                    if (vd == null) {
                        return;
                    }
                }
                vd.getOutline(outline);
                break;
            default:
                // Kind 0 falls back to the default Drawable outline.
                super.getOutline(outline);
                break;
        }
    }

    @Override
    public int getOpacity() {
        // The compass reports TRANSLUCENT because the area outside its circle is never painted.
        switch (kind) {
            case 0:
                return PixelFormat.TRANSLUCENT;
            default:
                return PixelFormat.UNKNOWN;
        }
    }

    @Override
    public void draw(android.graphics.Canvas canvas) {
        switch (kind) {
            case 0:
                // 按 36×36 的坐标系绘制
                canvas.save();
                canvas.translate(getBounds().left, getBounds().top);
                // For example, bounds of 0,0,108,108 (36dp at density 3) give a scale of 3, so the
                // radius-16 circle is drawn 48 px wide from its center.
                canvas.scale(getBounds().width() / 36f, getBounds().height() / 36f);

                Paint paint = (Paint) this.target;

                // 背景圆
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFF8FAFC);
                // A radius of 16 about (18,18) leaves a margin of 2 units inside the 36-unit box.
                canvas.drawCircle(18f, 18f, 16f, paint);

                // 外圈描边
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.2f);
                paint.setColor(0xFFDCE3EC);
                canvas.drawCircle(18f, 18f, 14.5f, paint);

                // ── 西、东、南三个方向的刻度线 ──────
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(0xFFA6B3C5);
                // The ticks mark west (x 5 to 7), east (x 29 to 31) and south (y 29 to 31); north
                // gets the letter instead of a tick.
                canvas.drawLine(5f, 18f, 7f, 18f, paint);
                canvas.drawLine(29f, 18f, 31f, 18f, paint);
                canvas.drawLine(18f, 29f, 18f, 31f, paint);

                // ── 北方标记“N” ──────
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFE77065);
                paint.setTextSize(7f);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                paint.setTextAlign(Paint.Align.CENTER);
                // Align.CENTER centers the letter on x = 18, and y = 10 is its baseline.
                canvas.drawText("N", 18f, 10f, paint);

                // ── 指针：北半部分与南半部分 ──────
                Path tip = new Path();
                // The north half is filled in the same red as the letter because the color is not
                // changed before drawing it. Both halves share the wing points (13.5,20) and
                // (22.5,20), so they meet along that line.
                tip.moveTo(18f, 11.5f);
                tip.lineTo(13.5f, 20f);
                tip.lineTo(18f, 18.5f);
                tip.lineTo(22.5f, 20f);
                tip.close();
                canvas.drawPath(tip, paint);
                // The south half uses a darker slate color and points down to (18,27).
                paint.setColor(0xFF607998);
                Path tail = new Path();
                tail.moveTo(18f, 27f);
                tail.lineTo(13.5f, 20f);
                tail.lineTo(18f, 21.5f);
                tail.lineTo(22.5f, 20f);
                tail.close();
                canvas.drawPath(tail, paint);

                // 中心圆点
                paint.setColor(0xFFFFFFFF);
                // The white dot sits on the shared wing line at (18,20).
                canvas.drawCircle(18f, 20f, 1.6f, paint);

                // Undoes the translate and scale from the earlier save, so later drawing on the
                // same canvas is unaffected; the save and restore must stay paired.
                canvas.restore();
                break;
            default:
                // In split mode only the split background is drawn. Otherwise the main background
                // is drawn first and the stacked background is drawn over it when mIsStacked is
                // set.
                ActionBarContainer abc = (ActionBarContainer) target;
                if (abc.mIsSplit) {
                    if (abc.mSplitBackground != null) {
                        abc.mSplitBackground.draw(canvas);
                    }
                } else {
                    if (abc.mBackground != null) {
                        abc.mBackground.draw(canvas);
                    }
                    if (abc.mStackedBackground != null && abc.mIsStacked) {
                        abc.mStackedBackground.draw(canvas);
                    }
                }
                break;
        }
    }

    /** 把 {@link Button} 改成只显示 36dp 指南针图标，左右留 6dp 内边距。 */
    public static void styleAsCompassButton(Button button) {
        float d = button.getResources().getDisplayMetrics().density;
        // For example, at density 2 this gives a 72 px icon and 12 px padding; Math.round keeps
        // fractional densities on whole pixels.
        int px = Math.round(36f * d);

        Context context = button.getContext();
        ContextHelper.initialize(context);

        CompassDrawable vector = new CompassDrawable();
        // setCompoundDrawables uses the drawable's existing bounds, so they must be set before the
        // call.
        vector.setBounds(0, 0, px, px);

        int iconPadPx = Math.round(6f * d);
        // Clearing the text and the compound padding leaves the icon plus the 6dp side padding as
        // the button's only content.
        button.setText("");
        button.setPadding(iconPadPx, 0, iconPadPx, 0);
        button.setCompoundDrawablePadding(0);
        button.setCompoundDrawables(vector, null, null, null);
    }

    /**
     * Kind 1: target is the container whose background fields draw and getOutline read on each
     * call.
     */
    public CompassDrawable(ActionBarContainer container) {
        this.kind = 1;
        this.target = container;
    }
}

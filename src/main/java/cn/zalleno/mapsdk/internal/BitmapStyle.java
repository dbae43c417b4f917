package cn.zalleno.mapsdk.internal;

/**
 * Text style of map label bitmaps: text size in dp, halo width in dp, the minimum contrast ratio
 * of text to background, and the font family.
 */
public final class BitmapStyle {
    public static final BitmapStyle DEFAULT = new BitmapStyle(12f, 1.5f, 4.5, "sans-serif-medium");

    public final float size;
    public final float halo;
    public final double contrast;
    public final String font;

    public BitmapStyle(float size, float halo, double contrast, String font) {
        this.size = size;
        this.halo = halo;
        this.contrast = contrast;
        this.font = font;
    }
}

/*
 * Composes one ARGB color over another: blend splits both colors into channels, and mix weights
 * each color channel by the two alphas and the combined alpha.
 */
package app.color;

/**
 * Color compositing (as androidx ColorUtils.compositeColors).
 */
public final class ColorMixer {
    /** Draws foreground over background with source-over alpha blending. */
    public static int blend(int foreground, int background) {
        int foregroundAlpha = foreground >>> 24;
        int backgroundAlpha = background >>> 24;
        // The combined alpha is 255 minus the product of both transparencies, so two fully
        // transparent inputs give 0.
        int alpha = 0xff - (0xff - backgroundAlpha) * (0xff - foregroundAlpha) / 0xff;
        int red = mix(foreground >> 16 & 0xff, foregroundAlpha, background >> 16 & 0xff, backgroundAlpha, alpha);
        int green = mix(foreground >> 8 & 0xff, foregroundAlpha, background >> 8 & 0xff, backgroundAlpha, alpha);
        int blue = mix(foreground & 0xff, foregroundAlpha, background & 0xff, backgroundAlpha, alpha);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    static int mix(int foreground, int foregroundAlpha, int background, int backgroundAlpha, int alpha) {
        // Prevents division by zero when both inputs are fully transparent.
        if (alpha == 0) return 0;
        // Example: 0x80FF0000 over 0xFF0000FF gives alpha 255, red 128, green 0 and blue 127, so
        // the result is 0xFF80007F.
        return (0xff * foreground * foregroundAlpha + background * backgroundAlpha * (0xff - foregroundAlpha))
                / (alpha * 0xff);
    }
}

/*
 * An immutable holder of display strings for one distance entry, plus a static formatter that
 * turns a distance in meters into text through LanguageCodes.format.
 */
package app.navigation2;

import java.util.List;

import app.localization.LanguageCodes;

public final class DistanceLabel {
    public final String label;
    public final String subtitle;
    public final String code;
    public final String detail;
    public final String hint;
    public final boolean hasEntries;
    public final String footer;

    public DistanceLabel(String label, String subTitle, String code, String detail, String hint, List list, String footer) {
        this.label = label;
        this.subtitle = subTitle;
        this.code = code;
        this.detail = detail;
        this.hint = hint;
        // Only whether the list is empty is kept, not the list itself. A null list throws
        // NullPointerException here.
        this.hasEntries = !list.isEmpty();
        this.footer = footer;
    }

    public static String formatDistance(String code, double value) {

        String formatted;
        // Infinite, NaN, negative values and values of 1E6 or more all give a dash. For example,
        // 2500.0 is divided by 1000 into the one-decimal pattern as 2.5, and 640.4 is rounded to
        // 640 for the whole-number pattern.
        if (!Double.isInfinite(value) && !Double.isNaN(value) && !(value < 0.0) && !(value >= 1E6)) {
            if (value >= 1000.0) {
                formatted = LanguageCodes.format(code, "%.1f 公里", value / 1000.0);
            } else {
                formatted = LanguageCodes.format(code, "%s 米", Long.toString(Math.round(value)));
            }
        } else {
            formatted = "—";
        }

        return formatted;
    }
}

/*
 * Answers two UI questions: whether the configuration's uiMode has the night bit set, and which
 * glyph and hex color to draw for a place category. glyphFor and colorFor both go through
 * styleFor, a linear scan of PLACE_STYLES by category, and unmatched categories get the last row.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Night-mode test and the default glyph and color of each place category.
 */
public final class ThemeHelper {
    /** Category, glyph, color. The last row is the fallback. */
    static final String[][] PLACE_STYLES = {
            {"restaurant", "\u9910", "#f2711c"}, {"cafe", "\u5496", "#a5673f"},
            {"bakery", "\u7119", "#c98b3c"}, {"dessert", "\u751c", "#e56fa6"},
            {"bar", "\u9152", "#9b51e0"}, {"nightclub", "\u591c", "#7b3fc4"},
            {"night_market", "\u5e02", "#e8590c"}, {"shopping", "\u8d2d", "#e03997"},
            {"shop", "\u5e97", "#e03997"}, {"pharmacy", "\u836f", "#21ba45"},
            {"hospital", "\u533b", "#db2828"}, {"school", "\u5b66", "#2185d0"},
            {"library", "\u4e66", "#2185d0"}, {"bank", "\u94f6", "#b5a300"},
            {"hotel", "\u5bbf", "#6435c9"}, {"fuel", "\u6cb9", "#767676"},
            {"charging", "\u7535", "#00b5ad"}, {"parking", "P", "#3a7bd5"},
            {"carwash", "\u6d17", "#3a7bd5"}, {"repair", "\u4fee", "#767676"},
            {"transit", "\u7ad9", "#1e70bf"}, {"train", "\u94c1", "#1e70bf"},
            {"airport", "\u673a", "#1e70bf"}, {"parcel", "\u9012", "#f2711c"},
            {"government", "\u653f", "#a33a3a"}, {"police", "\u8b66", "#1b3f8b"},
            {"fire", "\u706b", "#db2828"}, {"temple", "\u5bfa", "#c9a227"},
            {"worship", "\u6559", "#9a7b4f"}, {"attraction", "\u666f", "#00a36c"},
            {"park", "\u56ed", "#3c9d4e"}, {"village", "\u6751", "#8d6e63"},
            {"residential", "\u5c45", "#8d6e63"}, {"company", "\u4f01", "#546e7a"},
            {"factory", "\u5382", "#546e7a"}, {"sport", "\u4f53", "#00a36c"},
            {"gym", "\u5065", "#00a36c"}, {"cinema", "\u5f71", "#9b51e0"},
            {"entertainment", "\u5a31", "#9b51e0"}, {"ktv", "K", "#9b51e0"},
            {"hair", "\u53d1", "#e56fa6"}, {"beauty", "\u7f8e", "#e56fa6"},
            {"wellness", "\u517b", "#00b5ad"}, {"laundry", "\u6d17", "#3a7bd5"},
            {"toilet", "\u5395", "#607d8b"}, {"place", "\u2022", "#62718a"}
    };

    public static boolean isNightMode(Context context) {
        // Masking isolates the night bits of uiMode before the comparison, so other bits such as
        // the device type do not affect the result.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static String glyphFor(String category) {
        return styleFor(category)[1];
    }

    public static String colorFor(String category) {
        return styleFor(category)[2];
    }

    /**
     * Rows are checked in array order, so the first matching row wins. The row array itself is
     * returned, not a copy.
     */
    static String[] styleFor(String category) {
        for (String[] row : PLACE_STYLES) {
            // The match is exact and case-sensitive: "Cafe" and null fall through, so
            // glyphFor(null) returns the fallback glyph.
            if (row[0].equals(category)) return row;
        }
        return PLACE_STYLES[PLACE_STYLES.length - 1];
    }
}

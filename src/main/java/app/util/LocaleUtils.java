package app.util;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleUtils {
    /** The first locale of a non-empty list. */
    public static Locale firstLocale(LocaleList locales) {
        return locales.get(0);
    }
}

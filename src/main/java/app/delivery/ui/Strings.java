/*
 * Static helpers for string building, service lookup by class key, a null check and a linear
 * latitude offset.
 */
package app.delivery.ui;

import androidx.fragment.app.Fragment;

import app.reflect.ClassKey;
import app.registry.RegisteredService;
import app.registry.ServiceRegistry;

import cn.zalleno.mapsdk.api.ZallenoLatLng;

public abstract class Strings {
    /**
     * Appends to the caller's builder, so any earlier contents of the builder appear in the result
     * and the builder keeps the appended text.
     */
    public static String appendBoth(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c).toString();
    }

    public static String concatIntPrefix(int num, String prefix) {
        // The prefix comes first in the output: concatIntPrefix(5, "km") gives "km5".
        return new StringBuilder(prefix).append(num).toString();
    }

    public static String concatIntBetween(int num, String prefix, String suffix) {
        return new StringBuilder(prefix).append(num).append(suffix).toString();
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static RegisteredService resolveService(ServiceRegistry registry, Class clazz) {
        return registry.resolve(new ClassKey(clazz));
    }

    public static void requireNull(Object obj) {
        // Any non-null argument throws ClassCastException, and null returns normally.
        if (obj != null) throw new ClassCastException();
    }

    public static double computeBearingOffset(ZallenoLatLng point, double center, double stretch, double bearingBase) {
        // Example: center 10, latitude 9, stretch 2 and bearingBase 5 give (10 − 9) × 2 + 5 = 7.
        return (center - point.getLatitude()) * stretch + bearingBase;
    }
}

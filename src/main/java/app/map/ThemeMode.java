/*
 * Theme setting with three values, declared in the order AUTO, DAY, NIGHT, so AUTO has ordinal 0.
 */
package app.map;

public enum ThemeMode {
    AUTO,
    DAY,
    NIGHT
}

// Stand-in for AppCompat's renamed AppCompatDelegate statics: the global default night mode
// (-100 = unspecified, as AppCompatDelegate.MODE_NIGHT_UNSPECIFIED).
package theme;

public final class NightModeConfig {
    public static int defaultMode = -100;
}

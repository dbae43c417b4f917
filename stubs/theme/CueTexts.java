// Stand-in for AppCompat's renamed AppCompatDelegateImpl: the per-host night mode
// (-100 = unspecified, as AppCompatDelegate.MODE_NIGHT_UNSPECIFIED).
package theme;

public class CueTexts {
    public int themeMode = -100;
}

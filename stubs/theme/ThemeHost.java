// Stand-in for AppCompat's renamed AppCompatActivity role (an activity that owns a theme delegate).
package theme;

public interface ThemeHost {
    Object getThemeDelegate();
}

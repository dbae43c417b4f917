// Stand-in for androidx.core.view.OnApplyWindowInsetsListener.
package app.view;

import android.view.View;

public interface ThemeChangeListener {
    ViewInsets applyWindowInsets(View view, ViewInsets windowInsets);
}

// Stand-in for androidx.core.view.WindowInsetsCompat over platform WindowInsets (impl.getInsets by type mask).
package app.view;

import android.graphics.Insets;
import android.view.WindowInsets;

import app.graphics.SystemInsets;

public final class ViewInsets {
    public final WindowInsets insets;
    public final Impl impl;

    public ViewInsets(WindowInsets insets) {
        this.insets = insets;
        this.impl = new Impl(insets);
    }

    public static final class Impl {
        public final WindowInsets insets;

        public Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /**
         * Calls the API 30 platform method only, while WindowInsetsCompat also serves older
         * levels.
         */
        public SystemInsets getInsets(int typeMask) {
            Insets value = insets.getInsets(typeMask);
            return new SystemInsets(value.left, value.top, value.right, value.bottom);
        }
    }
}

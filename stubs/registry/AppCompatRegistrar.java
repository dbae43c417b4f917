// Stand-in for AppCompatActivity's SavedStateProvider registered as "androidx:appcompat".
package registry;

import android.os.Bundle;

import activity.BaseActivity;

public final class AppCompatRegistrar {
    public final BaseActivity activity;

    public AppCompatRegistrar(BaseActivity activity) {
        this.activity = activity;
    }

    public Bundle saveState() {
        return new Bundle();
    }
}

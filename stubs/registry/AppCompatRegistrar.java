// Stand-in for AppCompatActivity's SavedStateProvider registered as "androidx:appcompat".
package registry;

import activity.BaseActivity;

public final class AppCompatRegistrar {
    public final BaseActivity activity;

    public AppCompatRegistrar(BaseActivity activity) {
        this.activity = activity;
    }
}

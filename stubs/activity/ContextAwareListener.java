// Stand-in for AppCompatActivity's OnContextAvailableListener that creates its delegate.
package activity;

import android.content.Context;

public final class ContextAwareListener {
    public final BaseActivity activity;

    public ContextAwareListener(BaseActivity activity) {
        this.activity = activity;
    }

    public void onContextAvailable(Context context) {
        activity.getDelegate().onCreate();
    }
}

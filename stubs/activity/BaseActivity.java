// Stand-in for androidx.appcompat.app.AppCompatActivity (with ComponentActivity's saved-state registry
// and context-available listeners): a plain Activity that owns a DelegateImpl.
package activity;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import registry.AppCompatRegistrar;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BaseActivity extends Activity {
    public final SavedStateController savedStateController = new SavedStateController();
    public final ArrayList<ContextAwareListener> contextListeners = new ArrayList<>();
    public DelegateImpl delegate;
    public Resources nightResources;

    public final void addContextListener(ContextAwareListener listener) {
        contextListeners.add(listener);
    }

    public DelegateProvider getDelegate() {
        if (delegate == null) delegate = new DelegateImpl(this);
        return delegate;
    }

    @Override
    public Resources getResources() {
        return nightResources != null ? nightResources : super.getResources();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        for (ContextAwareListener listener : contextListeners) listener.onContextAvailable(this);
        super.onCreate(savedInstanceState);
    }

    // Stand-in for androidx.savedstate.SavedStateRegistryController and its registry.
    public static final class SavedStateController {
        public final Registry registry = new Registry();
    }

    public static final class Registry {
        public final LinkedHashMap<String, AppCompatRegistrar> providers = new LinkedHashMap<>();

        public void registerProvider(String key, AppCompatRegistrar provider) {
            // A repeated key replaces the earlier provider here, unlike androidx's
            // SavedStateRegistry, which throws IllegalArgumentException.
            providers.put(key, provider);
        }
    }
}

/*
 * Keeps its owner for toString and, on construction, obtains an ExtrasViewModel from the given
 * store through a provider built with ExtrasViewModel.defaultFactory.
 */
package app.viewmodel.loader;

import androidx.lifecycle.V_2;
import androidx.lifecycle.u_2;

import cn.zalleno.mapsdk.internal.MarkerOptions2;

public final class LoaderManagerImpl extends LoaderManager {
    public final u_2 a;

    public LoaderManagerImpl(u_2 owner, V_2 store) {
        this.a = owner;
        MarkerOptions2 provider = new MarkerOptions2(store, ExtrasViewModel.defaultFactory);
        String canonicalName = ExtrasViewModel.class.getCanonicalName();
        // getCanonicalName is null for local and anonymous classes, so no key can be built; this
        // throws before any lookup.
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // The key is the default-key prefix plus the canonical name, so it is the same on every
        // construction.
        ExtrasViewModel extrasViewModel = (ExtrasViewModel) provider.get(ExtrasViewModel.class, "androidx.lifecycle.ViewModelProvider.DefaultKey:".concat(canonicalName));
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("LoaderManager{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        u_2 lifecycleOwner = this.a;
        String hexString = "null";
        if (lifecycleOwner != null) {
            String simpleName = lifecycleOwner.getClass().getSimpleName();
            // An empty simple name, as for anonymous classes, falls back to the full name after
            // its last '.' (46); for example, pkg.Outer$1 gives Outer$1.
            if (simpleName.length() <= 0) {
                simpleName = lifecycleOwner.getClass().getName();
                int lastIndexOf = simpleName.lastIndexOf(46);
                if (lastIndexOf > 0) {
                    simpleName = simpleName.substring(lastIndexOf + 1);
                }
            }
            sb.append(simpleName);
            sb.append('{');
            hexString = Integer.toHexString(System.identityHashCode(lifecycleOwner));
        }
        // With a null owner the text ends in null}}, for example LoaderManager{1b6d3586 in null}}.
        sb.append(hexString);
        sb.append("}}");
        return sb.toString();
    }
}

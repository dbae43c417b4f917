// Stand-in for androidx.loader.app.LoaderManager.
package app.viewmodel.loader;

public abstract class LoaderManager {
}

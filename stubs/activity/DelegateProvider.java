// Stand-in for androidx.appcompat.app.AppCompatDelegate.
package activity;

public abstract class DelegateProvider {
    public abstract void onCreate();
}

// Stand-in for androidx.appcompat.app.AppCompatDelegateImpl: the local night mode (1 day, 2 night,
// -1 follow system, -100 unspecified) applied to the activity's resources configuration.
package activity;

import android.content.res.Configuration;

import theme.NightModeConfig;

public final class DelegateImpl extends DelegateProvider {
    public final BaseActivity activity;
    public int localNightMode = -100;
    public boolean created;

    public DelegateImpl(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate() {
        applyNightMode(false, true);
        created = true;
    }

    /**
     * Both arguments are ignored, and modes other than 1 or 2 keep the activity's own resources,
     * unlike AppCompat, which also handles auto-battery mode and activity recreation.
     */
    public void applyNightMode(boolean allowRecreation, boolean isLocal) {
        int mode = localNightMode != -100 ? localNightMode : NightModeConfig.defaultMode;
        activity.nightResources = null;
        Configuration base = activity.getResources().getConfiguration();
        int night;
        if (mode == 2) night = Configuration.UI_MODE_NIGHT_YES;
        else if (mode == 1) night = Configuration.UI_MODE_NIGHT_NO;
        else return;
        if ((base.uiMode & Configuration.UI_MODE_NIGHT_MASK) == night) return;
        Configuration config = new Configuration(base);
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
        activity.nightResources = activity.createConfigurationContext(config).getResources();
    }
}

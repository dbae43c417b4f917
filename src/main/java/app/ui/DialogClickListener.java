/*
 * Handles a dialog button press by running one of three operations chosen by the action given at
 * construction: 0 finishes tracking through the main activity's app, 1 creates an order from the
 * saved pickup and destination drafts, and any other value resets the navigation screen and starts
 * locating again.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.runnerdemo.MainActivity;
import cn.zalleno.runnerdemo.RunnerApp;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;

    public DialogClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The pressed button is ignored. Each branch casts the activity, so pairing an action with
        // the wrong activity type throws ClassCastException.
        switch (this.action) {
            case 0:
                ((MainActivity) activity).app.finishTracking(true);
                return;
            case 1:
                MainActivity main = (MainActivity) activity;
                RunnerApp app = main.app;
                app.createOrder(app.loadDraft("pickup"), main.app.loadDraft("destination"));
                return;
            default:
                DeliveryNavigationActivity nav = (DeliveryNavigationActivity) activity;
                nav.navigationService.showStatus("导航已结束");
                nav.permissionDenied = false;
                nav.startLocating();
                return;
        }
    }
}

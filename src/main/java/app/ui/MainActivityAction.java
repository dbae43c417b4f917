/*
 * Runs one main-screen operation selected by an int action. The operations are: refreshing the UI;
 * ending tracking directly or after confirmation; copying, sharing or opening the live link;
 * starting tracking; pointing the location card at the order destination; launching delivery
 * navigation; opening the place picker for pickup or destination; and creating an order. Actions
 * 10 and 14 and the default only hand a new instance with action 5, 4 or 7 to requestLocationThen.
 * Most branches read and write shared state on activity.app, such as session, phase, tracking and
 * statusMessage.
 */
package app.ui;

import app.delivery.ui.DeliveryOrderInfo;
import app.delivery.ui.LocationCardView;
import app.delivery.ui.LocationClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import cn.zalleno.mapsdk.delivery.DeliveryNaviParams;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.delivery.DeliveryVehicleType;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.runnerdemo.MainActivity;
import cn.zalleno.runnerdemo.PlacePickerActivity;
import cn.zalleno.runnerdemo.RunnerApp;

import theme.CueTexts;
import theme.NightModeConfig;
import theme.ThemeHost;

import app.util.ThemeHelper;

import java.util.Objects;

import org.json.JSONObject;

public final class MainActivityAction implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Key shared by cases 5 and 7 for the order's destination point.
        String destinationKey = "destination";
        // Set only by the context walk in case 7.
        Activity hostActivity = null;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.refreshUi();
                return;
            case 1:
                activity.app.finishTracking(false);
                return;
            case 2:
                // Confirming runs DialogClickListener action 0, which calls finishTracking(true);
                // case 1 calls finishTracking(false) with no dialog.
                new AlertDialog.Builder(activity)
                        .setTitle("结束本次配送？")
                        .setMessage("停止本测试单定位和上传，网页保留最后位置。这是手动测试结束，不代表后台送达校验。")
                        .setPositiveButton("结束", new DialogClickListener(activity, 0))
                        .setNegativeButton("取消", null)
                        .show();
                return;
            case 3:
                String link = activity.app.buildLiveUrl();
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("订单查看链接", link));
                Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show();
                return;
            case 4:
                activity.app.startTracking(activity);
                return;
            case 5:
                RunnerApp app = activity.app;
                JSONObject order = app.session;
                // Without a session, the status message asks for an order and the UI is refreshed;
                // the card is left untouched.
                if (order == null) {
                    app.statusMessage = "请先创建订单。";
                    activity.refreshUi();
                    return;
                }
                JSONObject destJson = order.optJSONObject(destinationKey);
                LocationCardView card = activity.mapView;
                LocationClient client = activity.app.locationTracker;
                // optDouble yields NaN when a coordinate key is missing.
                DeliveryPoint point = DeliveryPoint.wgs84(
                        destJson.optDouble("latitude"), destJson.optDouble("longitude"));
                // The pending request is cancelled, and the last location, distance and error are
                // cleared before startLocating, so updateViews shows no values from the previous
                // target.
                card.cancelRequest();
                // Throws before the client is stored if the app has no locationTracker.
                Objects.requireNonNull(client);
                card.locationClient = client;
                card.destination = point;
                card.lastLocation = null;
                card.distanceMeters = null;
                card.errorMessage = null;
                card.updateViews();
                activity.mapView.startLocating();
                return;
            case 6:
                activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "查看本次配送的骑手位置\n" + activity.app.buildLiveUrl()), "分享订单"));
                return;
            case 7:
                RunnerApp app2 = activity.app;
                JSONObject order2 = app2.session;
                // With no session, or with a completed order, the action does nothing.
                if (order2 == null || app2.completed) {
                    return;
                }
                // Phase pickup navigates to the merchant point and any other phase to the
                // destination; for example, phase pickup with no merchant entry shows the
                // old-order message.
                JSONObject pointJson = order2.optJSONObject("pickup".equals(app2.phase) ? "merchant" : destinationKey);
                if (pointJson == null) {
                    activity.app.statusMessage = "旧订单没有取货点，请重新创建。";
                    activity.refreshUi();
                    return;
                }
                RunnerApp app3 = activity.app;
                if (!app3.tracking) {
                    app3.startTracking(activity);
                }
                // Checked again because startTracking may leave tracking off; navigation is
                // launched only while tracking is true.
                if (!activity.app.tracking) return;
                DeliveryOrderInfo builder = DeliveryNaviParams.builder();
                // For example, orderId A1 in phase pickup gives A1-pickup.
                builder.receiverAddress = activity.app.session.optString("orderId") + "-" + activity.app.phase;
                builder.createdTime = 1L;
                builder.point = DeliveryPoint.wgs84(
                        pointJson.optDouble("latitude"), pointJson.optDouble("longitude"));
                RunnerApp nameApp = activity.app;
                builder.remark = nameApp.session.optString("pickup".equals(nameApp.phase) ? "merchantName" : "destinationName");
                DeliveryVehicleType vehicle = builder.vehicleType = DeliveryVehicleType.CAR;
                builder.receiverName = builder.orderId = activity.app.sdkLanguage;
                builder.urgent = false;
                DeliveryNaviParams params = new DeliveryNaviParams(builder, 0);
                MarkerOptions2.ensureInitialized();
                // The vehicle set above is CAR. If the built params carry any other type, an
                // IllegalArgumentException is thrown out of run.
                if (params.vehicleType != vehicle) {
                    throw new IllegalArgumentException(
                            "UNSUPPORTED_VEHICLE: 当前数据服务尚未开放该车型导航：" + params.vehicleType);
                }
                // With CLEAR_TOP, an existing navigation activity in the task is reused and the
                // activities above it are closed.
                Intent intent = new Intent(activity, DeliveryNavigationActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("cn.zalleno.delivery.PARAMS", params);
                boolean sysNight = ThemeHelper.isNightMode(activity);
                Context baseContext;
                int hostMode;
                // MainActivity is itself an Activity, so the walk stops on its first pass with
                // hostActivity set to it. The self check stops a wrapper whose base is itself.
                for (Context ctx = activity; ctx instanceof ContextWrapper; ctx = baseContext) {
                    if (ctx instanceof Activity) {
                        hostActivity = (Activity) ctx;
                        break;
                    }
                    baseContext = ((ContextWrapper) ctx).getBaseContext();
                    if (baseContext == ctx) break;
                }
                // Check whether the host theme resolves as night under a night configuration
                boolean themedNight;
                try {
                    int themeRes;
                    if (hostActivity == null) {
                        // Falls back to the application theme only when no host activity was
                        // found.
                        themeRes = activity.getApplicationInfo().theme;
                    } else {
                        themeRes = activity.getPackageManager()
                                .getActivityInfo(hostActivity.getComponentName(), 0)
                                .getThemeResource();
                    }
                    if (themeRes != 0) {
                        Configuration config = new Configuration(activity.getResources().getConfiguration());
                        // Bits 0x30 hold Configuration's night-mode field; they are cleared and
                        // then set to 0x20, the night value.
                        config.uiMode = (config.uiMode & ~0x30) | 0x20;
                        themedNight = ThemeHelper.isNightMode(
                                new ContextThemeWrapper(activity.createConfigurationContext(config), themeRes));
                    } else {
                        // A zero theme, or a failed manifest lookup, uses the system night result
                        // instead.
                        themedNight = sysNight;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                    themedNight = sysNight;
                }
                if (themedNight) {
                    int savedMode;
                    // The saved mode comes from the host's theme delegate when the host implements
                    // ThemeHost; otherwise it is -100.
                    if (hostActivity instanceof ThemeHost) {
                        savedMode = ((CueTexts) ((ThemeHost) hostActivity).getThemeDelegate()).themeMode;
                    } else {
                        savedMode = -100;
                    }
                    int unsetFlag = savedMode == -100 ? 1 : 0;
                    // With a saved mode of -100 and a NightModeConfig default of 1 or 2,
                    // navigation starts at once with -100.
                    if (savedMode == -100) {
                        savedMode = NightModeConfig.defaultMode;
                        if (savedMode == 1 || savedMode == 2) {
                            hostMode = -100;
                            activity.startActivity(intent.putExtra("cn.zalleno.delivery.HOST_MODE", hostMode));
                            return;
                        }
                    }
                    // Trace: a saved mode of 2 gives 2. Otherwise, if sysNight disagrees with the
                    // night bits of the current configuration, sysNight true gives 2 and false
                    // gives 1. Otherwise the result is -1, or -100 when the mode was -100 and the
                    // default is -100 or -1.
                    if (savedMode == 1 || savedMode == 2) {
                        hostMode = savedMode;
                    } else if (sysNight != ((activity.getResources().getConfiguration().uiMode & 0x30) == 32)) {
                        hostMode = sysNight ? 2 : 1;
                    } else {
                        hostMode = -1;
                        if (unsetFlag != 0 && (savedMode == -100 || savedMode == -1)) {
                            hostMode = -100;
                        }
                    }
                } else {
                    // A theme that does not resolve as night always sends 1.
                    hostMode = 1;
                }
                activity.startActivity(intent.putExtra("cn.zalleno.delivery.HOST_MODE", hostMode));
                return;
            case 8:
                if (!activity.isDestroyed()) {
                    // Skipped once the activity is destroyed, so no view is touched after
                    // teardown.
                    activity.uploadInfoView.setText("二维码生成失败，可复制查看链接。");
                }
                return;
            case 9:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.app.buildLiveUrl())));
                return;
            case 10:
                // Action 5 runs only through requestLocationThen.
                activity.requestLocationThen(new MainActivityAction(activity, 5));
                return;
            case 11:
                activity.startActivity(new Intent(activity, PlacePickerActivity.class).putExtra("type", "pickup"));
                return;
            case 12:
                activity.startActivity(new Intent(activity, PlacePickerActivity.class)
                        .putExtra("type", "destination"));
                return;
            case 13:
                RunnerApp app4 = activity.app;
                // An existing session needs confirmation through DialogClickListener action 1;
                // otherwise the order is created at once from the pickup and destination drafts.
                if (app4.session != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle("创建新订单")
                            .setMessage("按当前选择的两点创建新单，生成新的二维码；旧单的位置不再上传。")
                            .setPositiveButton("创建", new DialogClickListener(activity, 1))
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    app4.createOrder(app4.loadDraft("pickup"), activity.app.loadDraft("destination"));
                }
                return;
            case 14:
                activity.requestLocationThen(new MainActivityAction(activity, 4));
                return;
            default:
                activity.requestLocationThen(new MainActivityAction(activity, 7));
                return;
        }
    }
}

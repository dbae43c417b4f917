/*
 * Each test builds a fresh MainActivity on the Robolectric application, presses its buttons by
 * their label text and checks app fields, preferences, started intents and views. order grants
 * fine location, clicks 创建订单 and waits for a session; startTracking then clicks 开始. fix advances
 * the clock 2.1 s and feeds one platform fix through the listener, and await polls the main
 * looper. find, fix, await and openPicker are static and public, so the other test classes in this
 * package reuse them. openPicker repeats the per-test reset that setUp does, because those classes
 * have no setUp of their own.
 */
package cn.zalleno.runnerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import app.delivery.ui.LocationClient;

import cn.zalleno.mapsdk.delivery.DeliveryLocationService;
import cn.zalleno.mapsdk.delivery.DeliveryNaviParams;
import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppSigning;
import testsupport.Fixes;
import testsupport.StubServer;

/** The runner app's jobs, run from MainActivity's buttons against the stub tracking API. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private RunnerApp app;
    private MainActivity activity;

    @BeforeClass public static void server() { StubServer.start(); }

    @Before public void setUp() {
        app = (RunnerApp) RuntimeEnvironment.getApplication();
        // The location provider is one per process; each test's application gets its own.
        MarkerOptions2.provider = null;
        // The stop-callback list is static, so entries left by an earlier test would otherwise
        // still be there.
        DeliveryLocationService.activeStopCallbacks.clear();
        // The tracker is replaced before the activity is built, so the activity sees this
        // application's client.
        app.locationTracker = new LocationClient(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void refusesOrderWithoutBothPointsAndStartWithoutOrder() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clicked before any order exists, so the refusal for a missing order is what is checked.
        click("开始");
        assertEquals("请先创建新的实测单。", activity.statusView.getText().toString());
        // apply() updates the in-memory preferences at once. With only one draft point left, the
        // order is refused.
        app.prefs.edit().remove("draft-destination").apply();
        click("创建订单");
        assertEquals("请先在地图上确认两个地点。", activity.statusView.getText().toString());
    }

    @Test public void orderShowsItsIdAndQrCode() {
        order();
        assertTrue(activity.orderView.getText().toString().contains(app.session.optString("orderId")));
        // The QR image is set after the order view, so the test polls for it.
        await(() -> activity.qrView.getDrawable() != null);
    }

    @Test public void trackingUploadsEachFix() {
        startTracking();
        fix(21.67630, 100.02230);
        // Two seconds of main-looper time let the upload scheduled by the fix run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        await(() -> app.lastUpdateTime > 0);
        // The first upload time is captured so the second fix must produce a strictly later
        // upload.
        long first = app.lastUpdateTime;
        fix(21.67640, 100.02240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        await(() -> app.lastUpdateTime > first);
    }

    @Test public void notificationStopActionEndsTracking() {
        startTracking();
        // This consumes the service intent that 开始 started. The service is then created from it
        // and given startId 1.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<DeliveryLocationService> service =
                Robolectric.buildService(DeliveryLocationService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The stop intent is the one saved in the notification's first action; it is sent to the
        // same service with startId 2.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(app.tracking);
        assertEquals("配送位置上报已停止", app.statusMessage);
    }

    @Test public void pickedUpTurnsNavigationToTheDestination() {
        order();
        click("已取货");
        assertEquals("delivery", app.phase);
        click("导航");
        // The task id is the order id with a -delivery suffix after 已取货, and -pickup before it.
        assertNavigationTo(app.session.optJSONObject("destination").optDouble("latitude"), app.session.optString("orderId") + "-delivery");
    }

    @Test public void navigationStartsToThePickup() {
        order();
        click("导航");
        assertNavigationTo(app.session.optJSONObject("merchant").optDouble("latitude"), app.session.optString("orderId") + "-pickup");
    }

    @Test public void distanceCardShowsStraightDistanceToTheEntrance() {
        order();
        click("到入口距离");
        fix(21.67700, 100.02350);
        // The distance card's value is set only when the fix has been processed, so the test polls
        // until it is present.
        await(() -> activity.mapView.distanceMeters != null);
        assertEquals("距收货入口 76 米 · 直线", activity.mapView.titleView.getText().toString());
        assertEquals("实际定位到送货点的直线距离；不会自动结束订单。", app.statusMessage);
    }

    @Test public void copiedLiveLinkCarriesTheReadCode() {
        order();
        click("复制链接");
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(app.buildLiveUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copied link must equal buildLiveUrl and end with the session's readCode.
        assertTrue(app.buildLiveUrl().endsWith(app.session.optString("readCode")));
    }

    @Test public void finishAfterConfirmCompletesTheOrder() {
        order();
        click("结束");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.completed);
        assertEquals("completed", app.pendingPayload.optString("status"));
    }

    @Test public void languageChoiceIsSavedAndReachesTheCard() {
        Spinner languages = (Spinner) ((ViewGroup) activity.titleView.getParent()).getChildAt(1);
        languages.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The choice has to reach three places: the app field, the stored preference and the map
        // view.
        assertEquals("en-US", app.sdkLanguage);
        assertEquals("en-US", app.prefs.getString("sdkLanguage", null));
        assertEquals("en-US", activity.mapView.getLanguage());
    }

    private void order() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click("创建订单");
        await(() -> app.session != null);
    }

    private void startTracking() {
        order();
        click("开始");
        assertTrue(app.tracking);
    }

    private void assertNavigationTo(double latitude, String taskId) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeliveryNavigationActivity.class.getName(), started.getComponent().getClassName());
        // The navigation parameters travel as a Serializable extra under this key; only the
        // destination latitude, within 1e-9, and the task id are checked.
        DeliveryNaviParams params = (DeliveryNaviParams) started.getSerializableExtra("cn.zalleno.delivery.PARAMS");
        assertNotNull(params);
        assertEquals(latitude, params.destination.latitude, 1e-9);
        assertEquals(taskId, params.taskId);
    }

    /** A fix from the location manager, 2.1 s after the last, run through the platform listener. */
    public static void fix(double latitude, double longitude) {
        // The clock moves first, so the new fix comes 2.1 s of looper time after earlier work. The
        // listener is drained before and after sending, so both pending and new deliveries reach
        // the tracker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Fixes.listenerIdle();
        Fixes.send(Fixes.at(latitude, longitude, System.currentTimeMillis()));
        Fixes.listenerIdle();
        // Runs whatever the fix delivery posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(String text) {
        // The search covers the whole decor view, and the first button in depth-first order with a
        // matching label wins. The label is used as the failure message.
        Button button = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
        // Runs the work the click posted before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the place picker with MainActivity's button, as the app does, and waits for its map. */
    public static PlacePickerActivity openPicker(String button) {
        RunnerApp app = (RunnerApp) RuntimeEnvironment.getApplication();
        StubServer.start();
        // The app is given a single signing certificate before any activity is built.
        AppSigning.register(app);
        MarkerOptions2.provider = null;
        app.locationTracker = new LocationClient(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PlacePickerActivity picker = Robolectric.buildActivity(PlacePickerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the picker's map has produced its marker factory; await fails with the app's
        // status message after 10 s.
        await(() -> picker.markerFactory != null);
        return picker;
    }

    public static Button find(View view, String text) {
        // contentEquals compares the characters of any CharSequence label, including styled text.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        // Null when no button in the subtree has the label.
        return null;
    }

    /** Runs the main looper until the condition holds; background work gets up to 10 s. */
    public static void await(BooleanSupplier condition) {
        // Up to 200 rounds of idle plus 50 ms sleep: about 10 s of real time for background work
        // to finish.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // The condition is checked once more, with the app's status message as the failure text,
        // so a timeout shows what the app last reported.
        assertTrue(((RunnerApp) RuntimeEnvironment.getApplication()).statusMessage, condition.getAsBoolean());
    }
}

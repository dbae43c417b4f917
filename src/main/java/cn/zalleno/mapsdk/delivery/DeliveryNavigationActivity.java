/*
 * Runs a delivery navigation screen: onCreate validates the task parameters from the launching
 * Intent and either shows an error page or builds the map, car marker and panel, starts the
 * navigation engine and binds DeliveryNavigationService. On resume, startLocating passes a chain
 * of gates before it asks for a route from a fresh, accurate fix, and startNavigation hands that
 * route and fix to the service. refreshNavigationUi copies the service's progress snapshot into
 * the panel, feeds matching samples into the RouteTracker animation and submits each new route to
 * a one-thread executor. Results and errors return to the host through setResult and an optional
 * ResultReceiver.
 */
package cn.zalleno.mapsdk.delivery;

import activity.BaseActivity;
import activity.ContextAwareListener;
import activity.DelegateImpl;
import activity.DelegateProvider;

import app.map2.CopyrightView;

import app.map.model.CameraState;
import app.map.model.GeoPoint;

import compat.CompletionListener;
import compat.SystemBarsHelper;
import app.content.ViewInputCompat;
import compat.WindowInsetsHelper;

import app.navigation2.NavigationClient;

import app.localization.LanguageCodes;

import app.location.LocationError;
import app.location.LocationFix;
import app.location.LocationTracker;

import app.map.CameraMove;
import app.map.ClickDispatcher;
import app.map.CameraTarget;
import app.map.MapContainerView;
import app.map.MapController;
import app.map.PolylineWrapper;

import app.mapdata.DetailCorridor;

import app.navigation.NavigationController;
import app.navigation.ProgressSnapshot;

import registry.AppCompatRegistrar;

import app.routing.RouteEngine;

import app.maps.support.ClientIdentity;
import app.maps.support.CoordinateSystem;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;

import app.util.task.TaskDispatcher;

import app.util.ThemeHelper;

import app.delivery.ui.ActionButton;
import app.delivery.ui.ActivityFlagSupplier;
import app.delivery.ui.ActivityHolder;
import ui.ButtonClickListener;
import app.delivery.ui.CompassView;
import app.delivery.ui.IconButtonStyler;
import app.delivery.ui.IconType;
import app.delivery.ui.MapReadyHandler;
import app.delivery.ui.NamedThreadFactory;
import app.delivery.ui.NavServiceConnection;
import app.delivery.ui.NavigationEventConsumer;
import app.delivery.ui.NavigationEventListener;
import app.delivery.ui.NavigationPanel;
import app.delivery.ui.NavigationThemeListener;
import app.delivery.ui.NavigationTouchLayout;
import ui.RouteCallable;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoNavigationProgress;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.internal.CameraSmoother;
import cn.zalleno.mapsdk.internal.HeadingStabilizer;
import cn.zalleno.mapsdk.internal.LocationFilter;
import cn.zalleno.mapsdk.internal.LocationStabilizer;
import cn.zalleno.mapsdk.internal.MarkerIcon;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.mapsdk.internal.MetadataParser;
import cn.zalleno.mapsdk.internal.MotionFlags;
import cn.zalleno.mapsdk.internal.CompassDrawable;
import cn.zalleno.mapsdk.internal.RouteTracker;
import cn.zalleno.mapsdk.internal.RouteUtils;
import cn.zalleno.mapsdk.navi.services.NavigationForegroundService;

import java.util.Date;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.Projection;

/**
 * Every helper listener built in the constructor and onCreate receives a reference to this
 * activity, and the fields are public, so the fields below are the state the activity shares with
 * those callbacks.
 */
public final class DeliveryNavigationActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;

    /**
     * Built in onCreate from the manifest service URL, the dataset id, a cached client identity
     * and the task language. It is handed to the map container and the engine, and closed near the
     * end of onDestroy.
     */
    public HttpClient serviceClient;
    /**
     * Created only on the normal onCreate path and stays null on the error-page path, which is why
     * startLocating, onPause and onDestroy check it before use.
     */
    public NavigationClient navigationEngine;
    // 当前页面可复用的导航服务实例。
    public DeliveryNavigationService navigationService;
    // 错误回传接收器，页面销毁后清空。
    public ResultReceiver errorReceiver;
    /**
     * Holds the last status passed to reportLocationError. It starts at 0, so a first report with
     * reason 0 is dropped as a repeat.
     */
    public int locationStatus;
    /**
     * Overlay panel that holds every status, maneuver and button view. It is null on the
     * error-page path, and showStatusMessage checks for that.
     */
    public NavigationPanel mainView;
    public RouteEngine routeEngine;
    public PolylineWrapper secondaryPolyline;
    /**
     * The panel's subtitle view. refreshNavigationUi returns early while it is null, which covers
     * the error-page path.
     */
    public TextView titleView;
    /**
     * The panel's retry button, wired to click id 1. startLocating relabels it when another task
     * is navigating, and refreshNavigationUi hides it once the task has arrived.
     */
    public ActionButton actionButton;
    /**
     * While false, startLocating stops after showing the loading message and, if needed, retrying
     * engine initialisation.
     */
    public boolean dataLoaded;
    /**
     * Set true just before initialize is called and back to false if it throws, so a later
     * startLocating pass tries initialisation again.
     */
    public boolean engineStarted;
    /**
     * Holds the return value of bindService. onDestroy calls unbindService only when it is true.
     */
    public boolean serviceBound;
    /**
     * True between onResume and onPause. startLocating, startNavigation and refreshNavigationUi do
     * nothing while it is false.
     */
    public boolean resumed;
    // 当前生命周期内是否已为导航规划过路线。
    public boolean routeRequested;
    // 页面已经销毁，防止异步结果再操作已释放的资源。
    public boolean destroyed;
    /**
     * Set true when the permission dialog is first shown and when a route request begins.
     * onRequestPermissionsResult recomputes it from the grant state, and startNavigation clears it
     * when its fix is too old. Route planning in startLocating runs only while it is false.
     */
    public boolean permissionDenied;
    // 已提交到后台处理的路线。
    public ZallenoRoute lastRoute;
    // 等待启动的导航路线。
    public ZallenoRoute pendingRoute;
    // 当前路线绘制到地图上的折线。
    public PolylineWrapper routePolyline;
    /**
     * A 36 dp overlay view that updateCarMarker moves over the projected position of lastLocation
     * and rotates to the heading.
     */
    public CompassView carMarker;
    /**
     * Map position used for the car marker. updateCarMarker does nothing while it is null.
     */
    public GeoPoint lastLocation;
    /**
     * Incremented before each route submission and passed to RouteCallable, so every submission
     * carries a distinct, increasing number.
     */
    public long routeRequestId;
    /**
     * Timestamp of the last progress sample fed to the tracker, with 0 meaning none. onPause and
     * resetTracking clear it so the next matching sample is processed again.
     */
    public long lastSampleTime;
    /**
     * Uptime of the last tracker update, used as the start time of the new marker animation.
     */
    public long lastRouteUpdate;
    public boolean keepZoom;
    /**
     * Set by adjustZoom when the user zooms while following is not paused. resetTracking then
     * copies the camera's actual zoom into zoomLevel and clears this flag.
     */
    public boolean zoomPending;
    /**
     * Cleared in onPause.
     */
    public CameraState pendingCamera;
    // 当前排队中的后台路线任务，页面销毁时取消。
    public Future routeFuture;
    /**
     * Uptime of the last zoom tap. adjustZoom uses it to decide whether a tap continues a burst.
     */
    public long lastZoomTime;
    /**
     * Last theme applied by applyTheme. onWindowFocusChanged reapplies it.
     */
    public boolean nightMode;
    /**
     * Read from the launching Intent in onCreate. On the normal path it is non-null and its
     * vehicle type is CAR, and most methods dereference it without a check.
     */
    public DeliveryNaviParams params;
    public NavigationTouchLayout mapContainer;
    public MapController mapController;
    /**
     * Consumer built with mode 0. onDestroy removes it from the service's resultConsumers.
     */
    public final NavigationEventConsumer eventConsumer;
    /**
     * Starts true. Manual zoom and resetTracking clear it, and refreshNavigationUi uses it to set
     * the recenter button's visibility.
     */
    public boolean followMode;
    /**
     * Main-looper handler. It is the fallback for posting the animation task when the map
     * container is missing, and onDestroy clears all of its queued work.
     */
    public final Handler mainHandler;
    /**
     * Animation state for the car position: fromFix and toFix with their times, distances along
     * the route, and the speed factor. refreshNavigationUi rewrites it for each accepted sample.
     */
    public final RouteTracker locationFilter;
    /**
     * Camera-motion flags. onPause and adjustZoom push lastChangeMillis 5 seconds past the current
     * uptime, and resetTracking zeroes all three fields.
     */
    public final MotionFlags cameraState;
    public final MetadataParser smoothingState;
    /**
     * Starts at 17. resetTracking overwrites it with the camera's zoom when a manual zoom is
     * pending.
     */
    public double zoomLevel;
    // 用 NaN 表示尚未收到航向。
    public double headingDegrees;
    /**
     * Its current heading starts as NaN, the same "no value yet" sentinel that headingDegrees
     * uses.
     */
    public final HeadingStabilizer headingStabilizer;
    /**
     * Built with NaN values and Long.MIN_VALUE as its timestamp, so its first input has no earlier
     * value or time to compare against.
     */
    public final CameraSmoother cameraSmoother;
    /**
     * Filters the service's latest location sample before the tracker uses it.
     */
    public final LocationFilter sampleMapper;
    /**
     * Task id 2. Before each post it is removed from both the handler and the map view, so at most
     * one copy of it is queued.
     */
    public final TaskDispatcher updateTask;
    // 单槽队列只保留最新任务。
    public final ThreadPoolExecutor executor;
    /**
     * Removed from the service's listeners in onDestroy.
     */
    public final ActivityHolder locationListener;
    /**
     * Used for both bindService in onCreate and unbindService in onDestroy.
     */
    public final NavServiceConnection serviceConnection;
    // 连续点击缩放时累加的目标缩放级别。
    public double zoomTarget;

    /**
     * Registers the saved-state provider and the context listener before any lifecycle callback
     * runs, then seeds the filters and zoom fields with their "no value yet" sentinels.
     */
    public DeliveryNavigationActivity() {
        savedStateController.registry.registerProvider("androidx:appcompat", new AppCompatRegistrar(this));
        addContextListener(new ContextAwareListener(this));
        eventConsumer = new NavigationEventConsumer(this, 0);
        followMode = true;
        mainHandler = new Handler(Looper.getMainLooper());
        locationFilter = new RouteTracker();
        cameraState = new MotionFlags();
        smoothingState = new MetadataParser();
        zoomLevel = 17.0;
        headingDegrees = Double.NaN;
        HeadingStabilizer heading = new HeadingStabilizer();
        heading.currentHeading = Double.NaN;
        headingStabilizer = heading;
        CameraSmoother filter = new CameraSmoother();
        filter.lastValue = Double.NaN;
        filter.previousValue = Double.NaN;
        filter.lastTimestamp = Long.MIN_VALUE;
        cameraSmoother = filter;
        sampleMapper = new LocationFilter();
        // updateTask runs the marker and camera animation frames that refreshNavigationUi
        // schedules.
        updateTask = new TaskDispatcher(2, this);
        // One thread with a queue of one, and DiscardOldestPolicy. If task A is running and B is
        // queued, submitting C drops B and queues C, so only the newest waiting route survives.
        executor = new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(1),
                new NamedThreadFactory(0),
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
        locationListener = new ActivityHolder(this);
        serviceConnection = new NavServiceConnection(this);
        // NaN tells adjustZoom that no zoom burst is in progress.
        zoomTarget = Double.NaN;
    }

    /**
     * Static helper that places the car marker. It needs a map controller, a last location and the
     * marker view; if any is missing it returns and leaves the marker's visibility as it was.
     */
    public static void updateCarMarker(DeliveryNavigationActivity activity) {
        MapController controller = activity.mapController;
        if (controller != null && activity.lastLocation != null && activity.carMarker != null) {
            controller.checkMainThread();
            Projection projection = controller.map.getProjection();
            GeoPoint location = activity.lastLocation;
            controller.checkMainThread();
            // Projects the geographic position to screen pixels through the MapLibre projection of
            // the current camera.
            PointF point = projection.toScreenLocation(new LatLng(location.latitude, location.longitude));
            Point anchor = new Point(Math.round(point.x), Math.round(point.y));
            // Subtracts 18 dp, half of the marker's 36 dp size, so the marker's centre sits on the
            // projected point.
            activity.carMarker.setTranslationX(anchor.x - activity.dpToPx(18));
            activity.carMarker.setTranslationY(anchor.y - activity.dpToPx(18));
            activity.carMarker.setVisibility(View.VISIBLE);
            NavigationForegroundService service = activity.navigationService;
            ProgressSnapshot progress;
            if (service == null) {
                progress = null;
            } else {
                progress = service.progressSnapshot;
            }
            // The heading is used only when the service's snapshot confirms it and the value is
            // finite. Otherwise the rotation becomes NaN.
            double heading = activity.headingDegrees;
            CompassView marker = activity.carMarker;
            // 把航向按当前地图旋转折算成屏幕角度。
            float markerRotation;
            if (progress != null && progress.headingConfirmed && !Double.isInfinite(heading) && !Double.isNaN(heading)) {
                // The rotation is relative to the map's bearing: a heading of 90° on a map turned
                // to 30° draws the marker at 60°.
                markerRotation = (float) (heading - activity.mapController.getCameraPosition().bearing);
            } else {
                markerRotation = Float.NaN;
            }
            // Float.compare treats two NaNs as equal, so repeated unconfirmed headings do not
            // redraw the marker. Only a real change triggers invalidate.
            if (Float.compare(marker.rotation, markerRotation) != 0) {
                marker.rotation = markerRotation;
                marker.invalidate();
            }
        }
    }

    public final void reportLocationError(int reason, String message) {
        // Repeated reports of the same status are ignored. Status 1 maps to the permission code;
        // other values are named from their LocationError entry.
        if (reason == locationStatus) return;
        // The status is stored before sending. The sequence 1, 1, 2, 1 sends three results,
        // because only the second 1 repeats the stored value.
        locationStatus = reason;
        // 仅在定位状态变化时回传。
        String code = reason == 1 ?
                "LOCATION_PERMISSION" : "LOCATION_" + (LocationError) MarkerIcon.forLocationError(reason).value;
        // Sent through sendResult, which drops it after destroy or while finishing.
        sendResult(code, message);
    }

    /**
     * Builds the result extras from params, so params must be non-null. Callers reach it only
     * after params passed validation.
     */
    public final Intent resultIntent(String reason) {
        return new Intent().putExtra("taskId", params.taskId)
                .putExtra("revision", params.revision)
                .putExtra("reason", reason);
    }

    /**
     * Leaves follow mode and clears the motion flags and the sample marker, so the next progress
     * refresh restarts tracking from a clean state.
     */
    public final void resetTracking(boolean keepCamera) {
        MapController controller = mapController;
        if (controller == null) return;
        // Adopts the zoom the user actually reached through adjustZoom, so later camera moves keep
        // it.
        if (zoomPending) {
            zoomLevel = controller.getCameraPosition().zoom;
            zoomPending = false;
        }
        keepZoom = keepCamera;
        MotionFlags flags = cameraState;
        flags.moving = false;
        flags.paused = false;
        flags.lastChangeMillis = 0L;
        followMode = false;
        lastSampleTime = 0L;
        // Redraws the panel so the recenter button reflects that follow mode is now off.
        refreshNavigationUi();
    }

    /**
     * Does nothing after destroy, and does nothing before the panel exists or on the error-page
     * path, where mainView is null.
     */
    public final void showStatusMessage(String value, boolean blocked) {
        if (!destroyed) {
            NavigationPanel panel = mainView;
            if (panel != null) {
                panel.setStatus(value, blocked);
            }
        }
    }

    /**
     * Shows the message as blocking in the panel and forwards the code and message to the host.
     */
    public final void reportError(String code, String message) {
        showStatusMessage(message, true);
        sendResult(code, message);
    }

    /**
     * Falls back to zh-CN when params is null, which can happen on the error-page path.
     */
    public final String getLocalizedText(String text) {
        DeliveryNaviParams current = params;
        return LanguageCodes.translate(current == null ? "zh-CN" : current.language, text);
    }

    /**
     * Chooses the reason returned to the host. It is "stopped" when the service is navigating this
     * same task, "arrived" when this task's snapshot has arrived, and otherwise "closed".
     */
    @Override
    public final void onBackPressed() {
        // Without params no task was opened, so the default back behaviour is used and no result
        // is set.
        if (params == null) {
            super.onBackPressed();
            return;
        }
        NavigationForegroundService service = navigationService;
        String reason = service != null && service.isNavigating() && params.sameTask(navigationService.naviParams)
                ? "stopped" : "closed";
        // Stops the service's navigation only when it belongs to this task, so navigation for a
        // different task keeps running after this page closes.
        DeliveryNavigationService current = navigationService;
        if (current != null && params.sameTask(current.naviParams)) {
            ProgressSnapshot progress = navigationService.progressSnapshot;
            // Checked after "stopped" was chosen, so an arrived task reports "arrived" even while
            // it is still navigating.
            if (progress != null && progress.progress.hasArrived()) {
                reason = "arrived";
            }
            navigationService.stopNavigation("导航已结束");
        }
        // RESULT_OK is used for every reason, and the host tells the cases apart through the
        // reason extra.
        setResult(RESULT_OK, resultIntent(reason));
        finish();
    }

    /**
     * Sets the delegate's local night mode from the HOST_MODE extra, which defaults to 1, before
     * super.onCreate. It reapplies the mode at once only if the delegate has already been created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        DelegateProvider delegate = getDelegate();
        int hostMode = getIntent().getIntExtra("cn.zalleno.delivery.HOST_MODE", 1);
        DelegateImpl delegateImpl = (DelegateImpl) delegate;
        if (delegateImpl.localNightMode != hostMode) {
            delegateImpl.localNightMode = hostMode;
            if (delegateImpl.created) {
                delegateImpl.applyNightMode(true, true);
            }
        }
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Read before params are validated, so a failure in validation can still be reported to
        // the host.
        errorReceiver = (ResultReceiver) getIntent().getParcelableExtra("cn.zalleno.delivery.ERROR_RECEIVER");
        try {
            params = (DeliveryNaviParams) getIntent().getSerializableExtra("cn.zalleno.delivery.PARAMS");
            // A null or non-CAR parameter object falls into the catch block below, as does any
            // RuntimeException from manifest initialisation.
            if (params == null || params.vehicleType != DeliveryVehicleType.CAR)
                throw new IllegalArgumentException("不支持的导航车型或参数");
            SdkUtils.initFromManifest(this);
        } catch (RuntimeException error) {
            // 初始化失败时展示错误页并允许返回宿主。
            sendResult("NAVIGATION_INIT", error.getMessage());
            // The error page is built entirely in code, and its only control is a back button with
            // click id 0.
            String message = error.getMessage();
            boolean night = ThemeHelper.isNightMode(this);
            // No route polyline exists yet, so this only sets the colours and appearance of the
            // system bars.
            applyTheme(night);
            ScrollView root = new ScrollView(this);
            root.setFillViewport(true);
            root.setBackgroundColor(night ? 0xFF112030 : 0xFFF4F8FC);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(dpToPx(28), dpToPx(24), dpToPx(28), dpToPx(24));
            root.addView(layout);
            TextView title = new TextView(this);
            title.setText(getLocalizedText("暂时无法开启导航"));
            title.setTextColor(night ? 0xFFF6FAFC : 0xFF243C50);
            title.setTextSize(24);
            title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            layout.addView(title);
            TextView info = new TextView(this);
            info.setText(message);
            info.setTextColor(night ? 0xFFA9BBCE : 0xFF617487);
            info.setTextSize(15);
            info.setPadding(0, dpToPx(16), 0, dpToPx(24));
            layout.addView(info);
            ActionButton back = new ActionButton(this);
            back.setText(getLocalizedText("返回订单页面"));
            IconButtonStyler.apply(back, IconType.EXIT, Color.WHITE, 20);
            back.setTextColor(Color.WHITE);
            back.setBackgroundTintList(ColorStateList.valueOf(0xFF1268E5));
            back.setOnClickListener(new ButtonClickListener(this, 0));
            layout.addView(back, new LinearLayout.LayoutParams(-1, dpToPx(50)));
            FrameLayout container = new FrameLayout(this);
            container.addView(root, new FrameLayout.LayoutParams(-1, -1));
            // params may be null here, so the language falls back to zh-CN.
            CopyrightView logoWidget = new CopyrightView(this, params == null ? "zh-CN" : params.language);
            FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT);
            logoParams.setMargins(dpToPx(8), 0, 0, dpToPx(8));
            container.addView(logoWidget, logoParams);
            // Returns before the map, engine and service are set up, so navigationEngine,
            // mapContainer and mainView stay null for the rest of the lifecycle.
            setContentView(container);
            return;
        }
        // Normal path. Views are added to one FrameLayout in order: map, car marker, then panel,
        // so the marker draws above the map and below the panel.
        boolean night = ThemeHelper.isNightMode(this);
        applyTheme(night);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(night ? 0xFF112030 : 0xFFEEF3EF);
        mapContainer = new NavigationTouchLayout(this, this);
        root.addView(mapContainer, new FrameLayout.LayoutParams(-1, -1));
        mapContainer.setDetailCorridor(new DetailCorridor());
        carMarker = new CompassView(this);
        root.addView(carMarker, new FrameLayout.LayoutParams(dpToPx(36), dpToPx(36)));
        String destination = params.destinationName;
        String panelLanguage = params.language;
        CopyrightView copyright = (CopyrightView) mapContainer.findViewWithTag("zalleno-map-copyright");
        mainView = new NavigationPanel(this, destination, panelLanguage, copyright);
        root.addView(mainView, new FrameLayout.LayoutParams(-1, -1));
        titleView = mainView.subtitleView;
        actionButton = mainView.retryButton;
        mainView.applyTheme(night);
        // The marker uses the same day and night colour pair that applyTheme gives the route
        // polyline.
        carMarker.color = night ? 0xFF49B9FF : 0xFF1268E5;
        carMarker.invalidate();
        // Click ids: 1 retry, 2 zoom in, 3 zoom out, 4 locate, 5 exit, 6 route overview. Id 0 is
        // the error page's back button.
        actionButton.setOnClickListener(new ButtonClickListener(this, 1));
        mainView.nightOverlay.zoomInButton.setOnClickListener(new ButtonClickListener(this, 2));
        mainView.nightOverlay.zoomOutButton.setOnClickListener(new ButtonClickListener(this, 3));
        mainView.nightOverlay.locateButton.setOnClickListener(new ButtonClickListener(this, 4));
        Button compass = mainView.compassButton;
        ActivityFlagSupplier compassFeedback = new ActivityFlagSupplier(this);
        NavigationEventConsumer compassProjectedClick = new NavigationEventConsumer(this, 1);
        CompassDrawable.styleAsCompassButton(compass);
        // The compass button goes through a ClickDispatcher that wraps an event consumer in mode 1
        // and a flag supplier bound to this activity.
        compass.setOnClickListener(new ClickDispatcher(compassProjectedClick, 1, compassFeedback));
        mainView.exitButton.setOnClickListener(new ButtonClickListener(this, 5));
        mainView.routeButton.setOnClickListener(new ButtonClickListener(this, 6));

        // 内容绘制到系统栏下方。
        Window window = getWindow();
        // On API 30 and above the decor is told not to fit system windows. Older versions get the
        // equivalent layout flags.
        if (Build.VERSION.SDK_INT >= 30) {
            SystemBarsHelper.setDecorFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        NavigationThemeListener rootInsets = new NavigationThemeListener(this);
        WeakHashMap viewMap = WindowInsetsHelper.viewMap;
        // The insets listener is attached to the root before it becomes the content view.
        ViewInputCompat.setInsetsListener(root, rootInsets);
        setContentView(root);

        // createMap must run before ensureUsable and the ready check below.
        mapContainer.createMap(savedInstanceState);
        // 地图已就绪时立即回调，否则排队等待。
        MapContainerView container = mapContainer;
        MapReadyHandler readyHandler = new MapReadyHandler(this, 0);
        container.ensureUsable();
        MapController readyController = container.map;
        // Configures the map at once if the controller already exists. Otherwise the handler is
        // queued on the container's attached items.
        if (readyController != null) {
            readyHandler.configureMap(readyController);
        } else {
            container.attachedItems.add(readyHandler);
        }
        // The service URL and dataset id come from manifest metadata, with built-in defaults when
        // the keys are absent.
        String baseUrl = SdkUtils.readMetaDataString(this, "cn.zalleno.maps.SERVICE_URL", "https://maps.vendor.example");
        String dataset = SdkUtils.readMetaDataString(this, "cn.zalleno.maps.DATASET_ID", "town");
        String language = params.language;
        ClientIdentity cache = SdkUtils.obtainCachedClient(this, baseUrl, dataset);
        serviceClient = new HttpClient(baseUrl, dataset, cache, language);
        mapContainer.setServiceClient(serviceClient);
        MarkerOptions2 engineSettings = MarkerOptions2.getInstance(this);
        RouteEngine engine = new RouteEngine(engineSettings);
        // The engine shares the same HTTP client as the map container, plus a route engine built
        // from the shared settings instance.
        navigationEngine = new NavigationClient(this, serviceClient, engine);
        NavigationEventListener navigationEvents = new NavigationEventListener(this);
        navigationEngine.checkMainThread();
        // The listener is set before initialize, so events raised during initialisation have a
        // receiver.
        navigationEngine.listener = navigationEvents;
        // Set before the try so startLocating does not start a second initialisation. The catch
        // block resets it on failure.
        engineStarted = true;
        try {
            navigationEngine.initialize();
        } catch (RuntimeException error) {
            engineStarted = false;
            reportError("NAVIGATION_INIT", error.getMessage());
        }
        // A thrown bind leaves serviceBound false and returns. A false return is reported but
        // still recorded.
        boolean didBindService;
        try {
            didBindService = bindService(new Intent(this, DeliveryNavigationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException error) {
            reportError("SERVICE_UNAVAILABLE", error.getMessage());
            return;
        }
        serviceBound = didBindService;
        if (!serviceBound) reportError("SERVICE_UNAVAILABLE", "无法连接导航服务");
    }

    /**
     * Teardown order: mark destroyed, drop the receiver, clear queued UI work, stop background
     * route work, detach from and unbind the service, then close the engine, map and HTTP client.
     */
    @Override
    public final void onDestroy() {
        // Set first, so showStatusMessage and sendResult ignore anything that arrives during
        // teardown.
        destroyed = true;
        errorReceiver = null;
        Handler main = mainHandler;
        TaskDispatcher task = updateTask;
        main.removeCallbacks(task);
        View container = mapContainer;
        if (container != null) {
            container.removeCallbacks(task);
        }
        // Passing null clears every callback and message queued on the main handler, not just the
        // animation task.
        main.removeCallbacksAndMessages(null);
        Future previousRoute = routeFuture;
        if (previousRoute != null) {
            // Interrupts a running route task. shutdownNow then stops the worker and discards any
            // queued task.
            previousRoute.cancel(true);
        }
        executor.shutdownNow();
        // Removes this page's consumer and listener before unbinding, so the service holds no
        // references back to this activity.
        DeliveryNavigationService service = navigationService;
        if (service != null) {
            service.resultConsumers.remove(eventConsumer);
            navigationService.listeners.remove(locationListener);
            navigationService = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }
        NavigationClient engine = navigationEngine;
        if (engine != null) {
            engine.close();
        }
        MapContainerView map = mapContainer;
        if (map != null) {
            map.destroyMap();
        }
        HttpClient client = serviceClient;
        if (client != null) {
            client.close();
        }
        super.onDestroy();
    }

    /**
     * Forwards low-memory only when the map container exists.
     */
    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        MapContainerView container = mapContainer;
        if (container != null) {
            container.ensureUsable();
            container.mapView.onLowMemory();
        }
    }

    /**
     * Stops tracking work while the page is in the background and pauses the map.
     */
    @Override
    public final void onPause() {
        resumed = false;
        long uptimeMillis = SystemClock.uptimeMillis();
        MotionFlags flags = cameraState;
        // An active camera motion is stopped and its change time pushed 5 seconds ahead of now.
        if (flags.moving) {
            flags.moving = false;
            flags.lastChangeMillis = uptimeMillis + 5000L;
        }
        Handler main = mainHandler;
        TaskDispatcher task = updateTask;
        main.removeCallbacks(task);
        View container = mapContainer;
        if (container != null) {
            container.removeCallbacks(task);
        }
        pendingCamera = null;
        // Cleared so the first matching sample after resume is processed again.
        lastSampleTime = 0L;
        NavigationClient engine = navigationEngine;
        if (engine != null) {
            engine.checkMainThread();
            // The engine's location provider is stopped here. startLocating starts it again on
            // resume when appropriate.
            engine.locationProvider.stop();
        }
        MapContainerView map = mapContainer;
        if (map != null) {
            map.pauseMap();
        }
        super.onPause();
    }

    /**
     * Only request code 901 is handled. startLocating runs whether or not the permission was
     * granted.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 901 是本页定位权限的请求码。
        if (requestCode == 901) {
            // permissionDenied becomes false when fine location is granted, which re-enables route
            // planning. When it is still denied, startLocating sees true and shows the permission
            // message instead of asking again.
            if (permissionDenied = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                reportLocationError(1, "导航需要精确位置权限，请授权后重试");
            }
            startLocating();
        }
    }

    /**
     * Saves the coordinate system name for the map, defaulting to WGS84 when the container has no
     * service client, before the map view saves its own state.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MapContainerView container = mapContainer;
        if (container != null) {
            container.ensureUsable();
            HttpClient network = container.serviceClient;
            outState.putString("zalleno.coordinateSystem",
                    network == null ? "WGS84"
                            : ((CoordinateSystem) network.options.value).name());
            container.mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Forwards onStart to the map view when the map container exists.
     */
    @Override
    public final void onStart() {
        super.onStart();
        MapContainerView container = mapContainer;
        if (container != null) {
            container.ensureUsable();
            container.mapView.onStart();
        }
    }

    /**
     * Forwards onStop to the map view before the activity's own onStop.
     */
    @Override
    public final void onStop() {
        MapContainerView container = mapContainer;
        if (container != null) {
            container.ensureUsable();
            container.mapView.onStop();
        }
        super.onStop();
    }

    /**
     * Records the theme, recolours the route polyline if there is one, and sets the colours and
     * appearance of the system bars.
     */
    public final void applyTheme(boolean night) {
        nightMode = night;
        View decor = getWindow().getDecorView();
        PolylineWrapper polyline = routePolyline;
        if (polyline != null) {
            int color = night ? 0xFF49B9FF : 0xFF1268E5;
            polyline.ma.checkMainThread();
            // Throws IllegalStateException if routePolyline still refers to a line that has been
            // removed from the map.
            if (polyline.removed) {
                throw new IllegalStateException("Polyline removed");
            }
            polyline.maplibrePolyline.setColor(color);
        }
        getWindow().setStatusBarColor(night ? 0xFF112030 : 0xFFF4F8FC);
        getWindow().setNavigationBarColor(night ? 0xFF112030 : 0xFFF4F8FC);
        // API 30 and above uses the insets controller. Older versions toggle decor flags, and the
        // light navigation-bar flag exists only from API 26.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) CompletionListener.setSystemBarsAppearance(controller,
                night ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            int flags = decor.getSystemUiVisibility();
            int light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= 26)
                light |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // Day mode sets the light-bar flags, which give dark icons. Night mode clears the same
            // bits and keeps every other flag.
            decor.setSystemUiVisibility(night ? flags & ~light : flags | light);
        }
    }

    /**
     * Gates run in order, and the first one that fails ends the call: page live, service bound,
     * task revision current, no navigation already running, permission granted, data loaded,
     * pending route, live location source, then route planning.
     */
    public final void startLocating() {
        if (destroyed || !resumed || navigationEngine == null) return;
        DeliveryNavigationService service = navigationService;
        if (service == null) return;
        DeliveryNaviParams running = service.naviParams;
        if (running != null && params.taskId.equals(running.taskId)) {
            // params.taskId must be non-null. For example, page revision 3 against a service
            // running revision 5 of the same task is stale, and equal revisions whose contents
            // differ are also stale.
            long currentRevision = params.revision;
            long runningRevision = running.revision;
            // 服务中的同一任务版本更新时，本页参数已过期。
            if (currentRevision < runningRevision || currentRevision == runningRevision && !params.sameTask(running)) {
                showStatusMessage("配送任务已更新，请返回平台刷新任务", false);
                return;
            }
        }
        // While the service navigates, the engine's own location provider is stopped and only the
        // UI is refreshed. A different task also shows a blocking message and relabels the action
        // button.
        if (navigationService.isNavigating()) {
            NavigationClient engine = navigationEngine;
            engine.checkMainThread();
            engine.locationProvider.stop();
            refreshNavigationUi();
            if (!params.sameTask(navigationService.naviParams)) {
                showStatusMessage("已有导航正在进行", true);
                actionButton.setText(getLocalizedText("切换目的地"));
            }
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The first missing-permission pass asks for fine and coarse location. Later passes
            // show and report the error.
            if (!permissionDenied) {
                permissionDenied = true;
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 901);
            } else {
                showStatusMessage("导航需要精确位置权限，请授权后重试", true);
                reportLocationError(1, "导航需要精确位置权限，请授权后重试");
            }
            return;
        }
        if (!dataLoaded) {
            showStatusMessage("正在加载导航数据…", false);
            // Retries initialisation only if no earlier attempt succeeded.
            if (!engineStarted) {
                engineStarted = true;
                try {
                    navigationEngine.initialize();
                } catch (RuntimeException error) {
                    engineStarted = false;
                    reportError("NAVIGATION_INIT", error.getMessage());
                }
            }
            return;
        }
        // A route is waiting, so the call skips planning and goes to startNavigation.
        if (pendingRoute != null) {
            startNavigation();
            return;
        }
        try {
            // 切换到实时定位：1 为实时，2 为模拟。
            NavigationClient engine = navigationEngine;
            engine.checkMainThread();
            NavigationController controller = engine.navigator;
            controller.ensureAlive();
            // Refuses to switch to live mode while the navigator is simulating in state 2. The
            // error is reported as a location source failure.
            if (controller.simulating && engine.state == 2)
                throw new IllegalStateException("Stop simulation before live location");
            engine.state = 1;
            LocationTracker tracker = engine.locationProvider;
            // Starts the tracker only if it is not already running, so repeated resumes do not
            // start it twice.
            if (!tracker.started) tracker.start();
        } catch (RuntimeException error) {
            reportError("LOCATION_SOURCE_FAILURE", error.getMessage());
            return;
        }
        // Plans a route once per page lifetime. Without a fix, the age is set to Long.MAX_VALUE
        // and the fix is rejected.
        if (!routeRequested && !permissionDenied) {
            NavigationClient engine = navigationEngine;
            engine.checkMainThread();
            LocationFix current = engine.lastLocation;
            long age;
            if (current == null) {
                age = Long.MAX_VALUE;
            } else {
                // A fix stamped in the future gives a negative age, which the check below rejects.
                age = System.currentTimeMillis() - current.timeMillis;
            }
            // 只用 5 秒内、精度在 50 米以内的定位规划路线。
            if (current != null && age >= 0L && age <= 5000L) {
                float accuracy = current.accuracy;
                // Accepts accuracy in (0, 50] metres. For a fix 3000 ms old at 12 m the route is
                // planned, while accuracy 0 or 60 m leads to the "acquiring accurate position"
                // message.
                if (!(accuracy <= 0.0F) && !(accuracy > 50.0F)) {
                    // Both flags are set before the request, so later passes do not plan again.
                    // Only routeRequested is undone if setDestination throws.
                    permissionDenied = true;
                    routeRequested = true;
                    showStatusMessage("正在规划路线…", false);
                    try {
                        navigationEngine.setDestination(params.destination.toLatLng());
                    } catch (RuntimeException error) {
                        routeRequested = false;
                        reportError("ROUTE_CALCULATION_FAILED", error.getMessage());
                    }
                    return;
                }
            }
            showStatusMessage("正在获取准确位置…", false);
        }
    }

    /**
     * Zooms by one level per tap while keeping the target, tilt and bearing, and leaves follow
     * mode.
     */
    public final void adjustZoom(int direction) {
        if (mapController == null) {
            return;
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        CameraState camera = mapController.getCameraPosition();
        // 450 毫秒内的连续点击在上一次目标上累加。
        double base;
        // A tap within 450 ms builds on the previous target rather than on the zoom reached
        // mid-animation. From zoom 15, two quick taps aim at 16 and then 17.
        if (uptimeMillis - lastZoomTime < 450L && !Double.isInfinite(zoomTarget) && !Double.isNaN(zoomTarget)) {
            base = zoomTarget;
        } else {
            base = camera.zoom;
        }
        // Clamped to [3, 20], so a tap in at 20 stays at 20.
        double zoom = zoomTarget = Math.max(3.0, Math.min(20.0, base + direction));
        lastZoomTime = uptimeMillis;
        MotionFlags flags = cameraState;
        flags.lastChangeMillis = uptimeMillis + 5000L;
        // zoomPending is set only when following is not paused, so resetTracking adopts the new
        // zoom.
        zoomPending = !flags.paused;
        followMode = false;
        mainView.setRecenterVisible(false);
        MapController controller = mapController;
        float bearing = camera.bearing;
        GeoPoint target = camera.target;
        float tilt = camera.tilt;
        CameraState next = new CameraState(target, (float) zoom, tilt, bearing);
        // Animates over 300 ms with no completion callback.
        controller.animateCamera(new CameraMove(next, null), 300L, null);
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 18 dp gives 49.5 + 0.5 = 50 px.
     */
    public final int dpToPx(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    public final void startNavigation() {
        // Needs a live page, a pending route and a bound service.
        if (destroyed || !resumed || pendingRoute == null || navigationService == null) return;
        NavigationClient engine = navigationEngine;
        engine.checkMainThread();
        LocationFix latest = engine.lastLocation;
        // 只用 10 秒内的定位启动导航，否则重新定位。
        if (latest != null && System.currentTimeMillis() - latest.timeMillis <= 10000L) {
            // A fix at most 10 seconds old starts the task. Missing speed or bearing is passed as
            // NaN.
            try {
                DeliveryNavigationService service = navigationService;
                DeliveryNaviParams current = params;
                ZallenoRoute route = pendingRoute;
                ZallenoLocationSample concrete = new ZallenoLocationSample(
                        new ZallenoLatLng(latest.latitude, latest.longitude),
                        latest.accuracy,
                        latest.hasSpeed ? latest.speed : Float.NaN,
                        latest.hasBearing ? latest.bearing : Float.NaN,
                        latest.timeMillis,
                        latest.speedAccuracy,
                        latest.bearingAccuracy
                );
                NavigationClient client = navigationEngine;
                client.checkMainThread();
                service.startTask(current, route, concrete, client.token);
                // pendingRoute is cleared only after startTask succeeds. If startTask throws, the
                // route stays pending and the next startLocating pass retries.
                pendingRoute = null;
                navigationService.promoteToForeground();
                showStatusMessage("正在启动导航…", false);
            } catch (RuntimeException error) {
                reportError("NAVIGATION_START_FAILED", error.getMessage());
            }
            return;
        }
        // The fix is too old, so the route is dropped and the planning gate reopened.
        // startLocating then plans again from a fresh fix.
        pendingRoute = null;
        permissionDenied = false;
        startLocating();
    }

    /**
     * Panel and animation refresh driven by the service's state. It applies only to this task
     * while the page is live.
     */
    public final void refreshNavigationUi() {
        if (destroyed || !resumed) return;
        DeliveryNavigationService service = navigationService;
        if (service == null || titleView == null) return;
        if (!params.sameTask(service.naviParams)) return;
        // While the service navigates, the engine's own location provider stays stopped.
        if (navigationService.isNavigating()) {
            NavigationClient engine = navigationEngine;
            engine.checkMainThread();
            engine.locationProvider.stop();
        }
        ProgressSnapshot state = navigationService.progressSnapshot;
        mainView.setRecenterVisible(followMode);
        // Without a snapshot, only the service's status text is shown. It is blocking unless
        // navigation is running.
        if (state == null)
            showStatusMessage(navigationService.statusMessage(), !navigationService.isNavigating());

        if (state != null) {
            long progressAge = System.currentTimeMillis() - state.point.timeMillis;
            // freshProgress checks only the sample age. The live flag below also requires the
            // sample to be on the route and navigation to be running.
            boolean freshProgress = progressAge >= 0L && progressAge <= 5000L;
            NavigationPanel panel = mainView;
            ZallenoRoute route = navigationService.route;
            boolean navigating = navigationService.isNavigating();
            String status = navigationService.statusMessage();
            long currentTimeMillis = System.currentTimeMillis();
            cn.zalleno.mapsdk.internal.GeoPoint location = state.point;
            long locationAge = currentTimeMillis - location.timeMillis;
            // 定位在 5 秒内、处于路线上且正在导航时才展示实时数据。
            boolean live = locationAge >= 0L && locationAge <= 5000L && state.onRoute && navigating;
            TextView speedView = panel.speedValue;
            String placeholder = "—";
            String speedText;
            // Speed is shown only when the data is live and has a speed.
            if (live && location.hasSpeed) {
                double kmh = location.speed * 3.6;
                if (kmh == 0.0) {
                    speedText = "0";
                } else {
                    long round = Math.round(kmh * 10.0);
                    // Below 10 km/h one decimal is shown: 1.5 m/s is 5.4 km/h, so round(54) gives
                    // "5.4". At 5 m/s, 18 km/h is shown as "18".
                    speedText = kmh < 10.0 ? Long.toString(round / 10L) + "." + round % 10L
                            : Long.toString(Math.round(kmh));
                }
            } else {
                speedText = "—";
            }
            panel.setLocalizedText(speedView, speedText);
            panel.speedContainer.setContentDescription("当前速度 " + speedView.getText() + " 公里每小时");
            ZallenoNavigationProgress progress = state.progress;
            boolean hasArrived = progress.hasArrived();
            String instruction = progress.getInstruction();
            String panelLanguage = panel.language;
            TextView maneuverIcon = panel.loadingText;
            TextView maneuverDistance = panel.titleView;
            // Maneuver area precedence: arrived, then not navigating, then waiting for location,
            // then confirming direction, then distance plus instruction with its arrow.
            if (hasArrived) {
                panel.setLocalizedText(maneuverDistance, "已到达");
                panel.updateInstruction("已抵达目的地，请留意实际道路", Double.NaN);
                maneuverIcon.setText("◎");
            } else if (!navigating) {
                panel.setStatus(status, true);
            } else {
                String symbol = "…";
                if (!live) {
                    panel.setLocalizedText(maneuverDistance, "等待定位");
                    panel.updateInstruction("位置暂未更新，请留意实际道路", Double.NaN);
                } else if (!state.headingConfirmed && !progress.isApproachingStart()) {
                    // Reached when the heading is not yet confirmed and the progress is not
                    // approaching the start. No distance or arrow is shown in that case.
                    panel.setLocalizedText(maneuverDistance, "确认方向");
                    panel.updateInstruction(instruction, Double.NaN);
                } else {
                    panel.setLocalizedText(maneuverDistance, LanguageCodes.format(panelLanguage, "%s后",
                            panel.formatDistance(progress.getDistanceToManeuverMeters())));
                    panel.updateInstruction(instruction, progress.getDistanceToManeuverMeters());
                    symbol = RouteUtils.getDirectionArrow(instruction);
                }
                maneuverIcon.setText(symbol);
            }
            // The retry button is hidden while navigating or after arrival.
            if (navigating || hasArrived) {
                panel.retryButton.setVisibility(View.GONE);
                panel.setRecenterVisible(panel.hideAction);
            }
            // Minutes are rounded up and negatives clamped to 0: 61 s gives (61 + 59) / 60 = 2,
            // and 0 s gives 0.
            panel.setLocalizedText(panel.remainingTimeView,
                    !live && !hasArrived ? "—"
                    : LanguageCodes.format(panelLanguage, "%s 分钟",
                    Long.valueOf(Math.max(0L, (progress.getRemainingSeconds() + 59L) / 60L))));
            panel.setLocalizedText(panel.remainingDistanceView,
                    !live && !hasArrived ? "—" : panel.formatDistance(progress.getRemainingMeters()));
            // Arrival time is the current wall-clock time plus the remaining seconds, clamped at
            // 0, formatted by the panel.
            panel.setLocalizedText(panel.arrivalView,
                    live || hasArrived
                    ? panel.timeFormat.format(new Date(Math.max(0L, progress.getRemainingSeconds()) * 1000L + currentTimeMillis))
                    : placeholder);
            // A 2000 m route with 500 m remaining gives 0.75. Arrival forces 1, and without a
            // positive route length the value is 0.
            double completed = route != null && route.getDistanceMeters() > 0.0
                    ? 1.0 - progress.getRemainingMeters() / route.getDistanceMeters() : 0.0;
            float fraction = (float) Math.max(0.0, Math.min(1.0, hasArrived ? 1.0 : completed));
            // The bar shows the remaining share: 0.75 done gives a scaleY of 0.25. With no route
            // it collapses to 0.
            panel.progressBar.setScaleY(route == null ? 0.0F : 1.0F - fraction);
            panel.progressContainer.setContentDescription("行程已完成 " + Math.round(fraction * 100.0F) + "%");
            View overviewButton = panel.routeButton;
            overviewButton.setEnabled(route != null);
            overviewButton.setAlpha(route == null ? 0.4F : 1.0F);
            panel.recenterButton.setEnabled(navigating);
            // Records "arrived" as the pending result, so a later finish returns it even without
            // going through onBackPressed.
            if (state.progress.hasArrived()) {
                setResult(RESULT_OK, resultIntent("arrived"));
                actionButton.setVisibility(View.GONE);
            }
            // 每个定位样本只处理一次。
            if (mapController != null && navigationService.isNavigating() && freshProgress && state.onRoute
                    && lastSampleTime != state.point.timeMillis) {
                // Processes the sample only when the service's last sample has the same timestamp
                // as the snapshot point, so both describe the same fix.
                ZallenoLocationSample lastSample = navigationService.lastSample;
                if (lastSample != null) {
                    long recordedAtMillis = lastSample.getRecordedAtMillis();
                    long stateTime = state.point.timeMillis;
                    if (recordedAtMillis == stateTime) {
                        lastSampleTime = stateTime;
                        ZallenoLocationSample mapped = sampleMapper.filter(lastSample);
                        ZallenoLatLng trusted;
                        // The filtered raw position is used when the vehicle crawls (0 < speed <
                        // 1.2 m/s) or the heading is unconfirmed. Otherwise the route-snapped
                        // progress position is used.
                        if (mapped.hasSpeed() && mapped.getSpeedMetersPerSecond() > 0.0F
                                && mapped.getSpeedMetersPerSecond() < 1.2 || !state.headingConfirmed) {
                            trusted = mapped.getLocation();
                        } else {
                            trusted = state.progress.getLocation();
                        }
                        cn.zalleno.mapsdk.internal.GeoPoint fix = state.point;
                        double headingSnapshot;
                        // The fix's bearing is used only when it exists and is marked reliable.
                        // Otherwise the heading becomes 0 below.
                        if (fix.hasBearing && fix.reliable) {
                            headingSnapshot = fix.bearing;
                        } else {
                            headingSnapshot = Double.NaN;
                        }
                        lastRouteUpdate = SystemClock.uptimeMillis();
                        RouteTracker tracker = locationFilter;
                        if (Double.isInfinite(headingSnapshot) || Double.isNaN(headingSnapshot)) {
                            headingSnapshot = 0.0;
                        }
                        long updateTime = lastRouteUpdate;
                        // The tracker accepts a newer timestamp. An equal timestamp is accepted
                        // only when there is no previous target or the position or heading changed
                        // by 0.001° or more, and older samples are ignored.
                        CameraTarget previousFix;
                        // 跳过更旧的样本以及位置和航向都未变化的重复样本。
                        if (mapped.getRecordedAtMillis() >= tracker.lastUpdateMillis && (mapped.getRecordedAtMillis() != tracker.lastUpdateMillis
                                || (previousFix = tracker.toFix) == null
                                || ((ZallenoLatLng) previousFix.owner).getLatitude() != trusted.getLatitude()
                                || ((ZallenoLatLng) tracker.toFix.owner).getLongitude() != trusted.getLongitude()
                                || !(RouteUtils.angleDifference(tracker.toFix.bearing, headingSnapshot) < 0.001))) {
                            tracker.lastUpdateMillis = mapped.getRecordedAtMillis();
                            // A crawl resets the stabilizer and passes the location through
                            // unchanged.
                            boolean slow = mapped.hasSpeed() && mapped.getSpeedMetersPerSecond() > 0.0F
                                    && mapped.getSpeedMetersPerSecond() < 1.2;
                            LocationStabilizer stabilizer = tracker.smoother;
                            double[] distances = null;
                            if (slow) {
                                stabilizer.anchor = null;
                                stabilizer.stableCount = 0;
                                stabilizer.lastSampleMillis = 0L;
                            }
                            ZallenoLatLng stabilized;
                            if (slow) {
                                stabilized = mapped.getLocation();
                            } else {
                                stabilized = stabilizer.filterLocation(mapped);
                            }
                            // Reference comparison. If the stabilizer returned a different
                            // location, the previous target's heading is kept with it.
                            if (stabilized != mapped.getLocation()) {
                                CameraTarget current = tracker.toFix;
                                if (current != null) {
                                    headingSnapshot = current.bearing;
                                }
                                trusted = stabilized;
                            }
                            // The displayed position is read before tracker.toFix is replaced,
                            // so it reflects where the previous animation stands at updateTime.
                            CameraTarget displayed = tracker.interpolateState(updateTime);
                            // Read before being zeroed, because the lead check further down
                            // compares against it.
                            double pendingDistance = tracker.leadDistance;
                            boolean noRoute = tracker.route == null;
                            tracker.toFix = new CameraTarget(trusted, headingSnapshot);
                            tracker.startMillis = updateTime;
                            tracker.leadDistance = 0.0;
                            if (!noRoute) {
                                ZallenoRoute trackedRoute = tracker.route;
                                // Cumulative distances are rebuilt for every accepted sample. Slot
                                // 0 stays 0 from the new array.
                                if (trackedRoute != null) {
                                    distances = new double[trackedRoute.getGeometry().size()];
                                }
                                tracker.cumulativeDistances = distances;
                                if (distances != null) {
                                    // 计算沿路线的累计距离。
                                    int index = 1;
                                    while (true) {
                                        double[] cumulative = tracker.cumulativeDistances;
                                        if (index >= cumulative.length) {
                                            break;
                                        }
                                        int previousIndex = index - 1;
                                        double start = cumulative[previousIndex];
                                        // Each slot adds the haversine length of its segment: legs
                                        // of 100 m and 50 m give [0, 100, 150].
                                        cumulative[index] = RouteUtils.haversineDistance((ZallenoLatLng) tracker.route.getGeometry().get(previousIndex),
                                                (ZallenoLatLng) tracker.route.getGeometry().get(index)) + start;
                                        index++;
                                    }
                                }
                            }
                            // Speed counts only when finite and the accuracy is in (0, 25] m. It
                            // is clamped to [0, 55] m/s, and anything under 1.2 m/s becomes 0.
                            float speedMetersPerSecond = mapped.getSpeedMetersPerSecond();
                            double speed;
                            if (!Float.isInfinite(speedMetersPerSecond) && !Float.isNaN(speedMetersPerSecond)
                                    && mapped.getAccuracyMeters() > 0.0F && mapped.getAccuracyMeters() <= 25.0F) {
                                speed = Math.max(0.0F, Math.min(55.0F, mapped.getSpeedMetersPerSecond()));
                            } else {
                                speed = 0.0;
                            }
                            tracker.speedFactor = speed;
                            if (speed < 1.2) {
                                tracker.speedFactor = 0.0;
                            }
                            // Jump is the distance from the currently displayed position to the
                            // new target. It is infinite when nothing is displayed.
                            double jump;
                            if (displayed == null) {
                                jump = Double.POSITIVE_INFINITY;
                            } else {
                                jump = RouteUtils.haversineDistance((ZallenoLatLng) displayed.owner, trusted);
                            }
                            boolean close = !noRoute && displayed != null && jump <= 25.0;
                            tracker.interpolating = close;
                            // The animation continues from the displayed point when the jump is at
                            // most 25 m on a route, or at most 50 m without one. Otherwise the
                            // marker snaps to the target.
                            if (displayed != null && (noRoute || close) && !(jump > 50.0)) {
                                tracker.fromFix = displayed;
                            } else {
                                tracker.fromFix = tracker.toFix;
                            }
                            // A stationary, non-crawling sample animates over 250 ms. Every other
                            // case animates over 650 ms.
                            tracker.durationMillis = tracker.speedFactor == 0.0 && !slow ? 250.0 : 650.0;
                            if (tracker.route != null) {
                                // Slot 0 of the projection is the distance along the route and
                                // slot 1 is stored as routeLength. The start point is projected
                                // the same way.
                                double[] projected = tracker.projectOnRoute(trusted);
                                tracker.toDistance = projected[0];
                                tracker.routeLength = projected[1];
                                double displayDistance = tracker.fromDistance = tracker.projectOnRoute((ZallenoLatLng) tracker.fromFix.owner)[0];
                                // A gap of more than 60 m along the route cancels interpolation
                                // and starts from the target.
                                if (Math.abs(tracker.toDistance - displayDistance) > 60.0) {
                                    tracker.fromFix = tracker.toFix;
                                    tracker.fromDistance = tracker.toDistance;
                                    tracker.interpolating = false;
                                }
                                double shownDistance = tracker.fromDistance;
                                double sampleDistance = tracker.toDistance;
                                double lead = shownDistance - sampleDistance;
                                double[] cumulative = tracker.cumulativeDistances;
                                // Takes the point 5 m past the sample along the route, capped at
                                // the route's last cumulative distance.
                                ZallenoLatLng ahead = tracker.pointAtDistance(Math.min(cumulative[cumulative.length - 1], sampleDistance + 5.0));
                                if (noRoute && tracker.speedFactor >= 1.2 && lead > 0.0 && lead <= Math.max(3.0, pendingDistance)
                                        && RouteUtils.haversineDistance(trusted, ahead) > 1.0
                                        && RouteUtils.angleDifference(headingSnapshot, RouteUtils.bearing(trusted, ahead)) < 60.0) {
                                    double held = tracker.toDistance = tracker.fromDistance;
                                    tracker.routeLength = Math.max(tracker.routeLength, held);
                                    tracker.speedFactor = 0.0;
                                }
                            }
                        }
                        // Reschedules one animation frame. It is posted on the map view's next
                        // animation frame when possible, and after 250 ms on the main handler
                        // otherwise.
                        Handler main = mainHandler;
                        TaskDispatcher task = updateTask;
                        main.removeCallbacks(task);
                        View container = mapContainer;
                        if (container != null) {
                            container.removeCallbacks(task);
                        }
                        View animationTarget = mapContainer;
                        if (animationTarget != null) {
                            animationTarget.postOnAnimation(task);
                        } else {
                            main.postDelayed(task, 250L);
                        }
                    }
                }
            }
        }
        // A route counts as new when it is a different object from lastRoute, so each route object
        // is submitted once.
        if (mapController != null && navigationService.route != null &&
                navigationService.route != lastRoute) {
            // 新路线交给后台线程处理，旧任务取消。
            ZallenoRoute route = lastRoute = navigationService.route;
            // The incremented number travels with the route into RouteCallable.
            long currentRevision = routeRequestId = 1L + routeRequestId;
            Future previousRoute = routeFuture;
            // Interrupts the previous route task. The executor's discard policy also drops any
            // older queued one.
            if (previousRoute != null) previousRoute.cancel(true);
            routeFuture = executor.submit(new RouteCallable(this, route, currentRevision, 0));
        }
    }

    /**
     * Nothing is sent after destroy or once finishing, so reports raised after finish() in
     * onBackPressed are dropped. A null message is replaced by the code, and the result code is 0.
     */
    public final void sendResult(String code, String message) {
        if (!destroyed && !isFinishing()) {
            ResultReceiver receiver = errorReceiver;
            if (message == null) {
                message = code;
            }
            if (receiver != null) {
                Bundle bundle = new Bundle();
                bundle.putString("code", code);
                bundle.putString("message", message);
                // The receiver is optional. Without one, the report is dropped silently.
                receiver.send(0, bundle);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Set before startLocating and refreshNavigationUi, because both return immediately while
        // it is false.
        resumed = true;
        MapContainerView container = mapContainer;
        if (container != null) {
            // The map resumes before locating, so route or UI work that follows finds a running
            // map.
            container.resumeMap();
        }
        startLocating();
        refreshNavigationUi();
    }

    /**
     * Reapplies the stored theme when the window regains focus, on the normal path only, without
     * re-reading the system setting.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && mainView != null) applyTheme(nightMode);
    }
}

/*
 * Lets the user pick one delivery location on a map, either the pickup or the destination, as
 * chosen by the "type" intent extra. onCreate builds a search header, the map and a confirm
 * footer. It then restores a point from saved state or from the app's stored draft, and hands map
 * work to a ready handler. Buttons run PlacePickerAction objects built with this activity.
 * applySelection is the one place that moves the marker, fills in the name and enables
 * confirmation. Location lookups go through requestLocation and the app's shared location tracker,
 * and the lifecycle callbacks forward to the map view.
 */
package cn.zalleno.runnerdemo;

import app.delivery.ui.ClickAction;
import app.delivery.ui.LocationOptions;
import app.delivery.ui.MapReadyHandler;
import app.delivery.ui.PendingLocation;
import app.map.model.GeoPoint;
import app.map.CircleOverlay;
import app.map.MapContainerView;
import app.map.MapController;
import app.map.MarkerHandle;
import app.maps.support.ClientIdentity;
import app.maps.support.CoordinateSystem;
import app.maps.support.HttpClient;
import app.maps.support.SdkUtils;
import app.routing.RouteEngine;
import app.search.PickerHost;
import app.ui.LocationResultCallback;
import app.ui.MapErrorCallback;
import app.ui.PlacePickerAction;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalleno.mapsdk.internal.MarkerOptions2;

import java.util.Locale;

import org.json.JSONObject;

/** 地图点选取货点或送货点。 */
public final class PlacePickerActivity extends Activity {
    public static final int RESERVED = 0;
    public TextView statusText;
    public EditText searchInput;
    public EditText nameInput;
    public TextView coordinateText;
    public Button confirmButton;
    public RunnerApp app;
    /**
     * Either "pickup" or "destination"; any other extra value falls back to "pickup".
     */
    public String pointType;
    public MapContainerView mapView;
    public HttpClient serviceClient;
    public MapController markerFactory;
    public PickerHost searchController;
    public PendingLocation locationUpdates;
    public CircleOverlay pendingHandle;
    /**
     * The single marker for the current choice; applySelection removes the old one before adding a
     * new one.
     */
    public MarkerHandle pickMarker;
    /**
     * Null until a point is restored or picked; onSaveInstanceState writes the selection keys only
     * when it is set.
     */
    public GeoPoint selectedPoint;
    /**
     * Set at the start of onDestroy, before any resource is released.
     */
    public boolean destroyed;

    @Override public final void onCreate(Bundle instanceState) { super.onCreate(instanceState);
        app = (RunnerApp) getApplication();
        pointType = "destination".equals(getIntent().getStringExtra("type")) ? "destination" : "pickup";
        getWindow().setStatusBarColor(0xff174c43);
        getWindow().setNavigationBarColor(0xfff3f5f2);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xfff3f5f2);
        setContentView(root);

        LinearLayout search = addSection(root);
        TextView title = createTextView(22, "pickup".equals(pointType) ? "选择取货点" : "选择送货点");
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); search.addView(title);
        LinearLayout searchRow = new LinearLayout(this); search.addView(searchRow);
        searchInput = new EditText(this); searchInput.setSingleLine(true); searchInput.setHint("搜索商家、小区或地名"); searchInput.setTextSize(14);
        searchRow.addView(searchInput, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
        addButton(searchRow, "搜索", new PlacePickerAction(this, 0), false);
        addButton(searchRow, "我的位置", new PlacePickerAction(this, 1), false);
        statusText = createTextView(12, "搜索地点，或点击地图上的实际入口。"); search.addView(statusText);

        // If reading the map configuration throws, serviceClient stays null. The map then runs
        // without a service client, and onCreate returns before creating the search controller, so
        // searchController stays null too.
        try {
            String serviceUrl = SdkUtils.readMetaDataString(this, "cn.zalleno.maps.SERVICE_URL", "https://maps.example");
            String datasetId = SdkUtils.readMetaDataString(this, "cn.zalleno.maps.DATASET_ID", "town");
            String language = app.sdkLanguage;
            ClientIdentity transport = SdkUtils.obtainCachedClient(this, serviceUrl, datasetId);
            serviceClient = new HttpClient(serviceUrl, datasetId, transport, language);
        } catch (RuntimeException error) { statusText.setText("地图配置错误：" + error.getMessage()); }
        mapView = new MapContainerView(this);
        if (serviceClient != null) mapView.setServiceClient(serviceClient);
        root.addView(mapView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mapView.setOnMapLoadListener(new MapErrorCallback(this));

        LinearLayout confirm = addSection(root);
        confirm.addView(coordinateText = createTextView(12, "尚未选择地点"));
        nameInput = new EditText(this); nameInput.setTextSize(16); nameInput.setSingleLine(true);
        nameInput.setHint("给地点起个名字，例如：三合小区南门"); nameInput.setContentDescription("地点名称");
        // Caps the place name at 120 characters.
        nameInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(120) });
        confirm.addView(nameInput, new LinearLayout.LayoutParams(-1, dpToPx(48)));
        LinearLayout confirmRow = new LinearLayout(this); confirm.addView(confirmRow);
        addButton(confirmRow, "返回", new PlacePickerAction(this, 2), false);
        // Stays disabled until applySelection has a point to confirm.
        confirmButton = addButton(confirmRow, "确认这个点", new PlacePickerAction(this, 3), true); confirmButton.setEnabled(false);

        JSONObject draft = app.loadDraft(pointType);
        // Saved instance state wins over the stored draft, so a recreated activity keeps the point
        // the user had picked; the draft only seeds a fresh start.
        if (instanceState != null && instanceState.containsKey("selectedLat")) {
            selectedPoint = new GeoPoint(instanceState.getDouble("selectedLat"),
                    instanceState.getDouble("selectedLng"));
            nameInput.setText(instanceState.getString("selectedName"));
        } else if (draft != null) {
            selectedPoint = new GeoPoint(draft.optDouble("latitude"), draft.optDouble("longitude"));
            nameInput.setText(draft.optString("name"));
        }
        mapView.createMap(instanceState);
        MapReadyHandler readyHandler = new MapReadyHandler(this, 1);
        mapView.ensureUsable();
        // Run now if the map is already ready, else queue until it is
        MapController controller = mapView.map;
        if (controller != null) readyHandler.configureMap(controller); else mapView.attachedItems.add(readyHandler);
        if (serviceClient == null) return;
        // Search errors go through a MapErrorCallback, just as map load failures do.
        RouteEngine noRouteDelegate = new RouteEngine("");
        PickerHost host = new PickerHost(serviceClient); host.query = noRouteDelegate;
        searchController = host;
        host.callback = new MapErrorCallback(this);
    }

    /**
     * When neither permission is held, asks for both with request code 1, and
     * onRequestPermissionsResult calls this method again once either is granted. Does nothing
     * until markerFactory is set, and closes any earlier request so only one stays open.
     */
    public final void requestLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, 1); return;
        }
        if (markerFactory == null) return;
        if (locationUpdates != null) locationUpdates.close();
        statusText.setText("正在获取当前位置…");
        locationUpdates = app.locationTracker.requestLocation(null,
                new LocationOptions(0L, 15000L, 500.0F), new LocationResultCallback(this));
    }
    /**
     * Handles only request code 1, and re-checks the permissions instead of reading grantResults,
     * so either permission is enough.
     */
    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) requestLocation();
        else statusText.setText("未允许定位，仍可搜索或点击地图选点。");
    }
    /**
     * Adds a full-width, wrap-height vertical block with 16 dp side padding and 12 dp top and
     * bottom padding.
     */
    public final LinearLayout addSection(LinearLayout root) {
        LinearLayout s = new LinearLayout(this); s.setOrientation(LinearLayout.VERTICAL);
        s.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        root.addView(s, new LinearLayout.LayoutParams(-1, -2)); return s;
    }
    public final TextView createTextView(int size, String text) {
        TextView v = new TextView(this); v.setText(text); v.setTextSize(size); v.setTextColor(0xff194e43); return v;
    }
    /**
     * Converts dp to pixels with the screen density, rounded; for example, 16 dp at density 2.75
     * gives 44 px.
     */
    public final int dpToPx(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Primary buttons get width 0 and weight 1, so they fill the space the row leaves; other
     * buttons wrap their text. Each click is wrapped in a ClickAction.
     */
    public final Button addButton(LinearLayout row, String text, Runnable action, boolean primary) {
        Button b = new Button(this); b.setText(text); b.setTextSize(13); b.setAllCaps(false); b.setTextColor(primary ? 0xffffffff : 0xff194e43);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(primary ? 0xff216753 : 0xffe8efe7); bg.setCornerRadius(dpToPx(12));
        b.setBackground(bg); int w = primary ? 0 : -2;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, dpToPx(46), primary ? 1 : 0);
        lp.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3)); row.addView(b, lp);
        b.setOnClickListener(new ClickAction(3, action)); return b;
    }
    @Override public final void onStart() { super.onStart(); mapView.ensureUsable(); mapView.mapView.onStart(); }
    @Override public final void onResume() { super.onResume(); mapView.resumeMap(); }
    /**
     * Location updates are closed and cleared on pause, so requestLocation must run again after
     * resume to get a new position.
     */
    @Override public final void onPause() { if (locationUpdates != null) { locationUpdates.close(); locationUpdates = null; } mapView.pauseMap(); super.onPause(); }
    @Override public final void onStop() { mapView.ensureUsable(); mapView.mapView.onStop(); super.onStop(); }
    @Override public final void onLowMemory() { super.onLowMemory(); mapView.ensureUsable(); mapView.mapView.onLowMemory(); }
    /**
     * Releases the search controller before destroying the map, and closes the service client
     * last, since both the map and search were given it.
     */
    @Override public final void onDestroy() {
        destroyed = true; if (locationUpdates != null) locationUpdates.close();
        if (searchController != null) searchController.release(); mapView.destroyMap();
        if (serviceClient != null) serviceClient.close(); super.onDestroy();
    }
    /**
     * Saves the map's coordinate system name with the map state, using WGS84 when there is no
     * service client. The selection keys are written only when there is a point, which matches the
     * "selectedLat" check in onCreate.
     */
    @Override public final void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState); mapView.ensureUsable();
        HttpClient mapClient = mapView.serviceClient;
        instanceState.putString("zalleno.coordinateSystem", mapClient == null ? "WGS84" : ((CoordinateSystem) mapClient.options.value).name());
        mapView.mapView.onSaveInstanceState(instanceState);
        if (selectedPoint != null) {
            instanceState.putDouble("selectedLat", selectedPoint.latitude);
            instanceState.putDouble("selectedLng", selectedPoint.longitude);
            instanceState.putString("selectedName", nameInput.getText().toString()); }
    }

    /**
     * Needs markerFactory to be set, since the marker is added through it. A null name falls back
     * to a default label for the point type. Coordinates are shown to seven decimals, so 21.67623
     * becomes 21.6762300.
     */
    public final void applySelection(GeoPoint point, String name) {
        selectedPoint = point; if (pickMarker != null) pickMarker.remove();
        MarkerOptions2 options = new MarkerOptions2(7); options.position = point;
        options.title = "pickup".equals(pointType) ? "取货点" : "送货点";
        pickMarker = markerFactory.addMarker(options);
        nameInput.setText(name == null ? ("pickup".equals(pointType) ? "地图取货点" : "地图送货点") : name);
        coordinateText.setText(String.format(Locale.CHINA, "已选 WGS84  %.7f, %.7f", point.latitude, point.longitude));
        confirmButton.setEnabled(true);
    }
}

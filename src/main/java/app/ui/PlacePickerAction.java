/*
 * Runs one place-picker operation chosen by an int action: 0 searches places by the typed keyword,
 * 1 requests the current location, 2 closes the picker, and any other value saves the selected
 * point as a draft and closes. The search posts a request and returns at once; the results arrive
 * later through the adapter handed to submit.
 */
package app.ui;

import app.delivery.ui.RequestTask;
import app.delivery.ui.Strings;
import app.routing.RouteEngine;
import app.tracking.DispatchAdapter;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import app.map.model.GeoPoint;

import cn.zalleno.runnerdemo.PlacePickerActivity;
import cn.zalleno.runnerdemo.RunnerApp;

import app.search.PickerHost;

import java.util.HashMap;

public final class PlacePickerAction implements Runnable {
    public final int action;
    public final PlacePickerActivity activity;

    public PlacePickerAction(PlacePickerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PlacePickerActivity activity = this.activity;
        switch (action) {
            case 0:
                // Checks run in order: missing key-backed clients first, then an unready map, then
                // an empty keyword.
                if (activity.serviceClient == null || activity.searchController == null) {
                    activity.statusText.setText("请先在 sdk.properties 配置自己的 Android Key");
                    return;
                }
                if (activity.markerFactory == null) {
                    activity.statusText.setText("地图正在初始化");
                    return;
                }
                // The input is trimmed, so whitespace-only input counts as empty.
                String keyword = activity.searchInput.getText().toString().trim();
                if (keyword.isEmpty()) {
                    activity.searchInput.setError("请输入地名");
                    return;
                }
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(activity.searchInput.getWindowToken(), 0);
                activity.statusText.setText("正在搜索…");
                PickerHost host = activity.searchController;
                // The query is stored on the search controller first; its state and owner then
                // supply the keywords and type parameters.
                RouteEngine engine = new RouteEngine(keyword);
                host.query = engine;
                PickerHost searcher = activity.searchController;
                RouteEngine query = searcher.query;
                HashMap params = new HashMap<>();
                params.put("keywords", (String) query.state);
                params.put("type", (String) query.owner);
                // Always the first page, with 20 results.
                params.put("pageIndex", String.valueOf(1));
                params.put("pageSize", String.valueOf(20));
                searcher.submit(new RequestTask(searcher, 6, params), new DispatchAdapter(14, searcher));
                return;
            case 1:
                activity.requestLocation();
                return;
            case 2:
                activity.finish();
                return;
            default:
                // Nothing is saved without a selected point; LocationResultCallback clears that
                // point when accuracy exceeds 50 m.
                if (activity.selectedPoint == null) return;
                String name = activity.nameInput.getText().toString().trim();
                if (name.isEmpty()) {
                    activity.nameInput.setError("请填写地点名称");
                    return;
                }
                RunnerApp app = activity.app;
                String type = activity.pointType;
                GeoPoint point = activity.selectedPoint;
                // The draft is stored under pointType. MainActivityAction loads it as pickup or
                // destination when an order is created, as the status message says.
                app.saveDraft(type, point.latitude, point.longitude, name);
                activity.app.statusMessage = Strings.appendBoth(new StringBuilder("已保存"),
                        "pickup".equals(activity.pointType) ? "取货点" : "送货点", "，创建新订单后生效。");
                activity.finish();
                return;
        }
    }
}

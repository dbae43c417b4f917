/*
 * Reacts to window insets and day/night changes for the navigation activity. applyWindowInsets
 * pads mainView with the insets obtained for type 135 and, once a map controller exists, offsets
 * the map controls with the same dp-plus-inset formula that MapReadyHandler uses; it returns the
 * insets unchanged. applyThemeMode recolours mainView, carMarker and the activity together.
 */
package app.delivery.ui;

import app.graphics.SystemInsets;

import app.map.MapController;

import app.map.ThemeMode;

import app.view.ThemeChangeListener;

import app.view.ViewInsets;

import android.view.View;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;

public final class NavigationThemeListener implements ThemeChangeListener {
    public final DeliveryNavigationActivity activity;

    public NavigationThemeListener(DeliveryNavigationActivity host) {
        this.activity = host;
    }

    @Override
    public ViewInsets applyWindowInsets(View view, ViewInsets windowInsets) {
        DeliveryNavigationActivity host = this.activity;
        SystemInsets bars = windowInsets.impl.getInsets(135);
        View mainView = host.mainView;
        int left = bars.left;
        int top = bars.top;
        int right = bars.right;
        int bottom = bars.bottom;
        mainView.setPadding(left, top, right, bottom);
        MapController map = host.mapController;
        // Before the map is ready, only the padding is applied; MapReadyHandler later computes the
        // margins from that padding.
        if (map != null) {
            map.checkMainThread();
            int marginLeft = host.dpToPx(8) + bars.left;
            int marginTop = host.dpToPx(126) + top;
            int marginRight = host.dpToPx(20) + right;
            int marginBottom = host.dpToPx(148) + bottom;
            map.controls.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        }

        return windowInsets;
    }

    public void applyThemeMode(ThemeMode value) {
        DeliveryNavigationActivity host = this.activity;
        // Only NIGHT counts as night; DAY, AUTO and null all get the day colours.
        boolean night = value == ThemeMode.NIGHT;
        host.mainView.applyTheme(night);
        CompassView routeView = host.carMarker;
        routeView.color = night ? -11945473 : -15570715;
        // invalidate redraws carMarker with its new colour.
        routeView.invalidate();
        host.applyTheme(night);
    }
}

/*
 * Finishes setup once a MapController is ready, for one of two host activities chosen by kind. A
 * kind of 0 treats host as a DeliveryNavigationActivity, and any other value treats it as a
 * PlacePickerActivity, so a mismatched pairing fails with ClassCastException. Each branch does
 * nothing if the host is already destroyed. Otherwise it stores the controller on the host first,
 * then configures controls, listeners and the camera, mostly by reading the controller back from
 * that host field. Nearly every step calls checkMainThread before touching controller or control
 * state.
 */
package app.delivery.ui;

import app.location.LocationFix;
import app.map.CameraMove;
import app.map.MapController;
import app.map.MapUiHelper;
import app.map.MarkerHandle;
import app.map.ThemeMode;
import app.map.model.GeoPoint;
import app.map.model.RouteStyle;
import app.maps.support.SdkUtils;
import app.picker.MapTapHandler;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import cn.zalleno.mapsdk.delivery.DeliveryNavigationActivity;
import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.internal.MarkerOptions2;
import cn.zalleno.runnerdemo.PlacePickerActivity;

import java.util.Objects;

import org.maplibre.android.maps.UiSettings;

public final class MapReadyHandler {
    public final Activity host;
    /**
     * 0 selects the navigation branch; every other value selects the picker branch.
     */
    public final int kind;

    public MapReadyHandler(Activity activity, int kind) {
        this.kind = kind;
        this.host = activity;
    }

    public final void configureMap(MapController map) {
        switch (this.kind) {
            case 0: {
                DeliveryNavigationActivity navigation = (DeliveryNavigationActivity) this.host;
                // A map that becomes ready after the activity was destroyed is ignored; nothing is
                // stored or configured.
                if (navigation.destroyed) {
                    return;
                }

                // Stored before any other step, because each later block reads the controller back
                // from navigation.mapController.
                navigation.mapController = map;
                map.checkMainThread();
                String language = navigation.params.language;
                // The map's control language follows the navigation parameters.
                map.controls.setLanguage2(language);

                MapController themed = navigation.mapController;
                ThemeMode themeMode = ThemeMode.AUTO;
                themed.checkMainThread();
                Objects.requireNonNull(themeMode);
                // Forces the map theme to AUTO; appliedTheme is cleared first, so
                // updateTheme(true) starts with no resolved mode.
                themed.themeSetting = themeMode;
                themed.appliedTheme = null;
                themed.updateTheme(true);

                MapController listened = navigation.mapController;
                NavigationThemeListener themeListener = new NavigationThemeListener(navigation);
                listened.checkMainThread();
                // The listener is attached before updateTheme(false) and then invoked directly
                // with the map's current applied theme, so the activity's views match the map at
                // once instead of waiting for the listener to fire.
                listened.modeListener = themeListener;
                listened.checkMainThread();
                listened.updateTheme(false);
                themeListener.applyThemeMode(listened.appliedTheme);

                MapController gestures = navigation.mapController;
                NavigationEventListener eventListener = new NavigationEventListener(navigation);
                gestures.checkMainThread();
                // Gesture callbacks from the map go to the activity through
                // NavigationEventListener.
                gestures.gestureListener = eventListener;

                MapController styled = navigation.mapController;
                styled.checkMainThread();
                RouteStyle style = new RouteStyle();
                style.mode = 0;
                style.pulsing = false;
                style.accuracyFillColor = 571631845;
                style.accuracyStrokeColor = -2012059419;
                style.indicatorColor = -15570715;
                if (Float.isInfinite(1.0F) || Float.isNaN(1.0F)) {
                    throw new IllegalArgumentException("Invalid width");
                }
                style.strokeWidth = 1.0F;
                styled.trackingState = style;
                // Clearing the applied flag makes updateLocationOverlay apply the new style.
                styled.wasFollowing = false;
                styled.updateLocationOverlay();

                MapController tracked = navigation.mapController;
                tracked.checkMainThread();
                // wasFollowing is cleared only when tracking was off, the same flag the style step
                // cleared; when tracking was already on, the flag is left as it is before
                // updateLocationOverlay runs.
                if (!tracked.tracking) {
                    tracked.wasFollowing = false;
                }
                tracked.tracking = true;
                tracked.updateLocationOverlay();

                MapController compassMap = navigation.mapController;
                compassMap.checkMainThread();
                // The compass is disabled through the UiSettings object held in the tintedIconIds
                // field; each control block checks the main thread on the outer controller and on
                // the one stored in MapUiHelper.controller.
                MapUiHelper compassUi = compassMap.controls;
                ((MapController) compassUi.controller).checkMainThread();
                ((UiSettings) compassUi.tintedIconIds).setCompassEnabled(false);

                // On this screen lineLayoutView is shown and containerView is hidden; the picker
                // branch shows both.
                MapController controlMap = navigation.mapController;
                controlMap.checkMainThread();
                MapUiHelper controlUi = controlMap.controls;
                ((MapController) controlUi.controller).checkMainThread();
                ((View) controlUi.lineLayoutView).setVisibility(View.VISIBLE);

                MapController logoMap = navigation.mapController;
                logoMap.checkMainThread();
                MapUiHelper logoUi = logoMap.controls;
                ((MapController) logoUi.controller).checkMainThread();
                ((View) logoUi.containerView).setVisibility(View.GONE);

                MapController marginMap = navigation.mapController;
                marginMap.checkMainThread();
                // Control margins are fixed dp offsets plus mainView's padding, and
                // NavigationThemeListener.applyWindowInsets sets that padding from the system
                // insets and uses the same formula, so the two must stay in step. Example: if
                // dpToPx(126) gives 378 and the top padding is 24 px, marginTop is 402.
                int paddingLeft = navigation.mainView.getPaddingLeft();
                int marginLeft = navigation.dpToPx(8) + paddingLeft;
                int paddingTop = navigation.mainView.getPaddingTop();
                int marginTop = navigation.dpToPx(126) + paddingTop;
                int paddingRight = navigation.mainView.getPaddingRight();
                int marginRight = navigation.dpToPx(20) + paddingRight;
                int paddingBottom = navigation.mainView.getPaddingBottom();
                int marginBottom = navigation.dpToPx(148) + paddingBottom;
                marginMap.controls.setMargins(marginLeft, marginTop, marginRight, marginBottom);

                MapController markerMap = navigation.mapController;
                // The marker sits at the task's destination and is titled with destinationName;
                // params.destination must be non-null, or reading its latitude throws.
                MarkerOptions2 options = new MarkerOptions2(7);
                DeliveryPoint destination = navigation.params.destination;
                options.position = new GeoPoint(destination.latitude, destination.longitude);
                options.title = navigation.params.destinationName;
                MarkerHandle marker = markerMap.addMarker(options);
                MapController cameraMap = navigation.mapController;
                // checkNotRemoved guards the read of markerInfo, which becomes the camera target
                // at scale 16.
                marker.checkNotRemoved();
                cameraMap.moveCamera(SdkUtils.wrapWithScale(marker.markerInfo, 16.0F));
                // Refreshes the navigation UI now that mapController is set and the marker and
                // camera are placed.
                navigation.refreshNavigationUi();
                return;
            }
            default: {
                PlacePickerActivity picker = (PlacePickerActivity) this.host;
                if (picker.destroyed) {
                    return;
                }

                // The picker keeps the controller in its markerFactory field; the later blocks
                // read it back from there.
                picker.markerFactory = map;
                map.checkMainThread();
                MapUiHelper controlUi = map.controls;
                ((MapController) controlUi.controller).checkMainThread();
                ((View) controlUi.lineLayoutView).setVisibility(View.VISIBLE);

                MapController offsetMap = picker.markerFactory;
                offsetMap.checkMainThread();
                Point point = new Point(picker.dpToPx(16), picker.dpToPx(16));
                MapUiHelper offsetUi = offsetMap.controls;
                ((MapController) offsetUi.controller).checkMainThread();
                // Rejects negative offsets before any layout params are touched.
                if (point.x < 0 || point.y < 0) {
                    throw new IllegalArgumentException("Nonnegative screen coordinates required");
                }
                View control = (View) offsetUi.lineLayoutView;
                // The control's layout params must be FrameLayout.LayoutParams, or this cast
                // fails; its gravity is replaced, and the 16 dp offsets become the left and top
                // margins, with right and bottom set to zero.
                FrameLayout.LayoutParams controlParams = (FrameLayout.LayoutParams) control.getLayoutParams();
                controlParams.gravity = 51;
                controlParams.setMargins(point.x, point.y, 0, 0);
                control.setLayoutParams(controlParams);

                MapController logoMap = picker.markerFactory;
                logoMap.checkMainThread();
                MapUiHelper logoUi = logoMap.controls;
                ((MapController) logoUi.controller).checkMainThread();
                ((View) logoUi.containerView).setVisibility(View.VISIBLE);

                MapController gravityMap = picker.markerFactory;
                gravityMap.checkMainThread();
                MapUiHelper gravityUi = gravityMap.controls;
                ((MapController) gravityUi.controller).checkMainThread();
                View logo = (View) gravityUi.containerView;
                FrameLayout.LayoutParams logoParams = (FrameLayout.LayoutParams) logo.getLayoutParams();
                // Only containerView's gravity changes here; its margins keep whatever values they
                // already held.
                logoParams.gravity = 21;
                logo.setLayoutParams(logoParams);

                MapController clickMap = picker.markerFactory;
                MapTapHandler tapHandler = new MapTapHandler(picker);
                clickMap.checkMainThread();
                // Map taps on the picker are routed to MapTapHandler through overlayManager.
                clickMap.overlayManager = tapHandler;

                GeoPoint selected = picker.selectedPoint;
                MapController target;
                CameraMove update;
                // A point that was already chosen wins: applySelection runs again with the current
                // name field text, and the camera goes to that point at scale 17. Otherwise the
                // app's last location fix is used at the same scale, and when there is no fix the
                // camera is not moved.
                if (selected != null) {
                    picker.applySelection(selected, picker.nameInput.getText().toString());
                    target = picker.markerFactory;
                    update = SdkUtils.wrapWithScale(selected, 17.0F);
                } else {
                    LocationFix lastFix = picker.app.lastFix;
                    if (lastFix == null) {
                        return;
                    }

                    target = picker.markerFactory;
                    update = SdkUtils.wrapWithScale(new GeoPoint(lastFix.latitude, lastFix.longitude), 17.0F);
                }
                target.moveCamera(update);
                return;
            }
        }

    }
}

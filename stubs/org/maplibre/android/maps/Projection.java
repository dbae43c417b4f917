// Stand-in for MapLibre Android's org.maplibre.android.maps.Projection: Web Mercator at the
// camera's zoom (512 dp tiles), the camera target at the view's centre, turned by the bearing.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

public class Projection {
    private final MapLibreMap map;
    private final MapView view;

    Projection(MapLibreMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    double worldSize(double zoom) {
        return 512 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    static double[] project(LatLng point, double worldSize) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.getLatitude())));
        return new double[]{
                (point.getLongitude() + 180) / 360 * worldSize,
                (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize};
    }

    static LatLng unproject(double x, double y, double worldSize) {
        double n = Math.PI * (1 - 2 * y / worldSize);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / worldSize * 360 - 180);
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double[] center = project(camera.target, size);
        double[] point = project(location, size);
        double dx = point[0] - center[0], dy = point[1] - center[1];
        double angle = Math.toRadians(-camera.bearing);
        // Camera tilt is not applied here, whereas MapLibre's projection accounts for it.
        return new PointF(
                (float) (view.getWidth() / 2.0 + dx * Math.cos(angle) - dy * Math.sin(angle)),
                (float) (view.getHeight() / 2.0 + dx * Math.sin(angle) + dy * Math.cos(angle)));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        double[] center = project(camera.target, size);
        double sx = point.x - view.getWidth() / 2.0, sy = point.y - view.getHeight() / 2.0;
        double angle = Math.toRadians(camera.bearing);
        return unproject(
                center[0] + sx * Math.cos(angle) - sy * Math.sin(angle),
                center[1] + sx * Math.sin(angle) + sy * Math.cos(angle), size);
    }

    public VisibleRegion getVisibleRegion() {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (int corner = 0; corner < 4; corner++) {
            bounds.include(fromScreenLocation(new PointF(
                    corner % 2 == 0 ? 0 : view.getWidth(), corner < 2 ? 0 : view.getHeight())));
        }
        return new VisibleRegion(bounds.build());
    }
}

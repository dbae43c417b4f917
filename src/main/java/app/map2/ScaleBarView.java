/*
 * Draws a distance scale bar whose pixel length matches a rounded ground distance on the attached
 * map. Each draw works out the bar's origin in map-view pixels and unprojects the two ends of the
 * full available width. It measures them with the haversine formula and rounds down to a 1, 2, 2.5
 * or 5 step of a power of ten. Then it finds the pixel width that spans exactly that rounded
 * distance. Nothing is drawn until map and mapView are assigned. Camera and layout values from the
 * last computation are cached, so an unchanged view skips the projection work.
 */
package app.map2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.view.View;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

import app.localization.LanguageCodes;

public final class ScaleBarView extends View {

    /**
     * The paint, arrays, point and path are reused on every draw instead of being allocated per
     * frame.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int[] barLocation = new int[2];
    public final int[] mapLocation = new int[2];
    public final PointF tmpPoint = new PointF();
    public final Path path = new Path();
    public final DecimalFormat distanceFormat =
            new DecimalFormat("0.########", DecimalFormatSymbols.getInstance(Locale.ROOT));
    public final float density;
    public MapLibreMap map;
    public MapView mapView;
    // 相机与布局未变化时复用上次计算的比例尺，避免每帧重复计算测地线。
    public CameraPosition lastCameraPosition;
    public double[] lastPadding;
    public double lastLatitude;
    public float lastX;
    public float lastY;
    public float lastWidth;
    public float lastBarPx;
    public int lastMapWidth;
    public int lastMapHeight;
    public double lastScaleMeters;
    /**
     * NaN compares unequal to everything, so the label is always built on the first successful
     * draw.
     */
    public double lastMeters = Double.NaN;
    public String label = "";
    public String lastLanguage = "";
    public boolean nightMode;
    public String language = "zh-CN";

    public ScaleBarView(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(10f * density);
        paint.setTypeface(Typeface.DEFAULT);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    public void setNight(boolean night) {
        nightMode = night;
        invalidate();
    }

    public void setLanguage(String language) {
        // Normalizing here lets the plain string comparison in onDraw detect only real language
        // changes.
        this.language = LanguageCodes.normalize(language);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || mapView == null || getWidth() == 0) {
            return;
        }
        int[] barScreen = barLocation;
        getLocationOnScreen(barScreen);
        int[] mapScreen = mapLocation;
        mapView.getLocationOnScreen(mapScreen);
        float startXInset = density * 6f;
        float startYInset = getHeight() - density * 5f;
        float availableWidth = getWidth() - density * 12f;
        // Subtracting the map view's screen position converts the bar origin into map-view pixels,
        // the space fromScreenLocation works in.
        float startX = barScreen[0] - mapScreen[0] + startXInset;
        float startY = barScreen[1] - mapScreen[1] + startYInset;
        float barWidth;
        double meters;
        CameraPosition cameraPosition = map.getCameraPosition();
        // Only latitude is compared, with a tolerance, so panning east or west reuses the cached
        // width. A null target always forces recomputation.
        if (lastCameraPosition != null
                && cameraPosition.target != null
                && Math.abs(cameraPosition.target.getLatitude() - lastLatitude) < 1.0E-10d
                && cameraPosition.zoom == lastCameraPosition.zoom
                && cameraPosition.tilt == lastCameraPosition.tilt
                && cameraPosition.bearing == lastCameraPosition.bearing
                && Arrays.equals(cameraPosition.padding, lastPadding)
                && startX == lastX
                && startY == lastY
                && availableWidth == lastWidth
                && mapView.getWidth() == lastMapWidth
                && mapView.getHeight() == lastMapHeight) {
            meters = lastScaleMeters;
            barWidth = lastBarPx;
        } else {
            PointF left = tmpPoint;
            left.set(startX, startY);
            LatLng from = map.getProjection().fromScreenLocation(left);
            left.set(startX + availableWidth, startY);
            LatLng to = map.getProjection().fromScreenLocation(left);
            double distance = greatCircleDistance(from, to);
            // A zero, infinite or NaN span skips this frame without touching the cache or the
            // label.
            if (Double.isInfinite(distance) || Double.isNaN(distance) || distance <= 0d) {
                return;
            }
            double magnitude = Math.pow(10d, Math.floor(Math.log10(distance)));
            double normalized = distance / magnitude;
            // For a 3,700 m span, magnitude is 1,000 and normalized is 3.7, which rounds down to
            // 2.5. That gives 2,500 m, and a first width of 2,500/3,700 of the available width.
            meters = magnitude * (normalized >= 5d ? 5d : normalized >= 2.5d ? 2.5d : normalized >= 2d ? 2d : 1d);
            barWidth = (float) (availableWidth * meters / distance);
            double longitudeDelta = Math.abs(Math.toRadians(to.getLongitude() - from.getLongitude()));
            // With no rotation and both ends on one parallel, screen x is treated as linear in
            // longitude. Half the central angle is meters / 12,742,000, and its sine divided by
            // cos(latitude) is the sine of half the longitude span. The cap at 1 keeps asin
            // defined.
            if (cameraPosition.bearing == 0d
                    && Math.abs(to.getLatitude() - from.getLatitude()) < 1.0E-10d
                    && longitudeDelta > 0d
                    && longitudeDelta < Math.PI) {
                double cosine = Math.min(1d, Math.sin(meters / 12_742_000d) / Math.cos(Math.toRadians(from.getLatitude())));
                barWidth = (float) (2f * availableWidth * Math.asin(cosine) / longitudeDelta);
            } else {
                // Otherwise a bracketed search runs: [low, high] always encloses the target
                // distance, each probe interpolates between the bracket ends, and at most 14
                // probes are made.
                float high = availableWidth;
                float low = 0f;
                double highDistance = distance;
                double lowDistance = 0d;
                for (int i = 0; i < 14; i++) {
                    left.set(startX + barWidth, startY);
                    double actual = greatCircleDistance(from, map.getProjection().fromScreenLocation(left));
                    // The tolerance is half a percent of the metres covered by one pixel of the
                    // full span.
                    if (Math.abs(actual - meters) <= distance / availableWidth * 0.005d) {
                        break;
                    }
                    if (actual < meters) {
                        low = barWidth;
                        lowDistance = actual;
                    } else {
                        high = barWidth;
                        highDistance = actual;
                    }
                    // Once the bracket is under 0.01 px wide, further probes cannot change the
                    // drawn bar, so its midpoint is used.
                    if (high - low < 0.01f) {
                        barWidth = (low + high) / 2f;
                        break;
                    }
                    barWidth = (float) (low + (meters - lowDistance) * (high - low) / (highDistance - lowDistance));
                    if (Float.isInfinite(barWidth) || Float.isNaN(barWidth) || barWidth <= low || barWidth >= high) {
                        // 插值结果无效或越界时退回二分中点。
                        barWidth = (low + high) / 2f;
                    }
                }
            }
            lastCameraPosition = cameraPosition;
            lastLatitude = cameraPosition.target == null ? Double.NaN : cameraPosition.target.getLatitude();
            // Cloned so the later Arrays.equals check compares against the padding seen in this
            // computation.
            lastPadding = cameraPosition.padding == null ? null : cameraPosition.padding.clone();
            lastX = startX;
            lastY = startY;
            lastWidth = availableWidth;
            lastBarPx = barWidth;
            lastScaleMeters = meters;
            lastMapWidth = mapView.getWidth();
            lastMapHeight = mapView.getHeight();
        }
        if (meters != lastMeters || !language.equals(lastLanguage)) {
            NumberFormat format = distanceFormat;
            // From 1,000 m the kilometre template is used, so 2,500 m shows as 2.5. Below that,
            // the metre template's %.0f is swapped for %s so the DecimalFormat text is inserted as
            // is.
            label = meters >= 1_000d
                    ? String.format(Locale.ROOT, LanguageCodes.translate(language, "%s 公里"), format.format(meters / 1_000d))
                    : String.format(Locale.ROOT, LanguageCodes.translate(language, "%.0f 米").replace("%.0f", "%s"),
                    format.format(meters));
            lastMeters = meters;
            lastLanguage = language;
            setContentDescription(label);
        }
        Path line = path;
        line.rewind();
        // An open bracket in view-local coordinates: a 4 dp tick at each end joined by the
        // baseline.
        line.moveTo(startXInset, startYInset - 4f * density);
        line.lineTo(startXInset, startYInset);
        line.lineTo(startXInset + barWidth, startYInset);
        line.lineTo(startXInset + barWidth, startYInset - 4f * density);
        Paint paint = this.paint;
        // The first pass strokes a wide, translucent halo around both the line and the text. The
        // second pass draws the thin line on top, and the text is then filled in the foreground
        // colour.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * density);
        paint.setColor(nightMode ? 0xCC101F2D : 0xCCFFFFFF);
        canvas.drawPath(line, paint);
        canvas.drawText(label, startXInset, startYInset - 7f * density, paint);
        paint.setStrokeWidth(density);
        paint.setColor(nightMode ? 0xFFC5D7E5 : 0xFF617487);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(label, startXInset, startYInset - 7f * density, paint);
    }

    /**
     * Haversine distance; 12,742,000 m is twice the mean Earth radius, so the result is
     * 2R·asin(√a).
     */
    public static double greatCircleDistance(LatLng from, LatLng to) {
        double lat = Math.toRadians(to.getLatitude() - from.getLatitude());
        double lon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(lat / 2d) * Math.sin(lat / 2d)
                + Math.cos(Math.toRadians(from.getLatitude()))
                * Math.cos(Math.toRadians(to.getLatitude()))
                * Math.sin(lon / 2d) * Math.sin(lon / 2d);
        // Clamping stops rounding error from pushing a outside 0..1, which would make sqrt or asin
        // return NaN.
        a = Math.max(0d, Math.min(1d, a));
        return 12_742_000d * Math.asin(Math.sqrt(a));
    }
}

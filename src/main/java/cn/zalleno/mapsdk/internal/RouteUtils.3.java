package cn.zalleno.mapsdk.internal;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AtomicFile;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;

import j$.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RouteUtils {
    private static final double UTURN_STRAIGHT_MAX_METERS = 80.0d;
    private static final double AMBIGUOUS_ROUTE_SLACK_CAP_SECONDS = 300.0d;
    private static final double AMBIGUOUS_ROUTE_RELATIVE_SLACK_RATIO = 0.25d;
    private static final double AMBIGUOUS_ROUTE_MINIMUM_SLACK_SECONDS = 90.0d;
    private static final double ORDINARY_ROUTE_SLACK_CAP_SECONDS = 30.0d;
    private static final double ORDINARY_ROUTE_RELATIVE_SLACK_RATIO = 0.05d;
    private static final double ORDINARY_ROUTE_MINIMUM_SLACK_SECONDS = 10.0d;

    public static double bearing(ZallenoLatLng from, ZallenoLatLng to) {
        double startLat = Math.toRadians(from.getLatitude());
        double endLat = Math.toRadians(to.getLatitude());
        double deltaLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(deltaLon) * Math.cos(endLat);
        double x = Math.cos(startLat) * Math.sin(endLat)
                - Math.cos(deltaLon) * (Math.sin(startLat) * Math.cos(endLat));
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0d) % 360.0d;
    }

    public static boolean isUturn(List<ZallenoLatLng> geometry, ZallenoLatLng p) {
        double straight;
        int i;
        double t;
        double s;
        if (geometry.size() < 2) {
            return false;
        }
        ZallenoLatLng end = geometry.get(geometry.size() - 1);
        straight = RouteUtils.haversineDistance(p, end);
        if (straight > UTURN_STRAIGHT_MAX_METERS) {
            return false;
        }
        for (i = 1; i < geometry.size(); i++) {
            t = Math.max(0.0d, Math.min(1.0d, RouteUtils.sideRatio(p, geometry.get(i - 1), geometry.get(i))));
            if (!Double.isInfinite(t) && !Double.isNaN(t)
                    && RouteUtils.haversineDistance(p, RouteUtils.interpolatePoint(geometry.get(i - 1), geometry.get(i), t)) < straight - 2.0d) {
                return false;
            }
        }
        i = geometry.size() - 2;
        while (i >= 0) {
            s = RouteUtils.haversineDistance(geometry.get(i), end);
            if (s > 1.0d) {
                return (RouteUtils.sideRatio(p, geometry.get(i), end) - 1.0d) * s > 5.0d;
            }
            i--;
        }
        return false;
    }

    public static JSONObject buildRoadSubmission(JSONObject route) throws IOException, JSONException {
        if (route.optJSONArray("points") == null || route.getJSONArray("points").length() < 2
                || route.optJSONArray("samples") == null || route.getJSONArray("samples").length() < 2) {
            throw new IOException("\u7ebf\u8def\u6837\u672c\u4e0d\u8db3");
        }
        if (!route.getString("requestId").matches("")) {
            throw new IOException("\u7ebf\u8def\u7f16\u53f7\u65e0\u6548");
        }
        if (route.has("pendingSubmission")) {
            return new JSONObject(route.getJSONObject("pendingSubmission").toString());
        }
        JSONObject submission = new JSONObject();
        String[] keys = {"requestId", "name", "oneWay", "isolated", "speedKph", "manuallyAdjusted", "points", "fixes",
                "samples", "provenance", "recordingGroupId", "publicAccessConfirmed", "travelMode"};
        for (String key : keys) {
            if (route.has(key)) {
                submission.put(key, route.get(key));
            }
        }
        String category = route.optString("selectedCategory", "");
        if (category.isEmpty()) {
            throw new IOException("");
        }
        submission.put("roadClass", category).put("kind", "road").put("confirmed", true);
        return submission;
    }

    /**
     * Switches to the candidate route only when exactly one of the two routes points against the heading
     * and the duration difference justifies it; the allowed slack grows with the given level.
     */
    public static ZallenoRoute pickRoute(ZallenoRoute current, ZallenoRoute candidate, float heading, int level) {
        if (!current.getRoutingRevision().equals(candidate.getRoutingRevision())) {
            return current;
        }
        double currentDuration = current.getDurationSeconds();
        boolean currentOpposite = RouteUtils.isOppositeHeadingRoute(current, heading);
        double candidateDuration = candidate.getDurationSeconds();
        boolean candidateOpposite = RouteUtils.isOppositeHeadingRoute(candidate, heading);
        if (!Double.isInfinite(currentDuration) && !Double.isNaN(currentDuration)
                && !Double.isInfinite(candidateDuration) && !Double.isNaN(candidateDuration)
                && !(currentDuration < 0.0d) && !(candidateDuration < 0.0d)
                && currentOpposite != candidateOpposite) {
            double shorter = Math.min(currentDuration, candidateDuration);
            double relativeSlack;
            double slackCap;
            if (level >= 2) {
                relativeSlack = Math.max(AMBIGUOUS_ROUTE_MINIMUM_SLACK_SECONDS,
                        shorter * AMBIGUOUS_ROUTE_RELATIVE_SLACK_RATIO);
                slackCap = AMBIGUOUS_ROUTE_SLACK_CAP_SECONDS;
            } else if (level == 1) {
                relativeSlack = Math.max(45.0d, shorter * 0.15d);
                slackCap = 120.0d;
            } else {
                relativeSlack = Math.max(ORDINARY_ROUTE_MINIMUM_SLACK_SECONDS,
                        shorter * ORDINARY_ROUTE_RELATIVE_SLACK_RATIO);
                slackCap = ORDINARY_ROUTE_SLACK_CAP_SECONDS;
            }
            double slack = Math.min(slackCap, relativeSlack);
            if (currentOpposite ? candidateDuration <= currentDuration + slack
                    : currentDuration > candidateDuration + slack) {
                current = candidate;
            }
        }
        return current;
    }

    public static synchronized void enqueueUpload(Context context, String server, JSONObject body)
            throws IOException, JSONException {
        String requestId = body.getString("requestId");
        if (!requestId.matches("")) {
            throw new IOException("\u7ebf\u8def\u7f16\u53f7\u65e0\u6548");
        }
        File directory = new File(context.getFilesDir(), "road-upload-queue");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u4e0a\u4f20\u961f\u5217");
        }
        File file = new File(directory, requestId.concat(".json"));
        if (file.exists()) {
            JSONObject existing = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
            if (!existing.optBoolean("editable")) {
                RouteUtils.processUploadQueue(context);
                // Fails when the queued entry carries no body.
                existing.getJSONObject("body");
                return;
            }
        }
        JSONObject entry = new JSONObject();
        ConcurrentHashMap sessions = UploadSessions.sessions;
        RouteUtils.writeJsonFile(file, entry.put("server", server).put("commonSession", false).put("body", body)
                .put("state", "pending"));
        RouteUtils.processUploadQueue(context);
    }

    public static Bitmap createLabelBitmap(String text, boolean dense, int fill,
                                           BitmapStyle style) {
        final float textSizePx;
        final float maxWidth;
        TextPaint paint;
        StaticLayout layout;
        Paint layoutPaint;
        Bitmap bitmap;
        Canvas canvas;
        final int padding;
        double contrast;
        int adjustedFill;
        int candidate;
        textSizePx = style.size * 2.0f;
        maxWidth = 132.0f * 2.0f;
        paint = new TextPaint(129);
        paint.setTypeface(Typeface.create(style.font, Typeface.NORMAL));
        paint.setTextSize(textSizePx);
        String clean = text == null ? "" : text.trim();
        int textWidth = Math.max(1, (int) Math.ceil(Math.min(maxWidth,
                Layout.getDesiredWidth(clean, paint))));
        layout = StaticLayout.Builder.obtain(clean, 0, clean.length(), paint, textWidth)
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(true).build();
        layoutPaint = layout.getPaint();
        padding = (int) Math.ceil(3.0f * 2.0f);
        bitmap = Bitmap.createBitmap(layout.getWidth() + padding * 2,
                layout.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        bitmap.setDensity((int) (160.0f * 2.0f));
        canvas = new Canvas(bitmap);
        canvas.translate((float) padding, (float) padding);
        layoutPaint.setStyle(Paint.Style.STROKE);
        layoutPaint.setStrokeJoin(Paint.Join.ROUND);
        layoutPaint.setStrokeWidth(style.halo * 2.0f);
        layoutPaint.setColor(dense ? -15260879
                : (style == BitmapStyle.DEFAULT
                ? Color.rgb(236 + Color.red(fill) * 19 / 255,
                236 + Color.green(fill) * 19 / 255, 236 + Color.blue(fill) * 19 / 255)
                : -328708));
        layout.draw(canvas);
        layoutPaint.setStyle(Paint.Style.FILL);
        contrast = style.contrast;
        double backgroundLuminance = RouteUtils.relativeLuminance(dense ? -15260879 : -986379);
        double fillLuminance = RouteUtils.relativeLuminance(fill);
        if ((Math.max(fillLuminance, backgroundLuminance) + 0.05d)
                / (Math.min(fillLuminance, backgroundLuminance) + 0.05d) >= contrast) {
            adjustedFill = fill;
        } else {
            // Binary search for the weakest blend towards white (dark halo) or black (light halo)
            // that still reaches the required contrast.
            int target = dense ? 255 : 0;
            double low = 0.0d;
            double high = 1.0d;
            adjustedFill = fill;
            for (int step = 0; step < 12; step++) {
                double mid = (low + high) / 2.0d;
                candidate = Color.rgb((int) Math.round(Color.red(fill) * (1.0d - mid) + target * mid),
                        (int) Math.round(Color.green(fill) * (1.0d - mid) + target * mid),
                        (int) Math.round(Color.blue(fill) * (1.0d - mid) + target * mid));
                double candidateLuminance = RouteUtils.relativeLuminance(candidate);
                if ((Math.max(candidateLuminance, backgroundLuminance) + 0.05d)
                        / (Math.min(candidateLuminance, backgroundLuminance) + 0.05d) >= contrast) {
                    adjustedFill = candidate;
                    high = mid;
                } else {
                    low = mid;
                }
            }
        }
        layoutPaint.setColor(adjustedFill);
        layout.draw(canvas);
        return bitmap;
    }

    public static double haversineDistance(ZallenoLatLng a, ZallenoLatLng b) {
        double radius = 6371000.0d;
        double latitudeDelta = Math.toRadians(b.getLatitude() - a.getLatitude());
        double longitudeDelta = Math.toRadians(b.getLongitude() - a.getLongitude());
        double startLatitude = Math.toRadians(a.getLatitude());
        double endLatitude = Math.toRadians(b.getLatitude());
        double value = Math.sin(latitudeDelta / 2.0d) * Math.sin(latitudeDelta / 2.0d)
                + Math.cos(startLatitude) * Math.cos(endLatitude)
                * Math.sin(longitudeDelta / 2.0d) * Math.sin(longitudeDelta / 2.0d);
        double center = 2.0d * Math.atan2(Math.sqrt(value), Math.sqrt(1.0d - value));
        return radius * center;
    }

    public static double distanceToRoute(ZallenoRoute route, ZallenoLatLng p) {
        double d;
        double nearest = Double.POSITIVE_INFINITY;
        for (int i = 1; i < route.getGeometry().size(); i++) {
            d = Math.max(0.0d, Math.min(1.0d, RouteUtils.projectionFraction(p, route.getGeometry().get(i - 1),
                    route.getGeometry().get(i))));
            nearest = Math.min(nearest, RouteUtils.haversineDistance(p,
                    RouteUtils.interpolatePoint(route.getGeometry().get(i - 1), route.getGeometry().get(i), d)));
        }
        return nearest;
    }

    public static synchronized void submitRoad(Context context, String server, JSONObject route)
            throws IOException, JSONException {
        if (!context.getSharedPreferences("road-upload", 0).getBoolean("enabled", true)) {
            return;
        }
        RouteUtils.enqueueUpload(context, server, RouteUtils.buildRoadSubmission(route));
    }

    public static double projectionFraction(ZallenoLatLng p, ZallenoLatLng a, ZallenoLatLng b) {
        double cosine = Math.cos(Math.toRadians(a.getLatitude()));
        double deltaX = (b.getLongitude() - a.getLongitude()) * cosine;
        double deltaY = b.getLatitude() - a.getLatitude();
        double lengthSquared = deltaX * deltaX + deltaY * deltaY;
        if (lengthSquared == 0.0d) {
            return 0.0d;
        }
        return (((p.getLongitude() - a.getLongitude()) * cosine * deltaX)
                + ((p.getLatitude() - a.getLatitude()) * deltaY)) / lengthSquared;
    }

    /** Same projection as {@link #projectionFraction}, without the guard for a zero-length segment. */
    public static double sideRatio(ZallenoLatLng p, ZallenoLatLng a, ZallenoLatLng b) {
        double cosine = Math.cos(Math.toRadians(a.getLatitude()));
        double deltaX = (b.getLongitude() - a.getLongitude()) * cosine;
        double deltaY = b.getLatitude() - a.getLatitude();
        double top = (p.getLatitude() - a.getLatitude()) * deltaY
                + (p.getLongitude() - a.getLongitude()) * cosine * deltaX;
        return top / (deltaY * deltaY + deltaX * deltaX);
    }

    public static ZallenoLatLng interpolatePoint(ZallenoLatLng a, ZallenoLatLng b, double f) {
        return new ZallenoLatLng(a.getLatitude()
                + ((b.getLatitude() - a.getLatitude()) * f),
                a.getLongitude() + ((b.getLongitude() - a.getLongitude()) * f));
    }

    public static boolean isOffRoute(ZallenoLocationSample sample, ZallenoRoute route) {
        int segment;
        double bestDistance;
        double thresholdMeters;
        double progress;
        double curbThresholdMeters;
        double currentBearing;
        double bearingDifference;
        double d;
        if (route == null || sample == null || Float.isNaN(sample.getAccuracyMeters())
                || Float.isInfinite(sample.getAccuracyMeters()) || sample.getAccuracyMeters() <= 0.0f
                || sample.getAccuracyMeters() > 60.0f) {
            return false;
        }
        bestDistance = Double.POSITIVE_INFINITY;
        segment = -1;
        progress = 0.0d;
        for (int i = 1; i < route.getGeometry().size(); i++) {
            double fraction = RouteUtils.projectionFraction(sample.getLocation(),
                    route.getGeometry().get(i - 1), route.getGeometry().get(i));
            d = Math.max(0.0d, Math.min(1.0d, fraction));
            double distance = RouteUtils.haversineDistance(sample.getLocation(),
                    RouteUtils.interpolatePoint(route.getGeometry().get(i - 1), route.getGeometry().get(i), d));
            if (distance < bestDistance) {
                bestDistance = distance;
                segment = i;
                progress = fraction;
            }
        }
        if (segment < 0) {
            return !route.getGeometry().isEmpty()
                    && RouteUtils.haversineDistance(sample.getLocation(), route.getGeometry().get(0))
                    > Math.max(30.0d, sample.getAccuracyMeters() * 1.5d);
        }
        thresholdMeters = Math.max(25.0d, sample.getAccuracyMeters() * 1.5d);
        if (bestDistance > thresholdMeters) {
            return true;
        }
        if (RouteUtils.isUturn(route.getGeometry(), sample.getLocation())
                && sample.getSpeedMetersPerSecond() > 1.5f
                && RouteUtils.haversineDistance(sample.getLocation(), route.getGeometry()
                .get(route.getGeometry().size() - 1)) > Math.max(10.0f, sample.getAccuracyMeters())) {
            return true;
        }
        if (sample.getSpeedMetersPerSecond() < 2.0f || Double.isInfinite(sample.getBearingDegrees())
                || Double.isNaN(sample.getBearingDegrees())
                || sample.getAccuracyMeters() > 20.0f) {
            return false;
        }
        curbThresholdMeters = Math.max(8.0f, sample.getAccuracyMeters());
        currentBearing = RouteUtils.bearing(route.getGeometry().get(segment - 1), route.getGeometry().get(segment));
        if (progress >= 1.0d && segment < route.getGeometry().size() - 1 && bestDistance > curbThresholdMeters) {
            currentBearing = RouteUtils.bearing(route.getGeometry().get(segment),
                    route.getGeometry().get(segment + 1));
        }
        bearingDifference = RouteUtils.angleDifference(currentBearing, sample.getBearingDegrees());
        return bearingDifference > 65.0d && bestDistance > curbThresholdMeters
                || bearingDifference > 140.0d && progress > 0.0d && progress < 1.0d;
    }

    /** Joins PCM WAV clips that share one format into a single WAV file. */
    public static byte[] concatWavClips(ArrayList<byte[]> clips) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] format = null;
        for (byte[] clip : clips) {
            if (clip.length < 12 || !RouteUtils.matchesAt(clip, 0, "RIFF")
                    || !RouteUtils.matchesAt(clip, 8, "WAVE")) {
                throw new IOException("Invalid WAV header");
            }
            int offset = 12;
            byte[] currentFormat = null;
            byte[] samples = null;
            while (offset + 8 <= clip.length) {
                int size = (clip[offset + 4] & 0xff) | ((clip[offset + 5] & 0xff) << 8)
                        | ((clip[offset + 6] & 0xff) << 16) | ((clip[offset + 7] & 0xff) << 24);
                if (size < 0 || size > clip.length - offset - 8) {
                    throw new IOException("Invalid WAV chunk");
                }
                if (RouteUtils.matchesAt(clip, offset, "")) {
                    currentFormat = Arrays.copyOfRange(clip, offset + 8, offset + 8 + size);
                }
                if (RouteUtils.matchesAt(clip, offset, "data")) {
                    samples = Arrays.copyOfRange(clip, offset + 8, offset + 8 + size);
                }
                // Chunks are padded to an even length.
                offset += 8 + size + (size & 1);
            }
            if (currentFormat == null || currentFormat.length < 16 || currentFormat[0] != 1
                    || currentFormat[1] != 0 || samples == null) {
                throw new IOException("Expected PCM WAV");
            }
            if (format == null) {
                format = currentFormat;
            }
            if (!Arrays.equals(format, currentFormat)) {
                throw new IOException("Incompatible WAV formats");
            }
            data.write(samples);
        }
        if (format == null) {
            throw new IOException("No audio clips");
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(new byte[]{});
        int chunksLength = 20 + format.length + (format.length & 1) + data.size()
                + (data.size() & 1);
        RouteUtils.writeIntLittleEndian(result, chunksLength);
        result.write(new byte[]{});
        RouteUtils.writeIntLittleEndian(result, format.length);
        result.write(format);
        if ((format.length & 1) != 0) {
            result.write(0);
        }
        result.write(new byte[]{});
        RouteUtils.writeIntLittleEndian(result, data.size());
        data.writeTo(result);
        if ((data.size() & 1) != 0) {
            result.write(0);
        }
        return result.toByteArray();
    }
}

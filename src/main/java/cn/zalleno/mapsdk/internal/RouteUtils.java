/*
 * Static helpers for a navigation client, in five groups that share no mutable fields. The
 * geometry helpers (haversine distance, bearing, planar projection, interpolation) feed the route
 * checks: off-route detection, U-turn detection, the heading-aware choice between two routes, and
 * points at a given distance along a line. Voice guidance runs in a fixed order. getAudioKeys
 * turns Chinese instruction text into zh clip keys, buildVoiceClipList rewrites those keys for
 * another locale, and the duration estimators time the result through DurationTable.
 * concatWavClips joins the clip audio into one PCM WAV. Road recordings flow submitRoad →
 * buildRoadSubmission → enqueueUpload → writeJsonAtomically → scheduleRoadUpload, and the two
 * entry points of that chain synchronize on the class.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoLocationSample;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract with only static members and constants, so it is used without an instance.
 */
public abstract class RouteUtils {

    // Maps the first clause of a guidance instruction to an arrow glyph.
    public static String getDirectionArrow(String instruction) {
        // A null instruction gets the straight-ahead arrow, the same glyph as the final fallback.
        if (instruction == null)
            return "\u2191";
        // Only the clause returned by GuidanceTextParser.firstClause is matched, so a chained
        // follow-up instruction in the same text never changes the arrow.
        String first = GuidanceTextParser.firstClause(instruction);
        // The exact-phrase and diagonal tests run before the broad contains() tests further down,
        // so text matching an early rule never falls through to a more generic arrow.
        if (first.contains("\u5411\u5de6\u524d\u65b9")
                || first.equals("\u8d70\u5de6\u4fa7\u9053\u8def")
                || first.equals("\u6cbf\u5f53\u524d\u9053\u8def\u5411\u5de6\u8f6c\u5f2f"))
            return "\u2196";
        if (first.contains("\u5411\u53f3\u524d\u65b9")
                || first.equals("\u8d70\u53f3\u4fa7\u9053\u8def")
                || first.equals("\u6cbf\u5f53\u524d\u9053\u8def\u5411\u53f3\u8f6c\u5f2f"))
            return "\u2197";
        if (first.startsWith("\u5411\u53f3\u540e\u65b9\u884c\u9a76")) return "\u2198";
        if (first.startsWith("\u5411\u5de6\u540e\u65b9\u884c\u9a76")) return "\u2199";
        if (first.startsWith("\u6389\u5934")
                || first.equals("\u8bf7\u5728\u5141\u8bb8\u6389\u5934\u7684\u4f4d\u7f6e\u6389\u5934"))
            return "\u21b6";
        if (first.equals("\u6b63\u5728\u786e\u8ba4\u884c\u9a76\u65b9\u5411\uff0c\u8bf7\u7559\u610f\u8def\u7ebf")) return "…";
        // Generic turn tests come late on purpose: a clause already claimed by a diagonal or
        // U-turn rule above has returned before reaching them.
        if (first.contains("\u53f3\u8f6c")) return "\u21b1";
        if (first.contains("\u5de6\u8f6c")) return "\u21b0";
        if (first.contains("\u6389\u5934")) return "\u21b6";  // 掉头 curved arrow
        if (first.contains("\u5230\u8fbe")) return "◎";       // 到达 arrival symbol
        return "\u2191";
    }

    /**
     * cumulative[i] must hold the ascending distance along geometry up to vertex i, with one entry
     * per vertex.
     */
    public static ZallenoLatLng pointAtDistance(List geometry, double[] cumulative, double target) {
        // Arrays.binarySearch gives the exact index on a hit, otherwise -(insertionPoint) - 1,
        // which the next line turns back into the index of the first larger entry.
        int index = Arrays.binarySearch(cumulative, target);
        if (index >= 0) return (ZallenoLatLng) geometry.get(index);
        // next is clamped to 1..length-1, so targets before the start or past the end extrapolate
        // from the first or last segment with a fraction outside 0..1. Example: cumulative {0,
        // 100, 250}, target 175 gives -3, so next = 2, previous = 1 and fraction = 75 / 150 = 0.5.
        int next = Math.max(1, Math.min(cumulative.length - 1, -index - 1));
        int previous = next - 1;
        // The 0.001 floor avoids dividing by zero when two consecutive vertices share the same
        // cumulative distance.
        double fraction = (target - cumulative[previous]) / Math.max(0.001, cumulative[next] - cumulative[previous]);
        ZallenoLatLng a = (ZallenoLatLng) geometry.get(previous);
        ZallenoLatLng b = (ZallenoLatLng) geometry.get(next);
        // Latitude comes from app.delivery.ui.Strings.computeBearingOffset, fed both latitudes and
        // the fraction. Longitude is a plain linear blend.
        return new ZallenoLatLng(
                app.delivery.ui.Strings.computeBearingOffset(a, b.getLatitude(), fraction, a.getLatitude()),
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * fraction
        );
    }

    /**
     * Same segment search as pointAtDistance, but both coordinates are blended linearly through
     * interpolatePoint.
     */
    public static ZallenoLatLng pointAtDistanceViaLerp(List geometry, double[] cumulative, double target) {
        int index = Arrays.binarySearch(cumulative, target);
        if (index >= 0) return (ZallenoLatLng) geometry.get(index);
        int next = Math.max(1, Math.min(cumulative.length - 1, -index - 1));
        int previous = next - 1;
        double fraction = (target - cumulative[previous]) / Math.max(0.001, cumulative[next] - cumulative[previous]);
        return interpolatePoint((ZallenoLatLng) geometry.get(previous), (ZallenoLatLng) geometry.get(next), fraction);
    }

    /**
     * NaN and both infinities are dropped, so the map only ever receives finite numbers for that
     * key.
     */
    public static void putIfFinite(LinkedHashMap target, String key, double value) {
        if (!Double.isInfinite(value) && !Double.isNaN(value)) target.put(key, value);
    }

    // True when at least 20 m of the route's first 200 m runs more than 110 degrees off the heading.
    public static boolean isOppositeHeadingRoute(ZallenoRoute route, float heading) {
        // opposite collects metres pointing against the heading; considered collects metres
        // examined. Both stop growing once 200 m have been looked at.
        double opposite = 0.0;
        double considered = 0.0;
        for (int i = 1; i < route.getGeometry().size() && considered < 200.0; i++) {
            ZallenoLatLng a = (ZallenoLatLng) route.getGeometry().get(i - 1);
            ZallenoLatLng b = (ZallenoLatLng) route.getGeometry().get(i);
            double segment = haversineDistance(a, b);
            // The last examined segment is only partly counted, so considered reaches exactly 200
            // and never more.
            double take = Math.min(segment, 200.0 - considered);
            // Segments under 0.1 m are skipped and not added to considered, because their bearing
            // is dominated by noise.
            if (!(segment < 0.1)) {
                // Local flat-earth bearing: the east offset is longitude scaled by cos(latitude)
                // and the north offset is the latitude difference. atan2(east, north) gives
                // degrees clockwise from north, shifted into 0..360.
                double routeBearing = (Math.toDegrees(Math.atan2(
                        Math.cos(Math.toRadians(a.getLatitude())) * (b.getLongitude() - a.getLongitude()),
                        b.getLatitude() - a.getLatitude())) + 360.0) % 360.0;
                // Wraps the difference into [-180, 180). Example: route bearing 10 and heading 350
                // give (-340 % 360 + 540) % 360 - 180 = 20.
                double delta = ((routeBearing - heading) % 360.0 + 540.0) % 360.0 - 180.0;
                if (Math.abs(delta) > 110.0) opposite += take;
                considered += take;
            }
        }
        // A route whose usable geometry is shorter than 20 m can never count as opposite.
        return opposite >= 20.0;
    }

    /**
     * Rounds to the step that spoken distances use: 5 m up to 25 m, 10 m up to 500 m, 50 m beyond.
     * The result is clamped to 10..1000.
     */
    public static int roundDistanceToStep(double meters) {
        // Examples: 237 → step 10 → 240; 3 → 5, then clamped to 10; 1234 → 1250, then clamped to
        // 1000.
        int step = meters <= 25.0 ? 5 : meters <= 500.0 ? 10 : 50;
        int rounded = (int) Math.round(meters / step) * step;
        return Math.max(10, Math.min(1000, rounded));
    }

    /**
     * The same preference switch is checked again in submitRoad, so disabling it stops both
     * enqueueing and scheduling.
     */
    public static void scheduleRoadUpload(Context context) {
        if (!context.getSharedPreferences("road-upload", Context.MODE_PRIVATE).getBoolean("enabled", true)) return;
        try {
            // A fixed job id means a later schedule call replaces the pending job instead of
            // adding a second one. The job is persisted, runs on any network and backs off
            // exponentially from 30 s.
            context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(
                    5920850,
                    new ComponentName(context, RoadUploadJob.class)
            ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (RuntimeException error) {
            // Only runtime failures of the scheduler are caught; queued files stay on disk, so a
            // later call or manual retry can still send them.
            Log.w("RoadUpload", "Background scheduling unavailable; persisted queue remains available for manual retry", error);
        }
    }

    /*
     * Turns guidance text into audio clip keys and estimates durations, plus route geometry,
     * label and file helpers.
     */


    public static double estimateDuration(String text, String locale) {
        // For zh the clip keys are timed directly with per-clip estimates; unrecognized text falls
        // back to 4 s.
        if (resolveVoiceLocale(locale).equals("zh")) {
            List<String> keys = getAudioKeys(text);
            if (keys == null) {
                return 4.0;
            }
            double total = 0.0;
            for (String key : keys) {
                total += estimateSegmentDuration(key);
            }
            return total;
        }
        // Other locales go through buildVoiceClipList and the measured table in sumClipDuration;
        // unrecognized text falls back to 6 s.
        List<String> keys = getAudioKeys(text);
        return keys == null ? 6.0 : sumClipDuration(keys, locale);
    }

    /** Seconds of one zh clip: number words are short, distance and junction phrases longer. */
    public static double estimateSegmentDuration(String clip) {
        // Number words, "detail/then" and the unit clips are timed as short words rather than full
        // phrases.
        if (clip.startsWith("num_") || clip.equals("detail/then") || clip.equals("guidance/20_meters")
                || clip.equals("phrases/kilometers")) {
            return 0.35;
        }
        return clip.startsWith("detail/") ? 0.9 : 1.6;
    }

    /**
     * keys are zh clip keys. For zh, buildVoiceClipList returns them unchanged, so none start with
     * "locale/" and all use the estimates.
     */
    public static double sumClipDuration(List<String> keys, String locale) {
        double total = 0.0;
        // For other locales every entry is "locale/<lang>/…", and buildVoiceClipList has already
        // checked it against DurationTable.textTable.
        for (String clip : (List<String>) buildVoiceClipList(keys, locale)) {
            // Every "locale/" clip must have an entry in DurationTable.durations. A missing one unboxes
            // null and throws NullPointerException.
            total += clip.startsWith("locale/") ? ((Double) DurationTable.durations.get(clip)).doubleValue() : estimateSegmentDuration(clip);
        }
        return total;
    }

    /**
     * Builds a simplified copy of the route line. Before appending each new point, it drops
     * trailing points that lie on the straight stretch from the point before them to the new
     * point.
     */
    public static ArrayList<ZallenoLatLng> removeCollinearPoints(ZallenoRoute route) {
        ArrayList<ZallenoLatLng> geometry = new ArrayList<>();
        for (ZallenoLatLng point : route.getGeometry()) {
            // Needs at least two kept points to test the last one. The loop repeats, so a whole
            // run of collinear points collapses into its two ends.
            while (geometry.size() > 1) {
                ZallenoLatLng a = geometry.get(geometry.size() - 2);
                ZallenoLatLng b = geometry.get(geometry.size() - 1);
                double dx = b.getLongitude() - a.getLongitude();
                double dy = b.getLatitude() - a.getLatitude();
                double px = point.getLongitude() - a.getLongitude();
                double py = point.getLatitude() - a.getLatitude();
                // The last point b is kept when it is off the line a→p (cross product above a tiny
                // tolerance), when p lies behind a (negative dot product), or when b lies farther
                // from a than p, so a turn-back is kept. Coordinates are raw degrees. Example:
                // a=(0,0), b=(0,1), p=(0,2) gives cross 0, dot 2 and |ab|² 1 ≤ 4, so b is removed.
                if (Math.abs(dx * py - dy * px) > Math.max(1e-9, Math.hypot(px, py)) * 1e-10 || dx * px + dy * py < 0.0 || dx * dx + dy * dy > px * px + py * py) {
                    break;
                }
                geometry.remove(geometry.size() - 1);
            }
            geometry.add(point);
        }
        return geometry;
    }

    /**
     * Walks the steps from the end and returns the geometry index where the trailing run of
     * walking-related steps starts, or -1 when there is no such run.
     */
    public static int findLastStepGeometryIndex(ZallenoRoute route) {
        int lastIndex = -1;
        for (int i = route.getSteps().size() - 1; i >= 0; --i) {
            ZallenoRouteStep step = (ZallenoRouteStep) route.getSteps().get(i);
            String spoken = step.getInstruction();
            // A leading "本路线包含步行接驳" sentence is cut off at the first U+3002 character. Without one
            // the text becomes empty, which ends the scan at the next test.
            if (spoken.startsWith("本路线包含步行接驳")) {
                spoken = spoken.indexOf('\u3002') < 0 ? "" : spoken.substring(spoken.indexOf('\u3002') + 1);
            }
            // The || binds last: the scan stops on a "步行结束" step, or on a step that starts with
            // none of "步行", "驾车结束" or "后续路程请步行".
            if (spoken.startsWith("步行结束") || !spoken.startsWith("步行")
                    && !spoken.startsWith("驾车结束")
                    && !spoken.startsWith("后续路程请步行")) {
                break;
            }
            // Each step in the run overwrites lastIndex, so it ends as the index of the earliest
            // step of the trailing run.
            lastIndex = step.getGeometryIndex();
        }
        // An index at the final vertex or beyond leaves no stretch to measure, so it is reported
        // as -1 as well.
        return lastIndex >= 0 && lastIndex < route.getGeometry().size() - 1 ? lastIndex : -1;
    }

    /**
     * Compares four bytes at offset with the first four characters of magic. It needs offset + 4 ≤
     * data.length and a magic of at least four characters, otherwise it throws index exceptions.
     * Bytes are compared as signed values, so only ASCII magic can match.
     */
    public static boolean matchesAt(byte[] data, int offset, String magic) {
        for (int i = 0; i < 4; ++i) {
            if (data[offset + i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Times only the text before the first "，随后", i.e. the leading instruction without its chained
     * follow-up.
     */
    public static double estimateDurationBeforeThen(String text, String locale) {
        int then = text.indexOf("，随后");
        return estimateDuration(then >= 0 ? text.substring(0, then) : text, locale);
    }

    /**
     * Estimates how long it takes to speak up to and including the distance part of an
     * instruction.
     */
    public static double estimateDistanceDuration(String text, String locale) {
        List<String> keys = getAudioKeys(text);
        if (keys == null) {
            return 0.0;
        }
        ArrayList<String> distanceClips = new ArrayList<>();
        // Keys are collected until the first distance-bearing clip; that prefix is timed with the
        // locale's clips. Example: [detail/distance_200, detail/junction_3, action] times only the
        // first key.
        for (String key : keys) {
            distanceClips.add(key);
            // Returns 0 when the text is unrecognized or carries no distance clip at all.
            if (key.startsWith("detail/distance_") || key.equals("guidance/20_meters") || key.equals("phrases/kilometers")) {
                return sumClipDuration(distanceClips, locale);
            }
        }
        return 0.0;
    }

    public static void validateAckResponse(JSONObject message, JSONObject response) throws IOException, JSONException {
        // The && groups last. It throws when kind is not "road" or id is absent. An id that is
        // JSON null also throws unless state is "received" and requestId matches. Any non-null id
        // passes on its own. message.getString runs only in that null-id branch.
        if (!"road".equals(response.optString("kind")) || !response.has("id") || response.isNull("id") && (!"received".equals(response.optString("state")) || !message.getString("requestId").equals(response.optString("requestId")))) {
            throw new IOException("未收到有效采集回执");
        }
    }

    /**
     * Returns the point 25 m from startIndex, walking vertices in steps of direction. direction
     * must be non-zero, otherwise the loop never advances.
     */
    public static ZallenoLatLng pointAlongRoute(List<ZallenoLatLng> geometry, int startIndex, int direction) {
        ZallenoLatLng previous = geometry.get(startIndex);
        ZallenoLatLng current = null;
        double remaining = 25.0;
        // The bounds check stops the walk at either end of the list.
        for (int i = startIndex + direction; i >= 0 && i < geometry.size(); i += direction) {
            current = geometry.get(i);
            double segment = haversineDistance(previous, current);
            // A zero-length segment fails segment > 0 and is skipped by subtracting nothing.
            // Example: segments of 10 m then 30 m leave 15 m, so fraction = 0.5 on the second one.
            if (segment >= remaining && segment > 0.0) {
                double fraction = remaining / segment;
                return new ZallenoLatLng(
                        app.delivery.ui.Strings.computeBearingOffset(
                                previous,
                                current.getLatitude(),
                                fraction,
                                previous.getLatitude()),
                        previous.getLongitude() + (current.getLongitude() - previous.getLongitude()) * fraction);
            }
            remaining -= segment;
            previous = current;
        }
        // If the line runs out before 25 m, the last vertex reached is returned, or the start
        // vertex when the first step already left the list.
        return current == null ? previous : current;
    }

    /**
     * Lays a 48 px turn icon on the left, a 6 px gap, then the label, both centred vertically.
     * approach is passed as the label's dense flag and style as its fill colour.
     */
    public static Bitmap composeLabelWithIcon(String text, boolean approach, Bitmap turnArrow, int style) {
        Bitmap label = createLabelBitmap(text, approach, style, BitmapStyle.DEFAULT);
        // 24 dp at a fixed 2x scale, matching the 2.0 factor and the 320 density used in
        // createLabelBitmap.
        int iconSize = Math.round(24 * 2.0f);
        int gap = Math.round(6.0f) + iconSize;
        Bitmap combined = Bitmap.createBitmap(label.getWidth() + gap, Math.max(iconSize, label.getHeight()), Bitmap.Config.ARGB_8888);
        combined.setDensity((int) 320.0f);
        Canvas canvas = new Canvas(combined);
        // turnArrow is scaled into the square and left to the caller; only the intermediate label
        // bitmap is recycled.
        canvas.drawBitmap(turnArrow, null, new Rect(0, (combined.getHeight() - iconSize) / 2, iconSize, (combined.getHeight() + iconSize) / 2), new Paint(3));
        canvas.drawBitmap(label, gap, (combined.getHeight() - label.getHeight()) / 2.0f, null);
        // The label's pixels are already copied onto combined, so recycling it frees memory
        // without affecting the result.
        label.recycle();
        return combined;
    }

    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite, so a reader sees either
     * the previous content or the complete new JSON.
     */
    public static void writeJsonAtomically(File file, JSONObject json) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            // If startWrite itself throws, output stays null and there is nothing to roll back.
            output = atomicFile.startWrite();
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        } catch (Exception error) {
            // failWrite discards the partial file and keeps the previous content.
            if (output != null) {
                atomicFile.failWrite(output);
            }
            // Rethrowing a caught Exception compiles because Java's precise rethrow sees only
            // IOException and unchecked exceptions here.
            throw error;
        }
    }

    /**
     * Writes the low byte first. Example: 0x12345678 → 78 56 34 12.
     */
    public static void writeIntLittleEndian(ByteArrayOutputStream output, int value) {
        for (int i = 0; i < 4; ++i) {
            output.write(value >>> i * 8 & 255);
        }
    }

    /**
     * Smallest unsigned angle between two bearings, in 0..180. Example: 350 and 10 → (340 + 540) %
     * 360 - 180 = -20 → 20. Inputs must differ by more than -540 for % to stay non-negative.
     */
    public static double angleDifference(double fromDegrees, double toDegrees) {
        return Math.abs((fromDegrees - toDegrees + 540.0) % 360.0 - 180.0);
    }

    /**
     * Maps a whole Chinese instruction to zh clip keys. It returns null as soon as any part is not
     * recognized, so callers never get a partial clip list.
     */
    public static List<String> getAudioKeys(String text) {
        if (text == null) {
            return null;
        }
        boolean hasDistanceDetail;
        // Simple forms such as "300米后左转" are first rewritten to "前方300米，左转", so they reach the
        // hotspot pattern below.
        String normalized = normalizeChineseTurn(text);
        String continueText = "沿当前道路继续步行";
        // The walking origin is recorded before the rewrite below erases it, so the distance
        // branch can still choose the walking lead-in clip.
        hasDistanceDetail = normalized.startsWith(continueText);
        // Walking distance text is recast as the driving form, so one distance pattern handles
        // both.
        if (normalized.matches("^沿当前道路继续步行\\d+(?:\\.\\d)?(?:公里|米)$")) {
            normalized = normalized.replace(continueText, "沿当前道路继续行驶");
        }
        // Exact fixed walking prompts; trailing punctuation must match exactly, which is why some
        // appear both with and without "。".
        String fixedKey = switch (normalized) {
            case "开始导航。" -> "walking/start";
            case "请沿规划路线步行。" -> "walking/follow";
            case "前方右转。", "前方右转" -> "walking/right";
            case "前方左转。", "前方左转" -> "walking/left";
            case "请向后转，沿路线步行。" -> "walking/uturn";
            case "沿当前道路继续步行。" -> "walking/straight";
            case "继续沿当前道路步行。" -> "walking/reminder";
            case "定位信号不稳定，请留意周围环境。" -> "walking/location_wait";
            default -> null;
        };
        if (fixedKey != null) {
            return Collections.singletonList(fixedKey);
        }
        // split + 3 skips the three characters of "，随后". Each half is resolved recursively and
        // joined with "detail/then".
        int split = normalized.indexOf("\uFF0C随后");
        if (split >= 0 && normalized.startsWith("沿当前道路继续行驶")) {
            List<String> before = getAudioKeys(normalized.substring(0, split));
            // Both halves must resolve; one unknown half makes the whole text unrecognized.
            List<String> after = getAudioKeys(normalized.substring(split + 3));
            if (before == null || after == null) {
                return null;
            }
            List<String> clips = new ArrayList<>(before);
            clips.add("detail/then");
            clips.addAll(after);
            return clips;
        }
        // Integer part, at most one decimal digit, and a kilometre or metre unit. Example:
        // "沿当前道路继续行驶2.5公里" → [guidance/20_corridor, num_2, num_point, num_5, phrases/kilometers].
        Matcher distance = Pattern.compile("^沿当前道路继续行驶(\\d+)(?:\\.(\\d))?(公里|米)$").matcher(normalized);
        if (distance.matches()) {
            ArrayList<String> rawClips = new ArrayList<>();
            rawClips.add(hasDistanceDetail ? "walking/corridor" : "guidance/20_corridor");
            // shortPosition true drops a leading one before ten, so 15 reads as [num_ten, num_5].
            appendChineseNumber(rawClips, Long.parseLong(distance.group(1)), true);
            if (distance.group(2) != null) {
                rawClips.add("num_point");
                appendChineseNumber(rawClips, Long.parseLong(distance.group(2)), true);
            }
            rawClips.add(distance.group(3).equals("\u516c\u91cc") ? "phrases/kilometers" : "guidance/20_meters");
            return rawClips;
        }
        // The "按规划路线，" prefix adds no clip; only the remainder is resolved.
        if (normalized.startsWith("按规划路线，")) {
            return getAudioKeys(normalized.substring("按规划路线，".length()));
        }
        // The prefix becomes a leading "continue_straight" clip in front of the resolved
        // remainder.
        String straightPrefix = (new String[] { "沿当前道路直行，" })[0];
        if (normalized.startsWith(straightPrefix)) {
            List<String> rest = getAudioKeys(normalized.substring(straightPrefix.length()));
            if (rest == null) {
                return null;
            }
            ArrayList<String> clips = new ArrayList<>();
            clips.add("continue_straight");
            clips.addAll(rest);
            return clips;
        }
        split = normalized.indexOf("\uFF0C随后");
        if (split < 0) {
            // Hotspot form "前方N米，" with an optional "第K个路口，" before the action text.
            Matcher hotspot = Pattern.compile("^前方(\\d+)米，(?:第(\\d+)个路口，)?(.+)$").matcher(normalized);
            if (hotspot.matches()) {
                int emittedDistance = Integer.parseInt(hotspot.group(1));
                // Only distances already on the rounding grid have a distance clip. Example: 240
                // passes, 237 returns null.
                if (emittedDistance != roundDistanceToStep(emittedDistance)) {
                    return null;
                }
                // GuidanceTextParser.parseGuidance is tried first and parseJunction only as a
                // fallback, so a text both accept uses the guidance key.
                String action = GuidanceTextParser.parseGuidance(hotspot.group(3));
                if (action == null) {
                    action = GuidanceTextParser.parseJunction(hotspot.group(3));
                }
                if (action == null) {
                    return null;
                }
                // The same enter-key rename is applied in buildVoiceClipList, so both paths
                // produce one key form.
                if (action.startsWith("guidance/20_enter_")) {
                    action = action.replace("guidance/20_enter_", "direction/enter_");
                }
                ArrayList<String> clips = new ArrayList<>();
                clips.add("detail/distance_" + emittedDistance);
                if (hotspot.group(2) != null) {
                    int junction = Integer.parseInt(hotspot.group(2));
                    // Junction ordinals outside 2..10 are rejected rather than spoken.
                    if (junction < 2 || junction > 10) {
                        return null;
                    }
                    clips.add("detail/junction_" + junction);
                }
                clips.add(action);
                return clips;
            }
            // Without a distance prefix, the whole text may still be a single action known to
            // GuidanceTextParser.
            String action = GuidanceTextParser.parseGuidance(normalized);
            if (action == null) {
                action = GuidanceTextParser.parseJunction(normalized);
            }
            if (action != null) {
                return Collections.singletonList(action);
            }
            // Last resort: exact whole-text phrases, each mapped to one clip key.
            String clipKey = switch (normalized) {
                case "继续沿当前道路行驶" -> "driving/reminder";
                case "目的地在您右侧，请步行到达，导航结束" -> "direction/arrival_right_walk";
                case "目的地在您左侧，请步行到达，导航结束" -> "direction/arrival_left_walk";
                case "前方道路封闭，请勿驶入，正在重新规划" -> "traffic/closure";
                case "目的地在前方" -> "direction/approach_front";
                case "目的地在您前方，已到达附近，导航结束" -> "direction/arrival_front";
                case "前方施工占道，小心驾驶" -> "traffic/construction";
                case "沿当前道路继续直行" -> "junction/reminder";
                case "沿当前道路继续行驶" -> "guidance/20_corridor";
                case "请先到导航起始位置" -> "join_start";
                case "目的地在您附近，离您还有一段距离，请步行到达" -> "walking/access_arrive";
                case "即将到达目的地附近", "即将到达目的地" -> "direction/approach_unknown";
                case "目的地在您右侧，已到达附近，导航结束" -> "direction/arrival_right";
                case "目的地在您左侧，已到达附近，导航结束" -> "direction/arrival_left";
                case "沿当前道路直行" -> "continue_straight";
                case "正在确认行驶方向，请留意路线" -> "direction/confirm_heading";
                case "目的地就在附近，请步行到达，导航结束" -> "arrival_walk";
                case "目的地在您前方，请步行到达，导航结束" -> "direction/arrival_front_walk";
                case "前方道路连续急转弯，请减速慢行" -> "guidance/20_bends";
                case "已到达目的地附近，导航结束" -> "arrival_end";
                case "线路已修改" -> "reroute_once";
                case "定位信号不稳定，请留意道路" -> "direction/location_wait";
                case "请在允许掉头的位置掉头" -> "direction/start_uturn";
                case "前方路口，沿当前道路直行" -> "guidance/20_junction_straight";
                case "请沿导航线路行驶" -> "follow_route";
                case "前方急转弯，请减速慢行" -> "guidance/20_bend";
                case "目的地在前方右侧" -> "direction/approach_right";
                case "目的地在前方左侧" -> "direction/approach_left";
                default -> null;
            };
            if (clipKey != null) {
                return Collections.singletonList(clipKey);
            }
            return null;
        }
        // General "，随后" chain for texts not starting with the continue-driving phrase, resolved
        // the same way as the earlier split.
        List<String> first = getAudioKeys(normalized.substring(0, split));
        List<String> second = getAudioKeys(normalized.substring(split + 3));
        if (first == null || second == null) {
            return null;
        }
        List<String> clips = new ArrayList<>(first);
        clips.add("detail/then");
        clips.addAll(second);
        return clips;
    }


    /**
     * isUturn only looks further when the point is within this straight-line distance of the route
     * end.
     */
    private static final double UTURN_STRAIGHT_MAX_METERS = 80.0d;
    /**
     * The three ambiguous-route values give pickRoute's slack for level ≥ 2: the larger of 90 s
     * and 25% of the shorter duration, capped at 300 s.
     */
    private static final double AMBIGUOUS_ROUTE_SLACK_CAP_SECONDS = 300.0d;
    private static final double AMBIGUOUS_ROUTE_RELATIVE_SLACK_RATIO = 0.25d;
    private static final double AMBIGUOUS_ROUTE_MINIMUM_SLACK_SECONDS = 90.0d;
    /**
     * The three ordinary-route values give the level-0 slack: the larger of 10 s and 5% of the
     * shorter duration, capped at 30 s.
     */
    private static final double ORDINARY_ROUTE_SLACK_CAP_SECONDS = 30.0d;
    private static final double ORDINARY_ROUTE_RELATIVE_SLACK_RATIO = 0.05d;
    private static final double ORDINARY_ROUTE_MINIMUM_SLACK_SECONDS = 10.0d;

    /**
     * Initial great-circle bearing in degrees clockwise from north, shifted into 0..360. Example:
     * (0,0) to (0,1) gives 90.
     */
    public static double bearing(ZallenoLatLng from, ZallenoLatLng to) {
        double startLat = Math.toRadians(from.getLatitude());
        double endLat = Math.toRadians(to.getLatitude());
        double deltaLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(deltaLon) * Math.cos(endLat);
        double x = Math.cos(startLat) * Math.sin(endLat)
                - Math.cos(deltaLon) * (Math.sin(startLat) * Math.cos(endLat));
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0d) % 360.0d;
    }

    /**
     * True when p is near the route end, no part of the route is clearly closer to p than the end,
     * and p lies more than 5 m past the end along the final direction.
     */
    public static boolean isUturn(List<ZallenoLatLng> geometry, ZallenoLatLng p) {
        double straight;
        int i;
        double t;
        double s;
        if (geometry.size() < 2) {
            return false;
        }
        // Fewer than two vertices give no direction, hence the early false above.
        ZallenoLatLng end = geometry.get(geometry.size() - 1);
        straight = RouteUtils.haversineDistance(p, end);
        if (straight > UTURN_STRAIGHT_MAX_METERS) {
            return false;
        }
        // Any segment whose nearest point is more than 2 m closer than the end means p is still
        // beside the route, not past its end.
        for (i = 1; i < geometry.size(); i++) {
            t = Math.max(0.0d, Math.min(1.0d, RouteUtils.sideRatio(p, geometry.get(i - 1), geometry.get(i))));
            // A zero-length segment gives NaN from sideRatio; Math.min and Math.max keep NaN, so
            // the NaN check skips such segments.
            if (!Double.isInfinite(t) && !Double.isNaN(t)
                    && RouteUtils.haversineDistance(p, RouteUtils.interpolatePoint(geometry.get(i - 1), geometry.get(i), t)) < straight - 2.0d) {
                return false;
            }
        }
        // Walks back to the first vertex more than 1 m from the end, so the final direction is not
        // taken from a degenerate segment.
        i = geometry.size() - 2;
        while (i >= 0) {
            s = RouteUtils.haversineDistance(geometry.get(i), end);
            if (s > 1.0d) {
                // (ratio - 1) * s is how far p projects past the end, in metres. Example: s = 20
                // and ratio 1.5 → 10 > 5 → true.
                return (RouteUtils.sideRatio(p, geometry.get(i), end) - 1.0d) * s > 5.0d;
            }
            i--;
        }
        return false;
    }

    /**
     * Builds the upload body from a recorded route, or reuses a stored pendingSubmission.
     */
    public static JSONObject buildRoadSubmission(JSONObject route) throws IOException, JSONException {
        // Both points and samples need at least two entries; optJSONArray also rejects keys that
        // hold a non-array.
        if (route.optJSONArray("points") == null || route.getJSONArray("points").length() < 2
                || route.optJSONArray("samples") == null || route.getJSONArray("samples").length() < 2) {
            throw new IOException("\u7ebf\u8def\u6837\u672c\u4e0d\u8db3");
        }
        if (!route.getString("requestId").matches("")) {
            throw new IOException("\u7ebf\u8def\u7f16\u53f7\u65e0\u6548");
        }
        // The toString round trip returns a separate object, so later changes to the result do not
        // write back into route.
        if (route.has("pendingSubmission")) {
            return new JSONObject(route.getJSONObject("pendingSubmission").toString());
        }
        JSONObject submission = new JSONObject();
        // Only these keys are copied; absent ones are left out rather than sent as null.
        String[] keys = {"requestId", "name", "oneWay", "isolated", "speedKph", "manuallyAdjusted", "points", "fixes",
                "samples", "provenance", "recordingGroupId", "publicAccessConfirmed", "travelMode"};
        for (String key : keys) {
            if (route.has(key)) {
                submission.put(key, route.get(key));
            }
        }
        // A missing or empty selectedCategory stops the build.
        String category = route.optString("selectedCategory", "");
        if (category.isEmpty()) {
            throw new IOException("");
        }
        // put returns the same JSONObject, so the three fields are chained onto submission.
        submission.put("roadClass", category).put("kind", "road").put("confirmed", true);
        return submission;
    }

    /**
     * Switches to the candidate route only when exactly one of the two routes points against the heading
     * and the duration difference justifies it; the allowed slack grows with the given level.
     */
    public static ZallenoRoute pickRoute(ZallenoRoute current, ZallenoRoute candidate, float heading, int level) {
        // Routes from different routing revisions are never compared; the current one stays.
        if (!current.getRoutingRevision().equals(candidate.getRoutingRevision())) {
            return current;
        }
        double currentDuration = current.getDurationSeconds();
        boolean currentOpposite = RouteUtils.isOppositeHeadingRoute(current, heading);
        double candidateDuration = candidate.getDurationSeconds();
        boolean candidateOpposite = RouteUtils.isOppositeHeadingRoute(candidate, heading);
        // Only compares when both durations are finite and non-negative and exactly one of the two
        // routes runs against the heading.
        if (!Double.isInfinite(currentDuration) && !Double.isNaN(currentDuration)
                && !Double.isInfinite(candidateDuration) && !Double.isNaN(candidateDuration)
                && !(currentDuration < 0.0d) && !(candidateDuration < 0.0d)
                && currentOpposite != candidateOpposite) {
            double shorter = Math.min(currentDuration, candidateDuration);
            double relativeSlack;
            double slackCap;
            // Higher levels allow more slack. Example at level 1 with a 600 s shorter route:
            // max(45, 90) = 90, capped at 120, so the slack is 90.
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
            // Example at level 0 with a 400 s shorter route: max(10, 20) = 20, under the 30 cap,
            // so the slack is 20.
            double slack = Math.min(slackCap, relativeSlack);
            // When current is the opposite one, the candidate wins even if up to slack seconds
            // slower. When the candidate is the opposite one, it wins only by beating current by
            // more than slack.
            if (currentOpposite ? candidateDuration <= currentDuration + slack
                    : currentDuration > candidateDuration + slack) {
                current = candidate;
            }
        }
        return current;
    }

    /**
     * static synchronized locks the class, the same lock submitRoad holds, so queue files are not
     * written concurrently through these methods.
     */
    public static synchronized void enqueueUpload(Context context, String server, JSONObject body)
            throws IOException, JSONException {
        String requestId = body.getString("requestId");
        if (!requestId.matches("")) {
            throw new IOException("\u7ebf\u8def\u7f16\u53f7\u65e0\u6548");
        }
        // Queue entries live in app-private storage under "road-upload-queue", one JSON file each.
        File directory = new File(context.getFilesDir(), "road-upload-queue");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u4e0a\u4f20\u961f\u5217");
        }
        // The file is named by requestId, so enqueueing the same id again targets the same entry.
        File file = new File(directory, requestId.concat(".json"));
        // An existing entry without "editable" set is kept as is; the job is only rescheduled. An
        // editable entry is replaced by the new pending entry below.
        if (file.exists()) {
            JSONObject existing = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
            if (!existing.optBoolean("editable")) {
                RouteUtils.scheduleRoadUpload(context);
                // Fails when the queued entry carries no body.
                existing.getJSONObject("body");
                return;
            }
        }
        JSONObject entry = new JSONObject();
        ConcurrentHashMap sessions = UploadSessions.sessions;
        // Each entry holds the target server, the body and state "pending".
        RouteUtils.writeJsonAtomically(file, entry.put("server", server).put("commonSession", false).put("body", body)
                .put("state", "pending"));
        // Scheduling after the write lets the job find the new file when it runs.
        RouteUtils.scheduleRoadUpload(context);
    }

    /**
     * Renders up to two lines of text as a bitmap: a stroked halo pass first, then the fill pass
     * in a colour adjusted for contrast.
     */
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
        // Sizes are style values times a fixed 2.0 scale, matching the 320 density set on the
        // bitmap.
        textSizePx = style.size * 2.0f;
        maxWidth = 132.0f * 2.0f;
        paint = new TextPaint(129);
        paint.setTypeface(Typeface.create(style.font, Typeface.NORMAL));
        paint.setTextSize(textSizePx);
        String clean = text == null ? "" : text.trim();
        // The layout width is the text's natural width, capped at 264 px and at least 1. Longer
        // text wraps and is ellipsized after two lines.
        int textWidth = Math.max(1, (int) Math.ceil(Math.min(maxWidth,
                Layout.getDesiredWidth(clean, paint))));
        layout = StaticLayout.Builder.obtain(clean, 0, clean.length(), paint, textWidth)
                .setMaxLines(2).setEllipsize(TextUtils.TruncateAt.END)
                .setIncludePad(true).build();
        layoutPaint = layout.getPaint();
        // 6 px padding on every side leaves room for the halo stroke around the glyphs.
        padding = (int) Math.ceil(3.0f * 2.0f);
        bitmap = Bitmap.createBitmap(layout.getWidth() + padding * 2,
                layout.getHeight() + padding * 2, Bitmap.Config.ARGB_8888);
        bitmap.setDensity((int) (160.0f * 2.0f));
        canvas = new Canvas(bitmap);
        canvas.translate((float) padding, (float) padding);
        layoutPaint.setStyle(Paint.Style.STROKE);
        layoutPaint.setStrokeJoin(Paint.Join.ROUND);
        layoutPaint.setStrokeWidth(style.halo * 2.0f);
        // The halo colour depends on dense and style. For DEFAULT it is a light grey that adds up
        // to 19 per channel from the fill colour.
        layoutPaint.setColor(dense ? -15260879
                : (style == BitmapStyle.DEFAULT
                ? Color.rgb(236 + Color.red(fill) * 19 / 255,
                236 + Color.green(fill) * 19 / 255, 236 + Color.blue(fill) * 19 / 255)
                : -328708));
        layout.draw(canvas);
        // Same layout and paint drawn again as FILL, so the text sits on top of its halo.
        layoutPaint.setStyle(Paint.Style.FILL);
        contrast = style.contrast;
        // Contrast is measured against a fixed background colour chosen by dense, not against the
        // halo colour.
        double backgroundLuminance = RouteUtils.relativeLuminance(dense ? -15260879 : -986379);
        double fillLuminance = RouteUtils.relativeLuminance(fill);
        // (lighter + 0.05) / (darker + 0.05) is the WCAG contrast ratio; a fill that already meets
        // style.contrast is used unchanged.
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
            // Twelve halvings narrow the blend amount to 1/4096. If no candidate meets the ratio,
            // adjustedFill stays the original fill.
            for (int step = 0; step < 12; step++) {
                double mid = (low + high) / 2.0d;
                candidate = Color.rgb((int) Math.round(Color.red(fill) * (1.0d - mid) + target * mid),
                        (int) Math.round(Color.green(fill) * (1.0d - mid) + target * mid),
                        (int) Math.round(Color.blue(fill) * (1.0d - mid) + target * mid));
                double candidateLuminance = RouteUtils.relativeLuminance(candidate);
                if ((Math.max(candidateLuminance, backgroundLuminance) + 0.05d)
                        / (Math.min(candidateLuminance, backgroundLuminance) + 0.05d) >= contrast) {
                    adjustedFill = candidate;
                    // A passing blend moves high down, looking for a smaller change from the
                    // original colour that still passes.
                    high = mid;
                } else {
                    low = mid;
                }
            }
        }
        // The layout's paint is shared by both passes, so the colour is set again before the
        // second draw.
        layoutPaint.setColor(adjustedFill);
        layout.draw(canvas);
        return bitmap;
    }

    /**
     * Great-circle distance in metres on a sphere of radius 6,371 km. One degree of latitude comes
     * out near 111,195 m.
     */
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

    /**
     * Shortest distance from p to the polyline; it returns positive infinity for geometry with
     * fewer than two points.
     */
    public static double distanceToRoute(ZallenoRoute route, ZallenoLatLng p) {
        double d;
        double nearest = Double.POSITIVE_INFINITY;
        for (int i = 1; i < route.getGeometry().size(); i++) {
            // The projection is clamped to 0..1, so points beyond a segment measure to its nearer
            // end.
            d = Math.max(0.0d, Math.min(1.0d, RouteUtils.projectionFraction(p, route.getGeometry().get(i - 1),
                    route.getGeometry().get(i))));
            nearest = Math.min(nearest, RouteUtils.haversineDistance(p,
                    RouteUtils.interpolatePoint(route.getGeometry().get(i - 1), route.getGeometry().get(i), d)));
        }
        return nearest;
    }

    /**
     * The same preference switch as scheduleRoadUpload; when disabled, nothing is built or queued.
     */
    public static synchronized void submitRoad(Context context, String server, JSONObject route)
            throws IOException, JSONException {
        if (!context.getSharedPreferences("road-upload", Context.MODE_PRIVATE).getBoolean("enabled", true)) {
            return;
        }
        // The nested enqueueUpload call takes the class lock this method already holds, which Java
        // allows.
        RouteUtils.enqueueUpload(context, server, RouteUtils.buildRoadSubmission(route));
    }

    /**
     * Position of p's projection along a→b, unclamped: 0 at a, 1 at b, below 0 before a and above
     * 1 past b.
     */
    public static double projectionFraction(ZallenoLatLng p, ZallenoLatLng a, ZallenoLatLng b) {
        // Longitude differences are scaled by cos(latitude of a), so both axes are roughly
        // equal-length on a flat local plane.
        double cosine = Math.cos(Math.toRadians(a.getLatitude()));
        double deltaX = (b.getLongitude() - a.getLongitude()) * cosine;
        double deltaY = b.getLatitude() - a.getLatitude();
        double lengthSquared = deltaX * deltaX + deltaY * deltaY;
        // A zero-length segment returns 0, i.e. the projection sits at a.
        if (lengthSquared == 0.0d) {
            return 0.0d;
        }
        // Example: a=(0,0), b=(0,2), p=(1,1) as (lat, lon) gives (1 * 2) / 4 = 0.5.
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
        // A zero-length segment gives NaN or an infinity here; isUturn checks for NaN, or only
        // calls this on segments longer than 1 m.
        return top / (deltaY * deltaY + deltaX * deltaX);
    }

    /**
     * Linear blend in degrees; f outside 0..1 extrapolates along the line.
     */
    public static ZallenoLatLng interpolatePoint(ZallenoLatLng a, ZallenoLatLng b, double f) {
        return new ZallenoLatLng(a.getLatitude()
                + ((b.getLatitude() - a.getLatitude()) * f),
                a.getLongitude() + ((b.getLongitude() - a.getLongitude()) * f));
    }

    /**
     * Decides off-route from distance to the nearest segment, a passed-the-end check, and the
     * difference between the travel bearing and the segment bearing.
     */
    public static boolean isOffRoute(ZallenoLocationSample sample, ZallenoRoute route) {
        int segment;
        double bestDistance;
        double thresholdMeters;
        double progress;
        double curbThresholdMeters;
        double currentBearing;
        double bearingDifference;
        double d;
        // Missing input or an accuracy that is not finite, not positive, or over 60 m gives false,
        // so poor fixes never trigger off-route.
        if (route == null || sample == null || Float.isNaN(sample.getAccuracyMeters())
                || Float.isInfinite(sample.getAccuracyMeters()) || sample.getAccuracyMeters() <= 0.0f
                || sample.getAccuracyMeters() > 60.0f) {
            return false;
        }
        bestDistance = Double.POSITIVE_INFINITY;
        segment = -1;
        progress = 0.0d;
        // Finds the nearest segment using the clamped projection but keeps the unclamped fraction
        // in progress for the bearing checks.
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
        // segment stays -1 only for geometry under two points. A single point is compared with
        // max(30, 1.5 × accuracy); empty geometry gives false.
        if (segment < 0) {
            return !route.getGeometry().isEmpty()
                    && RouteUtils.haversineDistance(sample.getLocation(), route.getGeometry().get(0))
                    > Math.max(30.0d, sample.getAccuracyMeters() * 1.5d);
        }
        // Example: accuracy 20 m → threshold max(25, 30) = 30 m.
        thresholdMeters = Math.max(25.0d, sample.getAccuracyMeters() * 1.5d);
        if (bestDistance > thresholdMeters) {
            return true;
        }
        // Past the route end (see isUturn), moving faster than 1.5 m/s and more than max(10,
        // accuracy) from the end counts as off route.
        if (RouteUtils.isUturn(route.getGeometry(), sample.getLocation())
                && sample.getSpeedMetersPerSecond() > 1.5f
                && RouteUtils.haversineDistance(sample.getLocation(), route.getGeometry()
                .get(route.getGeometry().size() - 1)) > Math.max(10.0f, sample.getAccuracyMeters())) {
            return true;
        }
        // Bearing checks need speed of at least 2 m/s, a finite bearing and accuracy within 20 m;
        // otherwise the sample is treated as on route.
        if (sample.getSpeedMetersPerSecond() < 2.0f || Double.isInfinite(sample.getBearingDegrees())
                || Double.isNaN(sample.getBearingDegrees())
                || sample.getAccuracyMeters() > 20.0f) {
            return false;
        }
        // Example: accuracy 5 m → 8 m; accuracy 15 m → 15 m.
        curbThresholdMeters = Math.max(8.0f, sample.getAccuracyMeters());
        currentBearing = RouteUtils.bearing(route.getGeometry().get(segment - 1), route.getGeometry().get(segment));
        // When the projection lies at or past the end of the nearest segment and the point is off
        // to the side, the next segment's bearing is used, which covers the moment of turning at a
        // vertex.
        if (progress >= 1.0d && segment < route.getGeometry().size() - 1 && bestDistance > curbThresholdMeters) {
            currentBearing = RouteUtils.bearing(route.getGeometry().get(segment),
                    route.getGeometry().get(segment + 1));
        }
        bearingDifference = RouteUtils.angleDifference(currentBearing, sample.getBearingDegrees());
        // Off route either when heading deviates by more than 65° and the point is beyond the side
        // threshold, or when it is nearly reversed (over 140°) while projecting strictly inside
        // the segment.
        return bearingDifference > 65.0d && bestDistance > curbThresholdMeters
                || bearingDifference > 140.0d && progress > 0.0d && progress < 1.0d;
    }

    /** Joins PCM WAV clips that share one format into a single WAV file. */
    public static byte[] concatWavClips(ArrayList<byte[]> clips) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] format = null;
        for (byte[] clip : clips) {
            // The length check guarantees bytes 0..11 exist for the RIFF and WAVE tests.
            if (clip.length < 12 || !RouteUtils.matchesAt(clip, 0, "RIFF")
                    || !RouteUtils.matchesAt(clip, 8, "WAVE")) {
                throw new IOException("Invalid WAV header");
            }
            int offset = 12;
            byte[] currentFormat = null;
            byte[] samples = null;
            // Each chunk is a 4-byte id followed by a little-endian 4-byte size.
            while (offset + 8 <= clip.length) {
                int size = (clip[offset + 4] & 0xff) | ((clip[offset + 5] & 0xff) << 8)
                        | ((clip[offset + 6] & 0xff) << 16) | ((clip[offset + 7] & 0xff) << 24);
                // A size with the top bit set reads negative; both that and a chunk overrunning
                // the clip are rejected.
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
            // The first two fmt bytes are the little-endian audio format code; 1 marks
            // uncompressed PCM in the WAV format.
            if (currentFormat == null || currentFormat.length < 16 || currentFormat[0] != 1
                    || currentFormat[1] != 0 || samples == null) {
                throw new IOException("Expected PCM WAV");
            }
            // The first clip's format becomes the reference; every later clip must match it byte
            // for byte.
            if (format == null) {
                format = currentFormat;
            }
            if (!Arrays.equals(format, currentFormat)) {
                throw new IOException("Incompatible WAV formats");
            }
            // Only the sample bytes are kept; any other chunks in the clips are dropped.
            data.write(samples);
        }
        // An empty clip list leaves format null and is rejected.
        if (format == null) {
            throw new IOException("No audio clips");
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(new byte[]{});
        // The RIFF size counts everything after the first 8 bytes: 4 for WAVE plus two 8-byte
        // chunk headers (20 in total), plus both bodies padded to even length.
        int chunksLength = 20 + format.length + (format.length & 1) + data.size()
                + (data.size() & 1);
        RouteUtils.writeIntLittleEndian(result, chunksLength);
        result.write(new byte[]{});
        // The fmt chunk size is written unpadded, and the padding byte is added separately just
        // below.
        RouteUtils.writeIntLittleEndian(result, format.length);
        result.write(format);
        if ((format.length & 1) != 0) {
            result.write(0);
        }
        result.write(new byte[]{});
        // The data size is likewise the unpadded sample count; the padding byte follows the
        // samples.
        RouteUtils.writeIntLittleEndian(result, data.size());
        data.writeTo(result);
        if ((data.size() & 1) != 0) {
            result.write(0);
        }
        return result.toByteArray();
    }


    /**
     * Maps free-form category text, in English or Chinese, to one of a fixed set of category
     * names.
     */
    public static String normalizePoiCategory(String category) {
        if (category == null) {
            return "place";
        }
        // Locale.ROOT keeps lower-casing independent of the device language. Trimming lets padded
        // input still hit a case label.
        String lower = category.trim().toLowerCase(Locale.ROOT);
        switch (lower) {
            case "\u5176\u4ed6\u5b97\u6559\u573a\u6240": case "place_of_worship": case "church": case "mosque":
            case "\u6559\u5802": case "\u6e05\u771f\u5bfa": case "\u5b97\u6559\u573a\u6240": case "worship":
                return "worship";
            case "fire_station": case "\u6d88\u9632": case "fire": case "\u6d88\u9632\u7ad9":
                return "fire";
            case "stadium": case "\u4f53\u80b2": case "\u7403\u573a": case "\u4f53\u80b2\u9986":
            case "sports_centre": case "sport": case "\u4f53\u80b2\u573a\u9986":
                return "sport";
            case "station": case "bus_stop": case "transit": case "\u516c\u4ea4":
            case "\u5ba2\u8fd0": case "\u7ad9\u53f0": case "\u8f66\u7ad9": case "\u516c\u4ea4\u7ad9":
            case "\u5ba2\u8fd0\u7ad9": case "\u6c7d\u8f66\u7ad9": case "bus_station":
                return "transit";
            case "hairdresser": case "barber": case "\u53d1\u5eca": case "\u7406\u53d1":
            case "\u7f8e\u53d1": case "hair":
                return "hair";
            case "biergarten": case "restaurant": case "food_court": case "fast_food":
            case "\u5c0f\u5403": case "\u5feb\u9910": case "\u9152\u697c": case "\u9910\u5385":
            case "\u996d\u5e97": case "\u9910\u996e": case "\u9910\u9986": case "food":
            case "\u5564\u9152\u82b1\u56ed": case "\u5c0f\u5403\u5feb\u9910":
                return "restaurant";
            case "pharmacy": case "\u836f\u5e97": case "\u836f\u623f":
                return "pharmacy";
            case "shopping_mall": case "supermarket": case "shopping": case "\u5546\u5708":
            case "\u5546\u573a": case "\u5546\u57ce": case "\u5e02\u573a": case "\u8d85\u5e02":
            case "\u8d2d\u7269": case "mall": case "\u5546\u4e1a\u8857": case "\u83dc\u5e02\u573a":
            case "marketplace": case "commercial_district": case "\u519c\u8d38\u5e02\u573a": case "\u8d2d\u7269\u4e2d\u5fc3":
                return "shopping";
            case "buddhist": case "temple": case "\u5bfa": case "\u5e99": case "\u5bfa\u5e99":
                return "temple";
            case "viewpoint": case "museum": case "monument": case "\u5854":
            case "\u666f\u533a": case "\u666f\u70b9": case "\u754c\u7891": case "\u9057\u5740":
            case "\u7eaa\u5ff5\u5730": case "\u89c2\u666f\u70b9": case "attraction":
                return "attraction";
            case "bakery": case "\u86cb\u7cd5": case "\u9762\u5305": case "\u70d8\u7119\u5e97":
                return "bakery";
            case "beauty": case "\u7f8e\u5bb9": case "\u7f8e\u7532": case "\u7f8e\u5bb9\u7f8e\u7532":
                return "beauty";
            case "cinema": case "\u7535\u5f71\u9662":
                return "cinema";
            case "clinic": case "\u8bca\u6240\u536b\u751f\u9662": case "hospital": case "\u533b\u7597":
            case "\u533b\u9662": case "\u8bca\u6240": case "\u536b\u751f\u9662": case "\u6025\u6551\u7ad9":
            case "doctors":
                return "hospital";
            case "coffee": case "\u5496\u5561": case "\u8336\u5ba4": case "\u8336\u9986":
            case "cafe": case "\u5496\u5561\u5e97": case "\u5496\u5561\u9986":
                return "cafe";
            case "theatre": case "\u4f1a\u6240": case "\u5a31\u4e50": case "club":
            case "entertainment": case "\u5176\u4ed6\u5a31\u4e50":
                return "entertainment";
            case "garden": case "\u516c\u56ed": case "\u7eff\u5730": case "park":
                return "park";
            case "hamlet": case "\u6751\u5be8": case "\u6751\u5e84": case "\u6751\u843d": case "village":
                return "village";
            case "hostel": case "\u5ba2\u6808": case "\u5bbe\u9986": case "\u65c5\u9986":
            case "\u6c11\u5bbf": case "\u9152\u5e97": case "hotel": case "motel":
            case "\u6c11\u5bbf\u5ba2\u6808": case "guest_house":
                return "hotel";
            case "factory": case "\u4ea7\u4e1a\u56ed\u533a":
                return "factory";
            case "office": case "\u4f01\u4e1a": case "\u516c\u53f8": case "\u57ce\u5e02":
            case "city": case "\u516c\u53f8\u4f01\u4e1a": case "company":
                return "company";
            case "parcel": case "\u5feb\u9012": case "\u90ae\u5c40": case "\u5feb\u9012\u90ae\u653f":
                return "parcel";
            case "airport": case "\u673a\u573a":
                return "airport";
            case "province": case "townhall": case "\u7701": case "\u90a6":
            case "\u653f\u52a1": case "\u653f\u5e9c": case "\u7701\u90a6": case "\u529e\u516c\u70b9":
            case "\u59d4\u5458\u4f1a": case "state": case "government": case "\u653f\u52a1\u670d\u52a1":
            case "\u653f\u5e9c\u673a\u5173":
                return "government";
            case "police": case "\u516c\u5b89": case "\u8b66\u5bdf": case "\u6d3e\u51fa\u6240":
            case "\u516c\u5b89\u8b66\u52a1":
                return "police";
            case "karaoke": case "ktv": case "\u5361\u62c9ok":
                return "ktv";
            case "repair": case "\u4fee\u8f66": case "\u6c7d\u4fee": case "\u6469\u6258\u7ef4\u4fee":
            case "\u7ef4\u4fee\u670d\u52a1": case "\u8f66\u8f86\u7ef4\u4fee":
                return "repair";
            case "school": case "\u5927\u5b66": case "\u5b66\u6821": case "\u5b66\u9662":
            case "\u5e7c\u513f\u56ed": case "university": case "\u5927\u5b66\u9662\u6821": case "\u57f9\u8bad\u673a\u6784":
            case "college": case "kindergarten":
                return "school";
            case "suburb": case "\u4f4f\u5b85": case "\u516c\u5bd3": case "\u57ce\u533a":
            case "\u5bb6\u56ed": case "\u5c0f\u533a": case "\u82b1\u56ed": case "district":
            case "apartments": case "\u57ce\u533a\u7247\u533a": case "residential":
                return "residential";
            case "toilet": case "\u5395\u6240": case "\u536b\u751f\u95f4": case "\u6d17\u624b\u95f4":
            case "\u516c\u5171\u5395\u6240":
                return "toilet";
            case "fitness": case "gym": case "\u5065\u8eab": case "\u5065\u8eab\u623f": case "fitness_centre":
                return "gym";
            case "parking": case "\u505c\u8f66": case "\u505c\u8f66\u573a":
                return "parking";
            case "wellness": case "spa": case "\u517b\u751f": case "\u6309\u6469":
            case "\u7406\u7597": case "\u8db3\u7597": case "\u517b\u751f\u6309\u6469": case "massage":
                return "wellness";
            case "laundry": case "\u6d17\u8863":
                return "laundry";
            case "atm": case "\u53d6\u6b3e": case "\u94f6\u884c": case "bank": case "\u53d6\u6b3e\u673a":
                return "bank";
            case "bar": case "pub": case "\u9152\u5427":
                return "bar";
            case "\u52a0\u6cb9": case "fuel": case "\u52a0\u6cb9\u7ad9": case "gas_station":
                return "fuel";
            case "\u5546\u5e97": case "\u5e97\u94fa": case "shop": case "\u4fbf\u5229\u5e97":
            case "\u5c0f\u5356\u90e8": case "store": case "\u666e\u901a\u5546\u5e97":
                return "shop";
            case "\u591c\u573a": case "\u591c\u5e97": case "\u8fea\u5385": case "\u591c\u603b\u4f1a":
            case "nightclub":
                return "nightclub";
            case "\u591c\u5e02": case "night_market":
                return "night_market";
            case "\u5976\u8336": case "\u751c\u54c1": case "\u996e\u54c1": case "\u8336\u996e\u751c\u54c1":
            case "dessert":
                return "dessert";
            case "\u6d17\u8f66": case "carwash":
                return "carwash";
            case "\u5145\u7535\u6869": case "\u5145\u7535\u7ad9": case "charging":
                return "charging";
            case "\u56fe\u4e66\u9986": case "library": case "\u6587\u5316\u573a\u9986":
                return "library";
            case "\u706b\u8f66\u7ad9": case "train":
                return "train";
            // Unknown categories share the catch-all "place", the same value used for null.
            default:
                return "place";
        }
    }

    /**
     * Converts an 8-bit sRGB channel to linear light. Example: 128 → 0.502 → ((0.502 + 0.055) /
     * 1.055)^2.4 ≈ 0.216.
     */
    public static double srgbToLinear(int channel) {
        double value = channel / 255.0;
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    /**
     * For zh the input list itself is returned. For other locales each key is rewritten into the
     * locale's naming and prefixed with "locale/<lang>/".
     */
    public static List<String> buildVoiceClipList(List<String> names, String requestedLocale) {
        String locale = resolveVoiceLocale(requestedLocale);
        // For zh the same list object is returned, not a copy.
        if (locale.equals("zh")) {
            return names;
        }
        ArrayList<String> shouthuDirect = new ArrayList<>();
        for (int index = 0; index < names.size(); index++) {
            String name = names.get(index);
            // A run of zh number clips is read back into one value and spoken again with
            // thousand-based grouping. Example: [num_2, num_wan, num_0, num_5] = 20005 → [num_20,
            // num_thousand, num_5].
            if (name.startsWith("num_") && !name.equals("num_point")) {
                // Re-read a run of Chinese-style number clips as a single value
                long section = 0;
                long group = 0;
                long current = 0;
                for (; index < names.size()
                        && names.get(index).startsWith("num_")
                        && !names.get(index).equals("num_point"); index++) {
                    String unit = names.get(index).substring(4);
                    int multiplier = 0;
                    if (unit.equals("ten")) multiplier = 10;
                    else if (unit.equals("hundred")) multiplier = 100;
                    else if (unit.equals("thousand")) multiplier = 1000;
                    else if (unit.equals("wan")) multiplier = 10000;
                    // A bare wan or unit with nothing before it counts as one, e.g. [num_ten,
                    // num_5] → group 10 + current 5 = 15.
                    if (multiplier == 10000) {
                        section += (group + current == 0 ? 1 : group + current) * multiplier;
                        group = 0;
                        current = 0;
                    } else if (multiplier > 0) {
                        group += (current == 0 ? 1 : current) * multiplier;
                        current = 0;
                    } else {
                        // Any other suffix must be a digit string, otherwise parseInt throws
                        // NumberFormatException.
                        current = Integer.parseInt(unit);
                    }
                }
                // The inner loop already moved past the run; stepping back one offsets the outer
                // loop's increment.
                index--;
                appendSpokenNumber(shouthuDirect, section + group + current);
                continue;
            } else if (name.startsWith("phrases/km_")) {
                int hundredth = Integer.parseInt(name.substring(11));
                shouthuDirect.add("phrases/total");
                appendSpokenNumber(shouthuDirect, hundredth / 10);
                int fraction = hundredth % 10;
                if (fraction != 0) {
                    shouthuDirect.add("num_point");
                    appendSpokenNumber(shouthuDirect, fraction);
                }
                name = "phrases/kilometers";
            } else if (name.startsWith("guidance/drive_")) {
                shouthuDirect.add("guidance/20_corridor");
                appendSpokenNumber(shouthuDirect, Integer.parseInt(name.substring(15)));
                name = "guidance/20_meters";
            } else if (name.matches("phrases/duration_[0-9]+")) {
                int totalMin = Integer.parseInt(name.substring("phrases/duration_".length()));
                shouthuDirect.add("phrases/duration_intro");
                if (totalMin >= 60) {
                    appendSpokenNumber(shouthuDirect, totalMin / 60);
                    shouthuDirect.add("start_hours");
                }
                int rest = totalMin % 60;
                if (rest != 0) {
                    appendSpokenNumber(shouthuDirect, rest);
                    name = "start_minutes";
                } else {
                    // Whole hours skip adding name, so no minutes clip is spoken.
                    continue;
                }
            } else {
                // 150-series keys share the 20-series clips, and enter keys take the same rename
                // as in getAudioKeys.
                if (name.startsWith("guidance/150_")) name = name.replace("guidance/150_", "guidance/20_");
                if (name.startsWith("guidance/20_enter_")) name = name.replace("guidance/20_enter_", "direction/enter_");
                // Example: meters200_left → [detail/distance_200, guidance/20_left]; ahead_left →
                // [guidance/20_left].
                if (name.matches("(?:ahead|now|meters[0-9]+)_[a-z]+")) {
                    int split = name.indexOf('_');
                    String distance = name.substring(0, split);
                    if (distance.startsWith("meters")) shouthuDirect.add("detail/distance_" + distance.substring(6));
                    name = "guidance/20_" + name.substring(split + 1);
                }
                // Junction keys need at least four underscore-separated parts. Example:
                // junction/x_left_50_right → [guidance/20_left, detail/then, detail/distance_50,
                // guidance/20_right].
                if (name.startsWith("junction/") && !name.equals("junction/reminder")) {
                    String[] parts = name.substring(9).split("_");
                    shouthuDirect.add("guidance/20_" + parts[1]);
                    shouthuDirect.add("detail/then");
                    shouthuDirect.add("detail/distance_" + parts[2]);
                    name = "guidance/20_" + parts[3];
                }
            }
            shouthuDirect.add(name);
        }
        ArrayList<String> localized = new ArrayList<>();
        Iterator<String> iterator = shouthuDirect.iterator();
        // Every rewritten key must exist in DurationTable.textTable, otherwise the whole list
        // fails with IllegalArgumentException.
        while (iterator.hasNext()) {
            String candidate = "locale/" + locale + "/" + iterator.next();
            if (!DurationTable.textTable.containsKey(candidate)) {
                throw new IllegalArgumentException("Missing localized navigation clip: " + candidate);
            }
            localized.add(candidate);
        }
        return localized;
    }

    /**
     * Relative luminance with the sRGB weights, from 0 for black to 1 for white; used for contrast
     * ratios in createLabelBitmap.
     */
    public static double relativeLuminance(int color) {
        return 0.2126 * srgbToLinear(Color.red(color))
                + 0.7152 * srgbToLinear(Color.green(color))
                + 0.0722 * srgbToLinear(Color.blue(color));
    }

    /**
     * forRoundabout short-circuits to true; a null class becomes "" and only matches through that
     * flag.
     */
    public static boolean isMajorRoad(String roadClass, boolean forRoundabout) {
        String normalized = roadClass == null ? "" : roadClass.trim().toLowerCase(Locale.ROOT);
        return forRoundabout || Arrays.asList(
                "motorway", "motorway_link", "trunk", "trunk_link",
                "primary", "primary_link", "secondary", "secondary_link",
                "roundabout", "主干道", "次干道", "二级干道", "环岛")
                .contains(normalized);
    }

    /**
     * True when the trailing walking leg found by findLastStepGeometryIndex starts at least 100 m
     * in a straight line from the route's final point.
     */
    public static boolean isLongRoute(ZallenoRoute route) {
        int lastStep = findLastStepGeometryIndex(route);
        return lastStep >= 0 && haversineDistance(
                route.getGeometry().get(lastStep),
                route.getGeometry().get(route.getGeometry().size() - 1)) >= 100.0;
    }

    /**
     * Prefix match on the lower-cased tag: "en-US" → en, "my_MM" → my; null and anything else →
     * zh.
     */
    public static String resolveVoiceLocale(String requested) {
        String tag = requested == null ? "zh" : requested.toLowerCase(Locale.ROOT);
        if (tag.startsWith("my")) return "my";
        if (tag.startsWith("en")) return "en";
        return "zh";
    }

    /**
     * Rewrites a bare distance-plus-action instruction, with optional prefixes, spaces, "后" or "处"
     * and end punctuation, into the canonical hotspot form.
     */
    public static String normalizeChineseTurn(String text) {
        if (text == null) return null;
        Matcher matcher = Pattern
                .compile("^(?:前方|距离路口|距路口|请在)?\\s*(\\d{1,4})\\s*米(?:后|处)?[，,\\s]*"
                        + "(左转|右转|掉头|直行)[。！!]?\\s*$")
                .matcher(text);
        // Non-matching text and distances over 1000 m are returned unchanged.
        if (!matcher.matches() || Integer.parseInt(matcher.group(1)) > 1000) return text;
        int distance = Integer.parseInt(matcher.group(1));
        // Example: "请在 237 米处右转！" → "前方240米，右转". Under 10 m only the action stays, e.g. "前方5米右转" →
        // "右转".
        return distance < 10 ? matcher.group(2)
                : "前方" + roundDistanceToStep(distance) + "米，" + matcher.group(2);
    }

    /**
     * Builds number clips grouped by thousands for non-zh locales; values outside 0..1,000,000
     * throw.
     */
    public static void appendSpokenNumber(ArrayList<String> out, long value) {
        if (value < 0 || value > 1_000_000) throw new IllegalArgumentException("Invalid spoken number");
        // Example: 1234 → [num_1, num_thousand, num_2, num_hundred, num_34]. 1,000,000 → [num_1,
        // num_thousand, num_thousand].
        if (value >= 1_000) {
            appendSpokenNumber(out, value / 1_000);
            out.add("num_thousand");
            long rest = value % 1_000;
            if (rest > 0) appendSpokenNumber(out, rest);
        } else if (value >= 100) {
            out.add("num_" + (value / 100));
            out.add("num_hundred");
            long rest = value % 100;
            if (rest > 0) appendSpokenNumber(out, rest);
        } else {
            // Values below 100 become one clip each, so every locale needs num_0 to num_99.
            out.add("num_" + value);
        }
    }

    /**
     * Builds zh number clips with wan grouping and spoken zeros. shortPosition marks the leading
     * position, where a one before ten is dropped.
     */
    public static void appendChineseNumber(List<String> out, long value, boolean shortPosition) {
        if (value < 10) {
            out.add("num_" + value);
            return;
        }
        if (value >= 10_000) {
            appendChineseNumber(out, value / 10_000, shortPosition);
            out.add("num_wan");
            long rest = value % 10_000;
            if (rest > 0) {
                // Example: 20005 → [num_2, num_wan, num_0, num_5], because the part after wan is
                // below 1000.
                if (rest < 1_000) out.add("num_0");
                appendChineseNumber(out, rest, false);
            }
            return;
        }
        // Picks the highest unit below ten thousand. Example: 305 → [num_3, num_hundred, num_0,
        // num_5].
        int unit = value >= 1_000 ? 1_000 : value >= 100 ? 100 : 10;
        long high = value / unit;
        // Only a leading 1 before ten is skipped: 15 → [num_ten, num_5], while 115 → [num_1,
        // num_hundred, num_1, num_ten, num_5].
        if (high != 1 || unit != 10 || !shortPosition) appendChineseNumber(out, high, false);
        out.add(unit == 1_000 ? "num_thousand" : unit == 100 ? "num_hundred" : "num_ten");
        long low = value % unit;
        if (low > 0) {
            // A zero is spoken when the remainder skips a unit. Example: 1015 → [num_1,
            // num_thousand, num_0, num_1, num_ten, num_5].
            if (low < unit / 10) out.add("num_0");
            appendChineseNumber(out, low, false);
        }
    }
}

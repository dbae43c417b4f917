package cn.zalleno.mapsdk.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AtomicFile;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import cn.zalleno.mapsdk.api.ZallenoRouteStep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Turns guidance text into audio clip keys and estimates durations, plus route geometry,
 * label and file helpers.
 * Members used here but declared elsewhere in the class:
 *   public static int roundDistanceToStep(double distance)
 *   public static double estimateSegmentDuration(String text)
 *   public static Bitmap createLabelBitmap(String text, boolean bold, int textSize, BitmapStyle style)
 *   public static double haversineDistance(ZallenoLatLng from, ZallenoLatLng to)
 *   public static List buildVoiceClipList(List clips, String locale)
 *   public static String resolveVoiceLocale(String locale)
 *   public static String normalizeChineseTurn(String text)
 *   public static void appendChineseNumber(List clips, long number, boolean flag)
 */
public abstract class RouteUtils {

    public static double estimateDuration(String text, String locale) {
        // For zh, each key is estimated directly. Other locales first expand keys through
        // buildVoiceClipList. Unmappable text gets a fixed fallback: 4.0 for zh, 6.0 otherwise.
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
        List<String> keys = getAudioKeys(text);
        return keys == null ? 6.0 : sumClipDuration(keys, locale);
    }

    public static double sumClipDuration(List<String> keys, String locale) {
        double total = 0.0;
        for (String clip : (List<String>) buildVoiceClipList(keys, locale)) {
            // Every "locale/" clip must have an entry in DURATION_TABLE. A missing one unboxes
            // null and throws NullPointerException.
            total += clip.startsWith("locale/") ? ((Double) DURATION_TABLE.durations.get(clip)).doubleValue() : estimateSegmentDuration(clip);
        }
        return total;
    }

    public static ArrayList<ZallenoLatLng> removeCollinearPoints(ZallenoRoute route) {
        ArrayList<ZallenoLatLng> geometry = new ArrayList<>();
        for (ZallenoLatLng point : route.getGeometry()) {
            while (geometry.size() > 1) {
                ZallenoLatLng a = geometry.get(geometry.size() - 2);
                ZallenoLatLng b = geometry.get(geometry.size() - 1);
                double dx = b.getLongitude() - a.getLongitude();
                double dy = b.getLatitude() - a.getLatitude();
                double px = point.getLongitude() - a.getLongitude();
                double py = point.getLatitude() - a.getLatitude();
                // Point b is dropped only if the new point lies on the line a→b within a tolerance
                // scaled by |a→point|, in the same direction, and at least as far from a as b. The
                // check works in raw longitude/latitude degrees. It loops, so a run of collinear
                // points collapses to its two ends.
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
     * Walks backwards over the trailing walking steps and returns the geometry index of the
     * earliest one. Returns -1 if there is none, or if that index is not before the last geometry
     * point.
     */
    public static int findLastStepGeometryIndex(ZallenoRoute route) {
        int lastIndex = -1;
        for (int i = route.getSteps().size() - 1; i >= 0; --i) {
            ZallenoRouteStep step = (ZallenoRouteStep) route.getSteps().get(i);
            String spoken = step.getInstruction();
            if (spoken.startsWith("本路线包含步行接驳")) {
                // A leading connection notice is stripped up to its first sentence end. Without a
                // second sentence, nothing is left and the walk stops.
                spoken = spoken.indexOf('\u3002') < 0 ? "" : spoken.substring(spoken.indexOf('\u3002') + 1);
            }
            if (spoken.startsWith("步行结束") || !spoken.startsWith("步行")
                    && !spoken.startsWith("驾车结束")
                    && !spoken.startsWith("后续路程请步行")) {
                break;
            }
            lastIndex = step.getGeometryIndex();
        }
        return lastIndex >= 0 && lastIndex < route.getGeometry().size() - 1 ? lastIndex : -1;
    }

    public static boolean matchesAt(byte[] data, int offset, String magic) {
        for (int i = 0; i < 4; ++i) {
            // The caller must ensure offset + 4 <= data.length and that magic has at least 4
            // chars. Bytes of 0x80 and above are negative and never equal a char.
            if (data[offset + i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static double estimateDurationBeforeThen(String text, String locale) {
        int then = text.indexOf("，随后");
        return estimateDuration(then >= 0 ? text.substring(0, then) : text, locale);
    }

    public static double estimateDistanceDuration(String text, String locale) {
        List<String> keys = getAudioKeys(text);
        if (keys == null) {
            return 0.0;
        }
        ArrayList<String> distanceClips = new ArrayList<>();
        for (String key : keys) {
            distanceClips.add(key);
            // Sums clips up to and including the first clip that ends a distance phrase. Returns 0
            // when there is none.
            if (key.startsWith("detail/distance_") || key.equals("guidance/20_meters") || key.equals("phrases/kilometers")) {
                return sumClipDuration(distanceClips, locale);
            }
        }
        return 0.0;
    }

    public static void validateAckResponse(JSONObject message, JSONObject response) throws IOException, JSONException {
        // && binds tighter than ||. A non-null id passes without further checks. A null id passes
        // only with state "received" and a matching requestId. If message lacks requestId, a
        // JSONException is thrown.
        if (!"road".equals(response.optString("kind")) || !response.has("id") || response.isNull("id") && (!"received".equals(response.optString("state")) || !message.getString("requestId").equals(response.optString("requestId")))) {
            throw new IOException("未收到有效采集回执");
        }
    }

    public static ZallenoLatLng pointAlongRoute(List<ZallenoLatLng> geometry, int startIndex, int direction) {
        ZallenoLatLng previous = geometry.get(startIndex);
        ZallenoLatLng current = null;
        // Target distance along the polyline as measured by haversineDistance. direction is +1 or
        // -1.
        double remaining = 25.0;
        for (int i = startIndex + direction; i >= 0 && i < geometry.size(); i += direction) {
            current = geometry.get(i);
            double segment = haversineDistance(previous, current);
            // Zero-length segments are skipped so the fraction never divides by zero.
            if (segment >= remaining && segment > 0.0) {
                double fraction = remaining / segment;
                return new ZallenoLatLng(
                        GeoMath.GeoInterpolator.computeBearingOffset(
                                previous,
                                current.getLatitude(),
                                fraction,
                                previous.getLatitude()),
                        previous.getLongitude() + (current.getLongitude() - previous.getLongitude()) * fraction);
            }
            remaining -= segment;
            previous = current;
        }
        // If the polyline ends first, the last point reached is returned. If startIndex is already
        // at the end, the start point is returned.
        return current == null ? previous : current;
    }

    public static Bitmap composeLabelWithIcon(String text, boolean approach, Bitmap turnArrow, int style) {
        Bitmap label = createLabelBitmap(text, approach, style, BitmapStyle.DEFAULT);
        // Icon is 48 px square. The label starts at 6 + 48 = 54 px. Both are centered vertically
        // in a height of max(48, label height).
        int iconSize = Math.round(24 * 2.0f);
        int gap = Math.round(6.0f) + iconSize;
        Bitmap combined = Bitmap.createBitmap(label.getWidth() + gap, Math.max(iconSize, label.getHeight()), Bitmap.Config.ARGB_8888);
        combined.setDensity((int) 320.0f);
        Canvas canvas = new Canvas(combined);
        // Paint(3) sets ANTI_ALIAS_FLAG | FILTER_BITMAP_FLAG for smooth scaling of the arrow.
        canvas.drawBitmap(turnArrow, null, new Rect(0, (combined.getHeight() - iconSize) / 2, iconSize, (combined.getHeight() + iconSize) / 2), new Paint(3));
        canvas.drawBitmap(label, gap, (combined.getHeight() - label.getHeight()) / 2.0f, null);
        // Only the temporary label is recycled. turnArrow stays owned by the caller.
        label.recycle();
        return combined;
    }

    public static void writeJsonAtomically(File file, JSONObject json) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(output);
        } catch (Exception error) {
            // Any failure discards the partial write, so readers see either the old file or the
            // complete new one.
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw error;
        }
    }

    public static void writeIntLittleEndian(ByteArrayOutputStream output, int value) {
        for (int i = 0; i < 4; ++i) {
            // Example: 0x12345678 is written as 78 56 34 12.
            output.write(value >>> i * 8 & 255);
        }
    }

    public static double angleDifference(double fromDegrees, double toDegrees) {
        // Result is in [0, 180]. Example: 350 and 10 give (340 + 540) % 360 - 180 = -20, so 20.
        // Java % keeps the sign, so this holds while from - to >= -540.
        return Math.abs((fromDegrees - toDegrees + 540.0) % 360.0 - 180.0);
    }

    /**
     * Returns null whenever any part of the text has no clip mapping. Callers treat null as "use a
     * fallback", so a partial list is never returned.
     */
    public static List<String> getAudioKeys(String text) {
        if (text == null) {
            return null;
        }
        boolean hasDistanceDetail;
        String normalized = normalizeChineseTurn(text);
        String continueText = "沿当前道路继续步行";
        // Taken before the rewrite below, so the distance branch can still tell a walking sentence
        // from a driving one.
        hasDistanceDetail = normalized.startsWith(continueText);
        // Only the sentence ending in a distance is rewritten. The plain sentence ending with a
        // full stop keeps its own fixed walking clip.
        if (normalized.matches("^沿当前道路继续步行\\d+(?:\\.\\d)?(?:公里|米)$")) {
            normalized = normalized.replace(continueText, "沿当前道路继续行驶");
        }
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
        int split = normalized.indexOf("\uFF0C随后");
        if (split >= 0 && normalized.startsWith("沿当前道路继续行驶")) {
            List<String> before = getAudioKeys(normalized.substring(0, split));
            // The separator is one comma plus the two-character word, so the remainder starts at
            // split + 3.
            List<String> after = getAudioKeys(normalized.substring(split + 3));
            if (before == null || after == null) {
                return null;
            }
            List<String> clips = new ArrayList<>(before);
            clips.add("detail/then");
            clips.addAll(after);
            return clips;
        }
        Matcher distance = Pattern.compile("^沿当前道路继续行驶(\\d+)(?:\\.(\\d))?(公里|米)$").matcher(normalized);
        if (distance.matches()) {
            ArrayList<String> rawClips = new ArrayList<>();
            // Example: "沿当前道路继续步行1.5公里" becomes the walking corridor clip, the clips for 1,
            // "num_point", the clips for 5, then the kilometers clip.
            rawClips.add(hasDistanceDetail ? "walking/corridor" : "guidance/20_corridor");
            appendChineseNumber(rawClips, Long.parseLong(distance.group(1)), true);
            if (distance.group(2) != null) {
                rawClips.add("num_point");
                appendChineseNumber(rawClips, Long.parseLong(distance.group(2)), true);
            }
            // Group 3 can only be one of the two unit words in the pattern, so anything but the
            // first is meters.
            rawClips.add(distance.group(3).equals("\u516c\u91cc") ? "phrases/kilometers" : "guidance/20_meters");
            return rawClips;
        }
        if (normalized.startsWith("按规划路线，")) {
            return getAudioKeys(normalized.substring("按规划路线，".length()));
        }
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
            Matcher hotspot = Pattern.compile("^前方(\\d+)米，(?:第(\\d+)个路口，)?(.+)$").matcher(normalized);
            if (hotspot.matches()) {
                int emittedDistance = Integer.parseInt(hotspot.group(1));
                // A distance that rounding would not produce has no matching distance clip, so the
                // whole sentence is rejected.
                if (emittedDistance != roundDistanceToStep(emittedDistance)) {
                    return null;
                }
                String action = GuidanceTextParser.parseGuidance(hotspot.group(3));
                if (action == null) {
                    action = GuidanceTextParser.parseJunction(hotspot.group(3));
                }
                if (action == null) {
                    return null;
                }
                // After a distance prefix, enter actions use the direction clip set instead.
                if (action.startsWith("guidance/20_enter_")) {
                    action = action.replace("guidance/20_enter_", "direction/enter_");
                }
                ArrayList<String> clips = new ArrayList<>();
                clips.add("detail/distance_" + emittedDistance);
                if (hotspot.group(2) != null) {
                    int junction = Integer.parseInt(hotspot.group(2));
                    // Only junction ordinals 2 to 10 have clips.
                    if (junction < 2 || junction > 10) {
                        return null;
                    }
                    clips.add("detail/junction_" + junction);
                }
                clips.add(action);
                return clips;
            }
            String action = GuidanceTextParser.parseGuidance(normalized);
            if (action == null) {
                action = GuidanceTextParser.parseJunction(normalized);
            }
            if (action != null) {
                return Collections.singletonList(action);
            }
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
        // General "then" split. Each half must map on its own, and "detail/then" is spoken between
        // them.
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

}

package cn.zalleno.mapsdk.internal;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public abstract class RouteUtils {

    // Maps the first clause of a guidance instruction to an arrow glyph.
    public static String getDirectionArrow(String instruction) {
        if (instruction == null)
            return "\u2191";
        String first = GuidanceTextParser.firstClause(instruction);
        // Order matters: the exact and prefix matches must run before the broader contains checks
        // below, or those would claim the same clause.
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
        if (first.contains("\u53f3\u8f6c")) return "\u21b1";
        if (first.contains("\u5de6\u8f6c")) return "\u21b0";
        if (first.contains("\u6389\u5934")) return "\u21b6";  // 掉头 curved arrow
        if (first.contains("\u5230\u8fbe")) return "◎";       // 到达 arrival symbol
        return "\u2191";
    }

    /**
     * Expects cumulative sorted ascending with one entry per geometry point and at least two
     * points. A target outside the range extrapolates along the first or last segment (fraction
     * below 0 or above 1).
     */
    public static ZallenoLatLng pointAtDistance(List geometry, double[] cumulative, double target) {
        int index = Arrays.binarySearch(cumulative, target);
        if (index >= 0) return (ZallenoLatLng) geometry.get(index);
        // Clamps the insertion point to [1, length-1], so a previous point always exists.
        int next = Math.max(1, Math.min(cumulative.length - 1, -index - 1));
        int previous = next - 1;
        // The 0.001 floor avoids dividing by zero on zero-length segments. Example: cumulative {0,
        // 100, 250} with target 175 gives next 2 and fraction 75/150 = 0.5.
        double fraction = (target - cumulative[previous]) / Math.max(0.001, cumulative[next] - cumulative[previous]);
        ZallenoLatLng a = (ZallenoLatLng) geometry.get(previous);
        ZallenoLatLng b = (ZallenoLatLng) geometry.get(next);
        return new ZallenoLatLng(
                GeoMath.GeoInterpolator.computeBearingOffset(a, b.getLatitude(), fraction, a.getLatitude()),
                a.getLongitude() + (b.getLongitude() - a.getLongitude()) * fraction
        );
    }

    public static ZallenoLatLng pointAtDistanceViaLerp(List geometry, double[] cumulative, double target) {
        int index = Arrays.binarySearch(cumulative, target);
        if (index >= 0) return (ZallenoLatLng) geometry.get(index);
        int next = Math.max(1, Math.min(cumulative.length - 1, -index - 1));
        int previous = next - 1;
        double fraction = (target - cumulative[previous]) / Math.max(0.001, cumulative[next] - cumulative[previous]);
        return interpolatePoint((ZallenoLatLng) geometry.get(previous), (ZallenoLatLng) geometry.get(next), fraction);
    }

    public static void putIfFinite(LinkedHashMap target, String key, double value) {
        if (!Double.isInfinite(value) && !Double.isNaN(value)) target.put(key, value);
    }

    // True when at least 20 m of the route's first 200 m runs more than 110 degrees off the heading.
    public static boolean isOppositeHeadingRoute(ZallenoRoute route, float heading) {
        double opposite = 0.0;
        double considered = 0.0;
        for (int i = 1; i < route.getGeometry().size() && considered < 200.0; i++) {
            ZallenoLatLng a = (ZallenoLatLng) route.getGeometry().get(i - 1);
            ZallenoLatLng b = (ZallenoLatLng) route.getGeometry().get(i);
            double segment = haversineDistance(a, b);
            // Clips the last segment so at most 200 m is weighed.
            double take = Math.min(segment, 200.0 - considered);
            // Segments under 0.1 m have no meaningful bearing, so they count toward neither total.
            if (!(segment < 0.1)) {
                double routeBearing = (Math.toDegrees(Math.atan2(
                        Math.cos(Math.toRadians(a.getLatitude())) * (b.getLongitude() - a.getLongitude()),
                        b.getLatitude() - a.getLatitude())) + 360.0) % 360.0;
                // Normalizes to [-180, 180). Example: bearing 10 with heading 350 gives 20.
                double delta = ((routeBearing - heading) % 360.0 + 540.0) % 360.0 - 180.0;
                if (Math.abs(delta) > 110.0) opposite += take;
                considered += take;
            }
        }
        return opposite >= 20.0;
    }

    public static int roundDistanceToStep(double meters) {
        int step = meters <= 25.0 ? 5 : meters <= 500.0 ? 10 : 50;
        // Example: 237 m uses step 10 and becomes 240; 12 m uses step 5 and becomes 10.
        int rounded = (int) Math.round(meters / step) * step;
        // Results are always between 10 and 1000, so 3 m reports 10.
        return Math.max(10, Math.min(1000, rounded));
    }

    public static void scheduleRoadUpload(Context context) {
        // A missing preference counts as enabled.
        if (!context.getSharedPreferences("road-upload", Context.MODE_PRIVATE).getBoolean("enabled", true)) return;
        try {
            // The fixed job id makes a repeat call replace the pending job rather than add
            // another.
            context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(
                    5920850,
                    new ComponentName(context, RoadUploadJob.class)
            ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setBackoffCriteria(30000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
        } catch (RuntimeException error) {
            Log.w("RoadUpload", "Background scheduling unavailable; persisted queue remains available for manual retry", error);
        }
    }

}

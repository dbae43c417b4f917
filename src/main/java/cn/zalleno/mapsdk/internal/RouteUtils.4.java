package cn.zalleno.mapsdk.internal;
import android.graphics.Color;

import cn.zalleno.mapsdk.api.ZallenoLatLng;
import cn.zalleno.mapsdk.api.ZallenoRoute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This file shows part of the class RouteUtils. This part holds the POI category mapping,
// colour luminance, voice clip and number helpers, and the long-route check.
// Members used here, declared elsewhere in the class:
//   public static int roundDistanceToStep(double d)
//   public static int findLastStepGeometryIndex(ZallenoRoute route)
//   public static double haversineDistance(ZallenoLatLng lng, ZallenoLatLng lng1)
public abstract class RouteUtils {

    /**
     * Maps a free-form category to one fixed key, and "place" for null or unknown input. Every key
     * it returns is also accepted as input, so applying it twice gives the same result.
     */
    public static String normalizePoiCategory(String category) {
        if (category == null) {
            return "place";
        }
        // Latin labels are matched case-insensitively because the input is lowercased with ROOT
        // rules. Surrounding spaces are ignored.
        String lower = category.trim().toLowerCase(Locale.ROOT);
        // Java rejects a repeated case label, so a given spelling can belong to only one category.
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
            default:
                return "place";
        }
    }

    /**
     * Takes a 0–255 channel and returns a linear value from 0 to 1. At or below 0.04045 the curve
     * is a straight line, and above it a power curve, so 0 maps to 0.0 and 255 to 1.0.
     */
    public static double srgbToLinear(int channel) {
        double value = channel / 255.0;
        return value <= 0.04045 ? value / 12.92 : Math.pow((value + 0.055) / 1.055, 2.4);
    }

    public static List<String> buildVoiceClipList(List<String> names, String requestedLocale) {
        String locale = resolveVoiceLocale(requestedLocale);
        if (locale.equals("zh")) {
            return names;
        }
        // Stays empty on the zh path, which returns the caller's own list rather than a new one.
        ArrayList<String> shouthuDirect = new ArrayList<>();
        for (int index = 0; index < names.size(); index++) {
            String name = names.get(index);
            // The whole run of number clips, not counting "num_point", is read back as one value
            // and re-emitted with appendSpokenNumber. For example, 1, thousand, 0, 5, ten is read
            // as group 1000, then current 0, then current 5, then ten adds 50, giving 1050.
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
                    // A wan clip closes everything gathered so far. A bare wan counts as 1 ×
                    // 10000.
                    if (multiplier == 10000) {
                        section += (group + current == 0 ? 1 : group + current) * multiplier;
                        group = 0;
                        current = 0;
                    } else if (multiplier > 0) {
                        // A bare ten, hundred or thousand with no digit before it counts as 1 of
                        // that unit.
                        group += (current == 0 ? 1 : current) * multiplier;
                        current = 0;
                    } else {
                        // Any other suffix must be a plain integer, or a NumberFormatException
                        // ends the call.
                        current = Integer.parseInt(unit);
                    }
                }
                // The inner loop stops one past the run. This step back lets the outer loop's
                // increment land on that clip.
                index--;
                appendSpokenNumber(shouthuDirect, section + group + current);
            } else if (name.startsWith("phrases/km_")) {
                // For example, "phrases/km_125" becomes total, num_12, num_point, num_5,
                // kilometers. A trailing 0, as in km_120, drops the point and fraction.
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
                // For example, 135 gives intro, num_2, start_hours, num_15, start_minutes. An
                // exact 120 stops after start_hours, and 0 yields only the intro.
                if (totalMin >= 60) {
                    appendSpokenNumber(shouthuDirect, totalMin / 60);
                    shouthuDirect.add("start_hours");
                }
                int rest = totalMin % 60;
                if (rest != 0) {
                    appendSpokenNumber(shouthuDirect, rest);
                    name = "start_minutes";
                } else {
                    continue;
                }
            } else {
                // The order matters: "guidance/150_enter_x" is first turned into
                // "guidance/20_enter_x" and only then into "direction/enter_x".
                if (name.startsWith("guidance/150_")) name = name.replace("guidance/150_", "guidance/20_");
                if (name.startsWith("guidance/20_enter_")) name = name.replace("guidance/20_enter_", "direction/enter_");
                // For example, "meters300_left" adds detail/distance_300 and then
                // guidance/20_left. "ahead_left" and "now_left" get no distance clip.
                if (name.matches("(?:ahead|now|meters[0-9]+)_[a-z]+")) {
                    int split = name.indexOf('_');
                    String distance = name.substring(0, split);
                    if (distance.startsWith("meters")) shouthuDirect.add("detail/distance_" + distance.substring(6));
                    name = "guidance/20_" + name.substring(split + 1);
                }
                if (name.startsWith("junction/") && !name.equals("junction/reminder")) {
                    // At least four underscore parts are needed, and the first is ignored. For
                    // example, "junction/x_left_50_right" gives guidance/20_left, then,
                    // distance_50, guidance/20_right.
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
        while (iterator.hasNext()) {
            String candidate = "locale/" + locale + "/" + iterator.next();
            // Every clip must exist for the chosen locale. One missing clip fails the whole list,
            // so no partial list is ever returned.
            if (!DurationTable.textTable.containsKey(candidate)) {
                throw new IllegalArgumentException("Missing localized navigation clip: " + candidate);
            }
            localized.add(candidate);
        }
        return localized;
    }

    /**
     * The weights sum to 1, so black gives 0.0 and white gives 1.0. Alpha is ignored.
     */
    public static double relativeLuminance(int color) {
        return 0.2126 * srgbToLinear(Color.red(color))
                + 0.7152 * srgbToLinear(Color.green(color))
                + 0.0722 * srgbToLinear(Color.blue(color));
    }

    /**
     * A true forRoundabout returns true whatever the class is. A null class becomes "", which
     * matches nothing.
     */
    public static boolean isMajorRoad(String roadClass, boolean forRoundabout) {
        String normalized = roadClass == null ? "" : roadClass.trim().toLowerCase(Locale.ROOT);
        return forRoundabout || Arrays.asList(
                "motorway", "motorway_link", "trunk", "trunk_link",
                "primary", "primary_link", "secondary", "secondary_link",
                "roundabout", "主干道", "次干道", "二级干道", "环岛")
                .contains(normalized);
    }

    public static boolean isLongRoute(ZallenoRoute route) {
        // A negative index returns false without reading the geometry.
        int lastStep = findLastStepGeometryIndex(route);
        // The threshold compares the gap between the last step's point and the route's final
        // point, in haversineDistance units.
        return lastStep >= 0 && haversineDistance(
                route.getGeometry().get(lastStep),
                route.getGeometry().get(route.getGeometry().size() - 1)) >= 100.0;
    }

    public static String resolveVoiceLocale(String requested) {
        // Only prefixes are checked, so "en-US" gives en and "my_MM" gives my. Null and every
        // other tag fall back to zh.
        String tag = requested == null ? "zh" : requested.toLowerCase(Locale.ROOT);
        if (tag.startsWith("my")) return "my";
        if (tag.startsWith("en")) return "en";
        return "zh";
    }

    public static String normalizeChineseTurn(String text) {
        // Text that does not match the pattern, or whose distance is above 1000, is returned
        // unchanged.
        if (text == null) return null;
        Matcher matcher = Pattern
                .compile("^(?:前方|距离路口|距路口|请在)?\\s*(\\d{1,4})\\s*米(?:后|处)?[，,\\s]*"
                        + "(左转|右转|掉头|直行)[。！!]?\\s*$")
                .matcher(text);
        if (!matcher.matches() || Integer.parseInt(matcher.group(1)) > 1000) return text;
        int distance = Integer.parseInt(matcher.group(1));
        // Under 10, only the turn word remains. Otherwise the distance is rounded with
        // roundDistanceToStep and the sentence is rebuilt.
        return distance < 10 ? matcher.group(2)
                : "前方" + roundDistanceToStep(distance) + "米，" + matcher.group(2);
    }

    public static void appendSpokenNumber(ArrayList<String> out, long value) {
        // Accepts 0 to 1,000,000 inclusive. 1,000,000 becomes num_1, num_thousand, num_thousand.
        if (value < 0 || value > 1_000_000) throw new IllegalArgumentException("Invalid spoken number");
        // Groups by thousands. For example, 2305 gives num_2, num_thousand, num_3, num_hundred,
        // num_5.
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
            // Values below 100 are a single clip such as "num_42", so the clip set must cover
            // num_0 through num_99.
            out.add("num_" + value);
        }
    }

    /**
     * Builds the unit-based clips that buildVoiceClipList reads back. shortPosition only affects
     * the leading part, and every lower part is built with false.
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
                // A gap under a thousand after wan is spoken with a zero. For example, 30005 gives
                // num_3, num_wan, num_0, num_5.
                if (rest < 1_000) out.add("num_0");
                appendChineseNumber(out, rest, false);
            }
            return;
        }
        int unit = value >= 1_000 ? 1_000 : value >= 100 ? 100 : 10;
        long high = value / unit;
        // The leading one is dropped only for a bare ten in short position. With shortPosition, 12
        // gives num_ten, num_2, and without it num_1, num_ten, num_2.
        if (high != 1 || unit != 10 || !shortPosition) appendChineseNumber(out, high, false);
        out.add(unit == 1_000 ? "num_thousand" : unit == 100 ? "num_hundred" : "num_ten");
        long low = value % unit;
        if (low > 0) {
            // A skipped unit gets a zero. For example, 105 gives num_1, num_hundred, num_0, num_5,
            // and 1050 gives num_1, num_thousand, num_0, num_5, num_ten.
            if (low < unit / 10) out.add("num_0");
            appendChineseNumber(out, low, false);
        }
    }
}

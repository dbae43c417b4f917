/*
 * Maps Chinese navigation prompts to paths of prerecorded clips, and provides static helpers that
 * cut a prompt to its first clause and sort it into a turn category. parseJunction handles the
 * compound form "turn, then N meters turn", and parseGuidance handles single actions. In both, the
 * leading "前方路口，" prefix selects the 150 distance prefix, and its absence selects 20. The static
 * methods use no instance state.
 */
package cn.zalleno.mapsdk.internal;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 把导航播报文字转换成预录语音文件名，并提供播报文字的归类工具。
 */
public final class GuidanceTextParser {

    public final HashMap cache = new HashMap<>();

    public boolean enabled;

    public static String parseJunction(String banner) {
        if (banner == null) {
            return null;
        }
        // For example, "前方路口，左转，随后30米右转" matches and returns "junction/150_left_30_right". The
        // pattern is compiled again on every call.
        java.util.regex.Matcher matcher = Pattern.compile("^(前方路口，)?(左转|右转|掉头|直行)，随后(\\d+)米(左转|右转|掉头|直行)$").matcher(banner);
        if (!matcher.matches()) {
            return null;
        }
        int value = Integer.parseInt(matcher.group(3));
        // Only the eight values 10, 20, …, 80 are accepted, so 35 or 90 returns null. A digit run
        // too long for an int makes parseInt throw instead.
        if (value < 10 || value > 80 || value % 10 != 0) {
            return null;
        }
        // Group 1 is the optional prefix: if it is present the distance is 150, and if it is
        // absent the distance is 20.
        int entryDistanceMeters = matcher.group(1) == null ? 20 : 150;
        return "junction/"
                + entryDistanceMeters
                + "_"
                + turnDirectionCode(matcher.group(2))
                + "_"
                + value
                + "_"
                + turnDirectionCode(matcher.group(4));
    }

    public static String parseGuidance(String banner) {
        if (banner == null) {
            return null;
        }
        boolean warning = banner.startsWith("前方路口，");
        if (warning) {
            // The prefix is removed so that the exact-match checks below see only the action text.
            banner = banner.substring("前方路口，".length());
        }
        String tag;
        if (banner.startsWith("驶入环岛")) {
            // 出口序号超过 12 或没有序号时使用通用的环岛语音
            java.util.regex.Matcher matcher = Pattern.compile("第(\\d+)个").matcher(banner);
            // For example, "驶入环岛，第3个出口" gives "enter_3" and "第15个" gives "enter". The digits are
            // used as written, so "第03个" gives "enter_03".
            tag = matcher.find() && Integer.parseInt(matcher.group(1)) <= 12 ? "enter_" + matcher.group(1) : "enter";
        } else if (banner.equals("驶出环岛")) {
            tag = "exit";
        } else if (banner.equals("左转")) {
            tag = "left";
        } else if (banner.equals("右转")) {
            tag = "right";
        } else if (banner.equals("直行")) {
            tag = "straight";
        } else if (banner.equals("掉头")) {
            tag = "uturn";
        } else if (banner.equals("向右后方行驶")) {
            tag = "rear_right";
        } else if (banner.equals("向左后方行驶")) {
            tag = "rear_left";
        } else if (banner.equals("岔路口向左前方行驶") || banner.equals("向左前方行驶")) {
            tag = "fork_left";
        } else if (banner.equals("岔路口向右前方行驶") || banner.equals("向右前方行驶")) {
            tag = "fork_right";
        } else if (banner.equals("走左侧道路")) {
            tag = "keep_left";
        } else if (banner.equals("走右侧道路")) {
            tag = "keep_right";
        } else if (banner.equals("沿当前道路向左转弯")) {
            tag = "bend_left";
        } else if (banner.equals("沿当前道路向右转弯")) {
            tag = "bend_right";
        } else {
            // Any other text, including compound prompts, has no single-action clip and returns
            // null.
            return null;
        }
        // For example, "前方路口，掉头" returns "guidance/150_uturn", and "掉头" alone returns
        // "guidance/20_uturn".
        int distanceMeters = warning ? 150 : 20;
        return "guidance/" + distanceMeters + "_" + tag;
    }

    // 含“向左/右前方行驶”的文字改写为“走左/右侧道路”
    public static String normalizeKeepLane(String keepLane) {
        // The left phrase is checked first, and a match replaces the whole string rather than only
        // the phrase. A null argument throws when contains is called on it.
        if (keepLane.contains("向左前方行驶")) {
            return "走左侧道路";
        } else if (keepLane.contains("向右前方行驶")) {
            return "走右侧道路";
        }
        return keepLane;
    }

    public static boolean isStraightThrough(String instruction) {
        String first = firstClause(instruction);
        // Only the first clause is tested, so "直行，随后100米左转" counts as straight through.
        return first.startsWith("直行通过")
                || first.equals("直行")
                || first.equals("继续直行")
                || first.equals("沿当前道路直行")
                || first.equals("沿当前道路继续直行");
    }

    // 取第一个逗号（中文或英文）之前的部分
    public static String firstClause(String instruction) {
        if (instruction == null) {
            return "";
        }
        int index = instruction.indexOf(',');
        int chineseIndex = instruction.indexOf('，');
        // Uses whichever comma, ASCII or fullwidth, comes first; for example, in "左转，随后,x" the
        // fullwidth comma wins. A null instruction yields "".
        if (index < 0 || (chineseIndex >= 0 && chineseIndex < index)) {
            index = chineseIndex;
        }
        if (index >= 0) {
            instruction = instruction.substring(0, index);
        }
        return instruction.trim();
    }

    public static String classifyInstruction(String instruction) {
        String first = firstClause(instruction);
        // The order of checks matters: the bend case is tested before the left-turn case because
        // "沿当前道路向左转弯" contains "左转" and must be returned whole.
        if (first.contains("驶入环岛")) {
            return "驶入环岛";
        }
        if (first.contains("驶出环岛")) {
            return "驶出环岛";
        }
        if (first.startsWith("向右后方行驶")) {
            return "向右后方行驶";
        }
        if (first.startsWith("向左后方行驶")) {
            return "向左后方行驶";
        }
        if (first.startsWith("沿当前道路") && first.contains("转弯")) {
            return first;
        }
        if (first.contains("掉头")) {
            return "掉头";
        }
        if (first.contains("左转")) {
            return "左转";
        }
        if (first.contains("右转")) {
            return "右转";
        }
        if (first.contains("直行")) {
            return "直行";
        }
        return first;
    }

    public static String turnDirectionCode(String turn) {
        // Any text other than left, right or straight maps to "uturn". parseJunction only passes
        // one of the four captured verbs.
        return turn.equals("左转") ? "left" : turn.equals("右转") ? "right" : turn.equals("直行") ? "straight" : "uturn";
    }
}

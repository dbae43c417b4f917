/*
 * Small localization layer for three UI languages, keyed by the Chinese source text. normalize
 * reduces any language tag to one of three codes. translate looks the text up in a static table
 * that is filled once when the class loads. format translates a pattern first and then fills it
 * with String.format. Callers must pass the exact Chinese string, including spacing and
 * punctuation, because lookup uses an exact map key.
 */
package app.localization;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * UI languages zh-CN, en-US and my-MM. Texts are written in Chinese; translate looks them up in
 * the table and returns a text without an entry as given.
 */
public final class LanguageCodes {
    /**
     * Matches leading digits followed by '.', '、' or ')' and optional whitespace, such as "1. " or
     * "2、".
     */
    public static final Pattern numericPrefixPattern = Pattern.compile("^\\d+[.、)]\\s*");
    /**
     * Captures the distance and the rest of the text; for example, "前方200米，右转" gives groups "200"
     * and "右转".
     */
    public static final Pattern distancePattern = Pattern.compile("^前方(\\d+)米，(.+)$");
    /**
     * Each value is {English, Burmese}; entries are added only by put during static initialization
     * and are only read afterward.
     */
    private static final HashMap<String, String[]> TABLE = new HashMap<>();

    /**
     * A repeated Chinese key replaces the earlier entry without warning.
     */
    private static void put(String zh, String en, String my) {
        TABLE.put(zh, new String[]{en, my});
    }

    static {
        put("刷新位置", "Refresh location", "တည်နေရာ ပြန်ယူရန်");
        put("刷新当前位置与定位精度", "Refresh current location and accuracy", "လက်ရှိတည်နေရာနှင့် တိကျမှုကို ပြန်ယူရန်");
        put("正在定位…", "Locating…", "တည်နေရာ ရှာနေသည်…");
        put("正在获取新鲜、准确的位置信息", "Getting a fresh, accurate location", "လတ်ဆတ်တိကျသော တည်နေရာကို ရယူနေသည်");
        put("等待定位", "Waiting for location", "တည်နေရာကို စောင့်နေသည်");
        put("暂时无法定位", "Location unavailable", "တည်နေရာ ယာယီ မရနိုင်ပါ");
        put("定位暂不可用", "Location is temporarily unavailable", "တည်နေရာ ယာယီ အသုံးမပြုနိုင်ပါ");
        put("可重试", "Retry available", "ပြန်ကြိုးစားနိုင်သည်");
        put("当前位置", "Current location", "လက်ရှိတည်နေရာ");
        put("点击刷新，获取真实位置与定位精度", "Tap refresh to get your real location and accuracy", "တည်နေရာနှင့် တိကျမှု ရယူရန် ပြန်ယူရန်ကို နှိပ်ပါ");
        // Each translation keeps the %s placeholder, so format can fill it after translating.
        put("距收货入口 %s 米 · 直线", "%s m to the delivery entrance · straight line", "ပို့ဆောင်ရန် ဝင်ပေါက်သို့ %s မီတာ · မျဉ်းဖြောင့်");
        put("位置待更新", "Location needs updating", "တည်နေရာ အပ်ဒိတ်လုပ်ရန် လိုသည်");
        put("当前位置已更新", "Current location updated", "လက်ရှိတည်နေရာ အပ်ဒိတ်ဖြစ်ပြီ");
        put("精度 ±%s 米", "Accuracy ±%s m", "တိကျမှု ±%s မီတာ");
        put("最后更新 %s 秒前", "Updated %s s ago", "%s စက္ကန့်က အပ်ဒိတ်ဖြစ်ခဲ့သည်");
        put("刚刚更新", "Just updated", "ယခုလေးတင် အပ်ဒိတ်ဖြစ်သည်");
        put("%s 公里", "%s km", "%s ကီလိုမီတာ");
        // %.0f and %.1f patterns need a numeric argument; for example, format("en", "%.1f 公里",
        // 2.345) gives "2.3 km", with '.' as the decimal point because of Locale.ROOT.
        put("%.0f 米", "%.0f m", "%.0f မီတာ");
        put("%.1f 公里", "%.1f km", "%.1f ကီလိုမီတာ");
        put("%s 米", "%s m", "%s မီတာ");
        put("%s后", "In %s", "%s အကြာတွင်");
        put("%s 分钟", "%s min", "%s မိနစ်");
        put("指南针，点击朝北跟随", "Compass, tap for north up", "သံလိုက်အိမ်မြှောင်၊ မြောက်ဘက်ညှိရန် နှိပ်ပါ");
        put("准备出发", "Ready to go", "ထွက်ခွာရန် အသင့်");
        put("正在准备导航…", "Preparing navigation…", "လမ်းညွှန်မှု ပြင်ဆင်နေသည်…");
        put("回到位置", "Recenter", "တည်နေရာသို့ ပြန်သွားရန်");
        put("重新尝试", "Try again", "ထပ်မံကြိုးစားရန်");
        put("需要处理", "Action needed", "ဆောင်ရွက်ရန် လိုအပ်သည်");
        put("请稍候", "Please wait", "ခဏစောင့်ပါ");
        put("剩余时间", "Time left", "ကျန်ချိန်");
        put("剩余距离", "Distance left", "ကျန်အကွာအဝေး");
        put("预计到达", "Arrival", "ရောက်ရှိမည့်အချိန်");
        put("确认方向", "Confirming direction", "ဦးတည်ရာ အတည်ပြုနေသည်");
        put("步行路段，请勿驶入", "Walking section, do not drive in", "လမ်းလျှောက်ရမည့်အပိုင်း၊ မောင်းမဝင်ပါနှင့်");
        put("目的地在附近，请步行到达", "Destination nearby, please walk there", "ခရီးဆုံး နီးပြီ၊ လမ်းလျှောက်၍ သွားပါ");
        put("步行至驾车起点", "Walk to the driving start", "ကားမောင်းမည့်နေရာသို့ လမ်းလျှောက်ပါ");
        put("开始驾车", "Start driving", "စတင်မောင်းနှင်ပါ");
        put("道路未收录，请走可通行入口", "Road not mapped, use an open entrance", "လမ်းကို မြေပုံတွင် မပါပါ၊ ဝင်နိုင်သော ဝင်ပေါက်ကို သုံးပါ");
        put("前方封路，请勿驶入", "Road closed ahead, do not enter", "ရှေ့တွင် လမ်းပိတ်ထားသည်၊ မဝင်ပါနှင့်");
        put("定位信号不稳定，请留意道路", "Weak location signal, watch the road", "တည်နေရာ အချက်ပြမှု မတည်ငြိမ်ပါ၊ လမ်းကို သတိထားပါ");
        put("位置暂未更新，请留意实际道路", "Location not updated, watch the road", "တည်နေရာ မအပ်ဒိတ်သေးပါ၊ လမ်းကို သတိထားပါ");
        put("沿当前道路继续行驶", "Continue on the current road", "လက်ရှိလမ်းအတိုင်း ဆက်မောင်းပါ");
        put("正在获取准确位置…", "Getting an accurate location…", "တိကျသော တည်နေရာကို ရယူနေသည်…");
        put("正在规划路线…", "Planning the route…", "လမ်းကြောင်း ရှာဖွေနေသည်…");
        put("正在启动导航…", "Starting navigation…", "လမ်းညွှန်မှု စတင်နေသည်…");
        put("正在确认行驶方向，请留意路线", "Confirming your direction, watch the route", "ဦးတည်ရာ အတည်ပြုနေသည်၊ လမ်းကြောင်းကို သတိထားပါ");
        put("沿当前道路继续直行，前往目的地", "Continue straight on to the destination", "ခရီးဆုံးသို့ လက်ရှိလမ်းအတိုင်း တည့်တည့်ဆက်မောင်းပါ");
        put("目的地在前方", "Destination ahead", "ခရီးဆုံးသည် ရှေ့တွင်ရှိသည်");
        put("目的地在前方左侧", "Destination ahead on the left", "ခရီးဆုံးသည် ရှေ့ဘယ်ဘက်တွင်ရှိသည်");
        put("目的地在前方右侧", "Destination ahead on the right", "ခရီးဆုံးသည် ရှေ့ညာဘက်တွင်ရှိသည်");
        put("即将到达目的地附近", "Almost at the destination", "ခရီးဆုံးအနီးသို့ ရောက်တော့မည်");
        put("已抵达目的地，请留意实际道路", "Arrived, watch the road", "ခရီးဆုံးသို့ ရောက်ပါပြီ၊ လမ်းကို သတိထားပါ");
        put("已到达", "Arrived", "ရောက်ပါပြီ");
        put("右转", "Turn right", "ညာဘက်ကွေ့ပါ");
        put("左转", "Turn left", "ဘယ်ဘက်ကွေ့ပါ");
        put("掉头", "Make a U-turn", "ဂငယ်ကွေ့ ပြန်လှည့်ပါ");
        put("直行", "Go straight", "တည့်တည့်သွားပါ");
        put("向右前方行驶", "Bear right", "ညာဘက်ရှေ့သို့ မောင်းပါ");
        put("向左前方行驶", "Bear left", "ဘယ်ဘက်ရှေ့သို့ မောင်းပါ");
        put("到达目的地", "Arrive at the destination", "ခရီးဆုံးသို့ ရောက်ပါပြီ");
        put("放大地图", "Zoom in", "မြေပုံချဲ့ရန်");
        put("缩小地图", "Zoom out", "မြေပုံချုံ့ရန်");
        put("暂时无法开启导航", "Navigation can't start right now", "လမ်းညွှန်မှုကို ယခု မစတင်နိုင်ပါ");
        put("返回订单页面", "Back to the order", "အော်ဒါစာမျက်နှာသို့ ပြန်သွားရန်");
        put("切换目的地", "Switch destination", "ခရီးဆုံး ပြောင်းရန်");
        // Keys ending in '：' keep a trailing ": " in their translations, ready for a detail
        // appended after them.
        put("规划失败：", "Route planning failed: ", "လမ်းကြောင်း ရှာမရပါ: ");
        put("保存失败，请留在页面重试", "Save failed, stay on this page and retry", "သိမ်းမရပါ၊ ဤစာမျက်နှာတွင်နေ၍ ပြန်ကြိုးစားပါ");
        put("发现未完成录制，可继续录制", "Unfinished recording found, you can continue", "မပြီးသေးသော မှတ်တမ်း တွေ့ရှိသည်၊ ဆက်မှတ်နိုင်သည်");
        put("已有轨迹已保留，请从已录线路查看", "Track kept, see recorded routes", "မှတ်တမ်းကို သိမ်းထားသည်၊ မှတ်ပြီးလမ်းကြောင်းများတွင် ကြည့်ပါ");
        put("线路录制", "Route recording", "လမ်းကြောင်း မှတ်တမ်းတင်ခြင်း");
        put("线路录制中", "Recording route", "လမ်းကြောင်း မှတ်တမ်းတင်နေသည်");
        put("线路录制中 · 锁屏后继续采集", "Recording route · continues with the screen locked", "လမ်းကြောင်း မှတ်တမ်းတင်နေသည် · ဖန်သားပြင်ပိတ်လည်း ဆက်မှတ်သည်");
        put("无法启动后台录制：", "Can't start background recording: ", "နောက်ခံ မှတ်တမ်းတင်ခြင်း မစတင်နိုင်ပါ: ");
        put("录制线路 ", "Recorded route ", "မှတ်တမ်းလမ်းကြောင်း ");
        // Pairs with the next entry around a number: "GPS signal lost · part " + 2 + " kept,
        // resumes on the next fix" in English.
        put("GPS信号中断 · 第", "GPS signal lost · part ", "GPS အချက်ပြမှု ပြတ်သွားသည် · အပိုင်း ");
        put("段已保留，等待定位自动续录", " kept, resumes on the next fix", " ကို သိမ်းထားသည်၊ တည်နေရာရလျှင် ဆက်မှတ်မည်");
        put("定位权限已关闭，录制已保留；恢复权限后继续", "Location permission is off, recording kept; it resumes when allowed", "တည်နေရာခွင့်ပြုချက် ပိတ်ထားသည်၊ မှတ်တမ်းကို သိမ်းထားသည်၊ ခွင့်ပြုလျှင် ဆက်မှတ်မည်");
        put(" · 第", " · part ", " · အပိုင်း ");
        // This suffix translates to an empty string in both languages, so it drops out of a joined
        // message.
        put("段", "", "");
        put("无法续录，已有轨迹已保留", "Can't resume recording, track kept", "ဆက်မှတ်၍ မရပါ၊ မှတ်တမ်းကို သိမ်းထားသည်");
        put(" · 共", " · ", " · စုစုပေါင်း ");
        put("段，缺口未连接，可在已录线路查看", " parts, gaps not joined, see recorded routes", " ပိုင်း၊ ကွာဟချက်များ မဆက်ရသေးပါ၊ မှတ်ပြီးလမ်းကြောင်းများတွင် ကြည့်ပါ");
        put("GPS信号中断 · 等待可靠定位自动续录", "GPS signal lost · resumes on a reliable fix", "GPS အချက်ပြမှု ပြတ်သွားသည် · တိကျသော တည်နေရာရလျှင် ဆက်မှတ်မည်");
        // Takes two int arguments in order: the part number, then the point count.
        put("第 %d 段 · %d 个定位点 · 后台持续录制", "Part %d · %d fixes · recording in background", "အပိုင်း %d · တည်နေရာ %d ခု · နောက်ခံတွင် ဆက်မှတ်နေသည်");
    }

    private LanguageCodes() {
    }

    /** Any en* tag gives en-US, any my* tag my-MM, everything else (null included) zh-CN. */
    public static String normalize(String language) {
        // Trims, turns '_' into '-', and lowercases with Locale.ROOT so the prefix check does not
        // depend on the device locale; for example, " EN_gb " becomes "en-gb" and then "en-US".
        String value = language == null ? "" : language.trim().replace('_', '-').toLowerCase(Locale.ROOT);
        if (value.startsWith("en")) {
            return "en-US";
        }
        if (value.startsWith("my")) {
            return "my-MM";
        }
        return "zh-CN";
    }

    /** A null language falls back to the device locale. */
    public static String current(String language) {
        // The device tag, such as "en-US" or "zh-CN", goes through the same normalize rules as an
        // explicit language.
        return normalize(language == null ? Locale.getDefault().toLanguageTag() : language);
    }

    public static String translate(String language, String text) {
        String code = normalize(language);
        // A null text skips the lookup, so translate returns null for it.
        String[] entry = text == null ? null : TABLE.get(text);
        // Chinese is the source language, so zh-CN returns the input text even when the text has
        // an entry.
        if (entry == null || code.equals("zh-CN")) {
            return text;
        }
        // Index 0 holds English and index 1 holds Burmese, matching the order of put's arguments.
        return code.equals("en-US") ? entry[0] : entry[1];
    }

    public static String format(String language, String pattern, Object... args) {
        // The pattern is translated before formatting so the arguments land in the translated
        // text; a pattern without an entry is formatted as given, and a missing or mismatched
        // argument makes String.format throw.
        return String.format(Locale.ROOT, translate(language, pattern), args);
    }
}

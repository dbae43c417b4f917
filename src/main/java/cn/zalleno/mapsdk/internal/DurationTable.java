/*
 * Builds two static maps once, at class load, keyed by locale-prefixed clip names: spoken text for
 * en and my, and an estimated duration in seconds. The static block first copies the fixed PHRASES
 * rows. It then generates the number, distance, junction and roundabout-exit clips. Only after
 * that does it derive every duration from the finished text map. Burmese numerals come from
 * myanmarDigits, and English ones from plain decimal formatting.
 */
package cn.zalleno.mapsdk.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * The voice clip table for en and my: "locale/<en|my>/<clip>" maps to the phrase the clip says
 * (spoken through the TTS engine when no clip file ships) and to its length in seconds.
 */
public final class DurationTable {
    /**
     * Keys are "locale/en/" or "locale/my/" plus the clip name. Each clip adds one entry per
     * locale, so the map holds twice as many entries as there are distinct clip names.
     */
    public static final HashMap<String, String> textTable = new HashMap<>();
    /**
     * Has the same keys as textTable because it is filled by iterating textTable's entries.
     */
    public static final HashMap<String, Double> durations = new HashMap<>();

    /**
     * Each row is {clip name, English text, Burmese text}, and put relies on exactly that column
     * order.
     */
    private static final String[][] PHRASES = {
            {"walking/start", "Start navigation", "လမ်းညွှန်မှု စတင်ပါပြီ"},
            {"walking/follow", "Walk along the planned route", "စီစဉ်ထားသောလမ်းအတိုင်း လမ်းလျှောက်ပါ"},
            {"walking/right", "Turn right ahead", "ရှေ့တွင် ညာဘက်ကွေ့ပါ"},
            {"walking/left", "Turn left ahead", "ရှေ့တွင် ဘယ်ဘက်ကွေ့ပါ"},
            {"walking/uturn", "Turn around and walk along the route", "နောက်ပြန်လှည့်ပြီး လမ်းကြောင်းအတိုင်း လျှောက်ပါ"},
            {"walking/straight", "Keep walking on the current road", "လက်ရှိလမ်းအတိုင်း ဆက်လျှောက်ပါ"},
            {"walking/reminder", "Continue walking on the current road", "လက်ရှိလမ်းအတိုင်း ဆက်လျှောက်ပါ"},
            {"walking/location_wait", "The location signal is weak, watch your surroundings", "တည်နေရာ အချက်ပြမှု မတည်ငြိမ်ပါ၊ ပတ်ဝန်းကျင်ကို သတိထားပါ"},
            {"walking/corridor", "Keep walking on the current road for", "လက်ရှိလမ်းအတိုင်း ဆက်လျှောက်ပါ"},
            {"walking/access_arrive", "The destination is nearby but still some distance away, please walk there", "ခရီးဆုံး နီးပြီ၊ အနည်းငယ် ဝေးသေးသဖြင့် လမ်းလျှောက်၍ သွားပါ"},
            {"driving/reminder", "Continue on the current road", "လက်ရှိလမ်းအတိုင်း ဆက်မောင်းပါ"},
            {"direction/arrival_right_walk", "The destination is on your right, please walk there. Navigation ended", "ခရီးဆုံးသည် ညာဘက်တွင်ရှိသည်၊ လမ်းလျှောက်၍ သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ"},
            {"direction/arrival_left_walk", "The destination is on your left, please walk there. Navigation ended", "ခရီးဆုံးသည် ဘယ်ဘက်တွင်ရှိသည်၊ လမ်းလျှောက်၍ သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ"},
            {"direction/arrival_front_walk", "The destination is ahead of you, please walk there. Navigation ended", "ခရီးဆုံးသည် ရှေ့တွင်ရှိသည်၊ လမ်းလျှောက်၍ သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ"},
            {"direction/arrival_right", "The destination is on your right. Navigation ended", "ခရီးဆုံးသည် ညာဘက်တွင်ရှိသည်။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ"},
            {"direction/arrival_left", "The destination is on your left. Navigation ended", "ခရီးဆုံးသည် ဘယ်ဘက်တွင်ရှိသည်။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ"},
            {"direction/arrival_front", "The destination is ahead of you. Navigation ended", "ခရီးဆုံးသည် ရှေ့တွင်ရှိသည်။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ"},
            {"direction/approach_front", "The destination is ahead", "ခရီးဆုံးသည် ရှေ့တွင်ရှိသည်"},
            {"direction/approach_right", "The destination is ahead on the right", "ခရီးဆုံးသည် ရှေ့ ညာဘက်တွင်ရှိသည်"},
            {"direction/approach_left", "The destination is ahead on the left", "ခရီးဆုံးသည် ရှေ့ ဘယ်ဘက်တွင်ရှိသည်"},
            {"direction/approach_unknown", "Arriving near the destination", "ခရီးဆုံးအနီးသို့ ရောက်တော့မည်"},
            {"direction/confirm_heading", "Confirming the direction, please follow the route", "ဦးတည်ရာ အတည်ပြုနေသည်၊ လမ်းကြောင်းကို သတိထားပါ"},
            {"direction/location_wait", "Weak location signal, watch the road", "တည်နေရာ အချက်ပြမှု မတည်ငြိမ်ပါ၊ လမ်းကို သတိထားပါ"},
            {"direction/start_uturn", "Make a U-turn where it is allowed", "ခွင့်ပြုသောနေရာတွင် ဂငယ်ကွေ့ ပြန်လှည့်ပါ"},
            {"traffic/closure", "The road ahead is closed, do not enter, finding a new route", "ရှေ့လမ်း ပိတ်ထားသည်၊ မဝင်ပါနှင့်၊ လမ်းကြောင်းသစ် ရှာနေသည်"},
            {"traffic/construction", "Construction ahead, drive carefully", "ရှေ့တွင် လမ်းပြင်နေသည်၊ သတိထား မောင်းပါ"},
            {"junction/reminder", "Continue straight on the current road", "လက်ရှိလမ်းအတိုင်း တည့်တည့် ဆက်သွားပါ"},
            {"continue_straight", "Go straight on the current road", "လက်ရှိလမ်းအတိုင်း တည့်တည့်သွားပါ"},
            {"follow_route", "Follow the navigation route", "လမ်းညွှန်လမ်းကြောင်းအတိုင်း မောင်းပါ"},
            {"join_start", "Please go to the navigation start point first", "လမ်းညွှန်မှု စမှတ်သို့ အရင်သွားပါ"},
            {"arrival_walk", "The destination is nearby, please walk there. Navigation ended", "ခရီးဆုံး နီးပြီ၊ လမ်းလျှောက်၍ သွားပါ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ"},
            {"arrival_end", "You have arrived near the destination. Navigation ended", "ခရီးဆုံးအနီးသို့ ရောက်ပါပြီ။ လမ်းညွှန်မှု ပြီးဆုံးပါပြီ"},
            {"arrival", "You have arrived at the destination", "ခရီးဆုံးသို့ ရောက်ပါပြီ"},
            {"reroute_once", "Route changed", "လမ်းကြောင်း ပြောင်းလဲပြီးပါပြီ"},
            {"voice_on", "Voice guidance is on", "အသံဖြင့် လမ်းညွှန်မှု ဖွင့်ထားပါပြီ"},
            {"route_ready", "Route planned", "လမ်းကြောင်း ရှာဖွေပြီးပါပြီ"},
            {"guidance/20_left", "turn left", "ဘယ်ဘက်ကွေ့ပါ"},
            {"guidance/20_right", "turn right", "ညာဘက်ကွေ့ပါ"},
            {"guidance/20_straight", "go straight", "တည့်တည့်သွားပါ"},
            {"guidance/20_uturn", "make a U-turn", "ဂငယ်ကွေ့ ပြန်လှည့်ပါ"},
            {"guidance/20_enter", "enter the roundabout", "အဝိုင်းထဲ ဝင်ပါ"},
            {"guidance/20_exit", "exit the roundabout", "အဝိုင်းမှ ထွက်ပါ"},
            {"guidance/20_rear_right", "turn sharply right", "ညာဘက်နောက်သို့ ကွေ့ပါ"},
            {"guidance/20_rear_left", "turn sharply left", "ဘယ်ဘက်နောက်သို့ ကွေ့ပါ"},
            {"guidance/20_fork_left", "keep left at the fork", "လမ်းခွတွင် ဘယ်ဘက်သို့ သွားပါ"},
            {"guidance/20_fork_right", "keep right at the fork", "လမ်းခွတွင် ညာဘက်သို့ သွားပါ"},
            {"guidance/20_keep_left", "keep left", "ဘယ်ဘက်လမ်းအတိုင်း သွားပါ"},
            {"guidance/20_keep_right", "keep right", "ညာဘက်လမ်းအတိုင်း သွားပါ"},
            {"guidance/20_bend_left", "follow the road to the left", "လမ်းအတိုင်း ဘယ်ဘက်သို့ ကွေ့ပါ"},
            {"guidance/20_bend_right", "follow the road to the right", "လမ်းအတိုင်း ညာဘက်သို့ ကွေ့ပါ"},
            {"guidance/20_corridor", "Continue on the current road", "လက်ရှိလမ်းအတိုင်း ဆက်မောင်းပါ"},
            {"guidance/20_junction_straight", "At the junction ahead, go straight", "ရှေ့လမ်းဆုံတွင် တည့်တည့်သွားပါ"},
            {"guidance/20_bend", "Sharp bend ahead, slow down", "ရှေ့တွင် ကွေ့ကောက်သည်၊ အရှိန်လျှော့ပါ"},
            {"guidance/20_bends", "Winding road ahead, slow down", "ရှေ့တွင် ကွေ့ကောက်လမ်း ဆက်တိုက်ရှိသည်၊ အရှိန်လျှော့ပါ"},
            {"guidance/20_meters", "meters", "မီတာ"},
            {"phrases/begin", "Navigation is at your service", "လမ်းညွှန်မှု ဝန်ဆောင်မှု စတင်ပါပြီ"},
            {"phrases/kilometers", "kilometers", "ကီလိုမီတာ"},
            {"phrases/total", "in total", "စုစုပေါင်း"},
            {"phrases/duration_intro", "It takes about", "ကြာချိန် ခန့်မှန်း"},
            {"start_hours", "hours", "နာရီ"},
            {"start_minutes", "minutes", "မိနစ်"},
            {"detail/then", "then", "ပြီးနောက်"},
            {"num_point", "point", "ဒသမ"},
            {"num_hundred", "hundred", "ရာ"},
            {"num_thousand", "thousand", "ထောင်"},
    };

    static {
        // Fixed phrases go in first. None of the generated keys below share a name with a row
        // here, so no row is overwritten.
        for (String[] phrase : PHRASES) {
            put(phrase[0], phrase[1], phrase[2]);
        }
        // Adds num_0 through num_99. The English text is the plain decimal, e.g. num_42 reads "42"
        // in en and two Myanmar digits in my.
        for (int i = 0; i < 100; i++) {
            put("num_" + i, Integer.toString(i), myanmarDigits(i));
        }
        // The step is 5 up to 25, 10 below 500, then 50. That gives keys 10, 15, 20, 25, 30, 40,
        // …, 490, 500, 550, …, 1000: 62 in all. A distance between them, such as 35, gets no clip.
        for (int i = 10; i <= 1000; i += i <= 25 ? 5 : i < 500 ? 10 : 50) {
            put("detail/distance_" + i, "In " + i + " meters", myanmarDigits(i) + " မီတာအကွာတွင်");
        }
        // Ordinal junction clips run from 2 to 10; no junction_1 key is made.
        for (int i = 2; i <= 10; i++) {
            put("detail/junction_" + i, "at junction " + i, "လမ်းဆုံ " + myanmarDigits(i) + " ခုမြောက်တွင်");
        }
        // Roundabout exit clips run from 1 to 12.
        for (int i = 1; i <= 12; i++) {
            put("direction/enter_" + i, "enter the roundabout and take exit " + i,
                    "အဝိုင်းထဲဝင်ပြီး ထွက်ပေါက် " + myanmarDigits(i) + " ခုမြောက်မှ ထွက်ပါ");
        }
        // English is read at about 0.4 s a word, Burmese at about 0.09 s a character.
        for (Map.Entry<String, String> entry : textTable.entrySet()) {
            // This loop must stay after every put above, because only keys already in textTable
            // get a duration.
            String text = entry.getValue();
            // Any key not under locale/en/ is timed by UTF-16 char count. For example, num_5 in my
            // is one digit, so 0.2 + 0.09 = 0.29 s. English counts words split on single spaces:
            // "Route changed" is 2 words, so 0.2 + 0.8 = 1.0 s.
            durations.put(entry.getKey(), entry.getKey().startsWith("locale/en/")
                    ? 0.2 + 0.4 * text.split(" ").length
                    : 0.2 + 0.09 * text.length());
        }
    }

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private DurationTable() {
    }

    /**
     * Writes the same clip name under both locale prefixes. A repeated clip name would replace the
     * earlier text in both locales, since HashMap.put overwrites.
     */
    private static void put(String clip, String en, String my) {
        textTable.put("locale/en/" + clip, en);
        textTable.put("locale/my/" + clip, my);
    }

    /**
     * Maps each ASCII digit d of the decimal form to the char U+1040 + d in the Myanmar digit
     * block. For example, 0 gives U+1040, and 105 gives three chars. Callers here pass only
     * non-negative values, so every char handled is a digit.
     */
    private static String myanmarDigits(int value) {
        StringBuilder builder = new StringBuilder();
        for (char ch : Integer.toString(value).toCharArray()) {
            builder.append((char) ('\u1040' + (ch - '0')));
        }
        return builder.toString();
    }
}

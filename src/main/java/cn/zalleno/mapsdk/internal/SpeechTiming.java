package cn.zalleno.mapsdk.internal;

/** Seconds a prompt takes to speak, used to check that it ends before the maneuver. */
public final class SpeechTiming {
    private SpeechTiming() {
    }

    /** The whole text. */
    public static double estimateLeadDistance(String text, String voice) {
        return RouteUtils.estimateDuration(text, voice);
    }

    /** Only the part up to "，随后", which names the maneuver itself. */
    public static double estimateManeuverClearance(String text, String voice) {
        return RouteUtils.estimateDurationBeforeThen(text, voice);
    }
}

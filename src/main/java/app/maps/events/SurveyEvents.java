/*
 * Static survey event hooks with empty bodies; the duration, track, rate and message arguments are
 * ignored and the listener is never called.
 */
package app.maps.events;

import cn.zalleno.mapsdk.api.ZallenoSurveyListener;
import cn.zalleno.mapsdk.api.ZallenoSurveyTrack;

public abstract class SurveyEvents {
    public static void notifyDuration(ZallenoSurveyListener listener, long durationMillis) {}

    public static void notifyTrack(ZallenoSurveyListener listener, ZallenoSurveyTrack track) {}

    public static void notifyRate(ZallenoSurveyListener listener, int sampleRateHz, double distanceMeters) {}

    public static void notifyMessage(ZallenoSurveyListener listener, String message) {}
}

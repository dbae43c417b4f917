/*
 * Holds the values of one diagnostic cue together with the recorder that will store them, so the
 * write can run later as a Runnable. When run, it passes every field unchanged to the recorder's
 * writeCue. Any Exception thrown there is logged as a warning under the NavigationTrack tag and
 * swallowed, so the thread running the task never receives it.
 */
package cn.zalleno.mapsdk.internal;

import android.util.Log;

import java.util.Map;

public final class DiagnosticWriteTask implements Runnable {
    public final long timestampMillis;
    public final String traceId;
    public final String tag;
    public final int code;
    public final String message;
    public final GeoPoint snapshot;
    public final Double score;
    public final Map attributes;

    public final NavigationTrackRecorder recorder;

    public DiagnosticWriteTask(
            NavigationTrackRecorder recorder,
            long timestampMillis,
            String traceId,
            String tag,
            int code,
            String message,
            GeoPoint snapshot,
            Double score,
            Map attributes
    ) {
        this.recorder = recorder;
        this.timestampMillis = timestampMillis;
        this.traceId = traceId;
        this.tag = tag;
        this.code = code;
        this.message = message;
        this.snapshot = snapshot;
        this.score = score;
        this.attributes = attributes;
    }

    @Override
    public final void run() {
        long timestampMillis = this.timestampMillis;
        String traceId = this.traceId;
        String tag = this.tag;
        int code = this.code;
        String message = this.message;
        GeoPoint snapshot = this.snapshot;
        Double score = this.score;
        Map attributes = this.attributes;
        NavigationTrackRecorder recorder = this.recorder;
        // Catching Exception means a failed write only drops this one cue. Errors that are not
        // Exceptions still propagate out of run.
        try {
            recorder.writeCue(timestampMillis, traceId, tag, code, message, snapshot, score, attributes);
        } catch (Exception error) {
            Log.w("NavigationTrack", "诊断写入失败", error);
        }
    }
}

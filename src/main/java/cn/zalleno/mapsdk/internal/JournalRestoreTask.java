/*
 * Runnable that asks a NavigationTrackRecorder to finish one track, given its request ID, start
 * time and last record time; any Exception from that call is logged as a warning and swallowed, so
 * the executing thread continues.
 */
package cn.zalleno.mapsdk.internal;

import android.util.Log;

public final class JournalRestoreTask implements Runnable {
    public final NavigationTrackRecorder store;
    public final String requestId;
    public final long startedAtMillis;
    public final long lastRecordedAtMillis;

    public JournalRestoreTask(NavigationTrackRecorder store, String requestId, long startedAtMillis, long lastRecordedAtMillis) {
        this.store = store;
        this.requestId = requestId;
        this.startedAtMillis = startedAtMillis;
        this.lastRecordedAtMillis = lastRecordedAtMillis;
    }

    @Override public final void run() {
        try {
            store.finishTrack(requestId, startedAtMillis, lastRecordedAtMillis);
        } catch (Exception error) { Log.w("NavigationTrack", "保留轨迹等待恢复", error); }
    }
}

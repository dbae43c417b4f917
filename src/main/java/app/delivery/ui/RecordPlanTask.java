/*
 * Runnable that asks the navigation track recorder to record the plan for one state and time, with
 * its flag set to true. Any exception is logged as a warning and does not leave run.
 */
package app.delivery.ui;

import android.util.Log;

import cn.zalleno.mapsdk.internal.NavigationState;
import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;

/** Kind 4: on the recorder's write executor, appends the amended plan for a new guidance state. */
public final class RecordPlanTask implements Runnable {
    public final NavigationTrackRecorder recorder;
    public final NavigationState state;
    public final long timeMillis;
    public final int kind;

    public RecordPlanTask(NavigationTrackRecorder recorder, NavigationState state, long timeMillis, int kind) {
        this.recorder = recorder;
        this.state = state;
        this.timeMillis = timeMillis;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Catching every Exception here means one failed write does not propagate to the executor
        // running this task.
        try {
            recorder.recordPlan(state, timeMillis, true);
        } catch (Exception error) {
            Log.w("ZallenoTrack", "Plan record failed", error);
        }
    }
}

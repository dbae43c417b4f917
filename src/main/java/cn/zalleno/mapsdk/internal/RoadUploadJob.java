/*
 * Passes each scheduled job to NavigationTrackRecorder.uploadExecutor; onStartJob returns true
 * because the work continues off the main thread, and onStopJob returns true to ask for a
 * reschedule.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.tasks.DispatchTask;

public final class RoadUploadJob extends JobService {
    public static final int JOB_ID = 5920850;

    @Override public final boolean onStartJob(JobParameters parameters) {
        NavigationTrackRecorder.uploadExecutor.execute(
                new DispatchTask(this, 9, parameters));
        return true;
    }

    @Override public final boolean onStopJob(JobParameters parameters) {
        return true;
    }
}

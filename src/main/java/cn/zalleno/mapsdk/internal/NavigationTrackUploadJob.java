/*
 * Job service that hands each started job to the track recorder's upload executor. onStartJob
 * returns true, telling the system the work continues off the calling thread. onStopJob returning
 * true asks for the job to be rescheduled.
 */
package cn.zalleno.mapsdk.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.tasks.DispatchTask;

public final class NavigationTrackUploadJob extends JobService {
    public static final int JOB_ID = 5920846;

    @Override
    public final boolean onStartJob(final JobParameters params) {
        NavigationTrackRecorder.uploadExecutor.execute(new DispatchTask(this, 7, params));
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        return true;
    }

    public NavigationTrackUploadJob() {
    }
}

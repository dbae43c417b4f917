package cn.zalleno.mapsdk.internal;

import android.app.job.JobParameters;
import android.app.job.JobService;

import jobs.JobRunnable;

public final class NavigationTrackUploadJob extends JobService {
    @Override
    public final boolean onStartJob(final JobParameters params) {
        NavigationTrackRecorder.uploadWorker.execute(new JobRunnable(this, 7, params));
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        return true;
    }

    public NavigationTrackUploadJob() {
    }
}

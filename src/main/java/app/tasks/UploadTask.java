package app.tasks;

import android.content.Context;

import cn.zalleno.mapsdk.internal.NavigationTrackRecorder;

/** Kind 2: uploads the pending navigation tracks at once (the job 5920846 stays as the retry). */
public final class UploadTask implements Runnable {
    public final Context context;
    public final int kind;

    public UploadTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 2) {
            NavigationTrackRecorder.uploadPendingTracks(context);
        }
    }
}

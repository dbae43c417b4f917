/*
 * Repeating tick for a recording service, in one of two modes. Mode 0 reacquires a 120 s wake lock
 * every 60 s while recording, so the lock does not lapse between ticks. Any other mode checks
 * every second for a lost location fix and updates the notification status. Both modes stop
 * rescheduling once recording is false.
 */
package cn.zalleno.mapsdk.internal;

import android.os.SystemClock;

import app.localization.LanguageCodes;

public final class ServiceTickTask implements Runnable {
    public final int mode;
    public final RoadRecordingService owner;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                if (!this.owner.recording) return;
                this.owner.wakeLock.acquire(120_000L);
                this.owner.mainHandler.postDelayed(this, 60_000L);
                return;
            }
        }
        if (!this.owner.recording) return;
        // no fix for 30 s: keep the current segment and wait for location to resume
        if (SystemClock.elapsedRealtime() - this.owner.lastFixElapsed > 30_000L && !this.owner.signalLost) {
            // While signalLost stays true the notice is not rebuilt, so one outage updates the
            // notification only once.
            this.owner.signalLost = true;
            this.owner.statusText = LanguageCodes.translate(this.owner.language, "GPS\u4fe1\u53f7\u4e2d\u65ad \u00b7 \u7b2c")
                    + this.owner.segment + LanguageCodes.translate(this.owner.language,
                    "\u6bb5\u5df2\u4fdd\u7559\uff0c\u7b49\u5f85\u5b9a\u4f4d\u81ea\u52a8\u7eed\u5f55");
            this.owner.updateNotification();
        }
        this.owner.mainHandler.postDelayed(this, 1_000L);
    }

    public ServiceTickTask(RoadRecordingService service, int n) {
        this.mode = n;
        this.owner = service;
    }
}

/*
 * Debounces a boolean condition into one-shot triggers. update is called per location sample and
 * returns true only after the condition has stayed active for enough consecutive fresh, accurate
 * samples and for long enough, and not again until a cooldown passes. Faster speeds need less time
 * and fewer samples, while poor accuracy needs more. candidateSinceMillis and quietSinceMillis use
 * −1 for unset.
 */
package cn.zalleno.mapsdk.internal;

public final class TriggerDetector {

    public long lastTriggerMillis;
    public long candidateSinceMillis;
    public long quietSinceMillis;
    public long lastSampleMillis;
    public long lastInputMillis;
    public int consecutiveCount;

    public final boolean update(boolean active, GeoPoint sample, long nowMillis, boolean suppressed) {
        boolean triggered = false;
        // Fixes that are missing, unreliable or older than 2.5 s fall through to the reset at the
        // end.
        if (sample.hasFix && sample.reliable && !(sample.fixAgeSeconds > 2.5)) {
            long timestampMillis = sample.timeMillis;
            // Fix timestamps must strictly increase; a repeated or older one returns false without
            // touching any state.
            if (timestampMillis <= lastInputMillis) {
                return false;
            }
            lastInputMillis = timestampMillis;
            double speed = sample.speed;
            long requiredMillis;
            if (speed >= 12.0) {
                requiredMillis = 800L;
            } else if (speed >= 3.0) {
                requiredMillis = 1800L;
            } else {
                requiredMillis = 3500L;
            }
            int requiredCount;
            if (speed >= 3.0) {
                requiredCount = 2;
            } else {
                requiredCount = 3;
            }
            double accuracy = sample.accuracy;
            // e.g. at 5 m/s with 20 m accuracy a trigger needs 3600 ms and 3 samples, with a 6500
            // ms cooldown.
            if (accuracy > 15.0) {
                requiredMillis += 1800L;
                requiredCount = Math.max(3, requiredCount);
            }
            long cooldownMillis = speed >= 12.0 ? 4000L : 6500L;
            float accuracyValue = (float) accuracy;
            // If nowMillis does not advance, only lastInputMillis changes and the result is false.
            if (nowMillis > lastSampleMillis) {
                // a long gap since the previous sample drops the pending candidate
                if (lastSampleMillis >= 0L && nowMillis - lastSampleMillis > 4000L) {
                    candidateSinceMillis = -1L;
                    consecutiveCount = 0;
                }
                lastSampleMillis = nowMillis;
                // Accuracy must be finite and within (0, 60] m to count; otherwise all pending
                // state is cleared.
                if (!Float.isInfinite(accuracyValue) && !Float.isNaN(accuracyValue)
                        && !(accuracyValue > 60.0F) && !(accuracyValue <= 0.0F)) {
                    if (!active) {
                        candidateSinceMillis = -1L;
                        consecutiveCount = 0;
                        // While suppressed, active samples are still counted, but no trigger fires
                        // and no quiet period starts.
                        if (!suppressed && quietSinceMillis < 0L) {
                            quietSinceMillis = nowMillis;
                        }
                    } else {
                        quietSinceMillis = -1L;
                        if (candidateSinceMillis < 0L) {
                            candidateSinceMillis = nowMillis;
                        }
                        consecutiveCount++;
                        if (!suppressed && consecutiveCount >= requiredCount
                                && nowMillis - candidateSinceMillis >= requiredMillis
                                && nowMillis - lastTriggerMillis >= cooldownMillis) {
                            lastTriggerMillis = nowMillis;
                            candidateSinceMillis = -1L;
                            consecutiveCount = 0;
                            triggered = true;
                        }
                    }
                } else {
                    candidateSinceMillis = -1L;
                    consecutiveCount = 0;
                    quietSinceMillis = -1L;
                }
            }
            return triggered;
        }
        candidateSinceMillis = -1L;
        consecutiveCount = 0;
        quietSinceMillis = -1L;
        return false;
    }
}

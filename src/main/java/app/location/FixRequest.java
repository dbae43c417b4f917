/*
 * Immutable bundle of a LastFixCache, a millisecond time, a fix and the RequestCallback to answer,
 * passed together as one value.
 */
package app.location;

import app.delivery.ui.RequestCallback;

public final class FixRequest {
    public final LastFixCache tracker;
    public final long timeMillis;
    public final LocationFix fix;
    public final RequestCallback callback;

    public FixRequest(LastFixCache tracker, long timeMillis, LocationFix fix, RequestCallback callback) {
        this.tracker = tracker;
        this.timeMillis = timeMillis;
        this.fix = fix;
        this.callback = callback;
    }
}

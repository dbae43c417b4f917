package app.delivery.ui;

import app.routing.RouteEngine;

/**
 * Result of one single-shot location request, called once: on success failure is null and result
 * holds the fix (state) and the straight-line distance to the target (owner, Double or null).
 */
public interface LocationCallback {
    void onComplete(RouteEngine result, LocationFailure failure);
}

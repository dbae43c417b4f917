/*
 * Forwards DiagnosticListener callbacks unchanged to the listener of the NavigationController held
 * in target.
 */
package cn.zalleno.mapsdk.internal;

import app.navigation.NavigationController;

import java.util.Map;

/** Kind 21 forwards the voice guide's state and events to its NavigationController's listener. */
public final class ListenerAdapter implements DiagnosticListener {
    public final int kind;
    public final Object target;

    public ListenerAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Both callbacks cast target to NavigationController, so any other target throws
     * ClassCastException on the first call.
     */
    @Override
    public void onStateChanged(NavigationState state) {
        ((NavigationController) target).listener.onStateUpdate(state);
    }

    /**
     * Every argument is passed through exactly as received.
     */
    @Override
    public void onEventReported(String category, String id, int intValue, String strValue, GeoPoint location, Double distMeters, Map extra) {
        ((NavigationController) target).listener.onRequestEvent(category, id, intValue, strValue, location, distMeters, extra);
    }
}

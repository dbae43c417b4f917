/*
 * Describes one camera change in one of two forms: a camera state with an optional zoom and no
 * route target, or a route target with a nonnegative padding whose position and zoom stay null.
 * The label point is the only mutable field.
 */
package app.map;

import java.util.Objects;

import app.map.model.CameraState;
import app.map.model.GeoPoint;
import app.routing.RouteEngine;

public final class CameraMove {
    public final CameraState position;
    public final Float zoom;
    public final int padding;
    public final RouteEngine target;

    public GeoPoint label;

    public CameraMove(CameraState position, Float zoom) {
        this.position = position;
        this.zoom = zoom;
        this.target = null;
        this.padding = 0;
    }

    public CameraMove(RouteEngine target, int padding) {
        // A null target throws NullPointerException before the padding is checked, so both checks
        // run before any field is set.
        this.target = Objects.requireNonNull(target);

        // 如果 padding 是负数，抛出异常，强制要求输入 >= 0
        if (padding < 0) {
            throw new IllegalArgumentException("Padding must be nonnegative");
        }

        this.padding = padding;
        this.position = null;
        this.zoom = null;
    }
}

// Stand-in for MapLibre Android's org.maplibre.android.style.layers.PropertyFactory (the called
// members only; none shares a name with an Expression method, as both are imported statically).
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

public final class PropertyFactory {
    /**
     * Values here are plain PropertyValue; MapLibre returns paint or layout subclasses.
     */
    public static PropertyValue<String> backgroundColor(String value) { return new PropertyValue<>("background-color", value); }
    public static PropertyValue<String> fillColor(String value) { return new PropertyValue<>("fill-color", value); }
    public static PropertyValue<String> fillOutlineColor(String value) { return new PropertyValue<>("fill-outline-color", value); }
    public static PropertyValue<Float> fillOpacity(Float value) { return new PropertyValue<>("fill-opacity", value); }
    public static PropertyValue<String> lineColor(String value) { return new PropertyValue<>("line-color", value); }
    public static PropertyValue<Expression> lineColor(Expression value) { return new PropertyValue<>("line-color", value); }
    public static PropertyValue<Expression> lineWidth(Expression value) { return new PropertyValue<>("line-width", value); }
    public static PropertyValue<String> lineCap(String value) { return new PropertyValue<>("line-cap", value); }
    public static PropertyValue<String> lineJoin(String value) { return new PropertyValue<>("line-join", value); }
    public static PropertyValue<Float> lineRoundLimit(Float value) { return new PropertyValue<>("line-round-limit", value); }
    public static PropertyValue<String> circleColor(String value) { return new PropertyValue<>("circle-color", value); }
    public static PropertyValue<String> circleStrokeColor(String value) { return new PropertyValue<>("circle-stroke-color", value); }
    public static PropertyValue<Float> circleOpacity(Float value) { return new PropertyValue<>("circle-opacity", value); }
    public static PropertyValue<Float> circleStrokeOpacity(Float value) { return new PropertyValue<>("circle-stroke-opacity", value); }
    public static PropertyValue<Expression> iconOpacity(Expression value) { return new PropertyValue<>("icon-opacity", value); }
}

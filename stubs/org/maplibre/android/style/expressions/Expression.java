// Stand-in for MapLibre Android's org.maplibre.android.style.expressions.Expression: keeps the
// expression's JSON form (a literal value or an array [operator, arguments...]).
package org.maplibre.android.style.expressions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Expression {
    private final Object json;

    Expression(Object json) {
        this.json = json;
    }

    private static Expression op(String operator, Object... arguments) {
        JSONArray array = new JSONArray().put(operator);
        for (Object argument : arguments) array.put(argument instanceof Expression e ? e.json : argument);
        return new Expression(array);
    }

    public Object toJson() { return json; }

    @Override
    public String toString() {
        return json instanceof String s ? JSONObject.quote(s) : String.valueOf(json);
    }

    public static Expression literal(Number value) { return new Expression(value); }
    public static Expression literal(String value) { return new Expression(value); }
    public static Expression literal(boolean value) { return new Expression(value); }
    public static Expression get(String key) { return op("get", key); }
    public static Expression has(String key) { return op("has", key); }
    public static Expression zoom() { return op("zoom"); }
    public static Expression not(Expression input) { return op("!", input); }
    public static Expression eq(Expression left, Expression right) { return op("==", left, right); }
    public static Expression lt(Expression left, Expression right) { return op("<", left, right); }
    public static Expression lte(Expression left, Expression right) { return op("<=", left, right); }
    public static Expression subtract(Expression left, Expression right) { return op("-", left, right); }
    public static Expression all(Expression... input) { return op("all", (Object[]) input); }
    public static Expression any(Expression... input) { return op("any", (Object[]) input); }
    public static Expression coalesce(Expression... input) { return op("coalesce", (Object[]) input); }
    public static Expression product(Expression... input) { return op("*", (Object[]) input); }
    public static Expression max(Expression... input) { return op("max", (Object[]) input); }
    public static Expression min(Expression... input) { return op("min", (Object[]) input); }
    public static Expression match(Expression... input) { return op("match", (Object[]) input); }
    public static Expression switchCase(Expression... input) { return op("case", (Object[]) input); }
    public static Interpolator linear() { return new Interpolator(new JSONArray().put("linear")); }
    public static Stop stop(Object input, Object output) { return new Stop(input, output); }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        JSONArray array = new JSONArray().put("interpolate").put(((Expression) interpolation).json).put(number.json);
        for (Stop stop : stops) {
            array.put(stop.input instanceof Expression e ? e.json : stop.input);
            array.put(stop.output instanceof Expression e ? e.json : stop.output);
        }
        return new Expression(array);
    }

    public static class Interpolator extends Expression {
        Interpolator(Object json) {
            super(json);
        }
    }

    public static class Stop {
        public final Object input;
        public final Object output;

        public Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}

/*
 * Builds one zoom-driven line-width expression for road layers. For each integer zoom from 9 to 22
 * it interpolates a small width table, and each road class and one-way flag picks one width
 * column. The result is capped by a per-feature maximum, and the stops are joined linearly. The
 * casing flag decides whether widths are left unchanged (true) or enlarged by a zoom-dependent gap
 * while the cap shrinks (false).
 */
package app.map2;

import java.util.ArrayList;

import org.maplibre.android.style.expressions.Expression;

public abstract class RoadWidthExpressions {

    public static Expression buildWidthExpression(boolean casing) {
        // 在9–22级之间按表格行线性插值各等级道路线宽，再按缩放级别的插值表达式连接。
        Expression.Stop[] stops = new Expression.Stop[22 - 9 + 1];
        // One stop per integer zoom, 14 in all, stored at index i - 9.
        for (int i = 9; i <= 22; i++) {
            double[][] table = {
                    {9, 1.1, .8, .5, .3}, {12, 2.6, 1.9, 1.2, .6}, {15, 5.6, 4.2, 2.8, 1.3},
                    {18, 11, 8.5, 5.5, 2.8}, {20, 18, 13, 8, 4.5}, {22, 26, 20, 12, 6.5}
            };
            // The scan stops at the first row whose zoom is at least i. For i = 10 this gives high
            // = 1 and low = 0, so ratio = (10 - 9) / (12 - 9) = 1/3 and base[0] = 1.1 + (2.6 -
            // 1.1) / 3 = 1.6.
            int high = 1;
            while (high < table.length && i > table[high][0]) {
                high++;
            }
            int low = high - 1;
            // The clamp to 0..1 keeps the edge zooms on table rows: i = 9 gives ratio 0 and row 9,
            // and i = 22 gives ratio 1 and row 22.
            double ratio = Math.max(0, Math.min(1, (i - table[low][0]) / (table[high][0] - table[low][0])));
            double[] base = new double[4];
            for (int column = 0; column < base.length; column++) {
                base[column] = table[low][column + 1] + ratio * (table[high][column + 1] - table[low][column + 1]);
            }
            // The gap rises from 0.5 at zoom 9 by 0.1 per level up to 0.8 at 12, then by 0.2 per
            // level to 1.2 at 14, and is 1.4 from zoom 15 up.
            double gap = i <= 12 ? .6 + .1 * (i - 10) : i < 15 ? .8 + .2 * (i - 12) : 1.4;
            // The per-feature renderMaxWidthZ0 value is scaled by 2^zoom. When the property is
            // missing, the fallback of 1,000,000 makes the cap effectively unlimited.
            Expression retinaMax = Expression.product(
                    Expression.coalesce(Expression.get("renderMaxWidthZ0"), Expression.literal(1_000_000)),
                    Expression.literal(Math.pow(2, i)));
            Expression max = Expression.max(Expression.literal(1.75), retinaMax);
            if (!casing) {
                // The cap is reduced by the smaller of the gap and 18% of the cap. A 1.75 cap at
                // zoom 10 therefore loses min(0.6, 0.315) and becomes 1.435.
                max = Expression.subtract(max, Expression.min(
                        Expression.literal(gap), Expression.product(max, Expression.literal(.18))));
            }
            double gapOffset = casing ? 0 : gap;
            ArrayList<Expression> values = new ArrayList<>();
            values.add(Expression.get("class"));
            // Major classes use column two when oneWay is true and column one otherwise; secondary
            // classes always use column two.
            Expression oneWayValue = Expression.switchCase(
                    Expression.eq(Expression.get("oneWay"), Expression.literal(true)),
                    Expression.literal(base[1] + gapOffset), Expression.literal(base[0] + gapOffset));
            for (String clazz : new String[]{
                    "motorway", "trunk", "primary", "motorway_link", "trunk_link", "primary_link"}) {
                values.add(Expression.literal(clazz));
                values.add(oneWayValue);
            }
            for (String clazz : new String[]{"secondary", "secondary_link"}) {
                values.add(Expression.literal(clazz));
                values.add(Expression.literal(base[1] + gapOffset));
            }
            Expression lowValue = Expression.literal(base[3] + gapOffset);
            for (String clazz : new String[]{"service", "living_street", "track", "pedestrian_motorcycle",
                    "footway", "pedestrian", "cycleway", "steps", "path"}) {
                values.add(Expression.literal(clazz));
                values.add(lowValue);
            }
            // Any class not listed falls to the match default, column three.
            values.add(Expression.literal(base[2] + gapOffset));
            stops[i - 9] = Expression.stop(i, Expression.min(
                    Expression.match(values.toArray(new Expression[0])), max));
        }
        // Linear interpolation between the integer stops gives smooth widths at fractional zooms.
        return Expression.interpolate(Expression.linear(), Expression.zoom(), stops);
    }
}

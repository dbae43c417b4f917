/*
 * Gives a squared distance from a tile's bounds center to a fixed center, with the x offset
 * multiplied by `scaleX`, for ordering requests.
 */
package app.mapdata;

import java.util.function.ToDoubleFunction;

/** Compares simple squared distances between tile centers for request ordering. */
public final class CenterDistanceFunction implements ToDoubleFunction<RoadItem> {
        public final double centerX, scaleX, centerY;

        public CenterDistanceFunction(double centerX, double scaleX, double centerY) {
                this.centerX=centerX;
                this.scaleX=scaleX;
                this.centerY=centerY;
        }

        @Override
        public double applyAsDouble(RoadItem task) {
                double[] b=task.tile.bounds;
                // Example: bounds {0,0,2,2}, center (0,0) and scaleX 0.5 give dx=0.5 and dy=1, so
                // the result is 1.25.
                double dx=((b[0]+b[2])*.5-centerX)*scaleX;
                double dy=(b[1]+b[3])*.5-centerY;
                return dx*dx+dy*dy;
        }

}

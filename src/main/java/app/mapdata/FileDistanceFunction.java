package app.mapdata;

import app.routing.RouteEngine;

import java.io.File;
import java.util.function.ToDoubleFunction;

/** Scores files by the overlap of the bounds in their name with the supplied bounds. */
public final class FileDistanceFunction implements ToDoubleFunction<File> {
        public final double[] bounds;

        public FileDistanceFunction(double[] bounds) {
                this.bounds=bounds;
        }

        @Override
        public double applyAsDouble(File source) {
                // The result is an overlap area, so larger values mean a better match, not a
                // greater distance.
                return RouteEngine.overlapArea(RouteEngine.parseBounds(source), bounds);
        }

}

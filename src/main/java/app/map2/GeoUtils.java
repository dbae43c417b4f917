package app.map2;

import java.util.List;

/**
 * Helpers for the road width grid in MapController.parseFeatures.
 */
public final class GeoUtils {
    /** Largest value either half of a packed key can hold. */
    public static final int maxPacked = Integer.MAX_VALUE;
    /** Pieces whose extent along the other piece is under this share of its length run crosswise. */
    public static final double parallelEpsilon = 0.5;
    /** Pieces within this many metres of a point both roads share are near a joint. */
    public static final double jointRadius = 40;

    /** Packs two ints into one long map key, x in the high half. */
    public static long packKey(int x, int y) {
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    /** True if the piece passes within jointRadius of one of the joints (null means none). */
    public static boolean isNearJoint(SegmentNode piece, List<double[]> joints) {
        if (joints == null) return false;
        for (double[] joint : joints) {
            double lengthSquared = piece.dirX * piece.dirX + piece.dirY * piece.dirY;
            double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1,
                    ((joint[0] - piece.x) * piece.dirX + (joint[1] - piece.y) * piece.dirY) / lengthSquared));
            if (Math.hypot(piece.x + piece.dirX * t - joint[0], piece.y + piece.dirY * t - joint[1]) <= jointRadius)
                return true;
        }
        return false;
    }
}

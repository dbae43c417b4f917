/*
 * Immutable step holding an instruction, a distance and a geometry index, plus an optional
 * straight-announcement flag. The public constructor leaves that flag unset. withStraightNotice
 * returns a new step with the flag set and the other fields unchanged.
 */
package cn.zalleno.mapsdk.api;

public final class ZallenoRouteStep {
    private final String instruction;
    private final double distanceMeters;
    private final int geometryIndex;
    /**
     * Three states: null means the step is unclassified; otherwise it says whether to announce
     * going straight.
     */
    private final Boolean announceStraight;

    public ZallenoRouteStep(String instruction, double distanceMeters, int geometryIndex) {
        this(instruction, distanceMeters, geometryIndex, null);
    }

    private ZallenoRouteStep(String instruction, double distanceMeters, int geometryIndex, Boolean announceStraight) {
        this.instruction = instruction;
        this.distanceMeters = distanceMeters;
        this.geometryIndex = geometryIndex;
        this.announceStraight = announceStraight;
    }

    public String getInstruction() { return instruction; }

    public double getDistanceMeters() { return distanceMeters; }

    public int getGeometryIndex() { return geometryIndex; }

    public boolean hasStraightClassification() { return announceStraight != null; }

    /**
     * Returns false both when the step is unclassified and when it is classified as silent; use
     * hasStraightClassification to tell these apart.
     */
    public boolean shouldAnnounceStraight() { return Boolean.TRUE.equals(announceStraight); }

    public ZallenoRouteStep withStraightNotice(boolean announceStraight) {
        return new ZallenoRouteStep(instruction, distanceMeters, geometryIndex, announceStraight);
    }
}

package cn.zalleno.mapsdk.internal;

/** One sampled value, ordered by ValueExtractor kinds 4 and 5. */
public final class FrameMetric {
    public final double value;

    public FrameMetric(double value) {
        this.value = value;
    }
}

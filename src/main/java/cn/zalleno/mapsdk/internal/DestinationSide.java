package cn.zalleno.mapsdk.internal;

/** Where the destination lies relative to the direction of travel. */
public enum DestinationSide {
    LEFT,
    RIGHT,
    FRONT,
    BEHIND,
    UNKNOWN
}

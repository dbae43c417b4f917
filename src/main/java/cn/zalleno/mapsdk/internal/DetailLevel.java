/*
 * Detail levels in increasing order; ModeTransitionState compares them by ordinal.
 */
package cn.zalleno.mapsdk.internal;

public enum DetailLevel {
    SIMPLE,
    BALANCED,
    DENSE
}

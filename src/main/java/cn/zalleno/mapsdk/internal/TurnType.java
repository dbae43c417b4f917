/*
 * Kinds of route prompts; IntKeyExtractor groups CRITICAL, ADVANCE and HANDOFF together.
 */
package cn.zalleno.mapsdk.internal;

public enum TurnType {
    ADVANCE,
    CRITICAL,
    STRAIGHT_ADVANCE,
    STRAIGHT,
    CRUISE,
    ARRIVAL,
    LEG,
    BEND,
    HANDOFF
}

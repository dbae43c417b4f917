/*
 * Three constants with no behavior attached, declared in this order.
 */
package cn.zalleno.mapsdk.internal;

/** 导航状态。 */
public enum Overlay {

    CONFIRMING,

    TURN_AROUND,

    READY
}

/*
 * Plain holder of moving and paused flags with a change time.
 */
package cn.zalleno.mapsdk.internal;

public final class MotionFlags {

    public boolean moving;
    public long lastChangeMillis;
    public boolean paused;
}

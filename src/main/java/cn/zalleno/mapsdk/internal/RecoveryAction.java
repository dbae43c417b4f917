package cn.zalleno.mapsdk.internal;

/**
 * Ordinals follow declaration order, so reordering changes ordinal() and compareTo.
 */
public enum RecoveryAction {

    NONE,
    RETRY_CLOSURE,
    INSPECT_EVENTS
}

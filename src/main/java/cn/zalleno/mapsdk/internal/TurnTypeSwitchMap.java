/*
 * Gives each TurnType ordinal a fixed case number from 1 to 7, so code switching on the enum can
 * index this array by ordinal; constants not listed keep 0.
 */
package cn.zalleno.mapsdk.internal;

/** Ordinal lookup used when switching over {@link TurnType}. */
public abstract class TurnTypeSwitchMap {
    /**
     * Sized by values().length so every ordinal of the loaded enum is a valid index.
     */
    public static final int[] $SwitchMap$cn$zalleno$mapsdk$internal$TurnType = new int[TurnType.values().length];

    static {
        // Each entry has its own try: if a constant is absent at run time, NoSuchFieldError leaves
        // its slot 0 instead of failing class initialization.
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$TurnType[TurnType.CRITICAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$TurnType[TurnType.STRAIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$TurnType[TurnType.ADVANCE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$TurnType[TurnType.STRAIGHT_ADVANCE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$TurnType[TurnType.BEND.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$TurnType[TurnType.ARRIVAL.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) { }
        try {
            $SwitchMap$cn$zalleno$mapsdk$internal$TurnType[TurnType.LEG.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) { }
    }
}

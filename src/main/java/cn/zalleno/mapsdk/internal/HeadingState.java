package cn.zalleno.mapsdk.internal;

/** State of DirectionConfirmation: travel direction still being checked, reversed, or along the route. */
public enum HeadingState {
    CONFIRMING,
    TURN_AROUND,
    CONFIRMED
}

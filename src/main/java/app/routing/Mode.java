package app.routing;

/** Code 128 code set. */
public enum Mode {
    A,
    B,
    C
}

package app.routing;

/** Code 128 code-set change before a character: none, a one-character shift, or a latch. */
public enum Action {
    NONE,
    SHIFT,
    A,
    B,
    C
}

package app.common;

/** Placeholder target of the no-argument DispatchAdapter. */
public final class DefaultTarget {
    public static final DefaultTarget INSTANCE = new DefaultTarget();
}

package app.map2;

import java.util.ArrayList;
import java.util.function.Function;

/**
 * computeIfAbsent factory: every kind makes a new empty list (0 road indexes, 1 and 2 joint
 * offsets, 3 grid pieces, 6 route steps).
 */
public final class ComputeFactory implements Function {
    public final int kind;

    public ComputeFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object key) {
        return new ArrayList<>();
    }
}

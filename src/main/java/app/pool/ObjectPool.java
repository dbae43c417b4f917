package app.pool;

/**
 * One merged class chosen by kind: 20/21 are the no-op navigation callback, 22/23 the no-op
 * navigation listener, 9 the factory of the loader's view model.
 */
public final class ObjectPool {
    public final int kind;

    public ObjectPool(int kind) {
        this.kind = kind;
    }
}

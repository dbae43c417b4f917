/*
 * A Runnable that does nothing, for calls that need a task or fallback when there is no work to
 * do.
 */
package app.map;

public final class EmptyRunnable implements Runnable {
    @Override
    public final void run() {
    }
}

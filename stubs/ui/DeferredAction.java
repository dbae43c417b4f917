// Stand-in for the library object behind DispatchRunnable kind 7; dispatch() is its synthetic accessor.
package ui;

public abstract class DeferredAction {
    public abstract void run();

    public static void dispatch(DeferredAction action) {
        action.run();
    }
}

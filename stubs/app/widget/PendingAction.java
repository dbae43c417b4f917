// Stand-in for the library object behind TaskDispatcher's default branch.
package app.widget;

public class PendingAction {
    public Object payload;
}

// Stand-in for androidx.appcompat.view.ActionMode (used as a type only).
package actions;

public abstract class ModeSession {
}

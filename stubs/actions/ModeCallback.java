// Stand-in for androidx.appcompat.view.ActionMode.Callback.
package actions;

import android.view.Menu;
import android.view.MenuItem;

import menus.MenuModel;

public interface ModeCallback {
    /**
     * This takes a MenuModel, where appcompat's callback takes a Menu.
     */
    boolean onCreateActionMode(ModeSession session, MenuModel menu);

    boolean onPrepareActionMode(ModeSession session, Menu menu);

    boolean onActionItemClicked(ModeSession session, MenuItem item);

    void onDestroyActionMode(ModeSession session);
}

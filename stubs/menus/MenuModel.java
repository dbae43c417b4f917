// Stand-in for androidx.appcompat.view.menu.MenuBuilder (used as a type only).
package menus;

import android.view.Menu;

public interface MenuModel extends Menu {
}

/*
 * What a menu presenter does for its menu: binds it, rebuilds its views, marks its action items,
 * opens submenus and passes on closes to the listener it is given.
 */
package app.core;

import android.content.Context;

public interface MenuPresenterContract {
    void initForMenu(Context context, MenuModel menu);

    void updateMenuView();

    void setCallback(MenuPresenterListener callback);

    void onCloseMenu(MenuModel menu, boolean allMenusAreClosing);

    boolean expandItemActionView(MenuEntry item);

    boolean collapseItemActionView(MenuEntry item);

    boolean onSubMenuSelected(SubMenuModel subMenu);

    boolean flagActionItems();
}

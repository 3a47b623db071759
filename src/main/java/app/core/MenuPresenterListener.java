/*
 * Told by a menu presenter when its menu closes and when it opens a submenu.
 */
package app.core;

public interface MenuPresenterListener {
    void onCloseMenu(MenuModel menu, boolean allMenusAreClosing);

    void onOpenSubMenu(SubMenuModel subMenu);
}

/*
 * A menu opened from an entry of its parent menu.
 */
package app.core;

import android.view.MenuItem;

public final class SubMenuModel extends MenuModel {
    public final MenuModel parentMenu;
    public final MenuEntry item;

    /**
     * The submenu starts with no entries; callers add them to items.
     */
    public SubMenuModel(MenuModel parentMenu, MenuEntry item) {
        this.parentMenu = parentMenu;
        this.item = item;
    }

    /**
     * Counts visible entries only, so a submenu whose entries are all hidden reports none.
     */
    public final boolean hasVisibleItems() {
        return !this.getVisibleItems().isEmpty();
    }

    /**
     * Indexes all items, hidden ones included, and throws IndexOutOfBoundsException outside
     * 0..size-1.
     */
    public final MenuItem getItem(int index) {
        return this.items.get(index);
    }
}

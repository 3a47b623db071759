/*
 * The action button of abc_action_menu_item_layout: appcompat's ActionMenuItemView, which shows a
 * menu entry through item data of appcompat's own that carries the entry's id, title, icon and
 * enabled state.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

public final class ActionMenuEntryView extends ActionMenuItemView implements MenuEntryView {
    public final MenuBuilder itemMenu;
    public MenuEntry entry;

    public ActionMenuEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.itemMenu = new MenuBuilder(context);
    }

    @Override
    public final void initialize(MenuEntry item) {
        this.entry = item;
        this.itemMenu.clear();
        MenuItemImpl itemData = (MenuItemImpl)this.itemMenu.add(item.getGroupId(), item.getItemId(), 0, item.getTitle());
        itemData.setIcon(item.getIcon());
        itemData.setEnabled(item.isEnabled());
        this.initialize(itemData, 0);
    }

    @Override
    public final MenuEntry getMenuEntry() {
        return this.entry;
    }
}

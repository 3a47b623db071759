/*
 * A menu's entries in order. refreshActionItems splits the visible ones by the action-button flag
 * (0x20) into actionItems and nonActionItems.
 */
package app.core;

import java.util.ArrayList;

/**
 * Each call builds a new list in the order of items, so editing it leaves the menu unchanged; an
 * empty menu, or one whose entries are all hidden, gives an empty list.
 */
public class MenuModel {
    public final ArrayList<MenuEntry> items = new ArrayList<>();
    public final ArrayList<MenuEntry> actionItems = new ArrayList<>();
    public final ArrayList<MenuEntry> nonActionItems = new ArrayList<>();

    public final ArrayList<MenuEntry> getVisibleItems() {
        ArrayList<MenuEntry> visibleItems = new ArrayList<>();
        for (MenuEntry item : this.items) {
            if (item.isVisible()) {
                visibleItems.add(item);
            }
        }
        return visibleItems;
    }

    public final void refreshActionItems() {
        // Both lists are cleared first, so a repeated call never duplicates an entry, and an entry
        // hidden since the last call drops out of both.
        this.actionItems.clear();
        this.nonActionItems.clear();
        for (MenuEntry item : this.getVisibleItems()) {
            // Only bit 0x20 decides, so other flag bits are ignored: flags 0x21 makes an action
            // item and 0x01 a non-action item.
            if ((item.flags & 0x20) == 0x20) {
                this.actionItems.add(item);
            } else {
                this.nonActionItems.add(item);
            }
        }
    }
}

/*
 * One menu entry: appcompat's ActionMenuItem (title, icon, visibility) with the state a presenter
 * reads and sets. showAsAction bit 1 is "if room", 2 "always" and 8 "collapse action view";
 * flags bit 0x20 marks the entry as an action button.
 */
package app.core;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.view.menu.ActionMenuItem;

public class MenuEntry extends ActionMenuItem {
    public int flags;
    public int showAsAction;
    public final int groupId;
    public boolean actionViewExpanded;

    public MenuEntry(Context context, int groupId, int id, CharSequence title, int showAsAction) {
        super(context, groupId, id, 0, 0, title);
        this.groupId = groupId;
        this.showAsAction = showAsAction;
    }

    public final boolean hasCollapsibleActionView() {
        return (this.showAsAction & MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) != 0 && this.getActionView() != null;
    }

    public final void setIsActionButton(boolean isActionButton) {
        this.flags = isActionButton ? this.flags | 0x20 : this.flags & ~0x20;
    }
}

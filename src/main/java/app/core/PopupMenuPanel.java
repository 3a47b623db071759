/*
 * A drop-down list of a menu's entries that are not action buttons, shown by their titles, with
 * their icons when icons are forced.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;

public final class PopupMenuPanel extends ListPopupWindow {
    public boolean forceShowIcon;

    public PopupMenuPanel(Context context, MenuModel menu) {
        super(context);
        // The split is refreshed first so that nonActionItems holds the visible entries that are
        // not action buttons when the adapter is built over that list.
        menu.refreshActionItems();
        this.setAdapter(new ArrayAdapter<MenuEntry>(context, android.R.layout.simple_list_item_1, menu.nonActionItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // simple_list_item_1 is a single TextView, so the cast holds, and super.getView
                // reuses convertView when one is given.
                TextView view = (TextView)super.getView(position, convertView, parent);
                MenuEntry item = this.getItem(position);
                // The title replaces the toString() text that ArrayAdapter would put in the row.
                view.setText(item.getTitle());
                // forceShowIcon is read at bind time, so setForceShowIcon affects rows bound
                // afterwards; passing null clears an icon left on a reused row.
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(PopupMenuPanel.this.forceShowIcon ? item.getIcon() : null, null, null, null);
                return view;
            }
        });
    }

    public final void setForceShowIcon(boolean forceShowIcon) {
        this.forceShowIcon = forceShowIcon;
    }
}

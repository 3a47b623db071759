/*
 * Shows a menu as a PopupMenuPanel anchored on a view; the panel is made on the first show.
 */
package app.core;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class PopupHelper implements PopupWindow.OnDismissListener {
    public final Context context;
    public final MenuModel menu;
    public final View anchorView;
    public PopupMenuPanel popup;
    public boolean forceShowIcon;

    public PopupHelper(Context context, MenuModel menu, View anchorView) {
        this.context = context;
        this.menu = menu;
        this.anchorView = anchorView;
    }

    public final boolean isShowing() {
        return this.popup != null && this.popup.isShowing();
    }

    /** Menus carry no title, so showTitle has nothing to show. */
    public final void showPopup(int x, int y, boolean useOffsets, boolean showTitle) {
        if (this.popup == null) {
            this.popup = new PopupMenuPanel(this.context, this.menu);
            this.popup.setOnDismissListener(this);
        }
        this.popup.setForceShowIcon(this.forceShowIcon);
        this.popup.setAnchorView(this.anchorView);
        if (useOffsets) {
            this.popup.setHorizontalOffset(x);
            this.popup.setVerticalOffset(y);
        }
        this.popup.show();
    }

    @Override
    public void onDismiss() {
    }
}

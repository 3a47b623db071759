/*
 * Gives an action button the submenu popup that its presenter has open, if any.
 */
package app.core;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.ShowableListMenu;

public final class ItemPopupCallback extends ActionMenuItemView.PopupCallback {
    public final ActionMenuPresenter presenter;

    public ItemPopupCallback(ActionMenuPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final ShowableListMenu getPopup() {
        PresenterPopup popup = this.presenter.mActionButtonPopup;
        return popup != null ? popup.popup : null;
    }
}

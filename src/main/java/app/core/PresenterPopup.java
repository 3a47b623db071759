/*
 * A popup that an ActionMenuPresenter opens; once dismissed, the presenter no longer holds it as
 * its overflow or submenu popup.
 */
package app.core;

import android.content.Context;
import android.view.View;

public final class PresenterPopup extends PopupHelper {
    public final ActionMenuPresenter presenter;

    public PresenterPopup(ActionMenuPresenter presenter, Context context, MenuModel menu, View anchorView) {
        super(context, menu, anchorView);
        this.presenter = presenter;
    }

    @Override
    public final void onDismiss() {
        if (this.presenter.mOverflowPopup == this) {
            this.presenter.mOverflowPopup = null;
        }
        if (this.presenter.mActionButtonPopup == this) {
            this.presenter.mActionButtonPopup = null;
        }
    }
}

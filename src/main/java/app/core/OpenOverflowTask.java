/*
 * The overflow open that ActionMenuPresenter posts to its menu view: it shows the popup while the
 * menu view is in a window, records it as the open overflow popup, and clears the pending open.
 */
package app.core;

import android.view.View;

public final class OpenOverflowTask implements Runnable {
    public final ActionMenuPresenter presenter;
    public final int kind;
    public final PresenterPopup popup;

    public OpenOverflowTask(ActionMenuPresenter presenter, int kind, PresenterPopup popup) {
        this.presenter = presenter;
        this.kind = kind;
        this.popup = popup;
    }

    @Override
    public final void run() {
        View menuView = (View)this.presenter.mMenuView;
        if (menuView != null && menuView.getWindowToken() != null && this.popup.anchorView != null) {
            this.popup.showPopup(0, 0, false, false);
            this.presenter.mOverflowPopup = this.popup;
        }
        this.presenter.mPostedOpenRunnable = null;
    }
}

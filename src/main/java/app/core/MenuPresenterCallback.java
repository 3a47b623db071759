/*
 * Passes a popup's menu events on to the listener of the presenter that opened it.
 */
package app.core;

public final class MenuPresenterCallback implements MenuPresenterListener {
    public final int kind;
    public final ActionMenuPresenter presenter;

    public MenuPresenterCallback(int kind, ActionMenuPresenter presenter) {
        this.kind = kind;
        this.presenter = presenter;
    }

    /**
     * presenter.mCallback is read on each event rather than kept from construction, so a listener
     * set later still gets events; with none set, the event is dropped.
     */
    @Override
    public final void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
        if (this.presenter.mCallback != null) {
            this.presenter.mCallback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    @Override
    public final void onOpenSubMenu(SubMenuModel subMenu) {
        if (this.presenter.mCallback != null) {
            this.presenter.mCallback.onOpenSubMenu(subMenu);
        }
    }
}

/*
 * Lays out a menu's items as action buttons inside a menu container, with an overflow button and
 * popups for the rest. initForMenu must run first: it binds the menu and derives the slot count,
 * the width budget and the overflow button from the screen. flagActionItems then marks which
 * visible items become buttons, updateMenuView turns those marks into child views and adds or
 * removes the overflow button, and showOverflowMenu and onSubMenuSelected open popups anchored on
 * those views. Pending and open popups are kept in fields so onCloseMenu and dismissPopups can
 * cancel them.
 */
package app.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;

import com.brarazo.luci.R;

import java.util.ArrayList;

public final class ActionMenuPresenter implements MenuPresenterContract {
    public MenuModel mMenu;
    public MenuContainerView mMenuView;
    public Context mContext;
    public final int mMenuLayoutRes;
    /**
     * Maps group ids to whether the group currently holds an action button; cleared and rebuilt on
     * every flagActionItems pass.
     */
    public final SparseBooleanArray mActionButtonGroups = new SparseBooleanArray();
    public final Context mInflaterContext;
    public final LayoutInflater mInflater;
    public final int mItemLayoutRes;
    public MenuPresenterListener mCallback;
    public OverflowButton mOverflowButton;
    public PresenterPopup mActionButtonPopup;
    public PresenterPopup mOverflowPopup;
    /**
     * Non-null from the moment showOverflowMenu posts an open until dismissPopups removes it;
     * while it is set, no second open is posted.
     */
    public OpenOverflowTask mPostedOpenRunnable;
    public int mMaxItems;
    public boolean mMaxItemsSetting;
    /**
     * Width left for action buttons: half the display width, minus the overflow button when
     * overflow is reserved.
     */
    public int mActionItemWidthLimit;
    public int mMaxWidth;
    public boolean mReserveOverflow;
    public boolean mExpandedActionViewsExclusive;
    public ItemPopupCallback mPopupPresenterCallback;
    public final MenuPresenterCallback mActionButtonGroup;
    /**
     * An overflow icon given before the button exists waits here and is applied when initForMenu
     * creates the button.
     */
    public Drawable mPendingOverflowIconSet;
    public boolean mPendingOverflowIconSetFlag;

    public ActionMenuPresenter(Context context) {
        this.mInflaterContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mMenuLayoutRes = R.layout.abc_action_menu_layout;
        this.mItemLayoutRes = R.layout.abc_action_menu_item_layout;
        this.mActionButtonGroup = new MenuPresenterCallback(3, this);
    }

    @Override
    public final void initForMenu(Context context, MenuModel menu) {
        this.mContext = context;
        this.mMenu = menu;
        // Unless mMaxItemsSetting is set, mReserveOverflow is forced on.
        if (!this.mMaxItemsSetting) {
            this.mReserveOverflow = true;
        }
        // E.g. a display 1080 pixels wide gives a budget of 540.
        this.mMaxWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;
        int smallestScreenWidthDp = configuration.smallestScreenWidthDp;
        int screenHeightDp = configuration.screenHeightDp;
        // The larger the screen, the more action items are shown
        int maxItems = smallestScreenWidthDp > 600 || screenWidthDp > 600 || (screenWidthDp > 960 && screenHeightDp > 720) || (screenWidthDp > 720 && screenHeightDp > 960) ? 5 : (screenWidthDp >= 500 || screenWidthDp > 640 && screenHeightDp > 480 || screenWidthDp > 480 && screenHeightDp > 640 ? 4 : (screenWidthDp >= 360 ? 3 : 2));
        // E.g. a phone at 411 by 891 dp with a smallest width of 411 passes none of the larger
        // checks but is at least 360 wide, so it gets 3 slots; any width above 600 dp gives 5.
        this.mMaxItems = maxItems;
        int widthLimit = this.mMaxWidth;
        if (this.mReserveOverflow) {
            if (this.mOverflowButton == null) {
                this.mOverflowButton = new OverflowButton(this, this.mInflaterContext);
                if (this.mPendingOverflowIconSetFlag) {
                    this.mOverflowButton.setImageDrawable(this.mPendingOverflowIconSet);
                    this.mPendingOverflowIconSet = null;
                    this.mPendingOverflowIconSetFlag = false;
                }
                // An UNSPECIFIED spec lets the button measure at its natural width.
                int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                this.mOverflowButton.measure(measureSpec, measureSpec);
            }
            widthLimit -= this.mOverflowButton.getMeasuredWidth();
        } else {
            // Without a reserved overflow the button is dropped and the whole half-width stays
            // available.
            this.mOverflowButton = null;
        }
        this.mActionItemWidthLimit = widthLimit;
    }

    /**
     * Rebuilds the menu view's children in place from the menu's current state, reusing the child
     * at each position where it can, then shows or hides the overflow button.
     */
    @Override
    public final void updateMenuView() {
        ViewGroup menuView = (ViewGroup)this.mMenuView;
        ArrayList nonActionItems = null;
        boolean hasOverflow = false;
        if (menuView != null) {
            int childIndex;
            if (this.mMenu != null) {
                this.mMenu.refreshActionItems();
                ArrayList visibleItems = this.mMenu.getVisibleItems();
                int count = visibleItems.size();
                childIndex = 0;
                for (int index = 0; index < count; ++index) {
                    MenuEntry item = (MenuEntry)visibleItems.get(index);
                    // Only items with flag bit 0x20 set get a child view; flagActionItems checks
                    // the same bit when it gives a group's slots back.
                    if ((item.flags & 0x20) != 0x20) continue;
                    // The child already at this position is offered for reuse, so an unchanged
                    // menu keeps its views.
                    View convertView = menuView.getChildAt(childIndex);
                    MenuEntry oldItem = convertView instanceof MenuEntryView ? ((MenuEntryView)convertView).getMenuEntry() : null;
                    View itemView = this.getItemView(item, convertView, menuView);
                    // A reused view bound to a different item loses any pressed state and jumps
                    // its drawables, so no state from the old item shows.
                    if (item != oldItem) {
                        itemView.setPressed(false);
                        itemView.jumpDrawablesToCurrentState();
                    }
                    if (itemView != convertView) {
                        // The view may be attached elsewhere, and addView fails for a child that
                        // already has a parent, so it is detached first.
                        ViewGroup parent = (ViewGroup)itemView.getParent();
                        if (parent != null) {
                            parent.removeView(itemView);
                        }
                        menuView.addView(itemView, childIndex);
                    }
                    ++childIndex;
                }
            } else {
                childIndex = 0;
            }
            // Remove leftover children, keeping only the overflow button
            while (childIndex < menuView.getChildCount()) {
                if (menuView.getChildAt(childIndex) == this.mOverflowButton) {
                    ++childIndex;
                    continue;
                }
                // Removing a child shifts later children down, so the index is not advanced here.
                menuView.removeViewAt(childIndex);
            }
        }
        ((View)this.mMenuView).requestLayout();
        if (this.mMenu != null) {
            this.mMenu.refreshActionItems();
            nonActionItems = this.mMenu.nonActionItems;
        }
        // Overflow is needed for any non-action items, except a lone item whose action view is
        // expanded; e.g. one expanded item gives false, two items give true.
        if (this.mReserveOverflow && nonActionItems != null) {
            int count = nonActionItems.size();
            if (count == 1) {
                hasOverflow = !((MenuEntry)nonActionItems.get(0)).actionViewExpanded;
            } else if (count > 0) {
                hasOverflow = true;
            }
        }
        OverflowButton overflowButton = this.mOverflowButton;
        if (hasOverflow) {
            if (overflowButton == null) {
                overflowButton = new OverflowButton(this, this.mInflaterContext);
                this.mOverflowButton = overflowButton;
            }
            // The button is moved into this menu view with params flagged as the overflow button;
            // if it is already there, it is left untouched.
            ViewGroup parent = (ViewGroup)overflowButton.getParent();
            if (parent != this.mMenuView) {
                if (parent != null) {
                    parent.removeView(this.mOverflowButton);
                }
                ActionMenuView actionMenuView = (ActionMenuView)this.mMenuView;
                ActionMenuView.LayoutParams layoutParams = actionMenuView.generateOverflowButtonLayoutParams();
                layoutParams.isOverflowButton = true;
                actionMenuView.addView(this.mOverflowButton, layoutParams);
            }
        } else if (overflowButton != null) {
            // The button is removed only from this menu view and stays in mOverflowButton for
            // later reuse.
            ViewParent parent = overflowButton.getParent();
            MenuContainerView currentMenuView = this.mMenuView;
            if (parent == currentMenuView) {
                ((ViewGroup)currentMenuView).removeView(this.mOverflowButton);
            }
        }
        ((ActionMenuView)this.mMenuView).setOverflowReserved(this.mReserveOverflow);
    }

    /**
     * Returns the item's own action view unless it has none or it is collapsible. In that case it
     * reuses convertView when that is a MenuEntryView, or else inflates the item layout, then
     * binds the item, sets the menu view as invoker and sets one shared popup callback that is
     * created on first use.
     */
    public final View getItemView(MenuEntry item, View convertView, ViewGroup parent) {
        View actionView = item.getActionView();
        if (actionView == null || item.hasCollapsibleActionView()) {
            MenuEntryView itemView = convertView instanceof MenuEntryView ? (MenuEntryView)convertView : (MenuEntryView)this.mInflater.inflate(this.mItemLayoutRes, parent, false);
            itemView.initialize(item);
            ActionMenuItemView actionMenuItemView = (ActionMenuItemView)itemView;
            actionMenuItemView.setItemInvoker((ActionMenuView)this.mMenuView);
            ItemPopupCallback popupCallback = this.mPopupPresenterCallback;
            if (popupCallback == null) {
                popupCallback = new ItemPopupCallback(this);
                this.mPopupPresenterCallback = popupCallback;
            }
            actionMenuItemView.setPopupCallback(popupCallback);
            actionView = (View)itemView;
        }
        // Expanded action views are hidden as GONE and the others are VISIBLE.
        int visibility = item.actionViewExpanded ? View.GONE : View.VISIBLE;
        actionView.setVisibility(visibility);
        ActionMenuContainerView menuParent = (ActionMenuContainerView)parent;
        ViewGroup.LayoutParams layoutParams = actionView.getLayoutParams();
        // Params that are not ActionMenuView.LayoutParams are replaced with the menu view's
        // conversion of them; existing ones are kept.
        if (!(layoutParams instanceof ActionMenuView.LayoutParams)) {
            actionView.setLayoutParams(menuParent.generateLayoutParams(layoutParams));
        }
        return actionView;
    }

    @Override
    public final void setCallback(MenuPresenterListener callback) {
        this.mCallback = callback;
    }

    @Override
    public final void onCloseMenu(MenuModel menu, boolean allMenusAreClosing) {
        // Pending or open overflow popups are handled first, then any open submenu popup, and then
        // the callback is told.
        this.dismissPopups();
        if (this.mActionButtonPopup != null && this.mActionButtonPopup.isShowing()) {
            this.mActionButtonPopup.popup.dismiss();
        }
        MenuPresenterListener callback = this.mCallback;
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing);
        }
    }

    /**
     * A posted but unrun open is cancelled and cleared, returning true without touching the
     * overflow popup. Otherwise an existing overflow popup is dismissed if showing, and true is
     * returned even if it was hidden. False means there was nothing to dismiss.
     */
    public final boolean dismissPopups() {
        if (this.mPostedOpenRunnable != null && this.mMenuView != null) {
            View view = (View)this.mMenuView;
            view.removeCallbacks(this.mPostedOpenRunnable);
            this.mPostedOpenRunnable = null;
            return true;
        }
        PopupHelper overflowPopup = this.mOverflowPopup;
        if (overflowPopup != null) {
            if (overflowPopup.isShowing()) {
                overflowPopup.popup.dismiss();
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean expandItemActionView(MenuEntry item) {
        return false;
    }

    @Override
    public final boolean collapseItemActionView(MenuEntry item) {
        return false;
    }

    /**
     * Opens a submenu as a popup anchored on the action button of its top-level item; returns
     * false when the submenu has no visible items or that item has no button in the menu view.
     */
    @Override
    public final boolean onSubMenuSelected(SubMenuModel subMenu) {
        if (!subMenu.hasVisibleItems()) {
            return false;
        }
        SubMenuModel topSubMenu = subMenu;
        // Nested submenus are climbed to the one whose parent is mMenu, since only its item can
        // have a button here; the chain must reach mMenu.
        while (topSubMenu.parentMenu != this.mMenu) {
            topSubMenu = (SubMenuModel)topSubMenu.parentMenu;
        }
        MenuEntry item = topSubMenu.item;
        ViewGroup menuView = (ViewGroup)this.mMenuView;
        View anchor = null;
        if (menuView != null) {
            int childCount = menuView.getChildCount();
            for (int index = 0; index < childCount; ++index) {
                View child = menuView.getChildAt(index);
                if (child instanceof MenuEntryView && ((MenuEntryView)child).getMenuEntry() == item) {
                    anchor = child;
                    break;
                }
            }
        }
        if (anchor == null) {
            return false;
        }
        int size = subMenu.items.size();
        boolean hasIcon = false;
        int index = 0;
        // Icons are forced in the popup when any visible item has one.
        while (index < size) {
            MenuItem menuItem = subMenu.getItem(index);
            if (menuItem.isVisible() && menuItem.getIcon() != null) {
                hasIcon = true;
                break;
            }
            ++index;
        }
        PresenterPopup popup = new PresenterPopup(this, this.mContext, subMenu, anchor);
        this.mActionButtonPopup = popup;
        popup.forceShowIcon = hasIcon;
        PopupMenuPanel panel = popup.popup;
        // The flag is also copied onto the panel when the panel already exists.
        if (panel != null) {
            panel.setForceShowIcon(hasIcon);
        }
        PopupHelper actionButtonPopup = this.mActionButtonPopup;
        // Only a popup not yet showing is shown; if it has no anchor, ErrorUtils.illegalState is
        // called and false is returned.
        if (!actionButtonPopup.isShowing()) {
            if (actionButtonPopup.anchorView == null) {
                ErrorUtils.illegalState("MenuPopupHelper cannot be used without an anchor");
                return false;
            }
            actionButtonPopup.showPopup(0, 0, false, false);
        }
        MenuPresenterListener callback = this.mCallback;
        if (callback != null) {
            callback.onOpenSubMenu(subMenu);
        }
        return true;
    }

    public final boolean isOverflowMenuShowing() {
        PopupHelper overflowPopup = this.mOverflowPopup;
        return overflowPopup != null && overflowPopup.isShowing();
    }

    // Decides which visible items are shown as action buttons, by group and available width
    @Override
    public final boolean flagActionItems() {
        MenuModel menu = this.mMenu;
        ArrayList visibleItems;
        int size;
        if (menu != null) {
            visibleItems = menu.getVisibleItems();
            size = visibleItems.size();
        } else {
            size = 0;
            visibleItems = null;
        }
        int maxActions = this.mMaxItems;
        int widthLimit = this.mActionItemWidthLimit;
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        ViewGroup parent = (ViewGroup)this.mMenuView;
        boolean hasNonActionItems = false;
        int requiredItems = 0;
        int requestedItems = 0;
        // The first pass sorts items by showAsAction: bit 2 (always) makes them required, bit 1
        // (if room) makes them requested, and anything else means some item needs overflow.
        for (int index = 0; index < size; index++) {
            MenuEntry item = (MenuEntry)visibleItems.get(index);
            int showAsAction = item.showAsAction;
            if ((showAsAction & MenuItem.SHOW_AS_ACTION_ALWAYS) == MenuItem.SHOW_AS_ACTION_ALWAYS) {
                requiredItems++;
            } else if ((showAsAction & MenuItem.SHOW_AS_ACTION_IF_ROOM) == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                requestedItems++;
            } else {
                hasNonActionItems = true;
            }
            // With exclusive expanded action views, one expanded item leaves no slots beyond the
            // required items.
            if (this.mExpandedActionViewsExclusive && item.actionViewExpanded) {
                maxActions = 0;
            }
        }
        // One slot goes to the overflow button when overflow is reserved and either some item
        // can't be a button or more buttons are wanted than there are slots; required items then
        // take their slots. E.g. 3 slots, 1 required and 3 requested: 4 > 3, so 3 - 1 - 1 leaves
        // 1. The result can go below zero.
        int remainingActions = (this.mReserveOverflow && (hasNonActionItems || requestedItems + requiredItems > maxActions) ? maxActions - 1 : maxActions) - requiredItems;
        SparseBooleanArray seenGroups = this.mActionButtonGroups;
        seenGroups.clear();
        // Width of the first measured button; a requested button may overshoot the budget by less
        // than this amount.
        int firstActionWidth = 0;
        for (int index = 0; index < size; index++) {
            MenuEntry item = (MenuEntry)visibleItems.get(index);
            int showAsAction = item.showAsAction;
            boolean required = (showAsAction & MenuItem.SHOW_AS_ACTION_ALWAYS) == MenuItem.SHOW_AS_ACTION_ALWAYS;
            int groupId = item.groupId;
            // Required items become buttons here without slot or width checks, even when their
            // width drives the budget negative.
            if (required) {
                View view = this.getItemView(item, null, parent);
                view.measure(measureSpec, measureSpec);
                int measuredWidth = view.getMeasuredWidth();
                widthLimit -= measuredWidth;
                if (firstActionWidth == 0) {
                    firstActionWidth = measuredWidth;
                }
                if (groupId != 0) {
                    seenGroups.put(groupId, true);
                }
                item.setIsActionButton(true);
            } else if ((showAsAction & MenuItem.SHOW_AS_ACTION_IF_ROOM) == MenuItem.SHOW_AS_ACTION_IF_ROOM) {
                boolean inGroup = seenGroups.get(groupId);
                boolean isAction;
                // A requested item is tried only if a slot remains or its group already has a
                // button, and only while width remains.
                if (remainingActions <= 0 && !inGroup || widthLimit <= 0) {
                    isAction = false;
                } else {
                    isAction = true;
                }
                if (isAction) {
                    View view = this.getItemView(item, null, parent);
                    view.measure(measureSpec, measureSpec);
                    int measuredWidth = view.getMeasuredWidth();
                    widthLimit -= measuredWidth;
                    if (firstActionWidth == 0) {
                        firstActionWidth = measuredWidth;
                    }
                    // E.g. budget 100 and first width 80: an item 150 wide leaves -50, and -50 +
                    // 80 > 0 keeps it; the next item is then refused because the budget is spent.
                    isAction &= widthLimit + firstActionWidth > 0;
                }
                if (isAction && groupId != 0) {
                    seenGroups.put(groupId, true);
                } else if (inGroup) {
                    seenGroups.put(groupId, false);
                    for (int earlier = 0; earlier < index; earlier++) {
                        MenuEntry other = (MenuEntry)visibleItems.get(earlier);
                        if (other.groupId == groupId) {
                            if ((other.flags & 0x20) == 0x20) {
                                remainingActions++;
                            }
                            other.setIsActionButton(false);
                        }
                    }
                }
                if (isAction) {
                    // Slots can go negative when a group member is let in past zero.
                    remainingActions--;
                }
                item.setIsActionButton(isAction);
            } else {
                item.setIsActionButton(false);
            }
        }
        return true;
    }

    /**
     * Opens the overflow only when it is reserved, not already showing, bound to a menu and a
     * view, and no open is pending. Actions are refreshed so nonActionItems is current, and if it
     * is empty nothing opens.
     */
    public final boolean showOverflowMenu() {
        if (this.mReserveOverflow && !this.isOverflowMenuShowing()) {
            MenuModel menu = this.mMenu;
            if (menu != null && this.mMenuView != null && this.mPostedOpenRunnable == null) {
                menu.refreshActionItems();
                if (!menu.nonActionItems.isEmpty()) {
                    PresenterPopup popup = new PresenterPopup(this, this.mContext, this.mMenu, this.mOverflowButton);
                    // The open is posted to the menu view's queue and recorded, so dismissPopups
                    // can cancel it before it runs.
                    OpenOverflowTask openTask = this.mPostedOpenRunnable = new OpenOverflowTask(this, 0, popup);
                    ((View)this.mMenuView).post(openTask);
                    return true;
                }
            }
        }
        return false;
    }
}

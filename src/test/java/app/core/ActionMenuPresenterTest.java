/*
 * Robolectric tests of ActionMenuPresenter against a real inflated menu view. Each test builds
 * MenuEntry items with showAsAction 2 ("always"), 1 ("if room") or 0, then runs initForMenu,
 * flagActionItems and usually updateMenuView in that order. They check which entries become
 * buttons, what the overflow popup lists, where a submenu popup anchors, what the listener hears,
 * and how mActionItemWidthLimit caps the buttons.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

import com.brarazo.luci.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Fixes the screen to 411dp by 891dp so that measured widths do not vary between runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public final class ActionMenuPresenterTest {
    private Context context;
    private ActionMenuPresenter presenter;
    private ActionMenuContainerView menuView;
    private final MenuModel menu = new MenuModel();

    @Before
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The appcompat views and OverflowButton's actionOverflowButtonStyle resolve their
        // attributes against this AppCompat theme.
        context = new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light);
        presenter = new ActionMenuPresenter(context);
        // The layout's root must be the container view for this cast; setting it as content puts
        // it in a window, and OpenOverflowTask shows a popup only when the menu view has a window
        // token.
        menuView = (ActionMenuContainerView)LayoutInflater.from(context).inflate(presenter.mMenuLayoutRes, null);
        activity.setContentView(menuView);
        presenter.mMenuView = menuView;
    }

    private MenuEntry add(int groupId, String title, int showAsAction) {
        // Ids come from the list size before adding, so they run 1, 2, 3 and stay unique; the
        // submenu entries use 10 and 11 to stay apart from them.
        MenuEntry entry = new MenuEntry(context, groupId, menu.items.size() + 1, title, showAsAction);
        menu.items.add(entry);
        return entry;
    }

    private boolean isButton(MenuEntry entry) {
        // The same action-button bit that MenuModel.refreshActionItems tests.
        return (entry.flags & 0x20) != 0;
    }

    private int measuredWidth(MenuEntry entry) {
        View view = presenter.getItemView(entry, null, menuView);
        // measure(0, 0) passes UNSPECIFIED specs, so the result is the button's natural width for
        // that entry.
        view.measure(0, 0);
        return view.getMeasuredWidth();
    }

    @Test
    public void alwaysItemsBecomeButtonsAndTheRestOpenFromTheOverflow() {
        MenuEntry share = add(0, "Share", 2);
        MenuEntry edit = add(0, "Edit", 2);
        add(0, "Copy", 1);
        add(0, "Move", 1);
        add(0, "Delete", 0);
        presenter.initForMenu(context, menu);
        presenter.flagActionItems();
        presenter.updateMenuView();

        // The two "always" entries are expected as buttons in menu order and then the overflow
        // button; Copy and Move ask for room but are expected in the overflow along with Delete.
        assertEquals(3, menuView.getChildCount());
        assertSame(share, ((MenuEntryView)menuView.getChildAt(0)).getMenuEntry());
        assertSame(edit, ((MenuEntryView)menuView.getChildAt(1)).getMenuEntry());
        assertSame(presenter.mOverflowButton, menuView.getChildAt(2));

        presenter.mOverflowButton.performClick();
        // The overflow open runs as a posted OpenOverflowTask, so the main looper must run before
        // the popup counts as showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(presenter.isOverflowMenuShowing());
        // This adapter is PopupMenuPanel's, over the menu's non-action entries in menu order.
        ListAdapter listed = presenter.mOverflowPopup.popup.getListView().getAdapter();
        List<CharSequence> titles = new ArrayList<>();
        for (int index = 0; index < listed.getCount(); index++) {
            titles.add(((MenuEntry)listed.getItem(index)).getTitle());
        }
        assertEquals(Arrays.asList("Copy", "Move", "Delete"), titles);
        assertTrue(presenter.dismissPopups());
        assertFalse(presenter.isOverflowMenuShowing());
    }

    @Test
    public void aSubmenuOpensOnItsButtonAndClosingTellsTheListener() {
        MenuEntry share = add(0, "Share", 2);
        MenuEntry more = add(0, "More", 0);
        SubMenuModel shareMenu = new SubMenuModel(menu, share);
        shareMenu.items.add(new MenuEntry(context, 0, 10, "Mail", 0));
        SubMenuModel moreMenu = new SubMenuModel(menu, more);
        moreMenu.items.add(new MenuEntry(context, 0, 11, "Print", 0));
        List<MenuModel> told = new ArrayList<>();
        presenter.setCallback(new MenuPresenterListener() {
            @Override
            public void onCloseMenu(MenuModel closed, boolean allMenusAreClosing) {
                told.add(closed);
            }

            @Override
            public void onOpenSubMenu(SubMenuModel opened) {
                told.add(opened);
            }
        });
        presenter.initForMenu(context, menu);
        presenter.flagActionItems();
        presenter.updateMenuView();

        // More never shows as a button, and selecting its submenu is expected to return false and
        // open nothing.
        assertFalse(presenter.onSubMenuSelected(moreMenu));
        assertTrue(presenter.onSubMenuSelected(shareMenu));
        PopupHelper popup = presenter.mActionButtonPopup;
        assertTrue(popup.isShowing());
        // The submenu popup is expected to anchor on Share's button, the first child.
        assertSame(menuView.getChildAt(0), popup.anchorView);
        presenter.onCloseMenu(menu, true);
        assertFalse(popup.isShowing());
        // The listener is expected to hear the submenu open first and then the close of the root
        // menu.
        assertEquals(Arrays.asList(shareMenu, menu), told);
    }

    @Test
    public void aGroupMemberThatDoesNotFitTakesBackItsGroupsButtons() {
        MenuEntry copy = add(1, "Copy", 1);
        MenuEntry wide = add(1, "Copy everything selected to the clipboard", 1);
        presenter.initForMenu(context, menu);
        // The limit is Copy's width plus one: if Copy measures 120 px the limit is 121, room for
        // Copy but not also for the longer title in the same group, so both entries of group 1 are
        // expected to lose their buttons.
        presenter.mActionItemWidthLimit = measuredWidth(copy) + 1;
        presenter.flagActionItems();
        assertFalse(isButton(copy));
        assertFalse(isButton(wide));
    }

    @Test
    public void aButtonMayOvershootTheWidthOnlyWhileWidthRemains() {
        MenuEntry copy = add(0, "Copy", 1);
        MenuEntry move = add(0, "Move", 1);
        presenter.initForMenu(context, menu);
        // A 1 px limit is narrower than any button, yet Copy is still expected to become a button;
        // after it, no width remains, so Move is not.
        presenter.mActionItemWidthLimit = 1;
        presenter.flagActionItems();
        assertTrue(isButton(copy));
        assertFalse(isButton(move));
    }
}

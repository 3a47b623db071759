/*
 * The menu view of abc_action_menu_layout: appcompat's ActionMenuView, whose conversion of child
 * layout params the presenter calls.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;

public final class ActionMenuContainerView extends ActionMenuView implements MenuContainerView {
    public ActionMenuContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final ActionMenuView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return super.generateLayoutParams(params);
    }
}

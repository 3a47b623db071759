/*
 * The overflow button, styled by the theme's actionOverflowButtonStyle; a click opens its
 * presenter's overflow menu.
 */
package app.core;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

import com.brarazo.luci.R;

public final class OverflowButton extends AppCompatImageView {
    public OverflowButton(ActionMenuPresenter presenter, Context context) {
        super(context, null, R.attr.actionOverflowButtonStyle);
        this.setClickable(true);
        this.setFocusable(true);
        this.setOnClickListener(view -> presenter.showOverflowMenu());
    }
}

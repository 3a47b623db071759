/*
 * The action provider a menu entry may carry: androidx's ActionProvider.
 */
package app.core;

import android.content.Context;

import androidx.core.view.ActionProvider;

public abstract class MenuActionProvider extends ActionProvider {
    public MenuActionProvider(Context context) {
        super(context);
    }
}

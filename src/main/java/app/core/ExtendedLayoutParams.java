/*
 * Layout params that add a gravity and an anchor index to the base params, built from a size, from
 * XML attributes or by copying other params.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ExtendedLayoutParams extends ViewGroup.MarginLayoutParams {
    public int gravity;
    public int anchorIndex;

    public ExtendedLayoutParams(int width, int height) {
        super(width, height);
        // Only this constructor sets gravity to -1; the other constructors leave gravity and
        // anchorIndex at 0.
        this.gravity = -1;
        this.anchorIndex = 0;
    }

    public ExtendedLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ExtendedLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }

    public ExtendedLayoutParams(ViewGroup.MarginLayoutParams marginLayoutParams) {
        super(marginLayoutParams);
    }
}

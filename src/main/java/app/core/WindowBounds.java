/*
 * A window's bounds as a value: equal when the rects are equal.
 */
package app.core;

import android.graphics.Rect;

public final class WindowBounds {
    public final Rect rect;

    public WindowBounds(Rect rect) {
        this.rect = new Rect(rect);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof WindowBounds && rect.equals(((WindowBounds) object).rect);
    }

    @Override
    public int hashCode() {
        return rect.hashCode();
    }

    @Override
    public String toString() {
        return rect.toShortString();
    }
}

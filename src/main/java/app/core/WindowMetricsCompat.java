/*
 * Pairs window bounds with window insets as one value object. Equality, hashing and printing all
 * use both fields, so two instances with equal parts count as the same metrics.
 */
package app.core;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public final class WindowMetricsCompat {
    public final WindowBounds bounds;
    public final WindowInsetsCompat windowInsetsCompat;

    public WindowMetricsCompat(WindowBounds bounds, WindowInsetsCompat windowInsetsCompat) {
        this.bounds = bounds;
        this.windowInsetsCompat = windowInsetsCompat;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        Class<?> otherClass = object != null ? object.getClass() : null;
        // The runtime classes must match exactly, and a null argument gives a null class here, so
        // it returns false.
        if (!WindowMetricsCompat.class.equals(otherClass)) {
            return false;
        }
        WindowMetricsCompat windowMetricsCompat = (WindowMetricsCompat)object;
        if (!Intrinsics.areEqual(this.bounds, windowMetricsCompat.bounds)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.windowInsetsCompat, windowMetricsCompat.windowInsetsCompat)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int boundsHash = this.bounds.hashCode();
        // Combines the two hashes as bounds times 31 plus insets, so objects that are equal under
        // equals get equal hashes; both fields must be non-null here.
        return boundsHash * 31 + this.windowInsetsCompat.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("WindowMetrics( bounds=");
        stringBuilder.append(this.bounds);
        stringBuilder.append(", windowInsetsCompat=");
        stringBuilder.append(this.windowInsetsCompat);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}

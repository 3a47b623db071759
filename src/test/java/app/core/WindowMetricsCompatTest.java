/*
 * Checks that WindowMetricsCompat equality and hash code depend on both its window bounds and its
 * insets.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Rect;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class WindowMetricsCompatTest {
    /**
     * Builds insets that hold only a status-bar top inset, so two calls with the same top compare
     * equal.
     */
    private static WindowInsetsCompat insets(int top) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, top, 0, 0)).build();
    }

    /**
     * The bounds run from 0,0 to width by 800, so only the width and the status-bar top differ
     * between instances.
     */
    private static WindowMetricsCompat metrics(int width, int top) {
        return new WindowMetricsCompat(new WindowBounds(new Rect(0, 0, width, 800)), insets(top));
    }

    @Test
    public void equalityAndHashFollowBothParts() {
        assertEquals(metrics(400, 24), metrics(400, 24));
        assertEquals(metrics(400, 24).hashCode(), metrics(400, 24).hashCode());
        // Changing the width alone, or the top inset alone, is enough to break equality.
        assertNotEquals(metrics(400, 24), metrics(500, 24));
        assertNotEquals(metrics(400, 24), metrics(400, 48));
    }
}

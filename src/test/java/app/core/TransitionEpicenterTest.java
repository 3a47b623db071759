/*
 * Checks which Rect onGetEpicenter returns for each variant: variant 0 returns its rect as given,
 * and variant 1 returns null for an empty rect and the rect itself otherwise.
 */
package app.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class TransitionEpicenterTest {
    @Test
    public void emptyRectGivesNoEpicenterUnlessVariantZero() {
        // Left and right are both 5, so the width is zero and isEmpty is true despite the height
        // of 15.
        Rect empty = new Rect(5, 5, 5, 20);
        Rect full = new Rect(0, 0, 10, 10);
        assertSame(empty, new TransitionEpicenter(0, empty).onGetEpicenter(null));
        assertNull(new TransitionEpicenter(1, empty).onGetEpicenter(null));
        assertSame(full, new TransitionEpicenter(1, full).onGetEpicenter(null));
    }
}

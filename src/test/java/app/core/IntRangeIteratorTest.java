/*
 * Unit tests of IntRangeIterator(first, last, step): it yields first, first+step and so on, up or
 * down, never passing last, even when last is not on a step. It is empty when first is already
 * past last, and it refuses remove.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public final class IntRangeIteratorTest {
    private static List<Object> walk(IntRangeIterator iterator) {
        List<Object> values = new ArrayList<>();
        // forEachRemaining collects the boxed ints, so the lists compare equal to Arrays.asList of
        // Integers.
        iterator.forEachRemaining(values::add);
        return values;
    }

    @Test
    public void yieldsEachStepUpOrDownToLast() {
        assertEquals(Arrays.asList(1, 3, 5, 7), walk(new IntRangeIterator(1, 7, 2)));
        assertEquals(Arrays.asList(5, 3, 1), walk(new IntRangeIterator(5, 1, -2)));
        // The span 1 to 6 is not a whole number of steps: after 5 the next value, 7, would pass 6,
        // so the iterator ends at 5.
        IntRangeIterator unevenUp = new IntRangeIterator(1, 6, 2);
        assertEquals(Arrays.asList(1, 3, 5), Arrays.asList(unevenUp.next(), unevenUp.next(), unevenUp.next()));
        assertFalse(unevenUp.hasNext());
        // Going down, after 1 the next value, -1, is below 0, so the iterator ends at 1.
        IntRangeIterator unevenDown = new IntRangeIterator(5, 0, -2);
        assertEquals(Arrays.asList(5, 3, 1), Arrays.asList(unevenDown.next(), unevenDown.next(), unevenDown.next()));
        assertFalse(unevenDown.hasNext());
    }

    @Test
    public void isEmptyWhenFirstIsPastLast() {
        // First 4 is already above last 3 with a positive step, so there is no first value.
        assertFalse(new IntRangeIterator(4, 3, 1).hasNext());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void refusesRemoval() {
        IntRangeIterator iterator = new IntRangeIterator(1, 2, 1);
        // remove is called after next, so the exception comes from the refusal itself and not from
        // a missing current element.
        iterator.next();
        iterator.remove();
    }
}

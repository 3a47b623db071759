/*
 * Iterates an arithmetic int progression, boxing each value it returns, and refuses removal.
 */
package app.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;

// Walks from first to last inclusive, moving by step
public final class IntRangeIterator implements Iterator, KMappedMarker {
    public final int step;
    public final int last;
    public boolean hasNextValue;
    public int nextValue;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        boolean hasElements = false;
        // The range has elements when a positive step does not start past last, or a non-positive
        // step does not start below it; e.g. first 5, last 1, step -2 has elements.
        if (step > 0 ? first <= last : first >= last) {
            hasElements = true;
        }
        // Iteration ends on the last value reached from first in whole steps; e.g. 1 to 6 with
        // step 2 ends at 5.
        this.last = hasElements && step != 0 ? (int)(last - ((long)last - first) % step) : last;
        this.hasNextValue = hasElements;
        if (hasElements) {
            last = first;
        }
        this.nextValue = last;
    }

    @Override
    public final boolean hasNext() {
        return this.hasNextValue;
    }

    @Override
    public final Object next() {
        int value = this.nextValue;
        // Iteration ends on reaching last; e.g. 1 to 7 with step 2 yields 1, 3, 5, 7.
        if (value == this.last) {
            if (!this.hasNextValue) {
                throw new NoSuchElementException();
            }
            this.hasNextValue = false;
        } else {
            this.nextValue = this.step + value;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}

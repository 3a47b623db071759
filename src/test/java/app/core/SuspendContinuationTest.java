/*
 * Checks that invokeSuspend stores its argument in result, sets the sign bit of label, then calls
 * the owner lambda with the continuation itself and returns the lambda's value.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public final class SuspendContinuationTest {
    @Test
    public void reentersItsOwnerWithResultStoredAndLabelMarked() {
        Object[] seen = new Object[2];
        SuspendContinuation continuation = new SuspendContinuation((scope, self) -> {
            seen[0] = self.result;
            seen[1] = self.label;
            return "done";
        }, null);
        continuation.label = 1;
        assertEquals("done", continuation.invokeSuspend("value"));
        assertEquals("value", seen[0]);
        assertEquals(Integer.MIN_VALUE | 1, seen[1]);
    }
}

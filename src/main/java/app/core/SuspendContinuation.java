/*
 * Continuation that resumes its owner: it stores the resume result, marks its label, then
 * re-enters the owner's execute with itself.
 */
package app.core;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    public final SuspendOwner owner;
    public int label;
    public Object result;
    public OwnerScope ownerScope;

    public SuspendContinuation(SuspendOwner owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object object) {
        this.result = object;
        // The sign bit tells the owner that it is being resumed
        this.label |= Integer.MIN_VALUE;
        // Execute receives null as its first argument plus this continuation, with result and the
        // marked label already stored.
        return this.owner.execute(null, this);
    }
}

/*
 * Owner of a suspended operation: SuspendContinuation re-enters execute with itself, its result
 * stored and its label's sign bit set.
 */
package app.core;

public interface SuspendOwner {
    Object execute(OwnerScope scope, SuspendContinuation continuation);
}

/*
 * Scope that a SuspendContinuation may carry for its owner; it adds no methods of its own.
 */
package app.core;

public interface OwnerScope {
}

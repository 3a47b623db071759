/*
 * Marker for a source of input events; it adds no methods of its own.
 */
package app.core;

public interface EventSource {
}

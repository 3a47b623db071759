/*
 * Marks an EventSource as the gesture kind and adds no methods of its own.
 */
package app.core;

public interface GestureSource extends EventSource {
}

/*
 * Marker for a source of display metrics; it adds no methods of its own.
 */
package app.core;

public interface MetricsSource {
}

/*
 * Marks a MetricsSource as the screen kind and adds no methods of its own.
 */
package app.core;

public interface ScreenMetricsSource extends MetricsSource {
}

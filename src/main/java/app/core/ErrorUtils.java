/*
 * Throws the errors the menu code reports.
 */
package app.core;

public final class ErrorUtils {
    private ErrorUtils() {
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }
}

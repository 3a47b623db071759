/*
 * Per-request flag that BiometricAuthCallback sets when the failed-touch limit ends the request.
 */
package app.core;

public final class BiometricFlag {
    public boolean limitReached;
}

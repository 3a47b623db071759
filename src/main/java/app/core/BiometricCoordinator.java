/*
 * State of the biometric request in progress: the token it holds and the next one to hand out,
 * whether it is in progress, settled, asked to cancel, has its prompt shown, and whether its
 * device-credential fallback has started or is running.
 */
package app.core;

public final class BiometricCoordinator {
    public long nextToken;
    public long currentToken;
    public boolean inProgress;
    public boolean settled;
    public boolean cancelRequested;
    public boolean promptShown;
    public boolean fallbackStarted;
    public boolean fallbackRunning;
}

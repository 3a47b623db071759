/*
 * Receives BiometricPrompt results for one authentication request and reports each outcome through
 * MainActivity.finishOnce as a code name, a message and the running
 * count of failed touches. Error and failure callbacks are ignored unless the activity's
 * coordinator is active for this request id. Failed touches are counted on the activity and, when
 * retries are off, can end the request at a limit. Some errors instead hand over to a device
 * credential prompt, once per session.
 */
package app.core;

import android.os.Build;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.brarazo.luci.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.Executor;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;
    public final Long requestId;
    public final MethodChannel.Result callbackTarget;
    public final boolean allowRetry;
    public final int maxFailedTouches;
    /**
     * Shared state object; limitReached is set when the touch limit ends the request.
     */
    public final BiometricFlag promptState;
    public final boolean useDeviceCredential;
    public final boolean lockoutOnFailure;
    public final String title;
    public final String subtitle;
    public final boolean allowNegative;
    public final String negativeText;
    public final boolean confirmRequired;
    public final String extraText;

    public BiometricAuthCallback(MainActivity activity, Long requestId, MethodChannel.Result callbackTarget, boolean allowRetry, int maxFailedTouches, BiometricFlag promptState, boolean useDeviceCredential, boolean lockoutOnFailure, String title, String subtitle, boolean allowNegative, String negativeText, boolean confirmRequired, String extraText) {
        super();
        this.activity = activity;
        this.requestId = requestId;
        this.callbackTarget = callbackTarget;
        this.allowRetry = allowRetry;
        this.maxFailedTouches = maxFailedTouches;
        this.promptState = promptState;
        this.useDeviceCredential = useDeviceCredential;
        this.lockoutOnFailure = lockoutOnFailure;
        this.title = title;
        this.subtitle = subtitle;
        this.allowNegative = allowNegative;
        this.negativeText = negativeText;
        this.confirmRequired = confirmRequired;
        this.extraText = extraText;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        MainActivity activity = this.activity;
        if (!activity.biometricCoordinator.inProgress) return;
        Long requestId = this.requestId;
        if (activity.biometricCoordinator.currentToken != requestId.longValue()) {
            return;
        }
        // After the touch limit has ended the request, a later error is reported as
        // touchLimitReached again instead of under its own code.
        if (this.promptState.limitReached) {
            int failedTouches = activity.activeBiometricFailedTouches;
            MainActivity.finishOnce(activity, requestId, this.callbackTarget, "touchLimitReached", "Biometric attempt limit reached before OS lockout.", failedTouches);
            return;
        }
        // Fallback is considered only when retries are allowed and device credentials may be used.
        if (this.allowRetry && this.useDeviceCredential) {
            BiometricCoordinator coordinator = activity.biometricCoordinator;
            long sessionId = requestId;
            // Selected errors hand over to the device credential prompt, once per session
            if (coordinator.inProgress && !coordinator.settled && sessionId == coordinator.currentToken && !coordinator.fallbackStarted && Build.VERSION.SDK_INT >= 30 && this.lockoutOnFailure && (errorCode == 7 || errorCode == 9 || errorCode == 11 || errorCode == 1)) {
                BiometricCoordinator currentCoordinator = activity.biometricCoordinator;
                long currentSessionId = requestId;
                // The checks are repeated on a fresh read of the coordinator before it is marked.
                // fallbackStarted is set before the task runs, so a second error cannot start
                // another fallback.
                if (currentCoordinator.inProgress && !currentCoordinator.settled && currentSessionId == currentCoordinator.currentToken && !currentCoordinator.fallbackStarted) {
                    currentCoordinator.fallbackStarted = true;
                    currentCoordinator.fallbackRunning = true;
                    // The fallback runs on the activity's main executor and receives this callback
                    // and the prompt texts.
                    Executor executor = ContextCompat.getMainExecutor(activity);
                    executor.execute(new DeviceCredentialFallback(activity, requestId, executor, this, this.callbackTarget, this.title, this.subtitle, this.allowNegative, this.negativeText, this.allowRetry, this.confirmRequired, this.extraText));
                    return;
                }
            }
        }
        // Error codes map to names: 1, 3, 5, 7, 9, 11, 12, 14 and 15 each have their own, 10 and
        // 13 both give userCanceled, and anything else gives unknownError.
        String errorName;
        if (errorCode == 1) {
            errorName = "biometricHardwareTemporarilyUnavailable";
        } else if (errorCode != 3) {
            if (errorCode != 5) {
                if (errorCode == 7) {
                    errorName = "temporaryLockout";
                } else if (errorCode == 9) {
                    errorName = "biometricLockout";
                } else if (errorCode != 10) {
                    if (errorCode == 11) {
                        errorName = "noBiometricsEnrolled";
                    } else if (errorCode == 12) {
                        errorName = "noBiometricHardware";
                    } else if (errorCode != 13) {
                        if (errorCode == 14) {
                            errorName = "noCredentialsSet";
                        } else if (errorCode != 15) {
                            errorName = "unknownError";
                        } else {
                            errorName = "deviceError";
                        }
                    } else {
                        errorName = "userCanceled";
                    }
                } else {
                    errorName = "userCanceled";
                }
            } else {
                errorName = "systemCanceled";
            }
        } else {
            errorName = "timeout";
        }
        String message = errString.toString();
        int failedTouches = activity.activeBiometricFailedTouches;
        MainActivity.finishOnce(activity, requestId, this.callbackTarget, errorName, message, failedTouches);
    }

    @Override
    public final void onAuthenticationFailed() {
        MainActivity mainActivity = this.activity;
        if (!mainActivity.biometricCoordinator.inProgress) return;
        if (mainActivity.biometricCoordinator.currentToken != this.requestId) {
            return;
        }
        // Every rejected touch in the current session is counted, whatever the retry setting.
        mainActivity.activeBiometricFailedTouches = mainActivity.activeBiometricFailedTouches + 1;
        if (!this.allowRetry) {
            BiometricPrompt biometricPrompt;
            int maxTouches = this.maxFailedTouches;
            // A limit applies only when retries are off and the limit is above zero; e.g. with 3,
            // the third failure reaches it, ends the request and cancels the prompt.
            if (maxTouches > 0) {
                if (mainActivity.activeBiometricFailedTouches >= maxTouches) {
                    this.promptState.limitReached = true;
                    biometricPrompt = mainActivity.activeBiometricPrompt;
                    int failedTouches = mainActivity.activeBiometricFailedTouches;
                    MainActivity.finishOnce(mainActivity, this.requestId, this.callbackTarget, "touchLimitReached", "Biometric attempt limit reached before OS lockout.", failedTouches);
                    if (biometricPrompt != null) {
                        try {
                            biometricPrompt.cancelAuthentication();
                        }
                        catch (Exception exception) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Success is reported without the session checks, with a null message and the current
     * failed-touch count.
     */
    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        MainActivity mainActivity = this.activity;
        int failedTouches = mainActivity.activeBiometricFailedTouches;
        MainActivity.finishOnce(mainActivity, this.requestId, this.callbackTarget, "success", null, failedTouches);
    }
}

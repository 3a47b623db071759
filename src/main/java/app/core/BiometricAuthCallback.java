/*
 * Receives BiometricPrompt results for one authentication request and reports each outcome through
 * MainActivity.finishOnce as a code name, a message and the running
 * count of failed touches. Error and failure callbacks are ignored unless the activity's
 * coordinator is active for this request id. Failed touches are counted on the activity and, when
 * the device credential is not allowed, can end the request at a limit. Some errors instead hand
 * over to a device credential prompt, once per request.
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
    public final boolean allowDeviceCredential;
    public final int maxFailedTouches;
    /**
     * Shared state object; limitReached is set when the touch limit ends the request.
     */
    public final BiometricFlag promptState;
    public final boolean canUseBiometric;
    public final boolean hasDeviceCredential;
    public final String title;
    public final String description;
    public final boolean requireConfirmation;
    public final String subtitle;
    public final boolean allowBiometric;
    public final String cancelButtonText;

    public BiometricAuthCallback(MainActivity activity, Long requestId, MethodChannel.Result callbackTarget, boolean allowDeviceCredential, int maxFailedTouches, BiometricFlag promptState, boolean canUseBiometric, boolean hasDeviceCredential, String title, String description, boolean requireConfirmation, String subtitle, boolean allowBiometric, String cancelButtonText) {
        super();
        this.activity = activity;
        this.requestId = requestId;
        this.callbackTarget = callbackTarget;
        this.allowDeviceCredential = allowDeviceCredential;
        this.maxFailedTouches = maxFailedTouches;
        this.promptState = promptState;
        this.canUseBiometric = canUseBiometric;
        this.hasDeviceCredential = hasDeviceCredential;
        this.title = title;
        this.description = description;
        this.requireConfirmation = requireConfirmation;
        this.subtitle = subtitle;
        this.allowBiometric = allowBiometric;
        this.cancelButtonText = cancelButtonText;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        if (!activity.biometricCoordinator.inProgress) return;
        if (activity.biometricCoordinator.currentToken != requestId) {
            return;
        }
        // After the touch limit has ended the request, a later error is reported as
        // touchLimitReached again instead of under its own code.
        if (this.promptState.limitReached) {
            MainActivity.finishOnce(activity, requestId, this.callbackTarget, "touchLimitReached", "Biometric attempt limit reached before OS lockout.", activity.activeBiometricFailedTouches);
            return;
        }
        // Fallback is considered only when the device credential is allowed and biometrics can be
        // used.
        if (this.allowDeviceCredential && this.canUseBiometric) {
            BiometricCoordinator coordinator = activity.biometricCoordinator;
            // Selected errors hand over to the device credential prompt, once per request
            if (coordinator.inProgress && !coordinator.settled && requestId == coordinator.currentToken && !coordinator.fallbackStarted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && this.hasDeviceCredential && (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT || errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS || errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE)) {
                // fallbackStarted is set before the task runs, so a second error cannot start
                // another fallback.
                coordinator.fallbackStarted = true;
                coordinator.fallbackRunning = true;
                // The fallback runs on the activity's main executor and receives this callback
                // and the prompt texts.
                Executor executor = ContextCompat.getMainExecutor(activity);
                executor.execute(new DeviceCredentialFallback(activity, requestId, executor, this, this.callbackTarget, this.title, this.description, this.requireConfirmation, this.subtitle, this.allowDeviceCredential, this.allowBiometric, this.cancelButtonText));
                return;
            }
        }
        // Error codes map to names: the user's and the negative button's cancel both give
        // userCanceled, and a code without a name of its own gives unknownError.
        String errorName;
        if (errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE) {
            errorName = "biometricHardwareTemporarilyUnavailable";
        } else if (errorCode != BiometricPrompt.ERROR_TIMEOUT) {
            if (errorCode != BiometricPrompt.ERROR_CANCELED) {
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
                    errorName = "temporaryLockout";
                } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                    errorName = "biometricLockout";
                } else if (errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                    if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
                        errorName = "noBiometricsEnrolled";
                    } else if (errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
                        errorName = "noBiometricHardware";
                    } else if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        if (errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL) {
                            errorName = "noCredentialsSet";
                        } else if (errorCode != BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED) {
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
        MainActivity.finishOnce(activity, requestId, this.callbackTarget, errorName, errString.toString(), activity.activeBiometricFailedTouches);
    }

    @Override
    public final void onAuthenticationFailed() {
        if (!activity.biometricCoordinator.inProgress) return;
        if (activity.biometricCoordinator.currentToken != this.requestId) {
            return;
        }
        // Every rejected touch in the current session is counted, whatever the retry setting.
        activity.activeBiometricFailedTouches = activity.activeBiometricFailedTouches + 1;
        if (!this.allowDeviceCredential) {
            // A limit applies only when the device credential is not allowed and the limit is
            // above zero; e.g. with 3, the third failure reaches it, ends the request and cancels
            // the prompt.
            if (this.maxFailedTouches > 0) {
                if (activity.activeBiometricFailedTouches >= this.maxFailedTouches) {
                    this.promptState.limitReached = true;
                    BiometricPrompt biometricPrompt = activity.activeBiometricPrompt;
                    MainActivity.finishOnce(activity, this.requestId, this.callbackTarget, "touchLimitReached", "Biometric attempt limit reached before OS lockout.", activity.activeBiometricFailedTouches);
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
        MainActivity.finishOnce(activity, this.requestId, this.callbackTarget, "success", null, activity.activeBiometricFailedTouches);
    }
}

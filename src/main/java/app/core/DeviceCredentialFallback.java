/*
 * Hands a biometric request over to the device-credential prompt: run on the main executor, it
 * opens a BiometricPrompt for the same request with the same callback, stores it as the activity's
 * active prompt, and builds its prompt info with the request's texts, preferring the device
 * credential alone. If that fails, the request settles as unknownError.
 */
package app.core;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.brarazo.luci.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.Executor;

public final class DeviceCredentialFallback implements Runnable {
    public final MainActivity activity;
    public final Long requestId;
    public final Executor executor;
    public final BiometricAuthCallback callback;
    public final MethodChannel.Result callbackTarget;
    public final String title;
    public final String description;
    public final boolean requireConfirmation;
    public final String subtitle;
    public final boolean allowDeviceCredential;
    public final boolean allowBiometric;
    public final String cancelButtonText;

    public DeviceCredentialFallback(MainActivity activity, Long requestId, Executor executor, BiometricAuthCallback callback, MethodChannel.Result callbackTarget, String title, String description, boolean requireConfirmation, String subtitle, boolean allowDeviceCredential, boolean allowBiometric, String cancelButtonText) {
        this.activity = activity;
        this.requestId = requestId;
        this.executor = executor;
        this.callback = callback;
        this.callbackTarget = callbackTarget;
        this.title = title;
        this.description = description;
        this.requireConfirmation = requireConfirmation;
        this.subtitle = subtitle;
        this.allowDeviceCredential = allowDeviceCredential;
        this.allowBiometric = allowBiometric;
        this.cancelButtonText = cancelButtonText;
    }

    @Override
    public final void run() {
        try {
            BiometricPrompt prompt = new BiometricPrompt(activity, executor, callback);
            activity.activeBiometricPrompt = prompt;
            prompt.authenticate(MainActivity.buildPromptInfo(title, description, requireConfirmation, subtitle, allowDeviceCredential, allowBiometric, BiometricManager.Authenticators.BIOMETRIC_WEAK, cancelButtonText, true));
            activity.biometricCoordinator.promptShown = true;
        } catch (Exception e) {
            MainActivity.finishOnce(activity, requestId, callbackTarget, "unknownError", e.getMessage(), activity.activeBiometricFailedTouches);
        }
    }
}

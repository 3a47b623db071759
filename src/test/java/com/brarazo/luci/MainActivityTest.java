/*
 * Exercises MainActivity's biometric_guard, app_security, local_network_permission and
 * app_lifecycle channels through Reply.send on a Robolectric activity. A shadow of
 * BiometricManager lets each test choose separately what biometric-only and device-credential
 * queries report. ShadowBiometricPrompt drives the prompt on screen to success, failure or error.
 * Pending authentication replies are checked by count: 0 while the prompt is open, 1 once it has
 * answered.
 */
package com.brarazo.luci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import io.flutter.plugin.common.MethodCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Biometrics.class)
public final class MainActivityTest {
    /** The framework's BiometricManager, answering biometric and device-credential queries apart. */
    @Implements(BiometricManager.class)
    public static final class Biometrics {
        /**
         * These fields are static, so they outlive a single test; start() resets them before each
         * activity is built.
         */
        static int biometric;
        static int credential;

        /**
         * Any mask that includes DEVICE_CREDENTIAL, alone or together with a biometric
         * authenticator, gets credential; every other mask gets biometric.
         */
        @Implementation
        protected int canAuthenticate(int authenticators) {
            return (authenticators & BiometricManager.Authenticators.DEVICE_CREDENTIAL) != 0 ? credential : biometric;
        }
    }

    private static final int NONE_ENROLLED = BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // By default biometrics are available and no device credential is set, until a test
        // changes either value.
        Biometrics.biometric = BiometricManager.BIOMETRIC_SUCCESS;
        Biometrics.credential = NONE_ENROLLED;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Turns alternating key and value arguments into the call's argument map; for example,
     * ("maxFailedTouches", 2) gives {maxFailedTouches=2}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private Reply biometric(String method, Object... pairs) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            arguments.put((String) pairs[i], pairs[i + 1]);
        }
        return Reply.send(activity, "biometric_guard", method, arguments);
    }

    /**
     * Reads the code entry of a map reply. A reply that has not answered still has a null value,
     * which throws NullPointerException here.
     */
    private static Object code(Reply reply) {
        return ((Map<?, ?>) reply.value).get("code");
    }

    @Test
    public void checkBiometricAvailabilityAnswersFromBiometricManager() {
        // Biometric success gives success; device credential alone gives deviceCredentialOnly;
        // neither gives noCredentialsSet.
        assertEquals("success", ((Map<?, ?>) biometric("checkBiometricAvailability").value).get("statusCode"));
        Biometrics.biometric = NONE_ENROLLED;
        Biometrics.credential = BiometricManager.BIOMETRIC_SUCCESS;
        assertEquals("deviceCredentialOnly", ((Map<?, ?>) biometric("checkBiometricAvailability").value).get("statusCode"));
        Biometrics.credential = NONE_ENROLLED;
        assertEquals("noCredentialsSet", ((Map<?, ?>) biometric("checkBiometricAvailability").value).get("statusCode"));
    }

    @Test
    public void authenticateBiometricSucceedsThroughTheCallbackAndRefusesAnOverlap() {
        Reply pending = biometric("authenticateBiometric");
        assertEquals(0, pending.count);
        // A second request made while the first is pending is refused at once with authInProgress.
        assertEquals("authInProgress", code(biometric("authenticateBiometric")));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success", code(pending));
        assertEquals(1, pending.count);
    }

    @Test
    public void authenticateBiometricWithNothingSetUpAnswersNoCredentialsSet() {
        // Device credential is already NONE_ENROLLED from start(), so neither route is available.
        Biometrics.biometric = NONE_ENROLLED;
        assertEquals("noCredentialsSet", code(biometric("authenticateBiometric")));
    }

    @Test
    public void failedTouchesEndTheRequestAtTheLimitWithoutDeviceCredentials() {
        Biometrics.credential = BiometricManager.BIOMETRIC_SUCCESS;
        // biometricOnly keeps device credentials out even though they are available here. With a
        // limit of 2, the first failure leaves the request open and the second one ends it.
        Reply pending = biometric("authenticateBiometric", "biometricOnly", true, "maxFailedTouches", 2);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pending.count);
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("touchLimitReached", code(pending));
        assertEquals(2, ((Map<?, ?>) pending.value).get("failedTouches"));
    }

    @Test
    public void aLockoutHandsEveryRequestToTheDeviceCredentialPrompt() {
        Biometrics.credential = BiometricManager.BIOMETRIC_SUCCESS;
        // Runs twice to show that the lockout hand-off happens on each request, not only the
        // first.
        for (int request = 0; request < 2; request++) {
            Reply pending = biometric("authenticateBiometric");
            // 7 is BiometricPrompt's BIOMETRIC_ERROR_LOCKOUT. After it the request stays open, and
            // the next success, from the device-credential prompt, answers it.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts.");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, pending.count);
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("success", code(pending));
        }
    }

    @Test
    public void stopAuthenticationAndTeardownCancelTheShownPrompt() {
        Reply stopped = biometric("authenticateBiometric");
        // stopAuthentication answers true for itself and also ends the open request with
        // systemCanceled.
        assertEquals(true, biometric("stopAuthentication").value);
        assertEquals("systemCanceled", code(stopped));
        assertEquals("Biometric verification was stopped.", ((Map<?, ?>) stopped.value).get("message"));

        Reply tornDown = biometric("authenticateBiometric");
        // Tearing the activity down ends an open request with systemCanceled, and a count of 1
        // shows that it answered only once.
        controller.pause().stop().destroy();
        assertEquals("systemCanceled", code(tornDown));
        assertEquals(1, tornDown.count);
    }

    @Test
    public void flagSecureIsSetReportedAndAppliedToANewActivity() {
        assertEquals(true, Reply.send(activity, "app_security", "setFlagSecureEnabled",
                Collections.singletonMap("enabled", true)).value);
        // The flag is read back from the window's layout params, so the call changed this
        // activity's own window.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertEquals(true, Reply.send(activity, "app_security", "isFlagSecureEnabled", null).value);

        // A fresh activity built after the call also starts secure, so the setting outlives the
        // activity that set it.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotEquals(0, next.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void permissionCallsAnswerNotRequiredOnThisSdk() {
        // Under this test's SDK the permission is not required, so both the check and the request
        // answer true.
        assertEquals(true, Reply.send(activity, "local_network_permission", "checkLocalNetworkPermission", null).value);
        assertEquals(true, Reply.send(activity, "local_network_permission", "requestLocalNetworkPermission", null).value);
        Map<?, ?> state = (Map<?, ?>) Reply.send(activity, "local_network_permission",
                "requestLocalNetworkPermissionDetailed", null).value;
        assertEquals("notRequired", state.get("status"));
        // The detailed state is a seven-entry map with status notRequired, and
        // getLocalNetworkPermissionState answers an equal map.
        assertEquals(7, state.size());
        assertEquals(state, Reply.send(activity, "local_network_permission", "getLocalNetworkPermissionState", null).value);

        assertEquals(true, Reply.send(activity, "local_network_permission", "openAppSettings", null).value);
        // openAppSettings starts the app-details settings screen, with a package-scheme URI that
        // holds this app's package name.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), started.getData());

        // A method the channel does not know answers notImplemented rather than an error.
        assertTrue(Reply.send(activity, "local_network_permission", "unknown", null).notImplemented);
    }

    @Test
    public void lifecycleCallsReachTheActivityAndLowMemoryReachesTheEngine() {
        Reply moved = Reply.send(activity, "app_lifecycle", "moveTaskToBack", null);
        assertTrue(moved.value instanceof Boolean);
        assertEquals(true, Reply.send(activity, "app_lifecycle", "exitApp", null).value);
        assertTrue(activity.isFinishing());

        MethodCall[] seen = new MethodCall[1];
        // Replaces the flutter/system handler to capture the next call there; onLowMemory must
        // reach it as the memoryPressure method.
        activity.getFlutterEngine().getDartExecutor().setMessageHandler("flutter/system", (call, result) -> seen[0] = call);
        activity.onLowMemory();
        assertEquals("memoryPressure", seen[0].method);
    }
}

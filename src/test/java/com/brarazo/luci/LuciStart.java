/*
 * The program's start: starts MainActivity under Robolectric through its lifecycle, sends one call
 * on each of its five channels through the engine's messenger as the Dart side would, and prints
 * each reply. Run it with: mvn -B -q test-compile exec:exec@start
 */
package com.brarazo.luci;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

public final class LuciStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        public void start() {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Reply[] replies = {
                Reply.send(activity, "app_lifecycle", "moveTaskToBack", null),
                Reply.send(activity, "local_network_permission", "getLocalNetworkPermissionState", null),
                Reply.send(activity, "biometric_guard", "checkBiometricAvailability", null),
                Reply.send(activity, "app_security", "setFlagSecureEnabled", Collections.singletonMap("enabled", true)),
                Reply.send(activity, "network_info", "getActiveLanInfo", null),
            };
            // getActiveLanInfo may answer from its network callback's 500 ms fallback.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            String[] calls = {"app_lifecycle moveTaskToBack", "local_network_permission getLocalNetworkPermissionState",
                "biometric_guard checkBiometricAvailability", "app_security setFlagSecureEnabled",
                "network_info getActiveLanInfo"};
            for (int i = 0; i < calls.length; i++) {
                System.out.println(calls[i] + " -> " + replies[i]);
            }
        }
    }
}

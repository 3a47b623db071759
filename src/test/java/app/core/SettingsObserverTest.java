/*
 * Checks that a SettingsObserver registered on a system setting's URI turns changes to that
 * setting into accessibility feature bits on an AccessibilityBridge. Each test writes the setting
 * through the content resolver, idles the main looper so the observer can react, then reads the
 * bridge's features bit mask.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.view.AccessibilityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class SettingsObserverTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Registers the observer on the Global URI when global is true, else on the Secure URI,
     * without descendant notifications, and returns the new bridge, whose features start at 0.
     */
    private AccessibilityBridge observe(int mode, String name, boolean global) {
        AccessibilityBridge bridge = new AccessibilityBridge(resolver);
        resolver.registerContentObserver(global ? Settings.Global.getUriFor(name) : Settings.Secure.getUriFor(name),
                false, new SettingsObserver(bridge, mode));
        return bridge;
    }

    @Test
    public void animationScaleZeroTellsTheBridgeAnimationsAreOff() {
        AccessibilityBridge bridge = observe(0, "transition_animation_scale", true);
        Settings.Global.putFloat(resolver, "transition_animation_scale", 0f);
        // Content observer callbacks are posted to the main looper, so without idling, features
        // would still read 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1 << 3, bridge.features);
        Settings.Global.putFloat(resolver, "transition_animation_scale", 1f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, bridge.features);
    }

    @Test
    public void displayInversionTellsTheBridgeUnlessReleased() {
        AccessibilityBridge bridge = observe(1, "accessibility_display_inversion_enabled", false);
        Settings.Secure.putInt(resolver, "accessibility_display_inversion_enabled", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1 << 2, bridge.features);

        AccessibilityBridge released = observe(1, "accessibility_display_inversion_enabled", false);
        // With isReleased set, the two writes below must leave this bridge's features at 0,
        // although the first bridge still observes the same setting.
        released.isReleased = true;
        Settings.Secure.putInt(resolver, "accessibility_display_inversion_enabled", 0);
        Settings.Secure.putInt(resolver, "accessibility_display_inversion_enabled", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, released.features);
    }
}

/*
 * Watches a system setting and, on each change, tells the owner under a feature id whether
 * animations are off or colour inversion is on. The mode constructor picks the feature id and
 * keeps the bridge through which isEnabled reads the settings.
 */
package app.core;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import io.flutter.view.AccessibilityBridge;

public final class SettingsObserver extends ContentObserver {
    public int mode;
    public AccessibilityBridge bridge;
    public final AccessibilityBridge owner;
    public final int featureId;

    public SettingsObserver(AccessibilityBridge bridge, int mode) {
        // Mode 1 maps to feature id 2 and every other mode to 3; e.g. mode 0 gives 3.
        this(bridge, mode == 1 ? 2 : 3, false);
        this.mode = mode;
        this.bridge = bridge;
    }

    public SettingsObserver(AccessibilityBridge bridge, int featureId, boolean direct) {
        super(new Handler());
        this.owner = bridge;
        this.featureId = featureId;
    }

    // Mode 0 reports whether animations are off, any other mode whether colours are inverted
    public final boolean isEnabled() {
        switch (this.mode) {
            case 0:
                // A missing setting counts as scale 1.0, so animations count as off only when the
                // scale is exactly zero.
                return Settings.Global.getFloat(this.bridge.contentResolver, "transition_animation_scale", 1.0f) == 0.0f;
            default:
                try {
                    if (Settings.Secure.getInt(this.bridge.contentResolver, "accessibility_display_inversion_enabled") == 1) {
                        return true;
                    }
                } catch (Settings.SettingNotFoundException settingNotFoundException) {
                }
                return false;
        }
    }

    @Override
    public final void onChange(boolean selfChange) {
        this.onChange(selfChange, null);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        // Changes are dropped once the owner is released.
        if (this.owner.isReleased) {
            return;
        }
        this.owner.setAccessibilityFeature(this.featureId, this.isEnabled());
    }
}

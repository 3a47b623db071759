/*
 * Stand-in for the Flutter engine's accessibility bridge, which SettingsObserver reads (the engine
 * is not served by any registry): it holds the content resolver the settings are read from, marks
 * itself released, and sets or clears an accessibility feature.
 */
package io.flutter.view;

import android.content.ContentResolver;

public class AccessibilityBridge {
    public final ContentResolver contentResolver;
    public boolean isReleased;
    /** One bit per feature id, set while that feature is on. */
    public int features;

    public AccessibilityBridge(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void setAccessibilityFeature(int featureId, boolean enabled) {
        if (enabled) {
            features |= 1 << featureId;
        } else {
            features &= ~(1 << featureId);
        }
    }
}

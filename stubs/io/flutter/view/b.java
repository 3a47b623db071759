/*
 * Stand-in for the Flutter engine's accessibility bridge, under the name that SettingsObserver
 * reads (the engine is not served by any registry): f is the content resolver the settings are
 * read from, t marks the bridge as released, and k sets or clears an accessibility feature.
 */
package io.flutter.view;

import android.content.ContentResolver;

public class b {
    public final ContentResolver f;
    public boolean t;
    /** One bit per feature id, set while that feature is on. */
    public int features;

    public b(ContentResolver contentResolver) {
        this.f = contentResolver;
    }

    public void k(int featureId, boolean enabled) {
        if (enabled) {
            features |= 1 << featureId;
        } else {
            features &= ~(1 << featureId);
        }
    }
}

/*
 * Marks views so that the system includes them in scroll capture, on API 31 and later.
 */
package app.core;

import android.os.Build;
import android.view.View;

public final class ScrollCaptureCompat {
    private ScrollCaptureCompat() {
    }

    public static void enableWindowScrollCapture(View decorView) {
        enableScrollCapture(decorView);
    }

    public static void enableScrollCapture(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setScrollCaptureHint(View.SCROLL_CAPTURE_HINT_INCLUDE);
        }
    }
}

/*
 * Supplies a transition's epicenter from a rect fixed at construction, and the variant decides
 * whether an empty rect is still reported.
 */
package app.core;

import android.graphics.Rect;
import android.transition.Transition;

public final class TransitionEpicenter extends Transition.EpicenterCallback {
    public final int variant;
    public final Rect epicenter;

    public TransitionEpicenter(int variant, Rect epicenter) {
        this.variant = variant;
        this.epicenter = epicenter;
    }

    @Override
    public final Rect onGetEpicenter(Transition transition) {
        Rect rect = this.epicenter;
        // Variant 0 always reports the rect; the others report no epicenter for an empty rect
        switch (this.variant) {
            case 0:
                break;
            default:
                // An empty rect, such as one of zero width, yields null, so the transition gets no
                // epicenter.
                rect = rect.isEmpty() ? null : rect;
                break;
        }
        return rect;
    }
}

/*
 * Helper for a chip group that starts empty and inactive, with zero progress and a delegate bound
 * to itself and the host.
 */
package app.core;

import java.util.ArrayList;

public final class ChipGroupHelper extends ChipGroupHelperBase {
    public ChipGroupHelper(ChipGroupHost host) {
        super();
        this.current = null;
        this.progress = 0.0F;
        this.entries = new ArrayList();
        this.active = false;
        this.delegate = new ChipGroupDelegate(this, host);
    }
}

/*
 * Binds a chip group helper to the host it serves.
 */
package app.core;

public final class ChipGroupDelegate {
    public final ChipGroupHelperBase helper;
    public final ChipGroupHost host;

    public ChipGroupDelegate(ChipGroupHelperBase helper, ChipGroupHost host) {
        this.helper = helper;
        this.host = host;
    }
}

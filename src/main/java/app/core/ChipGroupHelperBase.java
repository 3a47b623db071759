/*
 * State of a chip group helper: the current chip, the progress, the entries, whether it is active,
 * and the delegate bound to it.
 */
package app.core;

import java.util.List;

public abstract class ChipGroupHelperBase {
    public Object current;
    public float progress;
    public List entries;
    public boolean active;
    public ChipGroupDelegate delegate;
}

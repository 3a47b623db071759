/*
 * A view that shows one menu entry.
 */
package app.core;

public interface MenuEntryView {
    void initialize(MenuEntry item);

    MenuEntry getMenuEntry();
}

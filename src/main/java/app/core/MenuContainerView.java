/*
 * A view that holds a menu's entry views.
 */
package app.core;

public interface MenuContainerView {
}

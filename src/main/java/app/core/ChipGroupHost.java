/*
 * The view that hosts a chip group and is handed to its ChipGroupDelegate.
 */
package app.core;

public interface ChipGroupHost {
}

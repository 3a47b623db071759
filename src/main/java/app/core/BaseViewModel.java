/*
 * Abstract base for view models that adds nothing to ModelBase.
 */
package app.core;

public abstract class BaseViewModel extends ModelBase {
}

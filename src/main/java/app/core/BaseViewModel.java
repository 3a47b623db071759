/*
 * Abstract base for view models that adds nothing to ViewModel.
 */
package app.core;

import androidx.lifecycle.ViewModel;

public abstract class BaseViewModel extends ViewModel {
}

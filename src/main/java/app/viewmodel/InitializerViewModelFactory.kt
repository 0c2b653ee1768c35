/*
 * Builds view models from the supplied initializers, passing the given extras to each initializer
 * whose class matches.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class InitializerViewModelFactory (
    vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {
    /**
     * This form always throws, so callers must pass extras.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        throw UnsupportedOperationException(
            "Factory.create(String) is unsupported.  This Factory requires " +
                    "`CreationExtras` to be passed into `create` method."
        )
    }

    override fun <T : ViewModel> create(
        modelClass: Class<T>,
        extras: CreationExtras
    ): T {
        // The last matching initializer wins
        var viewModel: T? = null
        for (initializerSpec in initializers) {
            // Matches only the exact class, so a superclass or subclass initializer is skipped.
            // Every match runs, and earlier results are discarded.
            if (initializerSpec.clazz == modelClass) {
                @Suppress("UNCHECKED_CAST")
                viewModel = initializerSpec.initializer.applyUnary(extras) as? T
            }
        }
        // Throws when nothing matched or when the last match produced null.
        return viewModel ?: throw IllegalArgumentException(
            "No initializer set for given class " + modelClass.name
        )
    }
}

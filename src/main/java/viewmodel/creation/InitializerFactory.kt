/*
 * Creates a ViewModel by running the initializer registered for the requested class, and throws
 * IllegalArgumentException when none matches.
 */
package viewmodel.creation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * A factory that creates ViewModels through the registered initializers.
 */
class InitializerFactory(
    private vararg val initializers: Initializer<*>,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // The fold runs every initializer registered for the class and keeps the last result.
        return initializers.fold(null) { acc, initializer ->
            if (initializer.clazz == modelClass) {
                initializer.initializer(extras) as? T
            } else {
                acc
            }
        } ?: throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
    }
}

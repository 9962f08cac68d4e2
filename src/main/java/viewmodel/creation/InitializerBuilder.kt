package viewmodel.creation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

/**
 * This class can be used to help create an InitializerFactory.
 */
class InitializerBuilder {
    private val initializers = mutableListOf<Initializer<*>>()

    /**
     * Adds an initializer for a specific ViewModel class.
     */
    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (CreationExtras) -> T,
    ) {
        // Duplicates for a class are kept; the factory then uses the last one added.
        initializers.add(
            Initializer(
                clazz.java,
                initializer,
            ),
        )
    }

    /**
     * Builds the InitializerFactory.
     */
    fun build(): ViewModelProvider.Factory {
        // The list is copied, so later additions don't reach this factory.
        return InitializerFactory(
            *initializers.toTypedArray(),
        )
    }
}

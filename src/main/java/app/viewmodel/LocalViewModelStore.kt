package app.viewmodel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner

/**
 * Holds the [ViewModelStoreOwner] that [viewModel] uses for the composables below it.
 */
object LocalViewModelStore {
    /**
     * Starts as null so that current falls back to the view tree's owner when nothing is provided.
     */
    private val defaultOwner: ProvidableCompositionLocal<ViewModelStoreOwner?> =
        compositionLocalOf { null }

    /**
     * The [ViewModelStoreOwner] provided to the composition, or else the one attached to the
     * current view, if any.
     */
    @get:Composable
    val current: ViewModelStoreOwner?
        get() = defaultOwner.current ?: LocalView.current.findViewTreeViewModelStoreOwner()

    /**
     * Pass the result to CompositionLocalProvider; the given owner then takes precedence over the
     * view's owner for everything composed inside it.
     */
    fun providerFor(viewModelStoreOwner: ViewModelStoreOwner): ProvidedValue<ViewModelStoreOwner?> =
        defaultOwner.provides(viewModelStoreOwner)
}

package app.viewmodel

import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Creates Compose-aware ViewModel for given key in given scope or reuses existing one.
 *
 * @param modelClass A class of a ViewModel you want to create.
 * @param viewModelStoreOwner The owner of a [ViewModelStore] that will be used to get a
 * ViewModel scoped to this owner. The default is given by [LocalViewModelStore.current].
 * @param key a key to use to get ViewModel if there is more then one ViewModel of this type.
 * @param factory The factory that will be used to create the ViewModel object if one was not
 * yet created.
 * @param extras The extras that should be passed to a [ViewModel] when it is created.
 */
@Composable
public fun <VM : ViewModel> viewModel(
    modelClass: Class<VM>,
    viewModelStoreOwner: ViewModelStoreOwner = checkNotNull(LocalViewModelStore.current) {
        "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
    },
    key: String? = null,
    factory: ViewModelProvider.Factory? = null,
    extras: CreationExtras =
        (viewModelStoreOwner as? HasDefaultViewModelProviderFactory)
            ?.defaultViewModelCreationExtras
            ?: CreationExtras.Empty,
): VM =
    createViewModel(
        viewModelStoreOwner,
        modelClass,
        key,
        factory,
        extras,
    )

@Suppress("DocumentExceptions")
private fun <VM : ViewModel> createViewModel(
    owner: ViewModelStoreOwner,
    javaClass: Class<VM>,
    key: String?,
    factory: ViewModelProvider.Factory?,
    extras: CreationExtras,
): VM {
    // An explicit factory takes precedence. Without one, an owner with a default factory uses that
    // factory together with extras. Any other owner gets the provider's own default factory.
    val provider =
        if (factory != null) {
            ViewModelProvider(owner.viewModelStore, factory, extras)
        } else if (owner is HasDefaultViewModelProviderFactory) {
            ViewModelProvider(owner.viewModelStore, owner.defaultViewModelProviderFactory, extras)
        } else {
            ViewModelProvider(owner)
        }
    // A key lets several instances of the same class live in one store. Without a key, the class
    // alone selects the entry, so repeated calls return the same instance.
    return if (key != null) {
        provider[key, javaClass]
    } else {
        provider[javaClass]
    }
}

/*
 * Gives composables the AppContainer and builds ViewModels from it. LocalAppContainer must be
 * provided higher in the tree, and appViewModel reads it and passes it to a factory that calls the
 * create lambda.
 */
package com.telsarel.recovers.di

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/**
 * Reading this without a provider throws IllegalStateException.
 */
val LocalAppContainer: ProvidableCompositionLocal<AppContainer> = staticCompositionLocalOf<AppContainer> {
    error("AppContainer is not provided")
}

/** Build a ViewModel with the container injected. */
@Composable
inline fun <reified VM : ViewModel> appViewModel(
    key: String? = null,
    crossinline create: (AppContainer) -> VM,
): VM {
    val container = LocalAppContainer.current
    // A new factory is built on each recomposition, but viewModel uses it only when the store has
    // no ViewModel yet for this key and type.
    val factory = viewModelFactory {
        initializer { create(container) }
    }
    return viewModel(key = key, factory = factory)
}

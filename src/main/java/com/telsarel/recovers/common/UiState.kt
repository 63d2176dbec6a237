package com.telsarel.recovers.common

/** The loading-data-error shape every screen needs, so no view invents its own. */
sealed interface UiState<out T> {
    /**
     * Typed as Nothing, so with out T these fit every UiState<T>.
     */
    data object Loading : UiState<Nothing>
    data class Data<T>(val value: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}

/*
 * Turns a suspend loader into UiState updates for a ViewModel: the flow becomes Loading unless
 * kept Data is on screen, then the block runs in viewModelScope and writes either its result or
 * ErrorText's message for the ApiException (with the optional scope) back into the flow.
 */
package com.telsarel.recovers.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.core.network.ApiException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** Convenience: run `block` into a MutableStateFlow as Loading → Data / Error(message). */
fun <T> ViewModel.loadInto(
    errors: ErrorText,
    state: MutableStateFlow<UiState<T>>,
    scope: String? = null,
    keepData: Boolean = false,
    block: suspend () -> T,
) {
    // With keepData, existing content stays on screen while reloading instead of showing Loading.
    if (!keepData || state.value !is UiState.Data) state.value = UiState.Loading
    // Calls that overlap are not cancelled, so whichever block finishes last sets the state.
    viewModelScope.launch {
        // Only ApiException becomes Error; any other exception leaves the state at Loading or the
        // old Data.
        try {
            // block() must return before Data is built, so the flow changes only once the whole
            // result is in.
            state.value = UiState.Data(block())
        } catch (e: ApiException) {
            state.value = UiState.Error(errors.message(e, scope))
        }
    }
}

package com.telsarel.recovers.feature.center

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 단건 1회 로더 — fetch 결과를 [state] 로 내보내며, 생성 즉시 한 번 불러온다.
 * 로딩·오류 처리는 [loadInto] 가 맡는다.
 */
class OneShotViewModel<T>(
    private val container: AppContainer,
    private val scope: String,
    private val fetch: suspend (AppContainer) -> T,
) : ViewModel() {
    val state = MutableStateFlow<UiState<T>>(UiState.Loading)
    /**
     * Must follow state's declaration, so the first load writes into an initialized flow; calling
     * load again refetches into it.
     */
    init { load() }
    fun load() {
        loadInto(container.errorText, state, scope) { fetch(container) }
    }
}

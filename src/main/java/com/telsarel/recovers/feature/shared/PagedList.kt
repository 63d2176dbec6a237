package com.telsarel.recovers.feature.shared

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.ErrorText
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 通用分页列表状态。
 *
 * 封装「加载 → 数据/错误」与分页：调用方只需提供 fetch 闭包，
 * 状态作用域（ViewModel）与错误文案域由构造注入。
 *
 * 仅当 fresh 为真或当前没有数据时才切回加载占位；否则保留旧数据直到新结果到达。
 */
internal class PagedList<T>(
    private val owner: ViewModel,
    private val errors: ErrorText,
    /** 错误文案域，传给 [ErrorText.message]。 */
    private val scope: String,
    private val fetch: suspend (page: Int, size: Int) -> Page<T>,
) {
    /** 在途加载任务；换 size/重载时取消旧请求，防旧页竞态覆盖新页。 */
    private var job: Job? = null

    private val _state = MutableStateFlow<UiState<Page<T>>>(UiState.Loading)
    val state: StateFlow<UiState<Page<T>>> = _state.asStateFlow()

    /** 在途加载标志，供轻量"请求中"指示。 */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    var page: Int = 1
        private set
    var size: Int = 20
        private set

    fun load(page: Int = this.page, size: Int = this.size, fresh: Boolean = false) {
        // Stored first so later calls with default arguments reuse them. For example, load() after
        // resize(50) fetches page 1 with size 50.
        this.page = page
        this.size = size
        job?.cancel()
        // A non-fresh reload keeps the previous page visible until the new result arrives; only a
        // fresh load or a state without data shows the placeholder.
        if (fresh || _state.value !is UiState.Data) _state.value = UiState.Loading
        _loading.value = true
        job = owner.viewModelScope.launch {
            _state.value = try {
                UiState.Data(fetch(page, size))
            } catch (e: ApiException) {
                UiState.Error(errors.message(e, scope))
            }
            // A cancelled job skips this reset, but the load that cancelled it has already set the
            // flag to true.
            _loading.value = false
        }
    }

    fun restart() = load(page = 1, fresh = true)

    /**
     * Unlike restart, resizing keeps the current data on screen while page 1 loads.
     */
    fun resize(size: Int) = load(page = 1, size = size)
}

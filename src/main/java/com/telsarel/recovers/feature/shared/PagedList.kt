/*
 * Keeps one page of a remote list as observable state and renders it. load records the requested
 * page and size, cancels any earlier request, and runs fetch in the owning ViewModel's scope. It
 * then publishes either the page data or an error text from ErrorText. PagedResult shows that
 * state, and its retry button and pager call back into load and resize. Callers collect state and
 * loading and pass them on to PagedResult.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.telsarel.recovers.designsystem.components.DEFAULT_PAGE_SIZE
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.LoadingBox
import com.telsarel.recovers.designsystem.components.Pager

/**
 * 通用分页列表状态。
 *
 * 封装「加载 → 数据/错误」与分页：调用方只需提供 fetch 闭包，
 * 状态作用域（ViewModel）与错误文案域由构造注入。
 *
 * 仅当 fresh 为真或当前没有数据时才切回加载占位；否则保留旧数据直到新结果到达。
 */
class PagedList<T>(
    private val owner: ViewModel,
    private val errors: ErrorText,
    /** 错误文案域，传给 [ErrorText.message]。 */
    private val scope: String,
    private val fetch: suspend (page: Int, size: Int) -> Page<T>,
) {
    /** 在途加载任务；换 size/重载时取消旧请求，防旧页竞态覆盖新页。 */
    private var job: Job? = null

    /**
     * Starts as Loading, so the first render shows the spinner until the first load finishes.
     */
    private val _state = MutableStateFlow<UiState<Page<T>>>(UiState.Loading)
    val state: StateFlow<UiState<Page<T>>> = _state.asStateFlow()

    /** 在途加载标志，供轻量"请求中"指示。 */
    private val _loading = MutableStateFlow(false)
    /**
     * The loading flag is true from the moment a load is started until its fetch returns or fails.
     */
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /**
     * Pages are 1-based: the default is 1, and both restart and resize go back to 1.
     */
    var page: Int = 1
        private set
    var size: Int = DEFAULT_PAGE_SIZE
        private set

    /**
     * The defaults are the current page and size, so load() with no arguments reloads the same
     * page; the retry button relies on this.
     */
    fun load(page: Int = this.page, size: Int = this.size, fresh: Boolean = false) {
        this.page = page
        this.size = size
        // A cancelled job stops at its next suspension point with a CancellationException, which
        // the ApiException handler does not catch. So a cancelled job never writes state or clears
        // loading.
        job?.cancel()
        // For example, while page 2 is shown, moving to page 3 keeps page 2 visible until page 3
        // arrives. After an Error, the state is not Data, so the spinner comes back.
        if (fresh || _state.value !is UiState.Data) _state.value = UiState.Loading
        // The flag is set before launching, so observers see it at once rather than only after the
        // coroutine starts.
        _loading.value = true
        job = owner.viewModelScope.launch {
            // Only ApiException is turned into an Error; the scope string selects the error text
            // that ErrorText.message returns.
            _state.value = try {
                UiState.Data(fetch(page, size))
            } catch (e: ApiException) {
                UiState.Error(errors.message(e, scope))
            }
            // Reached on both success and ApiException, so the flag clears either way.
            _loading.value = false
        }
    }

    /**
     * Keeps the current size but forces the spinner even if data is shown.
     */
    fun restart() = load(page = 1, fresh = true)

    /**
     * Not fresh, so the current rows stay. For example, page 5 at size 20 resized to 50 loads page
     * 1 at size 50.
     */
    fun resize(size: Int) = load(page = 1, size = size)
}

/**
 * Renders a [UiState] of a [Page]: a spinner while it loads, a retry button
 * when it fails, an empty message when the page has no items at all, and
 * otherwise the content followed by the pager.
 *
 * [dimmed] draws the content at reduced opacity.
 */
@Composable
fun <T> PagedResult(
    list: PagedList<T>,
    state: UiState<Page<T>>,
    dimmed: Boolean,
    empty: String,
    content: @Composable (List<T>) -> Unit,
) {
    when (state) {
        UiState.Loading -> LoadingBox()
        is UiState.Error -> ErrorRetry(state.message, onRetry = { list.load() })
        is UiState.Data -> {
            val page = state.value
            // Emptiness is judged by meta.total, not by items, so an empty page while total is
            // above zero still shows the pager.
            if (page.meta.total == 0) EmptyState(empty)
            else Column(
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Dimming uses 0.6 opacity.
                Box(Modifier.alpha(if (dimmed) 0.6f else 1f)) { content(page.items) }
                // onPage passes only the page number, so the size stays the same; onSize goes
                // through resize, which also resets to page 1.
                Pager(
                    meta = page.meta,
                    onPage = { list.load(it) },
                    onSize = list::resize,
                )
            }
        }
    }
}

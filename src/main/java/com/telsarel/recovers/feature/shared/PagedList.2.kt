package com.telsarel.recovers.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.LoadingBox
import com.telsarel.recovers.designsystem.components.Pager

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
            // Emptiness is judged by the total count, not by this page's items, so a page past the
            // end still shows the pager and lets the user move back.
            if (page.meta.total == 0) EmptyState(empty)
            else Column(
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The Box confines the dimming to the content, so the pager below stays at full
                // opacity.
                Box(Modifier.alpha(if (dimmed) 0.6f else 1f)) { content(page.items) }
                // Page and page-size changes go back to the list, which refetches and feeds a new
                // state here.
                Pager(
                    meta = page.meta,
                    onPage = { list.load(it) },
                    onPageSize = list::resize,
                )
            }
        }
    }
}

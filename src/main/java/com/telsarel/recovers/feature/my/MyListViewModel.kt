/*
 * Adapts a caller-supplied fetch function into a PagedList owned by this ViewModel, turning page
 * numbers into query pairs.
 */
package com.telsarel.recovers.feature.my

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList

/**
 * My 허브 목록 공용 VM — `page`/`size` 쿼리로 `Page<T>`를 받아온다.
 */
class MyListViewModel<T>(
    container: AppContainer,
    scope: String,
    fetch: suspend (AppContainer, List<Pair<String, String>>) -> Page<T>,
) : ViewModel() {
    /**
     * For page 2 and size 20, fetch receives the pairs page to "2" and size to "20".
     */
    val list = PagedList<T>(this, container.errorText, scope) { page, size ->
        fetch(container, listOf("page" to page.toString(), "size" to size.toString()))
    }
}

/*
 * Loads posts from /api/me/posts page by page, choosing the column or free board by a boolean
 * flag. The flag sits in a StateFlow that the PagedList fetch lambda reads on every request, so
 * setColumn changes it before restarting the list. Malformed response bodies are rethrown as
 * ApiException.undecodable.
 */
package com.telsarel.recovers.feature.boards

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException

/** 내 작성글 목록 — 자유/칼럼 게시판을 전환해 가며 페이지 단위로 불러와요. */
class MyPostsViewModel(container: AppContainer, column: Boolean) : ViewModel() {
    private val _column = MutableStateFlow(column)
    val column: StateFlow<Boolean> = _column.asStateFlow()

    /**
     * The flag is read when each page is fetched, not when the list is created, so later pages
     * follow the current board: true sends "column", false sends "free".
     */
    val list = PagedList<BoardSummary>(this, container.errorText, "community") { page, size ->
        val client = container.api
        val body = client.send(
            "GET",
            "/api/me/posts",
            listOf(
                "board" to if (_column.value) "column" else "free",
                "page" to page.toString(),
                "size" to size.toString(),
            ),
            null,
            emptyMap(),
        )
        // 응답 형식이 어긋나면 디코딩 불가 오류로 바꿔 던져요.
        val env = try {
            client.json.decodeFromString(
                PagedEnvelope.serializer(BoardSummary.serializer(), PageMeta.serializer()),
                body,
            )
        } catch (e: SerializationException) {
            // Serialization and argument failures both become the same undecodable error, so
            // callers see one error type for any bad body.
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(env.data, env.meta)
    }

    /**
     * The flag is set before restart so the reloaded list already queries the new board.
     */
    fun setColumn(value: Boolean) { _column.value = value; list.restart() }

    /**
     * This runs after list is initialized because it is declared below it.
     */
    init { list.load() }
}

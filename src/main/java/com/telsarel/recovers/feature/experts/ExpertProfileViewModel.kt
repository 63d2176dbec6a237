/*
 * Backs an expert profile screen with one expert detail state and two paged post lists for the
 * same author, which differ only in their board value. All three loads start in init, whatever tab
 * is selected. The tab is a separate state that the screen switches with setTab. Every load shares
 * the community error scope, and decode failures become ApiException.undecodable().
 */
package com.telsarel.recovers.feature.experts

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.ExpertDetail
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException

/**
 * 전문가 프로필 뷰모델.
 *
 * - `GET /api/experts/{userId}` 상세.
 * - `GET /api/boards?authorId=&board=content|column` 포스트 두 탭(영상 / 칼럼).
 */
class ExpertProfileViewModel(private val container: AppContainer, val userId: String) : ViewModel() {

    /**
     * Starts as Loading; load() is public, so the screen can call it again to refetch into this
     * state.
     */
    val expert = MutableStateFlow<UiState<ExpertDetail>>(UiState.Loading)

    private val _tab = MutableStateFlow(ProfileTab.Videos)
    val tab: StateFlow<ProfileTab> = _tab.asStateFlow()

    /**
     * These are declared before init so both lists exist when init calls load() on them, since
     * property initializers and init blocks run in source order.
     */
    val videos = posts("content")
    val columns = posts("column")

    init {
        load()
        videos.load()
        columns.load()
    }

    fun load() {
        loadInto(container.errorText, expert, SCOPE) {
            val client = container.api
            val body = client.send("GET", "/api/experts/$userId", emptyList(), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString(DataEnvelope.serializer(ExpertDetail.serializer()), body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
        }
    }

    /**
     * Only switches the visible tab; it starts no fetch, because both lists were loaded up front.
     */
    fun setTab(tab: ProfileTab) {
        _tab.value = tab
    }

    /**
     * Builds a PagedList fixed to one board and this profile's userId, sorted newest first;
     * PagedList supplies the page and size for each request.
     */
    private fun posts(board: String) = PagedList<BoardSummary>(this, container.errorText, SCOPE) { page, size ->
        val client = container.api
        val body = client.send(
            "GET",
            "/api/boards",
            listOf(
                "board" to board,
                "authorId" to userId,
                "sort" to "latest",
                "page" to page.toString(),
                "size" to size.toString(),
            ),
            null,
            emptyMap(),
        )
        val envelope = try {
            client.json.decodeFromString(
                PagedEnvelope.serializer(BoardSummary.serializer(), PageMeta.serializer()),
                body,
            )
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(envelope.data, envelope.meta)
    }

    /**
     * Error scope shared by the detail load and both post lists.
     */
    private companion object { const val SCOPE = "community" }
}

/*
 * Loads five separate preview lists for the community hub, and each list goes into its own
 * MutableStateFlow, which starts as Loading. Every load runs through loadInto with
 * container.errorText, a scope string and a block. The block sends a GET through container.api and
 * decodes the JSON. If decoding throws SerializationException or IllegalArgumentException, the
 * block throws ApiException.undecodable() instead. Both board sections share latest(). Experts are
 * decoded from a plain DataEnvelope, and the other sections from a PagedEnvelope.
 */
package com.telsarel.recovers.feature.stories

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.ExpertCard
import com.telsarel.recovers.core.model.SurveySummary
import com.telsarel.recovers.core.model.TestSummary
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/** 커뮤니티 허브 화면의 섹션별 미리보기 데이터(영상·칼럼·전문가·테스트·설문)를 각각 불러와 들고 있는 뷰모델. */
class StoriesHubViewModel(private val container: AppContainer) : ViewModel() {

    /** 영상(content) · 칼럼(column) 게시판의 최신 글 3개 미리보기. */
    val videos = MutableStateFlow<UiState<List<BoardSummary>>>(UiState.Loading)
    /**
     * Same shape as videos, but filled from the "column" board.
     */
    val columns = MutableStateFlow<UiState<List<BoardSummary>>>(UiState.Loading)

    /** 전문가 찾기 섹션 — 추천 전문가 미리보기 3명. */
    val experts = MutableStateFlow<UiState<List<ExpertCard>>>(UiState.Loading)

    /** 테스트·설문 각 3개 미리보기. */
    val tests = MutableStateFlow<UiState<List<TestSummary>>>(UiState.Loading)
    val surveys = MutableStateFlow<UiState<List<SurveySummary>>>(UiState.Loading)

    /**
     * Each load writes only its own flow, so this order creates no dependency between sections.
     * The public load methods can be called again later to reload a single section.
     */
    init {
        loadVideos()
        loadColumns()
        loadExperts()
        loadTests()
        loadSurveys()
    }

    fun loadVideos() {
        loadInto(container.errorText, videos, SCOPE) { latest("content") }
    }

    fun loadColumns() {
        loadInto(container.errorText, columns, SCOPE) { latest("column") }
    }

    fun loadExperts() {
        // This section passes the scope "experts" to loadInto, while every other section passes
        // SCOPE.
        loadInto(container.errorText, experts, "experts") {
            val client = container.api
            // The request sends no query parameters, so the server decides how many experts come
            // back.
            val raw = client.send("GET", "/api/experts/recommended", emptyList(), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString<DataEnvelope<List<ExpertCard>>>(raw)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // The list is trimmed on the client. If five experts are returned, the first three are
            // kept; if there are fewer than three, the list is kept as it is.
            envelope.data.take(3)
        }
    }

    fun loadTests() {
        loadInto(container.errorText, tests, SCOPE) {
            val client = container.api
            // The count is limited by the size=3 parameter on the server. The client does not
            // trim, so the section shows however many items the response holds.
            val raw = client.send("GET", "/api/tests", listOf("size" to "3"), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString<PagedEnvelope<TestSummary, PageMeta>>(raw)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // Only the items are returned; the page metadata is wrapped in Page and then dropped.
            Page(envelope.data, envelope.meta).items
        }
    }

    fun loadSurveys() {
        loadInto(container.errorText, surveys, SCOPE) {
            val client = container.api
            val raw = client.send("GET", "/api/surveys", listOf("size" to "3"), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString<PagedEnvelope<SurveySummary, PageMeta>>(raw)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            Page(envelope.data, envelope.meta).items
        }
    }

    /**
     * Asks the server for the three newest posts of the given board. Decode failures are mapped
     * the same way as in the other sections.
     */
    private suspend fun latest(board: String): List<BoardSummary> {
        val client = container.api
        val raw = client.send(
            "GET", "/api/boards",
            listOf("board" to board, "sort" to "latest", "size" to "3"),
            null, emptyMap(),
        )
        val envelope = try {
            client.json.decodeFromString<PagedEnvelope<BoardSummary, PageMeta>>(raw)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        val page = Page(envelope.data, envelope.meta)
        return page.items
    }

    private companion object {
        /**
         * This scope is shared by the videos, columns, tests and surveys sections.
         */
        const val SCOPE = "community"
    }
}

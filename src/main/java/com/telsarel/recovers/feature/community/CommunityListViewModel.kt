/*
 * Keeps one filter state for a community board list and drives two loads from it: a category tree
 * and a paged list of board summaries. The PagedList fetcher reads the current filter each time it
 * runs, so every setter writes the filter first and then restarts the list. Both requests go
 * through container.api.send and decode the JSON body, turning any decode failure into
 * ApiException.undecodable(). The Challenges section never starts or restarts the list.
 */
package com.telsarel.recovers.feature.community

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardSort
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.CategoryNode
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.boards.CommunitySection
import com.telsarel.recovers.feature.shared.PagedList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException

/**
 * Holds the community list's section + filters, its category tree and the paged board list.
 * The "챌린지" section loads no posts.
 */
class CommunityListViewModel(
    private val container: AppContainer,
    section: CommunitySection,
    sort: BoardSort,
    q: String,
) : ViewModel() {

    /**
     * Immutable snapshot of every list parameter; changes are made with copy on _filter, never by
     * mutating fields.
     */
    data class Filter(
        val section: CommunitySection,
        val categoryId: String?,
        val expertBoard: BoardCode?,
        val q: String,
        val sort: BoardSort,
    )

    private val _filter = MutableStateFlow(Filter(section, null, null, q, sort))
    val filter: StateFlow<Filter> = _filter.asStateFlow()

    /** Category tree under the `community` root. */
    val categories = MutableStateFlow<UiState<CategoryNode>>(UiState.Loading)

    /**
     * The fetcher reads _filter.value when it runs rather than capturing it, so each page request
     * uses the filter as it stands at that moment.
     */
    val list = PagedList(this, container.errorText, "community") { page, size ->
        val f = _filter.value
        // Experts: the chosen board, falling back to the column and content boards; otherwise the free board.
        val board = if (f.section == CommunitySection.Experts) {
            // In Experts, a null expertBoard sends board=column,content, while a chosen board
            // sends only its own code.
            f.expertBoard?.code ?: "column,content"
        } else {
            BoardCode.Free.code
        }
        val api = container.api
        /**
         * categoryId is sent only in the All section; in any other section it becomes an empty
         * string via orEmpty, even if setCategory stored an id.
         */
        val body = api.send(
            "GET",
            "/api/boards",
            listOf(
                "board" to board,
                "categoryId" to f.categoryId.takeIf { f.section == CommunitySection.All }.orEmpty(),
                "q" to f.q,
                "sort" to f.sort.code,
                "page" to page.toString(),
                "size" to size.toString(),
            ),
            null,
            emptyMap(),
        )
        /**
         * SerializationException and IllegalArgumentException are both mapped to the same error,
         * so callers see one error type for any body that cannot be decoded.
         */
        val envelope = try {
            api.json.decodeFromString(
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
     * Categories load for every section, including Challenges.
     */
    init {
        loadCategories()
        // The 챌린지 section never loads posts.
        if (section != CommunitySection.Challenges) list.load()
    }

    fun loadCategories() {
        loadInto(container.errorText, categories, "community") {
            val api = container.api
            val body = api.send(
                "GET",
                "/api/board-categories",
                listOf("root" to "community"),
                null,
                emptyMap(),
            )
            val envelope = try {
                api.json.decodeFromString(DataEnvelope.serializer(CategoryNode.serializer()), body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
        }
    }

    /** Switch the section chip; the 챌린지 section loads no posts. */
    fun setSection(section: CommunitySection) {
        // Switching section clears the category, expert board and query but keeps the current
        // sort.
        _filter.update { it.copy(section = section, categoryId = null, expertBoard = null, q = "") }
        // For Challenges, the filter still changes but the list is not restarted.
        if (section != CommunitySection.Challenges) list.restart()
    }

    fun setCategory(id: String?) = change { it.copy(categoryId = id) }
    fun setExpertBoard(board: BoardCode?) = change { it.copy(expertBoard = board) }
    fun setQuery(q: String) = change { it.copy(q = q) }
    fun setSort(sort: BoardSort) = change { it.copy(sort = sort) }

    /**
     * The filter is updated before restart so the fetcher sees the new values. Unlike setSection,
     * this helper restarts the list even while the Challenges section is selected.
     */
    private fun change(edit: (Filter) -> Filter) {
        _filter.update(edit)
        list.restart()
    }
}

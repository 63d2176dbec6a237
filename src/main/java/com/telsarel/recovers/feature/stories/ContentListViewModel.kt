/*
 * Backs one tab's board list, keeping three pieces of state: the current Filter, the category tree
 * and a paged list of board summaries. The page loader reads `_filter.value` on every call, so
 * each page request uses whatever filter is current at that moment. Each request is a GET with
 * query parameters; a body that fails to decode is rethrown as `ApiException.undecodable()`. Each
 * filter setter first writes the filter and then restarts the list, and that order is what lets
 * the restarted chain pick up the new filter.
 */
package com.telsarel.recovers.feature.stories

import androidx.lifecycle.ViewModel

import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.BoardSort
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.CategoryNode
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
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException

/**
 * Board list — `GET /api/boards` for one [ContentKind], filtered by category, query and sort.
 */
class ContentListViewModel(
    private val container: AppContainer,
    val kind: ContentKind,
    q: String,
) : ViewModel() {

    /** One feed query. A change to any of these restarts the list. */
    data class Filter(val categoryId: String?, val q: String, val sort: BoardSort)

    /**
     * The filter starts with no category, the query passed to the constructor, and
     * `BoardSort.Latest`.
     */
    private val _filter = MutableStateFlow(Filter(categoryId = null, q = q, sort = BoardSort.Latest))
    val filter: StateFlow<Filter> = _filter.asStateFlow()

    /** The category lane, rooted per `kind`. */
    val categories = MutableStateFlow<UiState<CategoryNode>>(UiState.Loading)

    /** Infinite page chain; the loader reads the live filter so paging always continues in the
     *  chosen category/sort. */
    val list: PagedList<BoardSummary> = PagedList(this, container.errorText, "community") { page, size ->
        val f = _filter.value
        val api = container.api
        /**
         * A null categoryId is sent as an empty string, so the `categoryId` key is still present
         * when no category is selected.
         */
        val body = api.send(
            "GET",
            "/api/boards",
            listOf(
                "board" to kind.board,
                "categoryId" to f.categoryId.orEmpty(),
                "q" to f.q,
                "sort" to f.sort.code,
                "page" to page.toString(),
                "size" to size.toString(),
            ),
            null,
            emptyMap(),
        )
        /**
         * Both exception types become `ApiException.undecodable()`, so callers of the loader see
         * one kind of error for a body that cannot be parsed.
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
        /**
         * The page's items and its paging metadata are handed to PagedList together, as one Page.
         */
        Page(envelope.data, envelope.meta)
    }

    /**
     * Construction starts both loads at once: the category lane and the first page of the list.
     */
    init {
        loadCategories()
        list.load()
    }

    /**
     * This is public, so the category lane can be reloaded on its own without restarting the list.
     */
    fun loadCategories() {
        loadInto(container.errorText, categories, "community") {
            val api = container.api
            val body = api.send(
                "GET",
                "/api/board-categories",
                listOf("root" to kind.categoryRoot),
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
            // Only the decoded `data` node is stored in `categories`; the rest of the envelope is
            // dropped.
            envelope.data
        }
    }

    /** Select one category at the lane; `null` clears the category filter. */
    fun setCategory(id: String?) = change { it.copy(categoryId = id) }

    fun setQuery(q: String) = change { it.copy(q = q) }

    fun setSort(sort: BoardSort) = change { it.copy(sort = sort) }

    /** Any query dimension change invalidates the loaded feed — restart the list. */
    private fun change(edit: (Filter) -> Filter) {
        // The filter must be written before `restart()` runs, because the restarted loader reads
        // `_filter.value` when it fetches a page.
        _filter.update(edit)
        list.restart()
    }
}

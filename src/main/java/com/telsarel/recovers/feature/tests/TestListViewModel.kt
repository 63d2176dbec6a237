/*
 * Holds the state behind one kind's test list: a filter, a paged list fetched from /api/tests, and
 * category and popular-test states. Each page request reads the current filter at fetch time, so
 * selectCategory and search first update the filter and then restart the paged list. All three
 * network loads follow one pattern: a GET through container.api, decoding with the client's Json,
 * and any decoding failure turned into ApiException.undecodable(). Results go to PagedList or
 * loadInto together with container.errorText and the shared SCOPE key.
 */
package com.telsarel.recovers.feature.tests

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.CodedRef
import com.telsarel.recovers.core.model.TestKind
import com.telsarel.recovers.core.model.TestSummary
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
 * The tests list of one [TestKind], paged and filtered by category & search. For
 * [TestKind.Test] it also loads the available categories and the popular tests.
 */
class TestListViewModel(
    private val container: AppContainer,
    val kind: TestKind,
) : ViewModel() {
    /**
     * Starts with no category and an empty query, so the first page is unfiltered.
     */
    private val _filter = MutableStateFlow(Filter(null, ""))
    val filter: StateFlow<Filter> = _filter.asStateFlow()

    /**
     * Starts as Loading and is only filled by loadCategories.
     */
    val categories = MutableStateFlow<UiState<List<CodedRef>>>(UiState.Loading)

    val popular = MutableStateFlow<UiState<List<TestSummary>>>(UiState.Loading)

    /**
     * PagedList supplies page and size; the lambda reads _filter.value on each call, so a restart
     * after a filter change fetches with the new filter.
     */
    val list = PagedList(this, container.errorText, SCOPE) { page, size ->
        val f = _filter.value
        val client = container.api
        val body = client.send(
            "GET",
            "/api/tests",
            listOf(
                "kind" to kind.wire,
                "categoryId" to f.categoryId.orEmpty(),
                "q" to f.q,
                "page" to page.toString(),
                "size" to size.toString(),
            ),
            null,
            emptyMap(),
        )
        // Both exception types map to one ApiException, so callers see a single error for a body
        // that doesn't decode as PagedEnvelope.
        val envelope = try {
            client.json.decodeFromString<PagedEnvelope<TestSummary, PageMeta>>(body)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(envelope.data, envelope.meta)
    }

    init {
        // The first page is requested as soon as the view model is built.
        list.load()
        // Categories and popular tests are only loaded for TestKind.Test.
        if (kind == TestKind.Test) {
            loadCategories()
            loadPopular()
        }
    }

    /**
     * Each call fetches the whole category list and hands the result, or the thrown error, to
     * loadInto for categories.
     */
    fun loadCategories() {
        loadInto(container.errorText, categories, SCOPE) {
            val client = container.api
            val body = client.send("GET", "/api/test-categories", emptyList(), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString<DataEnvelope<List<CodedRef>>>(body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
        }
    }

    /** Up to 10 popular tests of this kind. */
    fun loadPopular() {
        loadInto(container.errorText, popular, SCOPE) {
            val client = container.api
            val body = client.send(
                "GET",
                "/api/tests",
                listOf("kind" to kind.wire, "popular" to "true", "size" to "10"),
                null,
                emptyMap(),
            )
            val envelope = try {
                client.json.decodeFromString<PagedEnvelope<TestSummary, PageMeta>>(body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // Only the items reach popular; the page metadata is dropped.
            Page(envelope.data, envelope.meta).items
        }
    }

    fun selectCategory(id: String?) = change { it.copy(categoryId = id) }
    fun search(q: String) = change { it.copy(q = q) }

    /**
     * The filter is updated before restart so the loader sees the new value; search("abc") turns
     * Filter(null, "") into Filter(null, "abc") and then refetches.
     */
    private fun change(edit: (Filter) -> Filter) {
        _filter.update(edit)
        list.restart()                                          // reload with the new filter
    }

    /**
     * @param categoryId the selected category, or null for all.
     */
    data class Filter(val categoryId: String?, val q: String) {
        /**
         * Filter(null, "") is false and Filter(null, "x") is true; a query of only spaces also
         * counts as filtered.
         */
        val filtered: Boolean get() = categoryId != null || q.isNotEmpty()
    }

    /**
     * Key shared by the PagedList and both loadInto calls in this view model.
     */
    private companion object { const val SCOPE = "tests_list" }
}

/*
 * Holds the state for the survey list screen: a filter, a list of categories and a paged survey
 * feed. Each page request reads the filter at the moment it runs. Changing the category or the
 * search text therefore updates the filter flow first and then restarts the feed. Categories load
 * on their own into a separate UiState through loadInto. Both loads start when the view model is
 * created, and a body that fails to decode becomes ApiException.undecodable in both requests.
 */
package com.telsarel.recovers.feature.surveys

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.CodedRef
import com.telsarel.recovers.core.model.SurveySummary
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
import kotlinx.serialization.decodeFromString

/**
 * Survey directory with a category filter, search and pagination. [list] is the paged feed;
 * the categories are loaded through [loadInto].
 */
class SurveyListViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * A null categoryId means no category is chosen. It is then sent as an empty string through
     * orEmpty, and an empty q is sent empty too.
     */
    data class Filter(val categoryId: String?, val q: String)

    private val _filter = MutableStateFlow(Filter(null, ""))
    val filter: StateFlow<Filter> = _filter.asStateFlow()

    /**
     * Kept apart from the feed, so a failure loading categories does not block the survey list. It
     * can be retried through loadCategories.
     */
    val categories = MutableStateFlow<UiState<List<CodedRef>>>(UiState.Loading)

    /** Paged survey feed; restarted whenever the filter changes. */
    val list: PagedList<SurveySummary> = PagedList(this, container.errorText, SCOPE) { page, size ->
        val f = _filter.value
        val client = container.api
        val body = client.send(
            "GET", "/api/surveys",
            listOf(
                "categoryId" to f.categoryId.orEmpty(),
                "q" to f.q,
                "page" to page.toString(),
                "size" to size.toString(),
            ),
            null,
            emptyMap(),
        )
        /**
         * Both decode failure types map to the same ApiException, so a malformed body surfaces as
         * an API error rather than a serialization error.
         */
        val envelope = try {
            client.json.decodeFromString<PagedEnvelope<SurveySummary, PageMeta>>(body)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(envelope.data, envelope.meta)
    }

    init {
        // The first page is fetched with the initial filter, which has no category and an empty
        // query.
        list.load()
        loadCategories()
    }

    fun loadCategories() {
        loadInto(container.errorText, categories, SCOPE) {
            val client = container.api
            val body = client.send("GET", "/api/survey-categories", emptyList(), null, emptyMap())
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

    fun selectCategory(id: String?) {
        change { it.copy(categoryId = id) }
    }

    fun search(q: String) {
        change { it.copy(q = q) }
    }

    private fun change(edit: (Filter) -> Filter) {
        // The filter must be updated before restart because the page loader reads _filter.value
        // when it runs. Restarting first could fetch pages for the old filter.
        _filter.update(edit)
        list.restart()
    }

    /**
     * The same key is passed to both PagedList and loadInto for the feed and the category load.
     */
    private companion object { const val SCOPE = "surveys_list" }
}

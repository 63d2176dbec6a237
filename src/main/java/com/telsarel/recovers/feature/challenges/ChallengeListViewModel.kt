package com.telsarel.recovers.feature.challenges

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telsarel.recovers.core.model.Challenge
import com.telsarel.recovers.core.model.ChallengeScope
import com.telsarel.recovers.core.model.ChallengeSort
import com.telsarel.recovers.core.model.ChallengeState
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * The hub's data state: the active scope/state/sort filter and a [PagedList] of
 * the challenges matching it. Whenever any control changes, [list] is restarted.
 */
class ChallengeListViewModel(private val container: AppContainer) : ViewModel() {

    private val _filter = MutableStateFlow(
        Filter(
            scope = ChallengeScope.All,
            state = ChallengeState.Open,
            sort = ChallengeSort.Popular,
        ),
    )

    /** The active filter the [list] is loaded under. */
    val filter: StateFlow<Filter> = _filter.asStateFlow()

    /** Challenges matching [filter], fetched page by page. */
    val list = PagedList(this, container.errorText, "challenges") { page, size ->
        val filter = _filter.value
        // The filter is read on every page call, so every page follows the filter that is current
        // when that page is fetched.
        val client = container.api
        val body = client.send(
            "GET",
            "/api/challenges",
            listOf(
                "scope" to filter.scope.code,
                "state" to filter.state.code,
                "sort" to filter.sort.code,
                "page" to page.toString(),
                "size" to size.toString(),
            ),
            null,
            emptyMap(),
        )
        // Any malformed payload surfaces as an undecodable API error.
        val envelope = try {
            client.json.decodeFromString(
                PagedEnvelope.serializer(Challenge.serializer(), PageMeta.serializer()),
                body,
            )
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            // SerializationException is itself an IllegalArgumentException. This branch covers
            // other IllegalArgumentExceptions raised during decoding, and reports them the same
            // way.
            throw ApiException.undecodable()
        }
        Page(envelope.data, envelope.meta)
    }

    init {
        // The first page loads as soon as the view model is created, without waiting for a filter
        // change.
        list.load()
        // Reload whenever challenges change elsewhere in the app; the current version is skipped.
        viewModelScope.launch {
            ChallengeChanges.version.drop(1).collect { list.load() }
        }
    }

    fun setScope(scope: ChallengeScope) {
        // Each setter restarts the list even if the new value equals the current one.
        change { it.copy(scope = scope) }
    }

    fun setState(state: ChallengeState) {
        change { it.copy(state = state) }
    }

    fun setSort(sort: ChallengeSort) {
        change { it.copy(sort = sort) }
    }

    /** Applies [edit] to the filter and restarts [list]. */
    private fun change(edit: (Filter) -> Filter) {
        // The filter must be updated before the restart: the page loader reads _filter.value when
        // each page is fetched, so restarting first could load pages under the old filter.
        _filter.update(edit)
        list.restart()
    }

    /** The three filter axes of the list. */
    data class Filter(
        val scope: ChallengeScope,
        val state: ChallengeState,
        val sort: ChallengeSort,
    )
}

package com.telsarel.recovers.feature.meetups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.core.model.MeetupKind
import com.telsarel.recovers.core.model.MeetupScope
import com.telsarel.recovers.core.model.MeetupSummary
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
 * The meetups list: a scope filter and an optional kind filter over the shared [PagedList].
 * The filter lives in [filter]; a change restarts the list from the first page.
 */
class MeetupListViewModel(private val container: AppContainer) : ViewModel() {

    /** The active scope + optional kind. */
    data class Filter(val scope: MeetupScope, val kind: MeetupKind?)

    private val _filter = MutableStateFlow(Filter(MeetupScope.Upcoming, null))

    /** The active scope + kind, for the screen's selectable tabs/chips. */
    val filter: StateFlow<Filter> = _filter.asStateFlow()

    /** The meetups list for the current [filter]. */
    val list = PagedList<MeetupSummary>(this, container.errorText, SCOPE) { page, size ->
        val f = _filter.value
        /**
         * The filter is read when each page is fetched, so a fetch started after a filter change
         * carries the new scope and kind.
         */
        val client = container.api
        val body = client.send(
            "GET",
            "/api/meetups",
            listOf(
                "scope" to f.scope.code,
                "kind" to f.kind?.code.orEmpty(),
                "page" to page.toString(),
                "size" to size.toString(),
            ),
            null,
            emptyMap(),
        )
        /**
         * Both decode failures become ApiException.undecodable(), so the list handles a malformed
         * body like any other API error.
         */
        val envelope = try {
            client.json.decodeFromString<PagedEnvelope<MeetupSummary, PageMeta>>(body)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(envelope.data, envelope.meta)
    }

    init {
        // Initial load for the default Upcoming scope with no kind; the drop(1) in the version
        // watcher below relies on it.
        list.load()

        // Refetch whenever the shared meetup-changes version moves. `drop(1)` skips the current
        // value, which the load above already covers.
        viewModelScope.launch {
            MeetupChanges.version.drop(1).collect { list.load() }
        }
    }

    /** Switch scope and refetch from the first page. */
    fun setScope(scope: MeetupScope) = change { it.copy(scope = scope) }

    /** Filter by a single [kind], or drop the kind filter with `null`. Refetches from page zero. */
    fun setKind(kind: MeetupKind?) = change { it.copy(kind = kind) }

    /** Apply a filter edit and restart the list from the first page. */
    private fun change(edit: (Filter) -> Filter) {
        // The filter must be updated before the restart, since the restarted fetch reads
        // _filter.value.
        _filter.update(edit)
        // This goes back to the first page instead of adding to pages loaded under the old filter.
        list.restart()
    }

    private companion object {
        // Scope name handed to the list's [PagedList].
        const val SCOPE = "meetups"
    }
}

/*
 * Drives the community expert list: a filter state, a paged expert query, and a separately loaded
 * list of jobs for the filter picker. The page loader reads the current filter on every fetch, so
 * setJob and setQuery first replace the filter and then restart the list. Construction starts both
 * the jobs load and the first page load. Both report errors through the shared errorText under the
 * community scope.
 */
package com.telsarel.recovers.feature.experts

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.ExpertCard
import com.telsarel.recovers.core.model.NamedRef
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
import kotlinx.serialization.builtins.ListSerializer

/**
 * 커뮤니티 전문가 목록 뷰모델(GET /api/experts). 공고(코호트) 필터가 있어 PagedList가
 * 필터 변경에 따라 재로드된다(setJob/setQuery → list.restart()).
 */
class ExpertDirectoryViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Starts as Filter(null, "") and is replaced as a whole copy on each edit through change().
     */
    data class Filter(val jobId: String?, val q: String)

    private val _filter = MutableStateFlow(Filter(null, ""))
    val filter: StateFlow<Filter> = _filter.asStateFlow()

    /** 필터용 공고 목록. */
    val jobs = MutableStateFlow<UiState<List<NamedRef>>>(UiState.Loading)

    val list = PagedList<ExpertCard>(this, container.errorText, "community") { page, size ->
        val f = _filter.value
        val client = container.api
        val body = client.send(
            "GET",
            "/api/experts",
            listOf("jobId" to f.jobId.orEmpty(), "q" to f.q, "page" to page.toString(), "size" to size.toString()),
            null,
            emptyMap(),
        )
        val envelope = try {
            client.json.decodeFromString(
                PagedEnvelope.serializer(ExpertCard.serializer(), PageMeta.serializer()),
                body,
            )
        } catch (e: SerializationException) {
            // Both kinds of decode failure collapse into one ApiException, so the list's error
            // handling sees a single type.
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(envelope.data, envelope.meta)
    }

    init {
        loadJobs()
        list.load()
    }

    fun loadJobs() {
        loadInto(container.errorText, jobs, "community") {
            val client = container.api
            val body = client.send("GET", "/api/expert-jobs", emptyList(), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString(DataEnvelope.serializer(ListSerializer(NamedRef.serializer())), body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
        }
    }

    fun setJob(id: String?) = change { it.copy(jobId = id) }
    fun setQuery(q: String) = change { it.copy(q = q) }

    /**
     * The filter must be updated before restart(), because the restarted fetch reads
     * _filter.value; in the reverse order the list would reload with the old filter.
     */
    private fun change(edit: (Filter) -> Filter) {
        _filter.update(edit)
        list.restart()
    }
}

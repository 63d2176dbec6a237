package com.telsarel.recovers.feature.home

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.Banners
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.ExpertCard
import com.telsarel.recovers.core.model.MeetupSummary
import com.telsarel.recovers.core.model.Popup
import com.telsarel.recovers.core.model.SurveySummary
import com.telsarel.recovers.core.model.TestSummary
import com.telsarel.recovers.core.network.ApiClient
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.di.AppContainer
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * 홈 화면 상태.
 *
 * "오늘 하루 보지 않기" 는 항상 KST 기준 날짜로 저장·비교한다.
 */
class HomeViewModel(
    private val container: AppContainer,
    private val popupPrefs: SharedPreferences,
) : ViewModel() {
    /**
     * SCOPE is passed with every section load, BEST_LIMIT caps the best-post request, and
     * HIDE_PREFIX plus a popup id forms the preference key that holds the day on which that popup
     * was hidden.
     */
    companion object {
        const val PREFS = "home_popups"
        private const val SCOPE = "home"
        private const val BEST_LIMIT = 5
        private const val HIDE_PREFIX = "hidden_"
    }

    /**
     * Each home section has its own flow that starts as Loading, and only its matching load
     * function writes to it.
     */
    val banners = MutableStateFlow<UiState<Banners>>(UiState.Loading)
    val meetups = MutableStateFlow<UiState<List<MeetupSummary>>>(UiState.Loading)
    val best = MutableStateFlow<UiState<List<BoardSummary>>>(UiState.Loading)
    val experts = MutableStateFlow<UiState<List<ExpertCard>>>(UiState.Loading)
    val videos = MutableStateFlow<UiState<List<BoardSummary>>>(UiState.Loading)
    val columns = MutableStateFlow<UiState<List<BoardSummary>>>(UiState.Loading)
    val tests = MutableStateFlow<UiState<List<TestSummary>>>(UiState.Loading)
    val surveys = MutableStateFlow<UiState<List<SurveySummary>>>(UiState.Loading)

    /**
     * The selected period is read each time loadBest builds its query, so the two stay in step
     * only if the value is set before the reload.
     */
    private val _period = MutableStateFlow(BestPeriod.Week)
    val period: StateFlow<BestPeriod> = _period.asStateFlow()

    private val _popups = MutableStateFlow<List<Popup>>(emptyList())
    /** 오늘 숨김 기록을 거른 노출할 팝업. */
    val popups: StateFlow<List<Popup>> = _popups.asStateFlow()

    /**
     * All nine loads are started during construction, and every public load function can also be
     * called again later to refresh its section; loadPopups is private, so popups are fetched once
     * per instance.
     */
    init {
        loadBanners()
        loadMeetups()
        loadBest()
        loadExperts()
        loadVideos()
        loadColumns()
        loadTests()
        loadSurveys()
        loadPopups()
    }

    /** GET 요청을 보내고 응답 본문을 [T] 로 디코드한다. 디코드 실패는 [ApiException] 으로 바꾼다. */
    private suspend inline fun <reified T> ApiClient.fetch(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
    ): T {
        // The request is a GET with no body and no extra headers. The function is inline with a
        // reified T so decodeFromString keeps the concrete envelope type. Both decode exception
        // types become ApiException.undecodable, so callers deal with a single exception type,
        // while errors thrown by send itself pass through unchanged.
        val text = send("GET", path, query, null, emptyMap())
        return try {
            json.decodeFromString<T>(text)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
    }

    fun loadBanners() {
        loadInto(container.errorText, banners, SCOPE) {
            // Only the envelope's data field reaches the UI state.
            container.api.fetch<DataEnvelope<Banners>>("/api/banners").data
        }
    }

    fun loadMeetups() {
        loadInto(container.errorText, meetups, SCOPE) {
            val envelope =
                container.api
                    .fetch<PagedEnvelope<MeetupSummary, PageMeta>>(
                        "/api/meetups",
                        listOf("scope" to "upcoming", "size" to "3"),
                    )
            // The page meta goes into Page but only the items are kept, so this section shows at
            // most the first three upcoming meetups with no paging.
            Page(envelope.data, envelope.meta).items
        }
    }

    /**
     * The value is set before loadBest runs, so the new request carries the new period. For
     * example, choosing another period sends that entry's code with limit=5.
     */
    fun setPeriod(period: BestPeriod) {
        _period.value = period
        loadBest()
    }

    fun loadBest() {
        loadInto(container.errorText, best, SCOPE) {
            // _period.value is read when the block runs, not when it is defined, so a reload
            // always uses the latest selection.
            container.api
                .fetch<DataEnvelope<List<BoardSummary>>>(
                    "/api/boards/best",
                    listOf(
                        "period" to _period.value.code,
                        "limit" to BEST_LIMIT.toString(),
                    ),
                ).data
        }
    }

    fun loadExperts() {
        loadInto(container.errorText, experts, SCOPE) {
            container.api
                .fetch<DataEnvelope<List<ExpertCard>>>("/api/experts/recommended")
                .data
        }
    }

    fun loadVideos() {
        loadInto(container.errorText, videos, SCOPE) {
            val envelope =
                container.api
                    .fetch<PagedEnvelope<BoardSummary, PageMeta>>(
                        "/api/boards",
                        listOf(
                            "board" to "content",
                            "featured" to "true",
                            "sort" to "latest",
                            "size" to "4",
                        ),
                    )
            // Videos are the four newest featured posts from the content board; the meta is
            // dropped as in the other paged sections.
            Page(envelope.data, envelope.meta).items
        }
    }

    fun loadColumns() {
        loadInto(container.errorText, columns, SCOPE) {
            val envelope =
                container.api
                    .fetch<PagedEnvelope<BoardSummary, PageMeta>>(
                        "/api/boards",
                        listOf("board" to "column", "sort" to "latest", "size" to "4"),
                    )
            // Columns use the same endpoint as videos, but on the column board and without the
            // featured filter.
            Page(envelope.data, envelope.meta).items
        }
    }

    fun loadTests() {
        loadInto(container.errorText, tests, SCOPE) {
            val envelope =
                container.api
                    .fetch<PagedEnvelope<TestSummary, PageMeta>>(
                        "/api/tests",
                        listOf("popular" to "true", "size" to "3"),
                    )
            Page(envelope.data, envelope.meta).items
        }
    }

    fun loadSurveys() {
        loadInto(container.errorText, surveys, SCOPE) {
            val envelope =
                container.api
                    .fetch<PagedEnvelope<SurveySummary, PageMeta>>(
                        "/api/surveys",
                        listOf("size" to "3"),
                    )
            Page(envelope.data, envelope.meta).items
        }
    }

    /**
     * The returned Job is not kept by init. The date is taken before the request, so a response
     * that arrives after midnight is still filtered against the earlier day.
     */
    private fun loadPopups(): Job =
        viewModelScope.launch {
            try {
                val today = today()
                val all =
                    container.api
                        .fetch<DataEnvelope<List<Popup>>>("/api/popups")
                        .data
                // 해당 기기에서 오늘 숨기기를 누른 팝업은 같은 날 다시 비교해 제외한다.
                _popups.value =
                    all.filter { popup ->
                        popupPrefs.getString(HIDE_PREFIX + popup.id, null) != today
                    }
            } catch (error: ApiException) {
                // 팝업을 가져오지 못하면 띄우지 않는다.
            }
        }

    /**
     * 팝업을 닫는다. [forToday] 면 KST 날짜로 숨김 기록을 남겨 당일 재노출을 막는다.
     */
    fun closePopup(
        id: String,
        forToday: Boolean,
    ) {
        // A popup hidden on day D stores D. Reloading on D filters it out, but on the next day the
        // stored string no longer equals today and the popup shows again. apply() writes in the
        // background.
        if (forToday) {
            popupPrefs.edit().putString(HIDE_PREFIX + id, today()).apply()
        }
        // The popup leaves the current list whether or not forToday is set, and an unknown id
        // leaves the list unchanged.
        _popups.value = _popups.value.filterNot { popup -> popup.id == id }
    }

    /**
     * The same function produces both the stored and the compared value, so the equality check in
     * loadPopups works on matching strings.
     */
    private fun today(): String = KoreanDate.isoDay(Instant.now())
}

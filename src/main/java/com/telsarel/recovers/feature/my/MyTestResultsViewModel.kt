/*
 * Builds the view model for the "my test results" list and gives it a page loader. The loader
 * sends a GET with the caller's query params and no body, decodes the response as a paged
 * envelope, and returns its data and meta as a Page. The view model calls the loader with its own
 * container and params.
 */
package com.telsarel.recovers.feature.my

import com.telsarel.recovers.core.model.TestResultSummary
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.serialization.SerializationException

/** "마이 > 검사 결과" 목록의 뷰모델: 내 검사 결과를 페이지 단위로 불러온다. */
fun myTestResultsViewModel(container: AppContainer): MyListViewModel<TestResultSummary> =
    MyListViewModel(container, "me_tests") { appContainer, params ->
        fetchMyTestResults(appContainer, params)
    }

/** `GET /api/me/test-results`로 한 페이지를 받아 해석한다.
 * 응답을 해석할 수 없으면 [ApiException.undecodable]을 던진다. */
internal suspend fun fetchMyTestResults(
    appContainer: AppContainer,
    params: List<Pair<String, String>>,
): Page<TestResultSummary> {
    val client = appContainer.api
    val body = client.send("GET", "/api/me/test-results", params, null, emptyMap<String, String>())
    // kotlinx decoding throws SerializationException for malformed JSON and
    // IllegalArgumentException for input that is not a valid instance, so both become one
    // undecodable ApiException.
    val envelope =
        try {
            client.json.decodeFromString<PagedEnvelope<TestResultSummary, PageMeta>>(body)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
    return Page(envelope.data, envelope.meta)
}

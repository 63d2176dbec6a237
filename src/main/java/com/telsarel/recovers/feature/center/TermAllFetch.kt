/*
 * Fetches the full list of terms with GET /api/terms and returns the data from the decoded
 * envelope. The coroutine scope it is given is not read. A body that does not match
 * DataEnvelope<List<TermSummary>> becomes ApiException.undecodable.
 */
package com.telsarel.recovers.feature.center

import com.telsarel.recovers.core.model.TermSummary
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/** 약관 화면에서 함께 불러오는 전체 약관 목록 (`GET /api/terms`). */
internal class TermAllFetch(val container: AppContainer) : suspend (CoroutineScope) -> List<TermSummary> {
    override suspend fun invoke(scope: CoroutineScope): List<TermSummary> {
        val api = container.api
        // This send call sits outside the try below, so its failures reach the caller unchanged
        // and are not turned into an undecodable error.
        val body = api.send("GET", "/api/terms", emptyList(), null, emptyMap())
        // 응답 형식이 맞지 않으면 해석 불가 오류로 바꾼다.
        return try {
            api.json.decodeFromString<DataEnvelope<List<TermSummary>>>(body)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            // Other IllegalArgumentExceptions thrown while decoding map to the same error, so
            // callers see a single failure type for a malformed body.
            throw ApiException.undecodable()
        }.data
    }
}

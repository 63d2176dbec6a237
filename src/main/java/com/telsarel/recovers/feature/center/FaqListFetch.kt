/*
 * Fetches the FAQ list by sending a GET through the container's API client, decoding the body as a
 * data envelope of Faq items and returning its data, with any decoding failure turned into
 * ApiException.undecodable().
 */
package com.telsarel.recovers.feature.center

import com.telsarel.recovers.core.model.Faq
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * The container is passed on every call rather than held, so one instance can serve any container.
 */
class FaqListFetch : suspend (AppContainer) -> List<Faq> {
    /** `GET /api/faqs` — 자주 묻는 질문 목록을 [Faq] 로 받는다. */
    override suspend fun invoke(container: AppContainer): List<Faq> {
        val api = container.api
        val body = api.send("GET", "/api/faqs", emptyList(), null, emptyMap())
        // 응답 형식이 맞지 않으면 해석 불가 오류로 바꾼다.
        return try {
            api.json.decodeFromString<DataEnvelope<List<Faq>>>(body)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }.data
    }
}

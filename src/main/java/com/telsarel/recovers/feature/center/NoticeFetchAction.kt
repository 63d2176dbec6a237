package com.telsarel.recovers.feature.center

import com.telsarel.recovers.core.model.Notice
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.serialization.SerializationException

/** Fetches one notice by id through the container's API client, for [NoticeScreen]. */
internal class NoticeFetchAction(private val id: String) {
    suspend operator fun invoke(container: AppContainer): Notice {
        val api = container.api
        // The id goes straight into the request path.
        val body = api.send("GET", "/api/notices/$id", emptyList(), null, emptyMap())
        // Any decoding failure is reported as an undecodable response.
        val envelope = try {
            api.json.decodeFromString(DataEnvelope.serializer(Notice.serializer()), body)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            // decodeFromString can also throw IllegalArgumentException, so callers see only
            // ApiException whichever way decoding fails.
            throw ApiException.undecodable()
        }
        // Callers get the notice itself, not its envelope.
        return envelope.data
    }
}

package com.telsarel.recovers.feature.center

import com.telsarel.recovers.core.model.Term
import com.telsarel.recovers.core.model.TermSummary
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.SerializationException

/**
 * Статья термина *вместе* с полным списком терминов.
 * Оба запроса идут параллельно: список — через `async`, статья — в текущей корутине.
 */
internal suspend fun loadTermWithSummaries(
    container: AppContainer,
    code: String,
): Pair<Term, List<TermSummary>> = coroutineScope {
    // Started before the article request so both run at once; if the article request or decoding
    // throws, coroutineScope cancels this fetch too.
    val summaries = async { TermAllFetch(container)(this) }
    val api = container.api
    val body = api.send(
        "GET",
        "/api/terms/$code",
        emptyList<Pair<String, String>>(),
        null,
        emptyMap<String, String>(),
    )
    // Ответ, который не удаётся разобрать, превращается в ApiException.
    val envelope = try {
        api.json.decodeFromString(DataEnvelope.serializer(Term.serializer()), body)
    } catch (e: SerializationException) {
        throw ApiException.undecodable()
    } catch (e: IllegalArgumentException) {
        throw ApiException.undecodable()
    }
    val term = envelope.data
    // Suspends until the list arrives; a failure there fails the whole call even after the article
    // loaded.
    term to summaries.await()
}

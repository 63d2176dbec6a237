/*
 * Fetches one page of the viewer's survey results with a GET that carries the caller's query
 * pairs. It decodes the body as a paged envelope of results plus page metadata and returns both as
 * a Page.
 */
package com.telsarel.recovers.feature.my

import com.telsarel.recovers.core.model.SurveyResult
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.serialization.SerializationException

/** Loads one page of the viewer's past survey results. */
internal class SurveyResultsLoader : suspend (AppContainer, List<Pair<String, String>>) -> Page<SurveyResult> {

  override suspend fun invoke(
    container: AppContainer,
    query: List<Pair<String, String>>,
  ): Page<SurveyResult> {
    val client = container.api
    // The query pairs pass through unchanged, so paging parameters come from whoever invokes the
    // loader.
    val body = client.send("GET", "/api/me/survey-results", query, null, emptyMap())
    // A body that doesn't match the envelope surfaces as an undecodable API error.
    val envelope = try {
      client.json.decodeFromString<PagedEnvelope<SurveyResult, PageMeta>>(body)
    } catch (e: SerializationException) {
      throw ApiException.undecodable()
    } catch (e: IllegalArgumentException) {
      throw ApiException.undecodable()
    }
    // Only data and meta are carried over from the envelope.
    return Page(envelope.data, envelope.meta)
  }
}

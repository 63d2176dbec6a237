/*
 * Fetches one test result by id with a GET that carries the viewer token headers for that id,
 * decodes the enveloped JSON and hands the outcome to loadInto along with the result flow and
 * error text. A 404 becomes Missing and any other ApiException is rethrown. Decode failures are
 * first turned into ApiException.undecodable().
 */
package com.telsarel.recovers.feature.tests

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.TestResult
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException

/** Loads one TestResult, sending the viewer token headers for this id. */
class TestResultViewModel(
  private val container: AppContainer,
  private val id: String,
) : ViewModel() {
  /**
   * Starts as Loading and is handed to loadInto on each load.
   */
  val result = MutableStateFlow<UiState<TestResultView>>(UiState.Loading)

  /**
   * Fetching starts when the view model is created, and load stays public so it can be called
   * again later.
   */
  init {
    load()
  }

  fun load() {
    loadInto(container.errorText, result, "tests_result") {
      try {
        val client = container.api
        val body =
          client.send(
            "GET",
            "/api/test-results/$id",
            emptyList(),
            null,
            container.viewerTokens.headers(id),
          )
        val envelope =
          try {
            client.json.decodeFromString(DataEnvelope.serializer(TestResult.serializer()), body)
          } catch (err: SerializationException) {
            // Both decode exceptions map to the same ApiException, so only one exception type
            // leaves this block.
            throw ApiException.undecodable()
          } catch (err: IllegalArgumentException) {
            throw ApiException.undecodable()
          }
        // Only the envelope's data is kept, and the rest of the envelope is dropped.
        TestResultView.Found(envelope.data)
      } catch (err: ApiException) {
        // A 404 means there is no such result; any other failure propagates.
        if (err.status == 404) TestResultView.Missing else throw err
      }
    }
  }
}

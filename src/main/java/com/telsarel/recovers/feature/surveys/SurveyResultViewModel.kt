/*
 * Loads one survey result by id into a UiState when the view model is created and again whenever
 * load is called. A decoded response becomes Found. A 401 maps to SignInRequired, and 403 or 404
 * map to Missing, so these become states rather than errors. Any other ApiException is rethrown
 * for loadInto to handle.
 */
package com.telsarel.recovers.feature.surveys

import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.SurveyResult
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

class SurveyResultViewModel(private val container: AppContainer, private val id: String) : ViewModel() {

    val result = MutableStateFlow<UiState<SurveyResultView>>(UiState.Loading)

    init {
        load()
    }

    fun load() {
        loadInto(container.errorText, result, "surveys_result") {
            try {
                val client = container.api
                val body = client.send("GET", "/api/survey-results/$id", emptyList(), null, emptyMap())
                val envelope = try {
                    client.json.decodeFromString<DataEnvelope<SurveyResult>>(body)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                SurveyResultView.Found(envelope.data)
            } catch (e: ApiException) {
                when (e.status) {
                    401 -> SurveyResultView.SignInRequired
                    // A result the user may not view looks the same as one that does not exist.
                    403, 404 -> SurveyResultView.Missing
                    else -> throw e
                }
            }
        }
    }
}

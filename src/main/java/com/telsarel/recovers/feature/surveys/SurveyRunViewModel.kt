package com.telsarel.recovers.feature.surveys

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.SurveyAnswers
import com.telsarel.recovers.core.model.SurveyDetail
import com.telsarel.recovers.core.model.SurveySubmitted
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * Drives one run through a survey's graph: loads the survey, walks its answers via [Run.walk]
 * and submits the chosen answer keys once a result is reached.
 */
class SurveyRunViewModel(
    private val container: AppContainer,
    private val id: String,
) : ViewModel() {

    /** The walk plus the submit state of a run: in flight, the submit error, and the created result's id. */
    data class Run(
        val walk: SurveyWalk? = null,
        val submitting: Boolean = false,
        val failed: Boolean = false,
        val resultId: String? = null,
    )

    val survey = MutableStateFlow<UiState<SurveyDetail>>(UiState.Loading)

    private val _run = MutableStateFlow(Run())
    /** The walk plus the submit state of a run. */
    val run: StateFlow<Run> = _run.asStateFlow()

    /**
     * Loading starts as soon as the model is created; calling load() again retries.
     */
    init { load() }

    fun load() {
        loadInto(container.errorText, survey, "surveys_run") {
            val client = container.api
            val body = client.send("GET", "/api/surveys/$id", emptyList(), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString(DataEnvelope.serializer(SurveyDetail.serializer()), body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
        }
    }

    /** Begin a walk rooted at the survey's question tree. */
    fun start(detail: SurveyDetail) = _run.update { Run(walk = SurveyWalk(detail.graph)) }

    /**
     * With no walk this does nothing. With an empty path it drops the walk and all submit state;
     * otherwise it removes the last key and clears the submit error.
     */
    fun back() = _run.update { run -> run.walk?.let { if (it.keys.isEmpty()) Run() else run.copy(walk = it.back(), failed = false) } ?: run }

    /** Pick an answer. Reaching a result node submits the walk as the answer set. */
    fun choose(answerKey: String) {
        // Ignored when no walk has started.
        val next = _run.value.walk?.choose(answerKey) ?: return
        _run.update { it.copy(walk = next) }
        // Reaching a result submits at once; other positions, Invalid included, only move the
        // walk.
        if (next.position is SurveyWalk.Position.Result) submit()
    }

    /** Posts the path's answer keys. */
    fun submit() {
        val keys = _run.value.walk?.keys ?: return
        // Returns before submitting is set, so a declined sign-in leaves nothing in flight.
        if (!container.session.requireSignIn()) return
        // Clearing failed hides the previous error while a retry runs.
        _run.update { it.copy(submitting = true, failed = false) }
        viewModelScope.launch {
            try {
                val client = container.api
                val body = client.send("POST", "/api/surveys/$id/results", emptyList(), SurveyAnswers(keys), emptyMap())
                // Decode failures are rethrown as ApiException so the catch below clears
                // submitting and sets failed instead of letting them escape.
                val envelope = try {
                    client.json.decodeFromString(DataEnvelope.serializer(SurveySubmitted.serializer()), body)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                val result = envelope.data
                _run.update { it.copy(submitting = false, resultId = result.id) }
            } catch (e: ApiException) {
                _run.update { it.copy(submitting = false, failed = true) }
            }
        }
    }
}

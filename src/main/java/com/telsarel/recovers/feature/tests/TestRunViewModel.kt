/*
 * Drives one test run in two phases. load fetches the test detail into test and resets run to a
 * fresh answer sheet sized to the question count. choose and goTo then move through the questions
 * on run, and submit posts the finished sheet. Both network calls decode a data envelope and map
 * any decoding failure to ApiException.undecodable, so the rest of the code handles a single error
 * type. The screen observes test for the questions and run for progress, the submit flags and the
 * result id.
 */
package com.telsarel.recovers.feature.tests

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.TestAnswers
import com.telsarel.recovers.core.model.TestDetail
import com.telsarel.recovers.core.model.TestSubmitted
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
 * Loads a test, keeps track of the answers given and submits them once every question is answered.
 */
class TestRunViewModel(
    private val container: AppContainer,
    private val id: String,
) : ViewModel() {
    val test = MutableStateFlow<UiState<TestDetail>>(UiState.Loading)

    /**
     * step stays null until goTo or choose sets it. resultId is set only by a successful submit,
     * and failed only by a failed one.
     */
    data class Run(
        val step: Int? = null,
        val sheet: AnswerSheet = AnswerSheet(emptyList()),
        val submitting: Boolean = false,
        val failed: Boolean = false,
        val resultId: String? = null,
    )

    private val _run = MutableStateFlow(Run())
    val run: StateFlow<Run> = _run.asStateFlow()

    init {
        load()
    }

    fun load() {
        loadInto(container.errorText, test, "tests_run") {
            val api = container.api
            val body = api.send("GET", "/api/tests/$id", emptyList(), null, emptyMap())
            val envelope =
                try {
                    // Malformed JSON (SerializationException) and a body of the wrong shape
                    // (IllegalArgumentException) both end as the same undecodable error.
                    api.json.decodeFromString(DataEnvelope.serializer(TestDetail.serializer()), body)
                } catch (_: SerializationException) {
                    throw ApiException.undecodable()
                } catch (_: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
            val detail: TestDetail = envelope.data
            // Replaces the whole Run, so a reload drops earlier answers, the step and the submit
            // flags.
            detail.also { loaded ->
                _run.value = Run(sheet = AnswerSheet.empty(loaded.questions.size))
            }
        }
    }

    /**
     * Clears failed, so an earlier submit error disappears once the user moves to another
     * question.
     */
    fun goTo(step: Int?) = _run.update { it.copy(step = step, failed = false) }

    /**
     * Records the choice and advances one step unless last is set. For example, answering step 2
     * of 5 moves to step 3, while answering the last step stays on it so the user can submit.
     */
    fun choose(
        step: Int,
        choice: Int,
        last: Boolean,
    ) = _run.update { it.copy(sheet = it.sheet.answer(step, choice), step = if (last) step else step + 1) }

    fun submit() {
        // Returns without any state change while complete() yields null.
        val choices = _run.value.sheet.complete() ?: return
        _run.update { it.copy(submitting = true, failed = false) }
        viewModelScope.launch {
            try {
                val api = container.api
                val body =
                    api.send(
                        "POST",
                        "/api/tests/$id/results",
                        emptyList(),
                        TestAnswers(choices),
                        emptyMap(),
                    )
                val envelope =
                    try {
                        api.json.decodeFromString(DataEnvelope.serializer(TestSubmitted.serializer()), body)
                    } catch (_: SerializationException) {
                        throw ApiException.undecodable()
                    } catch (_: IllegalArgumentException) {
                        throw ApiException.undecodable()
                    }
                val submitted: TestSubmitted = envelope.data
                // A viewer token is stored under the result id only when the server sends one.
                submitted.viewerToken?.let { container.viewerTokens.add(submitted.id, it) }
                _run.update { it.copy(submitting = false, resultId = submitted.id) }
            } catch (_: ApiException) {
                // Keeps the answer sheet, so the user can retry submit after a failure.
                _run.update { it.copy(submitting = false, failed = true) }
            }
        }
    }
}

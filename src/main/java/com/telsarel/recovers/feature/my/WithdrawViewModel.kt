/*
 * Sends the account withdrawal request and exposes its progress as one State flow. withdraw marks
 * the state busy, posts a WithdrawBody built from the reason code, decodes the reply as a
 * DataEnvelope of Withdrawn, logs the session out, then sets done; a caught ApiException sets
 * invalidReason or failed instead.
 */
package com.telsarel.recovers.feature.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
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
 * `POST /api/me/withdraw`: withdraws the user's account, then logs the local session out.
 */
class WithdrawViewModel(private val container: AppContainer) : ViewModel() {

    data class State(
        val busy: Boolean = false,
        val invalidReason: Boolean = false,
        val failed: Boolean = false,
        val done: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    internal fun withdraw(reason: WithdrawReason, words: String) {
        /**
         * Replacing the whole State clears invalidReason, failed or done left by an earlier
         * attempt.
         */
        _state.value = State(busy = true)
        viewModelScope.launch {
            try {
                // Free text is trimmed and sent only for Other; HardToUse with "  slow " sends "".
                val detail = if (reason == WithdrawReason.Other) words.trim() else ""
                val client = container.api
                val response = client.send("POST", "/api/me/withdraw", emptyList(), WithdrawBody(reason.code, detail), emptyMap())
                try {
                    // The decoded value is not used; a malformed reply becomes an undecodable
                    // ApiException, so logout is skipped and the catch below sets the state.
                    client.json.decodeFromString(DataEnvelope.serializer(Withdrawn.serializer()), response)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }.data
                container.session.logout()
                // Drop busy and mark the withdrawal as done.
                _state.value = State(done = true)
            } catch (e: ApiException) {
                // invalid_reason / invalid_reason_code flag the chosen reason; anything else is a
                // plain failure.
                val invalid = e.word == "invalid_reason" || e.word == "invalid_reason_code"
                // Exactly one of invalidReason and failed is true, and busy drops back to false.
                _state.update { State(invalidReason = invalid, failed = !invalid) }
            }
        }
    }
}

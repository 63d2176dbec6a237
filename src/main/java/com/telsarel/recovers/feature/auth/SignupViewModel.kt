/*
 * Drives a signup form by keeping every input in one immutable State, exposed as a read-only flow
 * and replaced through update by each setter. On creation it loads the terms shown at signup into
 * a separate terms flow, and it checks nickname availability in the background while the user
 * types. ready decides from the current state and the given terms whether the form is complete.
 * sendCode requests an email code, and submit posts the signup through the session. submit then
 * maps server refusal words onto the code field, the expired flag or a general error, and email
 * and code matter only when the ticket carries no email.
 */
package com.telsarel.recovers.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.Gender
import com.telsarel.recovers.core.model.NicknameCheck
import com.telsarel.recovers.core.model.Profile
import com.telsarel.recovers.core.model.SignupTicket
import com.telsarel.recovers.core.model.TermSummary
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.di.AppContainer
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

class SignupViewModel(
    private val container: AppContainer,
    val ticket: SignupTicket,
) : ViewModel() {

    data class State(
        val nickname: String = "",
        val nicknameCheck: NicknameCheck? = null,
        val gender: Gender? = null,
        val birthDate: String? = null,
        val agreed: Set<String> = emptySet(),
        val email: String = "",
        val code: String = "",
        val codeSent: Boolean = false,
        val codeError: String? = null,
        val error: String? = null,
        val busy: Boolean = false,
        val expired: Boolean = false,
    )

    /**
     * expired is computed once, at construction, by comparing the ticket's parsed expiry with the
     * current instant. Afterwards only submit sets it, when the server does not know the ticket.
     */
    private val _state = MutableStateFlow(
        State(expired = KoreanDate.parse(ticket.signupExpiresAt) < Instant.now()),
    )
    val state = _state.asStateFlow()

    /**
     * Starts as Loading and is filled by loadTerms through loadInto, which is also called again
     * whenever loadTerms is retried.
     */
    val terms = MutableStateFlow<UiState<List<TermSummary>>>(UiState.Loading)

    /**
     * Holds the pending nickname check so that a later setNickname call can cancel it.
     */
    private var nicknameCheck: Job? = null

    init {
        loadTerms()
    }

    fun loadTerms() {
        loadInto(container.errorText, terms) {
            val client = container.api
            val raw = client.send("GET", "/api/terms", emptyList(), null, emptyMap())
            // Decode failures, including IllegalArgumentException, are rethrown as
            // ApiException.undecodable so they take the same error path as a server refusal. Only
            // terms flagged shownAtSignup are kept.
            val envelope = try {
                client.json.decodeFromString<DataEnvelope<List<TermSummary>>>(raw)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data.filter { it.shownAtSignup }
        }
    }

    fun setNickname(value: String) {
        // Input is cut to 20 characters before it is stored, so the stored nickname and the
        // checked one come from the same string.
        val clipped = value.take(20)
        // The last result belongs to the previous nickname, so it is dropped.
        _state.update { it.copy(nickname = clipped, nicknameCheck = null) }
        nicknameCheck?.cancel()
        // Under 2 trimmed characters, no check runs.
        if (clipped.trim().length < 2) return
        nicknameCheck = viewModelScope.launch {
            // Each new value cancels the previous job during this delay, so only a value left
            // unchanged for 300 ms is sent. For example, typing "ab" and then "abc" within 100 ms
            // sends only "abc".
            delay(300)
            try {
                val client = container.api
                val raw = client.send(
                    "GET", "/api/auth/nickname-available", listOf("nickname" to clipped.trim()), null, emptyMap(),
                )
                val envelope = try {
                    client.json.decodeFromString<DataEnvelope<NicknameCheck>>(raw)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                val result = envelope.data
                // Only an ApiException is swallowed below, so on that failure nicknameCheck stays
                // null, as setNickname left it.
                _state.update { it.copy(nicknameCheck = result) }
            } catch (refused: ApiException) {
                // 확인에 실패하면 표시를 바꾸지 않는다.
            }
        }
    }

    fun setGender(value: Gender) = _state.update { it.copy(gender = value) }

    fun setBirthDate(value: String?) = _state.update { it.copy(birthDate = value) }

    fun setEmail(value: String) = _state.update { it.copy(email = value) }

    fun setCode(value: String) = _state.update {
        // Non-digits are dropped before the cut to 6, so pasting "12-34 56 7" stores "123456".
        it.copy(code = value.filter(Char::isDigit).take(6))
    }

    fun toggle(termId: String) = _state.update {
        // Flips membership of a single id, so toggling the same id twice restores the set.
        it.copy(agreed = if (termId in it.agreed) it.agreed - termId else it.agreed + termId)
    }

    /** 동의하지 않은 약관이 하나라도 있으면 모두 고르고, 아니면 비운다. */
    fun toggleAll(all: List<TermSummary>) = _state.update { state ->
        state.copy(
            agreed = if (all.any { it.id !in state.agreed }) all.map { it.id }.toSet() else emptySet(),
        )
    }

    /**
     * 제출에 필요한 값이 모두 갖춰졌는지 판단한다.
     */
    fun ready(all: List<TermSummary>): Boolean {
        val value = _state.value
        val needsEmail = ticket.email == null
        // A missing check result (pending or failed) still counts as ready, and only a result
        // whose available is false blocks. Only required terms must be agreed, so an empty terms
        // list passes that clause.
        return value.nickname.trim().length >= 2 &&
            (value.nicknameCheck == null || value.nicknameCheck.available) &&
            value.gender != null &&
            value.birthDate != null &&
            all.filter { it.required }.all { it.id in value.agreed } &&
            // 티켓에 이메일이 있으면 이메일과 코드를 받지 않는다.
            (!needsEmail || (value.email.isNotBlank() && value.code.length == 6))
    }

    fun sendCode() {
        // The old code error is cleared at once, and codeSent turns true only after the response
        // decodes.
        _state.update { it.copy(codeError = null) }
        viewModelScope.launch {
            try {
                val client = container.api
                val raw = client.send(
                    "POST", "/api/auth/email/request-code", emptyList(), EmailBody(_state.value.email.trim()),
                    emptyMap(),
                )
                try {
                    client.json.decodeFromString<DataEnvelope<Sent>>(raw)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                _state.update { it.copy(codeSent = true) }
            } catch (refused: ApiException) {
                _state.update { it.copy(codeError = container.errorText.message(refused, "auth_login")) }
            }
        }
    }

    /**
     * 가입을 요청하고, 성공하면 그 결과를 세션에 적용한다.
     */
    fun submit() {
        // The state is read once here, so edits made while the request runs do not change what is
        // sent. submit returns without touching the state when gender or birth date is missing,
        // and it does not call ready itself.
        val value = _state.value
        val gender = value.gender ?: return
        val birthDate = value.birthDate ?: return
        val needsEmail = ticket.email == null
        // busy is set before launching and reset to false in each handled outcome below.
        _state.update { it.copy(codeError = null, error = null, busy = true) }
        viewModelScope.launch {
            try {
                // The value returned by session.outcome is passed straight to session.apply.
                container.session.outcome(
                    "/api/auth/signup",
                    SignupBody(
                        ticket.signupToken,
                        Profile(value.nickname.trim(), gender, birthDate),
                        value.agreed.toList(),
                        // 티켓에 이메일이 있으면 이메일과 코드는 빈 값으로 보낸다.
                        if (needsEmail) value.email.trim() else "",
                        if (needsEmail) value.code else "",
                    ),
                ).let(container.session::apply)
                _state.update { it.copy(busy = false) }
            } catch (refused: ApiException) {
                _state.update {
                    // refused.word chooses where the refusal shows. Words in CODE_REFUSALS go to
                    // codeError with the "auth_login" context, an unknown ticket sets expired, and
                    // anything else goes to error with the "auth_signup" context.
                    when (refused.word) {
                        in CODE_REFUSALS -> it.copy(
                            codeError = container.errorText.message(refused, "auth_login"),
                            busy = false,
                        )
                        // 서버가 가입 티켓을 모르면 만료로 표시한다.
                        "signup_ticket_unknown" -> it.copy(busy = false, expired = true)
                        else -> it.copy(
                            error = container.errorText.message(refused, "auth_signup"),
                            busy = false,
                        )
                    }
                }
            }
        }
    }

    companion object {
        /** 인증 코드 단계의 거절 — 코드 입력란의 오류로 표시한다. */
        private val CODE_REFUSALS = setOf(
            "invalid_email", "code_too_soon", "code_hourly_cap",
            "code_missing", "code_expired", "code_wrong", "code_burned",
        )
    }
}

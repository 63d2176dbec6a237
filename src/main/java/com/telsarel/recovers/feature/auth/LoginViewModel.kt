package com.telsarel.recovers.feature.auth

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.core.model.KakaoStart
import com.telsarel.recovers.core.model.SignInMethods
import com.telsarel.recovers.core.model.SignInOutcome
import com.telsarel.recovers.core.model.SignupTicket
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
 * 로그인 화면. 이메일 코드와 카카오 두 길 모두 `SignInOutcome`을 세션 저장소에 넘기는 것으로
 * 끝난다.
 */
class LoginViewModel(private val container: AppContainer) : ViewModel() {

    data class State(
        val kakao: Boolean = false,
        val email: String = "",
        val code: String = "",
        val sentTo: String? = null,
        val busy: Boolean = false,
        val error: String? = null,
        /** 세션이 가입 티켓을 돌려주면 채워진다. [ticketShown]이 비운다. */
        val ticket: SignupTicket? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** 카카오 인가 페이지 URL. 화면이 연 뒤 [kakaoOpened]가 비운다. */
    private val _kakaoUrl = MutableStateFlow<String?>(null)
    val kakaoUrl: StateFlow<String?> = _kakaoUrl.asStateFlow()

    init {
        /** 서버가 카카오 준비를 알려주지 않는 한 카카오를 광고하지 않는다. */
        viewModelScope.launch {
            try {
                val api = container.api
                val raw = api.send("GET", "/api/auth/methods", emptyList(), null, emptyMap())
                // Decode failures become ApiException so the catch below also covers them and
                // kakao stays false.
                val envelope = try {
                    api.json.decodeFromString(DataEnvelope.serializer(SignInMethods.serializer()), raw)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                val methods = envelope.data
                _state.update { s -> s.copy(kakao = methods.kakao) }
            } catch (e: ApiException) {
                // 실패하면 카카오를 숨긴 채로 둔다.
            }
        }
        viewModelScope.launch {
            container.kakaoReturns.collect {
                // Taken once: a later sign-in flow must not replay this return.
                container.kakaoReturns.resetReplayCache()
                finishKakao(it)
            }
        }
    }

    fun setEmail(value: String) = _state.update { it.copy(email = value) }

    /**
     * Keeps only digits and at most six of them, so "12a-3456789" becomes "123456".
     */
    fun setCode(value: String) =
        _state.update { it.copy(code = value.filter(Char::isDigit).take(6)) }

    fun changeEmail() = _state.update { it.copy(sentTo = null, code = "", error = null) }

    fun ticketShown() = _state.update { it.copy(ticket = null) }

    /** 카카오 가용 여부만 남기고 상태를 초기화한다. */
    fun reset() {
        // Kakao availability is fetched only once in init, so reset keeps it rather than hiding
        // the button.
        _state.update { State(kakao = it.kakao) }
    }

    /** 화면이 인가 페이지를 연 뒤 URL을 비운다. */
    fun kakaoOpened() {
        _kakaoUrl.value = null
    }

    // --- email ---

    /** 입력한 이메일로 인증 코드를 요청한다. */
    fun requestCode() = run {
        val email = _state.value.email.trim()
        val api = container.api
        val raw = api.send("POST", "/api/auth/email/request-code", emptyList(), EmailBody(email), emptyMap())
        try {
            // The body is decoded only to check its shape; a failure throws before sentTo is set.
            api.json.decodeFromString(DataEnvelope.serializer(Sent.serializer()), raw)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        // The trimmed address becomes sentTo, so verify uses the address the code went to even if
        // the email field is edited later.
        _state.update { it.copy(sentTo = email, code = "") }
    }

    fun verify() = run {
        val s = _state.value
        // Without a sent address the lambda returns early; run still clears busy afterwards.
        val sentTo = s.sentTo ?: return@run
        finish(container.session.outcome("/api/auth/email/verify-code", VerifyBody(sentTo, s.code)))
    }

    // --- kakao ---

    fun startKakao() = run {
        /** 앱 클라이언트로 카카오 인가 URL을 받는다. */
        val api = container.api
        val raw = api.send("POST", "/api/auth/kakao/url", emptyList(), ClientBody("app"), emptyMap())
        val envelope = try {
            api.json.decodeFromString(DataEnvelope.serializer(KakaoStart.serializer()), raw)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        // The URL stays set until kakaoOpened clears it.
        _kakaoUrl.value = envelope.data.url
    }

    /**
     * 카카오 인가 뒤 돌아온 콜백 URI. 거절이면 실패로 드러내고, 아니면 code와 state를 콜백
     * 엔드포인트로 보낸다.
     */
    internal fun finishKakao(uri: Uri) = run {
        // The error parameter is checked first, so a refusal reports kakao_refused even when a
        // code is also present.
        if (uri.getQueryParameter("error") != null) throw ApiException(0, "KAKAO", "kakao_refused")
        val code = uri.getQueryParameter("code")
        val state = uri.getQueryParameter("state")
        if (code == null || state == null) {
            throw ApiException(0, "KAKAO", "kakao_state")
        }
        finish(container.session.outcome("/api/auth/kakao/callback", CallbackBody(code, state)))
    }

    // --- shared ---

    /** 결과를 세션에 적용하고, 가입 티켓이 나오면 상태에 싣는다. */
    internal fun finish(outcome: SignInOutcome) {
        val ticket = container.session.apply(outcome)
        // A null ticket leaves any ticket already in the state untouched.
        if (ticket != null) _state.update { it.copy(ticket = ticket) }
    }

    /** busy를 켜고 작업을 실행한다. ApiException은 오류 문구로 보여준다. */
    private fun run(op: suspend () -> Unit) {
        // Set before launching, so busy shows at once and a stale error is cleared.
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                op()
                _state.update { s -> s.copy(busy = false) }
            } catch (e: ApiException) {
                _state.update {
                    it.copy(busy = false, error = container.errorText.message(e, "auth_login"))
                }
            }
        }
    }
}

/*
 * Holds a profile screen's state in three flows: the loaded user record, the editable form and
 * whether the inline editor is open. Construction runs load, which fetches the current record
 * through the shared API client and seeds the form from it. edit reseeds the form from whichever
 * record is loaded. Each nickname change cancels the pending availability request and starts a new
 * delayed one, whose verdict is written into the form. save sends the form and, on success,
 * replaces both record and form with the server's reply, closes the editor and asks the session to
 * reload.
 */
package com.telsarel.recovers.feature.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.Gender
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.NicknameCheck
import com.telsarel.recovers.core.model.Profile
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/// 내 정보 ViewModel — GET /api/me 로 현재 값을 채우고 PUT /api/me 로 저장한다.
/// 닉네임은 입력 debounce 와 함께 중복 여부를 확인한다.
class ProfileViewModel(private val container: AppContainer) : ViewModel() {
    /// 현재 프로필. 편집 폼의 초기값이 된다.
    val me = MutableStateFlow<UiState<Me>>(UiState.Loading)

    /**
     * check is null until a verdict arrives for the current text, saving is true while the PUT is
     * in flight, and error holds display text from errorText.
     */
    data class Form(
        val nickname: String,
        val gender: Gender?,
        val birthDate: String?,
        val check: NicknameCheck? = null,
        val saving: Boolean = false,
        val error: String? = null,
        /// 저장이 끝난 직후 띄울 배너. 소비되면 false 로 내린다.
        val saved: Boolean = false,
    )

    private val _form = MutableStateFlow<Form?>(null)
    val form: StateFlow<Form?> = _form.asStateFlow()

    /// 인라인 편집 폼 표시 여부.
    private val _editing = MutableStateFlow(false)
    val editing: StateFlow<Boolean> = _editing.asStateFlow()

    /**
     * The pending availability request; setNickname, edit and cancelEdit cancel it so a verdict
     * for older text does not land on the form.
     */
    private var check: Job? = null

    init {
        load()
    }

    fun load() {
        loadInto(container.errorText, me, "me_profile") {
            val client = container.api
            val body = client.send("GET", "/api/me", emptyList(), null, emptyMap())
            // Both decoding failures are rethrown as ApiException.undecodable, so loadInto and the
            // callers below deal with a single exception type.
            val envelope = try {
                client.json.decodeFromString(DataEnvelope.serializer(Me.serializer()), body)
            } catch (_: SerializationException) {
                throw ApiException.undecodable()
            } catch (_: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            val value = envelope.data
            // The form is overwritten on every load, so a reload discards any unsaved edits.
            _form.value = Form(
                nickname = value.nickname,
                gender = value.gender,
                birthDate = value.birthDate,
                check = null,
                saving = false,
                error = null,
                saved = false,
            )
            value
        }
    }

    fun setNickname(value: String) {
        // The cap applies before trimming, so surrounding spaces count toward it: 25 typed
        // characters keep only the first 20.
        val nickname = value.take(20)
        // The verdict is cleared so that a result for older text is never shown against new text.
        _form.update { it?.copy(nickname = nickname, check = null, error = null) }
        check?.cancel()
        // 현재 본인 닉네임이거나 너무 짧으면 중복 확인을 하지 않는다.
        val current = (me.value as? UiState.Data)?.value ?: return
        val trimmed = nickname.trim()
        // With a current nickname of "minsu", typing " minsu " trims to an equal value and sends
        // no request, leaving check null; "a" is too short and is skipped as well.
        if (trimmed == current.nickname || trimmed.length < 2) return
        check = viewModelScope.launch {
            // A later keystroke cancels this job during the delay, so only text left unchanged for
            // 300 ms is queried.
            delay(300)
            try {
                val client = container.api
                val body = client.send(
                    "GET", "/api/auth/nickname-available",
                    listOf("nickname" to trimmed), null, emptyMap(),
                )
                val envelope = try {
                    client.json.decodeFromString(DataEnvelope.serializer(NicknameCheck.serializer()), body)
                } catch (_: SerializationException) {
                    throw ApiException.undecodable()
                } catch (_: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                _form.update { it?.copy(check = envelope.data) }
            } catch (_: ApiException) {
                // 판정을 얻지 못하면 결과를 내지 않는다.
            }
        }
    }

    /// 인라인 편집으로 진입 — 폼을 현재 프로필 값으로 채운다.
    fun edit() {
        // Without a loaded record this does nothing and the editor stays closed.
        val current = (me.value as? UiState.Data)?.value ?: return
        check?.cancel()
        _form.value = Form(
            nickname = current.nickname,
            gender = current.gender,
            birthDate = current.birthDate,
            check = null,
            saving = false,
            error = null,
            saved = false,
        )
        _editing.value = true
    }

    /// 인라인 편집을 닫는다.
    fun cancelEdit() {
        check?.cancel()
        // The form is left as it is; the next edit reseeds it from the record.
        _editing.value = false
    }

    fun setGender(value: Gender) {
        _form.update { it?.copy(gender = value, error = null) }
    }

    fun setBirthDate(value: String?) {
        _form.update { it?.copy(birthDate = value, error = null) }
    }

    /// 완료 배너를 내린다.
    fun savedShown() {
        _form.update { it?.copy(saved = false) }
    }

    fun save() {
        val form = _form.value ?: return
        // A missing gender or birth date makes save return without setting any error.
        val gender = form.gender ?: return
        val birthDate = form.birthDate ?: return
        _form.update { it?.copy(saving = true, error = null) }
        viewModelScope.launch {
            try {
                val client = container.api
                // The request uses the snapshot taken above, and edits typed while it is in flight
                // are overwritten by the reply below.
                val body = client.send(
                    "PUT", "/api/me", emptyList(),
                    Profile(
                        nickname = form.nickname.trim(),
                        gender = gender,
                        birthDate = birthDate,
                    ),
                    emptyMap(),
                )
                val envelope = try {
                    client.json.decodeFromString(DataEnvelope.serializer(Me.serializer()), body)
                } catch (_: SerializationException) {
                    throw ApiException.undecodable()
                } catch (_: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                val value = envelope.data
                // Updating me from the reply lets a later edit reseed from the saved values
                // without fetching again.
                me.value = UiState.Data(value)
                _form.value = Form(
                    nickname = value.nickname,
                    gender = value.gender,
                    birthDate = value.birthDate,
                    check = null,
                    saving = false,
                    error = null,
                    saved = true,
                )
                // 저장 성공 시 편집 폼을 닫는다.
                _editing.value = false
                // 세션의 내 정보도 다시 불러온다.
                container.session.reloadMe()
            } catch (e: ApiException) {
                // On failure the user's edits stay in the form, saving is cleared and the editor
                // stays open for another attempt.
                _form.update {
                    it?.copy(
                        saving = false,
                        error = container.errorText.message(e, "me_profile"),
                    )
                }
            }
        }
    }
}

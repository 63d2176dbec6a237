/*
 * Loads the user's expert-profile motto when created and saves edits with a PUT to the same
 * endpoint, exposing state, busy and error flows to the UI. load sets Loading, then Loaded,
 * NoProfile for a 404, or Failed for any other ApiException. save reports failures through error
 * rather than state, and busy lets only one save run at a time. Decode failures in either call
 * become ApiException.undecodable, so they follow the same paths as HTTP errors.
 */
package com.telsarel.recovers.feature.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.core.model.MyExpertProfile
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * 我的法师 · 一句寄语的载入与保存
 *
 * GET /api/me/expert-profile 返回 404 → 区分「未深入登记」与加载失败；
 * 保存成功后回写状态，再回调 done。
 */
class ExpertMottoViewModel(private val container: AppContainer) : ViewModel() {

    sealed interface State {
        data object Loading : State
        data class Loaded(val motto: String?) : State
        data object NoProfile : State
        data object Failed : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        load()
    }

    fun load() {
        _state.value = State.Loading
        viewModelScope.launch {
            _state.value = try {
                val client = container.api
                val s = client.send("GET", "/api/me/expert-profile", emptyList(), null, emptyMap())
                // 响应无法解析时统一转为 ApiException
                val r = try {
                    client.json.decodeFromString<DataEnvelope<MyExpertProfile>>(s)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                // A null motto still yields Loaded, so an existing profile with no motto stays
                // distinct from NoProfile.
                State.Loaded(r.data.motto)
            } catch (e: ApiException) {
                if (e.status == 404) State.NoProfile else State.Failed
            }
        }
    }

    /** 保存一句寄语 · 成功后回写状态并调用 done。 */
    fun save(motto: String?, done: () -> Unit) {
        // A second call while a save is in flight is dropped rather than queued, and its done is
        // never called.
        if (_busy.value) return
        _busy.value = true
        // Clears the last failure message so it does not linger during the new attempt.
        _error.value = null
        viewModelScope.launch {
            try {
                val client = container.api
                val s = client.send(
                    "PUT",
                    "/api/me/expert-profile",
                    emptyList(),
                    MyExpertProfile(motto),
                    emptyMap(),
                )
                // 响应无法解析时统一转为 ApiException
                val r = try {
                    client.json.decodeFromString<DataEnvelope<MyExpertProfile>>(s)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                // The PUT response is written into state directly, so no extra GET is needed to
                // show the saved motto.
                _state.value = State.Loaded(r.data.motto)
                done()
            } catch (e: ApiException) {
                // State is left untouched, so the screen keeps the previously loaded motto beside
                // the message.
                _error.value = e.word
            }
            // Runs after both success and ApiException, so another save can start.
            _busy.value = false
        }
    }
}

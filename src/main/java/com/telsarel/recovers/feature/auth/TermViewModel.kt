/*
 * Fetches one term by its code into a state flow that starts as Loading. The shared load lambda
 * runs once from init and again on each reload call. It turns both decode failure types into
 * ApiException.undecodable.
 */
package com.telsarel.recovers.feature.auth

import androidx.lifecycle.ViewModel

import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.Term
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException

/** 약관 코드로 약관 하나를 불러오는 뷰모델. */
class TermViewModel(
    container: AppContainer,
    code: String,
) : ViewModel() {
    val term = MutableStateFlow<UiState<Term>>(UiState.Loading)
    /**
     * Kept as a lambda so that init and reload share the same request and decode path.
     */
    private val load: () -> Unit = {
        loadInto(container.errorText, term) {
            val client = container.api
            val body = client.send("GET", "/api/terms/$code", emptyList(), null, emptyMap())
            // 응답 디코딩 실패는 ApiException 으로 바꾼다.
            val envelope = try {
                client.json.decodeFromString<DataEnvelope<Term>>(body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // Only the envelope's data field becomes the block's result.
            envelope.data
        }
    }

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below term and load, or it would see them uninitialized.
     */
    init {
        load()
    }

    fun reload() = load()
}

/*
 * Loads one inquiry by id into a UiState flow and deletes it on request, publishing delete
 * progress through a separate flow. load sends a GET through loadInto and unwraps the data
 * envelope. remove marks the delete state busy, sends a DELETE, then sets either done or an error
 * message and reloads.
 */
package com.telsarel.recovers.feature.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.Deleted
import com.telsarel.recovers.core.model.Inquiry
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * 내 문의 상세·삭제. 삭제는 낙관적으로 하지 않고 서버 응답을 기다린다 — 답변이 달린 문의는
 * 서버가 `inquiry_answered`로 거절할 수 있고, 실패하면 상세를 다시 불러온다.
 * GET 404를 받으면(이미 삭제됨) null을 낸다.
 */
class InquiryViewModel(
    private val container: AppContainer,
    private val id: String,
) : ViewModel() {

    /**
     * Starts as Loading and is replaced by loadInto on each load. A successful value of null means
     * the server answered 404.
     */
    val inquiry = MutableStateFlow<UiState<Inquiry?>>(UiState.Loading)

    /**
     * Each value remove writes sets at most one flag: busy while waiting, then done or error.
     */
    data class Delete(val busy: Boolean = false, val error: String? = null, val done: Boolean = false)

    private val _delete = MutableStateFlow(Delete())
    val delete: StateFlow<Delete> = _delete.asStateFlow()

    fun load() {
        loadInto(container.errorText, inquiry, "me_inquiries", true) {
            try {
                val client = container.api
                val body = client.send("GET", "/api/me/inquiries/$id", emptyList(), null, emptyMap())
                // Both decode exceptions become the same undecodable ApiException, so the outer
                // catch only has to handle ApiException.
                val envelope = try {
                    client.json.decodeFromString(DataEnvelope.serializer(Inquiry.serializer()), body)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                envelope.data
            } catch (e: ApiException) {
                // Only a 404 turns into a null result. Any other status is rethrown for loadInto
                // to report.
                if (e.status == 404) null else throw e
            }
        }
    }

    fun remove(answeredLocked: String, deleteFailed: String) {
        // Set before launching, so collectors see busy at once and any earlier error or done flag
        // is cleared.
        _delete.value = Delete(busy = true)
        viewModelScope.launch {
            try {
                val client = container.api
                val body = client.send("DELETE", "/api/me/inquiries/$id", emptyList(), null, emptyMap())
                val envelope = try {
                    client.json.decodeFromString(DataEnvelope.serializer(Deleted.serializer()), body)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                envelope.data
                // Done is reported only after the response decodes. The Deleted payload itself is
                // never read.
                _delete.value = Delete(done = true)
            } catch (e: ApiException) {
                // The caller passes both messages. The word inquiry_answered selects
                // answeredLocked, and any other failure, such as a network error, selects
                // deleteFailed.
                _delete.value = Delete(error = if (e.word == "inquiry_answered") answeredLocked else deleteFailed)
                // Reloads after a failure so the detail shows what the server now holds. The error
                // in the delete flow stays set.
                load()
            }
        }
    }
}

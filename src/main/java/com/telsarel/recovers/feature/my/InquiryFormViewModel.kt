package com.telsarel.recovers.feature.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.Inquiry
import com.telsarel.recovers.core.model.InquiryInput
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.ChosenFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * 1:1 문의 작성/수정 화면의 상태를 묶는 뷰모델. 기존 글을 수정할 때는 `GET /api/me/inquiries/:id`
 * 로 제목, 본문, 첨부 파일 정보를 먼저 채운다.
 */
class InquiryFormViewModel(
    private val container: AppContainer,
    /** 수정 중인 문의 ID. null이면 작성 모드다. */
    private val editing: String?,
    /** 수정 화면에서 기존 첨부 파일을 보여줄 때 쓰는 파일명이다. */
    private val currentAttachmentName: String,
) : ViewModel() {
    companion object {
        /** 본문 최대 길이. */
        const val MAX_BODY: Int = 5000

        /** 제목 최대 길이. */
        const val MAX_TITLE: Int = 200
    }

    /** 수정 화면 초기 진입 상태다. 작성 모드에서는 채울 데이터가 없으므로 로딩을 시작하지 않는다. */
    val original: MutableStateFlow<UiState<Inquiry?>> = MutableStateFlow(
        if (editing == null) UiState.Data(null) else UiState.Loading)

    /** 작성 화면에서 현재 입력 중인 폼 상태다. 수정 모드에서는 불러온 값으로 채운다. */
    private val _form: MutableStateFlow<Form> = MutableStateFlow(Form())
    val form: StateFlow<Form> = _form.asStateFlow()

    init {
        if (editing != null) {
            load()
        }
    }

    /**
     * 1:1 문의 입력 폼의 상태. [busy]는 전송 중인지 여부이고, [error]는 전송 실패
     * 메시지이고, [sentId]는 전송에 성공한 문의의 ID다.
     */
    data class Form(
        val title: String = "",
        val body: String = "",
        val file: ChosenFile? = null,
        val busy: Boolean = false,
        val error: String? = null,
        /** 저장 성공 후 서버가 돌려준 문의의 ID. */
        val sentId: String? = null,
    )

    /** 수정 모드일 때 기존 글을 불러 폼을 채운다. (작성 모드는 아무것도 하지 않음) */
    fun load() {
        /**
         * Create mode has nothing to fetch, and original already holds Data(null).
         */
        val id = editing ?: return
        loadInto(container.errorText, original, "me_inquiries") {
            val http = container.api
            val response = try {
                val bodyString = http.send("GET", "/api/me/inquiries/$id", emptyList(), null, emptyMap())
                try {
                    http.json.decodeFromString(DataEnvelope.serializer(Inquiry.serializer()), bodyString)
                } catch (e: SerializationException) {
                    // Decode failures become ApiException so only one error type leaves the block.
                    // This throw still passes through the outer catch, so its status is checked
                    // against 404 too.
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
            } catch (e: ApiException) {
                // 이미 삭제된 글(404)이면 에러 대신 빈 값(null)으로 채운다.
                if (e.status == 404) return@loadInto null
                // Any status other than 404 leaves the block unchanged.
                throw e
            }
            // 기존 값으로 폼을 채워 둔다. 첨부 파일이 있으면 기존 파일명과 함께 보여 준다.
            _form.value =
                Form(
                    title = response.data.title,
                    body = response.data.body,
                    file =
                        response.data.attachmentFileId?.let {
                            // The ID comes from the server, but the display name comes from the
                            // constructor, not the response.
                            ChosenFile(it, currentAttachmentName)
                        },
                )
            response.data
        }
    }

    /**
     * Keeps at most MAX_TITLE UTF-16 chars, not code points, so a 250-char paste is cut to its
     * first 200.
     */
    fun setTitle(value: String) = _form.update { it.copy(title = String(value.toCharArray().take(MAX_TITLE).toCharArray())) }

    fun setBody(value: String) = _form.update { it.copy(body = value) }

    fun setFile(value: ChosenFile?) = _form.update { it.copy(file = value) }

    /**
     * 작성/저장. 수정 모드[editing != null]면 PUT, 아니면 POST.
     * 첨부는 선택된 파일의 ID를 그대로 싣는다.
     */
    fun submit() {
        // Snapshot taken before busy is set. Edits made after this call are not in this request.
        val current = _form.value
        val input =
            InquiryInput(
                current.title.trim(),
                current.body.trim(),
                current.file?.id,
            )
        // Set synchronously, before the coroutine starts, so the UI sees busy and the cleared
        // error at once.
        _form.update { it.copy(busy = true, error = null) }

        viewModelScope.launch {
            try {
                val http = container.api
                val response: DataEnvelope<Inquiry> =
                    if (editing == null) {
                        val bodyString = http.send("POST", "/api/me/inquiries", emptyList(), input, emptyMap())
                        try {
                            http.json.decodeFromString(DataEnvelope.serializer(Inquiry.serializer()), bodyString)
                        } catch (e: SerializationException) {
                            throw ApiException.undecodable()
                        } catch (e: IllegalArgumentException) {
                            throw ApiException.undecodable()
                        }
                    } else {
                        val bodyString =
                            http.send("PUT", "/api/me/inquiries/$editing", emptyList(), input, emptyMap())
                        try {
                            http.json.decodeFromString(DataEnvelope.serializer(Inquiry.serializer()), bodyString)
                        } catch (e: SerializationException) {
                            throw ApiException.undecodable()
                        } catch (e: IllegalArgumentException) {
                            throw ApiException.undecodable()
                        }
                    }
                // sentId is set only here, after a decoded success.
                _form.update { it.copy(busy = false, sentId = response.data.id) }
            } catch (e: ApiException) {
                _form.update {
                    // Clears sentId so a failed retry cannot leave an earlier success visible.
                    it.copy(busy = false, error = container.errorText.message(e, "me_inquiries_form"), sentId = null)
                }
            }
        }
    }
}

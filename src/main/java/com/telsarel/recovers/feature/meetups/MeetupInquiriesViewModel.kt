package com.telsarel.recovers.feature.meetups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.Deleted
import com.telsarel.recovers.core.model.MeetupInquiry
import com.telsarel.recovers.core.model.MeetupInquiryInput
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * One meetup's questions: the paged list and the ask, save and delete writes, each failure
 * reported through the `meetups_inquiries` error scope as a message. The list reloads itself
 * whenever the user signs in or out.
 */
class MeetupInquiriesViewModel(
    private val container: AppContainer,
    val meetupId: String,
    private val changed: () -> Unit,
) : ViewModel() {

    /** Paged questions of this meetup, loaded once at open. */
    val inquiries = PagedList(
        owner = this,
        errors = container.errorText,
        scope = SCOPE,
        fetch = { page, size ->
            val client = container.api
            val text = client.send(
                "GET", "/api/meetups/$meetupId/inquiries",
                listOf("page" to page.toString(), "size" to size.toString()),
                null, emptyMap(),
            )
            val envelope = try {
                // Both exception types become ApiException.undecodable, so a malformed page
                // reaches the PagedList as an API error in this scope rather than as an unexpected
                // exception.
                client.json.decodeFromString(
                    PagedEnvelope.serializer(MeetupInquiry.serializer(), PageMeta.serializer()), text,
                )
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            Page(envelope.data, envelope.meta)
        },
    )

    private val _busy = MutableStateFlow(false)

    /** True while a write runs; only one write at a time. */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * No replay, so a message sent while nothing collects is dropped. Four buffered slots let
     * tryEmit succeed while a collector is slow; a fifth pending message makes tryEmit return
     * false and is lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** Write confirmations and error sentences for the screen to show. */
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    init {
        inquiries.load()
        viewModelScope.launch {
            // Null until the first session value arrives, so that value is only recorded.
            var signed: Boolean? = null
            container.session.state.collect { state ->
                val now = state is Session.SignedIn
                // Reload on a change, never on the first value — the initial load above covers it.
                if (signed != null && signed != now) inquiries.load()
                signed = now
            }
        }
    }

    /** POST a new question; success runs [done], confirms, reloads the list and calls
     *  `changed`. */
    fun ask(body: String, isPrivate: Boolean, askedText: String, done: () -> Unit) = write {
        val client = container.api
        val text = client.send(
            "POST", "/api/meetups/$meetupId/inquiries",
            emptyList(), MeetupInquiryInput(body, isPrivate), emptyMap(),
        )
        // A decode failure counts as a failed write: it becomes a message, and done, the
        // confirmation and the reload are skipped.
        try {
            client.json.decodeFromString(DataEnvelope.serializer(MeetupInquiry.serializer()), text)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        // done runs only after the response decodes, so it never runs for a failed request.
        done()
        _messages.tryEmit(askedText)
        // This reload passes page 1 explicitly; save and delete call load() with no argument.
        inquiries.load(1)
        changed()
    }

    /** PUT the edited question; success runs [done], confirms and reloads the list.
     *  `changed` is not called. */
    fun save(id: String, body: String, isPrivate: Boolean, savedText: String, done: () -> Unit) = write {
        val client = container.api
        val text = client.send(
            "PUT", "/api/meetup-inquiries/$id",
            emptyList(), MeetupInquiryInput(body, isPrivate), emptyMap(),
        )
        try {
            client.json.decodeFromString(DataEnvelope.serializer(MeetupInquiry.serializer()), text)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        done()
        _messages.tryEmit(savedText)
        inquiries.load()
    }

    /** DELETE the question; success confirms, reloads the list and calls `changed`. */
    fun delete(id: String, deletedText: String) = write {
        val client = container.api
        val text = client.send(
            "DELETE", "/api/meetup-inquiries/$id",
            emptyList(), null, emptyMap(),
        )
        try {
            client.json.decodeFromString(DataEnvelope.serializer(Deleted.serializer()), text)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        _messages.tryEmit(deletedText)
        inquiries.load()
        changed()
    }

    /** `_busy` is checked and set synchronously so two taps cannot both pass. An
     *  [ApiException] becomes a message in the `meetups_inquiries` scope; busy clears after
     *  success or such a failure. */
    private fun write(work: suspend () -> Unit) {
        // A call made while another write runs returns at once: no request, no message, and done
        // is not called.
        if (_busy.value) return
        _busy.value = true
        // Work runs in viewModelScope, so a write still in flight is cancelled when the view model
        // is cleared.
        viewModelScope.launch {
            try {
                work()
            } catch (e: ApiException) {
                _messages.tryEmit(container.errorText.message(e, SCOPE))
            }
            _busy.value = false
        }
    }

    private companion object {
        /**
         * The list and the writes share this scope, so both report errors through the same
         * errorText scope.
         */
        const val SCOPE = "meetups_inquiries"
    }
}

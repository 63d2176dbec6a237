/*
 * Shows the buyer's meetup orders as a paged list and lets the buyer cancel one. The page loader
 * sends GET /api/me/orders filtered to the Meetup kind and turns the decoded paged envelope into a
 * Page. The list loads once on creation and again on each later MeetupChanges.version change. A
 * successful cancel bumps that version, so the list refreshes through the same path, while busy
 * and messages report the cancel.
 */
package com.telsarel.recovers.feature.meetups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telsarel.recovers.core.model.Order
import com.telsarel.recovers.core.model.ProductKind
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.EmptyBody
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/** The buyer's meetup orders, paged. */
class MyOrdersViewModel(private val container: AppContainer) : ViewModel() {
    private companion object {
        /**
         * Error scope shared by the paged list and by the cancel error message.
         */
        const val SCOPE = "meetups"
    }

    val list = PagedList<Order>(this, container.errorText, SCOPE) { page, size ->
        val client = container.api
        val body = client.send(
            "GET",
            "/api/me/orders",
            listOf("kind" to ProductKind.Meetup.code, "page" to "$page", "size" to "$size"),
            null,
            emptyMap(),
        )
        val envelope = try {
            client.json.decodeFromString<PagedEnvelope<Order, PageMeta>>(body)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(envelope.data, envelope.meta)
    }

    private val _busy = MutableStateFlow(false)

    /** True while a cancel is in flight. */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * tryEmit never suspends. With no subscriber the message is simply dropped, and with a slow
     * subscriber at most four are buffered before tryEmit returns false.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** One-shot outcome feedback for a cancel. */
    val messages = _messages.asSharedFlow()

    init {
        list.load()
        // Reload whenever meetup data changes; the first value is the current version.
        viewModelScope.launch {
            // Without drop(1), the first collected value would start a second load right after the
            // list.load() above.
            MeetupChanges.version.drop(1).collect { list.load() }
        }
    }

    /** Cancels the booking and bumps [MeetupChanges] so the list reloads;
     *  the outcome is reported through [messages]. */
    fun cancel(order: Order, doneText: String) {
        // A second cancel while one is in flight is ignored, not queued, and this includes a
        // cancel for a different order.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                val client = container.api
                val body = client.send("POST", "/api/orders/${order.id}/cancel", emptyList(), EmptyBody, emptyMap())
                try {
                    // The decoded order is discarded; decoding only checks that the reply is well
                    // formed before success is reported.
                    client.json.decodeFromString<DataEnvelope<Order>>(body)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                _messages.tryEmit(doneText)
                MeetupChanges.bump()
            } catch (error: ApiException) {
                _messages.tryEmit(container.errorText.message(error, SCOPE))
            }
            // Reached after success or an ApiException, so another cancel can then run.
            _busy.value = false
        }
    }
}

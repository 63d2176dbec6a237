package com.telsarel.recovers.feature.meetups

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.Bookmarked
import com.telsarel.recovers.core.model.MeetupDetail
import com.telsarel.recovers.core.model.Order
import com.telsarel.recovers.core.model.OrderStatus
import com.telsarel.recovers.core.model.ProductKind
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One meetup: its content plus the viewer's attendance and bookmark status.
 * The content loads for everyone; the `/api/me/orders` probe and the
 * bookmark status only when signed in.
 */
class MeetupDetailViewModel(
    private val container: AppContainer,
    val slug: String,
) : ViewModel() {

    val meetup = MutableStateFlow<UiState<MeetupDetail>>(UiState.Loading)

    /**
     * Loading until the first probe settles; Data(null) means no live order, including when signed
     * out.
     */
    val myOrder = MutableStateFlow<UiState<Order?>>(UiState.Loading)

    /** Whether the viewer has bookmarked this meetup. `null` until first
     *  load (or when signed out). */
    val bookmarked = MutableStateFlow<Boolean?>(null)

    /** Emits when the viewer's bookmark status fails to load. */
    val bookmarkLoadFailed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** A bookmark toggle request is in flight. */
    val bookmarking = MutableStateFlow(false)

    private val _checkoutResult = MutableStateFlow<OrderStatus?>(null)

    /** Terminal order status of a just-returned checkout, for the result
     *  banner. Null = no fresh result; set by [checkoutDone] and reset to
     *  null by [checkoutResultShown]. */
    val checkoutResult: StateFlow<OrderStatus?> = _checkoutResult.asStateFlow()

    init {
        load()
        // Probe attendance and bookmark status once the session is known,
        // and again whenever it changes.
        viewModelScope.launch {
            container.session.state.collect { state ->
                if (state != Session.Unknown) {
                    // Both are no-ops while the content is still loading; [load] chains them
                    // itself once the meetup's id is known.
                    loadMyOrder()
                    loadBookmark()
                }
            }
        }
        // Meetup attendance changed elsewhere: re-probe it here too.
        // Skip the first emission (the current value) so it doesn't double
        // with the load above.
        viewModelScope.launch {
            MeetupChanges.version.drop(1).collect { loadMyOrder() }
        }
    }

    fun load() {
        loadInto(container.errorText, meetup, SCOPE) {
            val body = container.api.send("GET", "/api/meetups/$slug", emptyList(), null, emptyMap())
            // send() sits outside the try, so its own failures pass through unchanged; only
            // malformed or mismatched JSON becomes the undecodable error.
            val data = try {
                container.api.json
                    .decodeFromString(DataEnvelope.serializer(MeetupDetail.serializer()), body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }.data
            // A directly opened detail always records `source: "direct"`.
            container.analytics.track(
                "meetup_view",
                "/meetups/${data.slug}",
                buildJsonObject { put("meetupId", data.id); put("source", "direct") },
            )
            // Attendance and bookmark status both need the meetup's id, so
            // they are chained after the content resolves.
            loadMyOrder(data.id)
            loadBookmark(data.id)
            data
        }
    }

    /** Re-fetch the meetup's content, without the view event or the
     *  viewer probes that [load] chains. */
    fun refresh() {
        loadInto(container.errorText, meetup, SCOPE, true) {
            val body = container.api.send("GET", "/api/meetups/$slug", emptyList(), null, emptyMap())
            try {
                container.api.json
                    .decodeFromString(DataEnvelope.serializer(MeetupDetail.serializer()), body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }.data
        }
    }

    /** Re-probe the viewer's live order for this meetup. A no-op until the
     *  content loads. */
    fun loadMyOrder() {
        // Loading and error states carry no id, so the call returns quietly.
        val id = (meetup.value as? UiState.Data)?.value?.id ?: return
        loadMyOrder(id)
    }

    private fun loadMyOrder(meetupId: String) {
        // Signed out can't be attending — skip the probe and settle to "no
        // order" at once.
        if (container.session.me == null) {
            // Settles to Data(null), not Loading, so a signed-out viewer reads as "not attending"
            // rather than pending.
            myOrder.value = UiState.Data(null)
            return
        }
        loadInto(container.errorText, myOrder, SCOPE, true) {
            // Only the first 20 matching orders come back, so the live-order search covers just
            // that page.
            val body = container.api.send(
                "GET",
                "/api/me/orders",
                listOf(
                    "kind" to ProductKind.Meetup.code,
                    "productId" to meetupId,
                    "size" to "20",
                ),
                null,
                emptyMap(),
            )
            val envelope = try {
                container.api.json
                    .decodeFromString(PagedEnvelope.serializer(Order.serializer(), PageMeta.serializer()), body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            val page = Page(envelope.data, envelope.meta)
            // Only a live order counts as attending, so a lapsed row doesn't
            // hide a live one behind it.
            page.items.firstOrNull { it.status.isLive }
        }
    }

    /**
     * Load whether the viewer has bookmarked this meetup. A no-op until the
     * content loads.
     */
    internal fun loadBookmark() {
        val id = (meetup.value as? UiState.Data)?.value?.id ?: return
        loadBookmark(id)
    }

    private fun loadBookmark(meetupId: String) {
        // Signed out has nothing bookmarked — skip the probe and leave the
        // field unknown.
        if (container.session.me == null) {
            bookmarked.value = null
            return
        }
        viewModelScope.launch {
            val result = runCatching {
                val body = container.api.send("GET", "/api/meetups/$meetupId/bookmark", emptyList(), null, emptyMap())
                try {
                    container.api.json
                        .decodeFromString(DataEnvelope.serializer(Bookmarked.serializer()), body)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }.data
            }
            // A failed fetch clears any earlier status back to unknown rather than keeping it; the
            // UI learns of the failure only through [bookmarkLoadFailed].
            bookmarked.value = result.getOrNull()?.bookmarked
            // tryEmit never suspends: one pending signal fits the extra buffer slot for a slow
            // collector, and with no collector at all the signal is dropped.
            if (result.isFailure) bookmarkLoadFailed.tryEmit(Unit)
        }
    }

    /**
     * Toggle the bookmark on this meetup. Gated on sign-in; a signed-in
     * viewer PUTs the flipped state and adopts the server's `bookmarked`.
     * [done] gets the resulting state, or null if the request failed.
     */
    fun toggleBookmark(done: (Boolean?) -> Unit) {
        // Without loaded content nothing is sent and [done] is never called.
        val id = (meetup.value as? UiState.Data)?.value?.id ?: return
        // Likewise when requireSignIn() returns false: no request and no [done] call.
        if (!container.session.requireSignIn()) return
        bookmarking.value = true
        viewModelScope.launch {
            val resulting = runCatching {
                // An unknown status (null) counts as not bookmarked, so the request asks to set
                // the bookmark.
                val body = container.api.send(
                    "PUT",
                    "/api/meetups/$id/bookmark",
                    emptyList(),
                    BookmarkBody(bookmarked.value != true),
                    emptyMap(),
                )
                try {
                    container.api.json
                        .decodeFromString(DataEnvelope.serializer(Bookmarked.serializer()), body)
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }.data
            }.getOrNull()
            // Cleared on success and failure alike, before [done] runs.
            bookmarking.value = false
            // On failure the previous status is left as it was.
            resulting?.let { bookmarked.value = it.bookmarked }
            done(resulting?.bookmarked)
        }
    }

    /**
     * The checkout for this meetup is starting — record the
     * `checkout_started` event. A no-op until the content loads.
     */
    fun checkoutStarted() {
        val meetup = (meetup.value as? UiState.Data)?.value ?: return
        container.analytics.track(
            "checkout_started",
            "/meetups/${meetup.slug}/checkout",
            buildJsonObject { put("meetupId", meetup.id) },
        )
    }

    /**
     * A checkout returned with a terminal [status] — publish it for the
     * result banner and bump [MeetupChanges].
     */
    fun checkoutDone(status: OrderStatus) {
        _checkoutResult.value = status
        // The bump re-probes this screen's attendance too (see init), so no
        // direct loadMyOrder() call here.
        MeetupChanges.bump()
    }

    /** The result banner was dismissed — clear it. */
    fun checkoutResultShown() {
        _checkoutResult.value = null
    }

    private companion object { const val SCOPE = "meetups" }
}

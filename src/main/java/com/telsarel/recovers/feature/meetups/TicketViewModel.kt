/*
 * Fetches one meetup ticket from /api/meetup-tickets/{id} and publishes it into a state flow,
 * loading once at construction. Calling load() again refetches it. The block runs inside loadInto
 * with the "meetups" scope, and decode failures become ApiException.undecodable().
 */
package com.telsarel.recovers.feature.meetups

import androidx.lifecycle.ViewModel

import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.MeetupTicket
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/** Loads one meetup ticket by its id. */
class TicketViewModel(private val container: AppContainer, private val id: String) : ViewModel() {

    val ticket = MutableStateFlow<UiState<MeetupTicket>>(UiState.Loading)

    init {
        // The ticket initialiser above runs first, in declaration order, so the flow exists before
        // the load writes to it.
        load()
    }

    fun load() {
        loadInto(container.errorText, ticket, "meetups") {
            val client = container.api
            val body = client.send("GET", "/api/meetup-tickets/$id", emptyList(), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString<DataEnvelope<MeetupTicket>>(body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
        }
    }
}

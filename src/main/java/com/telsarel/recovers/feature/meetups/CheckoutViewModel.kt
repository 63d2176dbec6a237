/*
 * Asks the API for a one-time handoff code with a POST, then builds a web URL that passes that
 * code along with a return path to this meetup's checkout page. open() runs once from init and can
 * be called again to retry. Its result, or an error text, reaches the private flow through
 * loadInto and is exposed read-only as url.
 */
package com.telsarel.recovers.feature.meetups

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.EmptyBody
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException

/** Builds the signed-in web handoff URL that leads to a meetup's checkout page. */
class CheckoutViewModel(
    private val container: AppContainer,
    private val slug: String,
) : ViewModel() {

    /**
     * Starts as Loading, so observers show a loading state until the first handoff request
     * finishes.
     */
    private val _url = MutableStateFlow<UiState<String>>(UiState.Loading)
    val url: StateFlow<UiState<String>> = _url.asStateFlow()

    init { open() }

    fun open() {
        loadInto(container.errorText, _url, "meetups") {
            val client = container.api
            val raw = client.send("POST", "/api/me/web-handoff", emptyList(), EmptyBody, emptyMap())
            val envelope = try {
                client.json.decodeFromString(DataEnvelope.serializer(WebHandoff.serializer()), raw)
            } catch (e: SerializationException) {
                // Both kinds of decode failure become the same undecodable ApiException, so the UI
                // gets one error path.
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            val handoff = envelope.data
            // trimEnd('/') keeps a base that ends in a slash from producing a double slash before
            // auth/handoff.
            Uri.parse("${container.webBase.trimEnd('/')}/auth/handoff").buildUpon()
                .appendQueryParameter("code", handoff.code)
                .appendQueryParameter("next", "/meetups/$slug/checkout?app=1")
                .build().toString()
        }
    }
}

package com.telsarel.recovers.feature.world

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
import kotlinx.serialization.decodeFromString

/**
 * The World page lives on the web at /app/world, so the app builds a signed-in
 * link to it: a one-time handoff code is minted first and redeemed by the site.
 */
class WorldViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Starts as Loading so the screen shows progress until the first link is built.
     */
    private val _url = MutableStateFlow<UiState<String>>(UiState.Loading)
    val url: StateFlow<UiState<String>> = _url.asStateFlow()

    init {
        // The link is requested as soon as the view model is created. Each later call to open()
        // sends a new POST and mints a new one-time code.
        open()
    }

    fun open() = loadInto(container.errorText, _url) {
        // 1. Swap the app's session for a one-time handoff code.
        val api = container.api
        val raw = api.send("POST", "/api/me/web-handoff", emptyList(), EmptyBody, emptyMap())
        // Malformed JSON and a body that does not fit the envelope both surface as the same
        // undecodable ApiException, so callers handle one error type.
        val handoff = try {
            api.json.decodeFromString<DataEnvelope<WebHandoff>>(raw)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }.data

        // 2. Build the link: the site redeems the code, then lands on the World page.
        Uri.parse("${container.webBase.trimEnd('/')}/auth/handoff")
            .buildUpon()
            .appendQueryParameter("code", handoff.code)
            .appendQueryParameter("next", "/app/world")
            .build()
            .toString()
    }
}

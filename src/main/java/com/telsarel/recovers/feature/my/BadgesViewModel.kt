/*
 * Loads the signed-in user's levelups into a state flow when created, and adds or updates one on
 * request. After a successful add or update, the list is loaded again. Both paths read replies
 * wrapped in a data envelope. Any decoding failure becomes an undecodable ApiException, so
 * failures take the same error path as server errors. send reports errors through its callback,
 * using text from the container's error formatter under the "badges_form" key.
 */
package com.telsarel.recovers.feature.my

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.Levelup
import com.telsarel.recovers.core.model.LevelupInput
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer

/** Levelups view state + create/update. */
class BadgesViewModel(private val container: AppContainer) : ViewModel() {
    val levelups = MutableStateFlow<UiState<List<Levelup>>>(UiState.Loading)

    init {
        load()
    }

    fun load() {
        // The block's result, the envelope's list of levelups, is what this load yields for the
        // flow.
        loadInto(container.errorText, levelups, "badges_form", true) {
            val api = container.api
            val body = api.send("GET", "/api/me/levelups", emptyList(), null, emptyMap())
            // SerializationException and IllegalArgumentException from decoding both become one
            // undecodable ApiException.
            val envelope = try {
                api.json.decodeFromString(DataEnvelope.serializer(ListSerializer(Levelup.serializer())), body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
        }
    }

    /** Add (when [existing] is null) or update a levelup. [failed] receives a localized message. */
    fun send(existing: Levelup?, input: LevelupInput, done: () -> Unit, failed: (String) -> Unit) {
        viewModelScope.launch {
            try {
                val api = container.api
                // A null existing means POST to create; otherwise PUT to the path holding that
                // levelup's id.
                val body = if (existing == null) {
                    api.send("POST", "/api/me/levelups", emptyList(), input, emptyMap())
                } else {
                    api.send("PUT", "/api/me/levelups/${existing.id}", emptyList(), input, emptyMap())
                }
                // The reply is only checked for being decodable.
                try {
                    api.json.decodeFromString(DataEnvelope.serializer(Levelup.serializer()), body).data
                } catch (e: SerializationException) {
                    throw ApiException.undecodable()
                } catch (e: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                // The reload and done run only after a reply that decodes; any ApiException skips
                // both and goes to failed instead.
                load()
                done()
            } catch (e: ApiException) {
                failed(container.errorText.message(e, "badges_form"))
                // The levelup's review state changed meanwhile, so the list is stale — reload it.
                if (e.word == "levelup_pending" || e.word == "levelup_reviewed") load()
            }
        }
    }
}

/*
 * Holds the loading state of the signed-in user's challenge list and refetches it whenever the
 * session or the challenge change counter emits, but only while signed in. Each load sends a GET
 * request through loadInto and unwraps the list from the data envelope. Any decoding failure is
 * turned into ApiException.undecodable.
 */
package com.telsarel.recovers.feature.challenges

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.MyChallenge
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * 내 챌린지 목록. 세션 상태나 [ChallengeChanges.version] 이 바뀔 때마다, 로그인되어 있으면
 * 목록을 다시 불러온다.
 */
class MyChallengesViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Starts as Loading, so the screen shows a spinner until the first signed-in load finishes.
     */
    val state: MutableStateFlow<UiState<List<MyChallenge>>> = MutableStateFlow(UiState.Loading)

    init {
        viewModelScope.launch {
            // Combine emits when either source changes. An emission while signed out does nothing,
            // so the state keeps whatever value it held last.
            combine(container.session.state, ChallengeChanges.version) { session, _ ->
                session is Session.SignedIn
            }.collect { signedIn -> if (signedIn) load() }
        }
    }

    fun load() {
        loadInto(container.errorText, state, "challenges", true) {
            val client = container.api
            val body = client.send("GET", "/api/me/challenges", emptyList(), null, emptyMap())
            // Both decoder failure types become the same undecodable ApiException, so the caller
            // sees one error shape for any bad body.
            val envelope = try {
                client.json.decodeFromString<DataEnvelope<List<MyChallenge>>>(body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // Only the data list is returned, and the other envelope fields are ignored.
            envelope.data
        }
    }

}

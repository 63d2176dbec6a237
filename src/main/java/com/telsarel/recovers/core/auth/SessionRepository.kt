/*
 * Tracks the user's session as a StateFlow of Session values and sets it from ApiClient calls: an
 * account read from /api/me, a settled sign-in outcome, onboarding updates and logout. bootstrap
 * must run first, because until then the state stays Unknown and nothing listens for the client's
 * sign-out signal. Every account response is decoded from a DataEnvelope, and any decode failure
 * becomes ApiException.undecodable. A second flag, signInShown, records whether a sign-in prompt
 * is wanted. It is shared by requireSignIn, showSignIn and a successful apply.
 */
package com.telsarel.recovers.core.auth

import android.content.SharedPreferences
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.Onboarding
import com.telsarel.recovers.core.model.OnboardingInput
import com.telsarel.recovers.core.model.OnboardingOutcome
import com.telsarel.recovers.core.model.SignInOutcome
import com.telsarel.recovers.core.model.SignupTicket
import com.telsarel.recovers.core.model.Tokens
import com.telsarel.recovers.core.network.ApiClient
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.util.KoreanDate
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject

class SessionRepository(
    private val api: ApiClient,
    private val plainPrefs: SharedPreferences,
) {
    /**
     * Starts as Unknown and only becomes SignedIn or SignedOut once bootstrap or a later call
     * settles it.
     */
    private val _state = MutableStateFlow<Session>(Session.Unknown)
    val state: StateFlow<Session> = _state.asStateFlow()

    /**
     * Null for both Unknown and SignedOut, so callers cannot tell "not yet loaded" from "signed
     * out" through this property.
     */
    val me: Me? get() = (_state.value as? Session.SignedIn)?.me

    /**
     * Set by requireSignIn and showSignIn, and cleared by apply after a successful sign-in.
     */
    private val _signInShown = MutableStateFlow(false)
    val signInShown: StateFlow<Boolean> = _signInShown.asStateFlow()

    /** Restore the session. */
    suspend fun bootstrap(scope: CoroutineScope, debugRefreshToken: String?) {
        // Runs before reloadMe so that seeded tokens are already in the client when /api/me is
        // requested. A failed seed is swallowed.
        if (debugRefreshToken != null) debugSignIn(debugRefreshToken)
        // This collector lives as long as the given scope, so any later signedOut emission from
        // the client also forces SignedOut.
        scope.launch { api.signedOut.collect { _state.value = Session.SignedOut } }
        reloadMe()
        // Visits are counted whether or not the account load succeeded.
        countVisit()
    }

    /** Re-read the account. */
    suspend fun reloadMe() {
        // Skips the network call entirely when the client holds no credentials.
        if (!api.isSignedIn) {
            _state.value = Session.SignedOut
            return
        }
        try {
            val response = api.send("GET", "/api/me", emptyList(), null, emptyMap())
            // Both decode failures become ApiException so the catch below treats a malformed body
            // like any other failed request.
            val data = try {
                api.json.decodeFromString(DataEnvelope.serializer(Me.serializer()), response).data
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            _state.value = Session.SignedIn(data)
        } catch (error: ApiException) {
            // Only an unauthorized answer drops the stored credentials; any failure signs out.
            if (error.isUnauthorized) api.signOutLocally()
            _state.value = Session.SignedOut
        }
    }

    /** Post a sign-in request and read its outcome. */
    suspend fun outcome(path: String, body: Any): SignInOutcome {
        // Unlike reloadMe, request and decode errors here are not caught and reach the caller.
        val json = api.json
        val response = api.send("POST", path, emptyList(), body, emptyMap())
        val data = try {
            api.json.decodeFromString(DataEnvelope.serializer(JsonObject.serializer()), response).data
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        return SignInOutcome.from(json, data)
    }

    /** Settle a sign-in outcome. Returns the ticket for the caller to finish sign-up, or null. */
    fun apply(outcome: SignInOutcome): SignupTicket? = when (outcome) {
        is SignInOutcome.SignedIn -> {
            // Tokens are stored in the client before the state is published, so observers of
            // SignedIn can already make authenticated calls.
            api.signIn(outcome.tokens)
            _state.value = Session.SignedIn(outcome.user)
            _signInShown.value = false
            null
        }
        is SignInOutcome.SignupRequired -> outcome.ticket
    }

    suspend fun logout() {
        // The server revoke is attempted only when a refresh token exists. Local sign-out happens
        // in every case.
        api.refreshToken?.let { token ->
            // A failed revoke should not keep us signed in.
            try { api.sendUnit("POST", "/api/auth/logout", RefreshBody(token)) } catch (e: ApiException) {}
        }
        api.signOutLocally()
        _state.value = Session.SignedOut
    }

    /**
     * Persist an onboarding step. Applied locally **before** the request, then replaced by the
     * account the server returns.
     */
    suspend fun answerOnboarding(outcome: OnboardingOutcome) {
        // Does nothing unless signed in.
        val current = me ?: return
        // The timestamp is the current instant in ISO-8601 form. A request or decode error
        // propagates to the caller after this local update.
        _state.value = Session.SignedIn(
            current.copy(onboarding = Onboarding(outcome, Instant.now().toString())),
        )
        val response = api.send("PUT", "/api/me/onboarding", emptyList(), OnboardingInput(outcome), emptyMap())
        val data = try {
            api.json.decodeFromString(DataEnvelope.serializer(Me.serializer()), response).data
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        _state.value = Session.SignedIn(data)
    }

    /** Reset onboarding on the server and take the account it returns. */
    suspend fun restartOnboarding() {
        // There is no signed-in check here. Errors propagate to the caller.
        val response = api.send("DELETE", "/api/me/onboarding", emptyList(), null, emptyMap())
        val data = try {
            api.json.decodeFromString(DataEnvelope.serializer(Me.serializer()), response).data
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        _state.value = Session.SignedIn(data)
    }

    /** Demand a sign-in and report whether the caller may proceed now. */
    fun requireSignIn(): Boolean {
        // For example, in the Unknown state me is null, so this raises the prompt flag and returns
        // false.
        if (me != null) return true
        _signInShown.value = true
        return false
    }

    fun showSignIn(shown: Boolean) { _signInShown.value = shown }

    // ---- visit counter -------------------------------------------------------------------
    //
    // One POST per Korean calendar day. A failed post is not recorded.

    private suspend fun countVisit() {
        // The stored value is compared as a plain string with today's ISO day from KoreanDate.
        val today = KoreanDate.isoDay(Instant.now())
        if (plainPrefs.getString(VISIT_KEY, null) == today) return
        // Returning before the write leaves the stored day unchanged, so the next bootstrap tries
        // again.
        try { api.sendUnit("POST", "/api/visits") } catch (e: ApiException) { return }
        // apply() writes asynchronously without reporting failure.
        plainPrefs.edit().putString(VISIT_KEY, today).apply()
    }

    // ---- debug ---------------------------------------------------------------------------

    private suspend fun debugSignIn(refreshToken: String) {
        try {
            // Exchanges the given refresh token for a fresh Tokens pair, which is stored only if
            // the request and decode both succeed.
            val response = api.send("POST", "/api/auth/refresh", emptyList(), RefreshBody(refreshToken), emptyMap())
            val tokens: Tokens = try {
                api.json.decodeFromString(DataEnvelope.serializer(Tokens.serializer()), response).data
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            api.signIn(tokens)
        } catch (e: ApiException) {
            // No seed — stay signed out.
        }
    }

    private companion object {
        /**
         * Preference key holding the last day a visit was posted.
         */
        const val VISIT_KEY = "visit_day"
    }
}

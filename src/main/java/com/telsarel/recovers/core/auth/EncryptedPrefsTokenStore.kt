/*
 * Stores the session tokens as one JSON string under a single key in the encrypted preferences,
 * which save writes, load decodes and clear removes. Writes use apply, so they are written to disk
 * in the background and the caller is not blocked.
 */
package com.telsarel.recovers.core.auth

import com.telsarel.recovers.core.model.Tokens
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/** [TokenStore] over encrypted preferences. A corrupt blob reads as signed-out. */
class EncryptedPrefsTokenStore(
    private val secure: SecurePrefs,
    private val json: Json,
) : TokenStore {

    override fun load(): Tokens? {
        // Returns null when no tokens have been saved or after clear.
        val blob = secure.prefs.getString(KEY, null) ?: return null
        return try {
            json.decodeFromString(Tokens.serializer(), blob)
        } catch (_: SerializationException) {
            null
        }
    }

    override fun save(tokens: Tokens) {
        // The single key means each save replaces the earlier tokens.
        secure.prefs.edit().putString(KEY, json.encodeToString(Tokens.serializer(), tokens)).apply()
    }

    override fun clear() {
        secure.prefs.edit().remove(KEY).apply()
    }

    private companion object { const val KEY = "session_tokens" }
}

package com.telsarel.recovers.core.auth

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Per-device store of viewer tokens. Keyed by the result id; keeps the most recent [KEPT];
 *  persisted in [SecurePrefs]; and sent as the `X-Recovers-Viewer-Token` header [headers]
 *  produces. */
class ViewerTokens(
    private val secure: SecurePrefs,
    private val json: Json,
) {
    @Serializable
    private data class Entry(val id: String, val token: String)

    private val serializer: KSerializer<List<Entry>> = ListSerializer(Entry.serializer())

    private fun entries(): List<Entry> {
        val stored = secure.prefs.getString(KEY, null) ?: return emptyList()
        return try {
            json.decodeFromString(serializer, stored)
        } catch (e: SerializationException) {
            // Stored JSON that fails to decode counts as no tokens, and the next add overwrites
            // it.
            emptyList()
        }
    }

    fun token(resultId: String): String? = entries().firstOrNull { it.id == resultId }?.token

    fun add(resultId: String, token: String) {
        // The newest entry goes first and any older entry for the same id is dropped, so ids stay
        // unique. Adding a new id when ten are stored evicts the oldest.
        val updated = (listOf(Entry(resultId, token)) + entries().filter { it.id != resultId })
            .take(KEPT)
        secure.prefs.edit().putString(KEY, json.encodeToString(serializer, updated)).apply()
    }

    /** Headers authorizing submission [resultId], or empty when this device holds no token for it. */
    fun headers(resultId: String): Map<String, String> =
        token(resultId)?.let { mapOf("X-Recovers-Viewer-Token" to it) } ?: emptyMap()

    private companion object {
        const val KEY = "viewer_tokens"
        const val KEPT = 10
    }
}

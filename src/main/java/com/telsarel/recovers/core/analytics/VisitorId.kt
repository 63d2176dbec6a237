package com.telsarel.recovers.core.analytics

import android.content.SharedPreferences
import java.util.UUID

/**
 * Stable anonymous visitor id persisted per install: a UUID generated once and reused afterwards.
 */
class VisitorId(private val prefs: SharedPreferences) {

    /**
     * Preferences are read, and possibly written, once per instance, on first access.
     */
    val value: String by lazy {
        // A stored value that does not parse as a UUID is treated as absent and replaced with a
        // new one.
        val existing = prefs.getString(KEY, null)?.takeIf { isUuid(it) }
        existing ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
    }

    private fun isUuid(text: String): Boolean = try {
        UUID.fromString(text); true
    } catch (_: IllegalArgumentException) {
        false
    }

    private companion object { const val KEY = "visitor_id" }
}

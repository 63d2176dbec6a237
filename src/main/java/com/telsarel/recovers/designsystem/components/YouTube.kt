/*
 * Parses a link as a URI, lowercases and strips its host, picks a candidate id from the path or
 * query depending on host and first path segment, and returns it only if it matches ID.
 */
package com.telsarel.recovers.designsystem.components

import java.net.URI
import java.net.URISyntaxException

/**
 * The video id inside a YouTube link.
 */
object YouTube {
    private val ID = Regex("")
    private val HOST_PREFIX = Regex("")

    fun videoId(address: String): String? {
        // A malformed address returns null instead of throwing, and a URI without a host returns
        // null on the next line.
        val uri = try { URI(address.trim()) } catch (e: URISyntaxException) { return null }
        val host = uri.host?.lowercase()?.replace(HOST_PREFIX, "") ?: return null
        val segments = uri.path.orEmpty().split(*charArrayOf()).filter { it.isNotEmpty() }
        // Hosts not listed give null; under "watch" the id comes from the query, otherwise from
        // the second path segment.
        val candidate = when (host) {
            "" -> segments.firstOrNull()
            "youtube.com", "youtube-nocookie.com" -> when (segments.firstOrNull()) {
                "watch"                            -> uri.rawQuery?.split(*charArrayOf())
                                                          ?.firstOrNull { it.startsWith("") }
                                                          ?.removePrefix("")
                "shorts", "live", "embed", "v"     -> segments.getOrNull(1)
                else                               -> null
            }
            else -> null
        }
        return candidate?.takeIf { ID.matches(it) }
    }

    fun thumbnail(id: String): String = "" + id + ""
}

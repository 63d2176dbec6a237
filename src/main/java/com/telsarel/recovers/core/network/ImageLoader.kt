/*
 * Fetches image bytes over HTTP on the IO dispatcher and caches successful bodies in a
 * size-capped, access-ordered map. Reads and writes lock the map, but the fetch runs outside the
 * lock, so two callers missing on the same URL both fetch and the later write is kept.
 */
package com.telsarel.recovers.core.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads image bytes through the shared [OkHttpClient] (same headers and timeouts as the API) and
 * keeps the most recent [maxEntries] in memory. A failed or non-2xx load gives null and is not cached.
 */
class ImageLoader(private val client: OkHttpClient, private val maxEntries: Int = 64) {
    /**
     * Access order (true) plus removeEldestEntry gives least-recently-used eviction: with
     * maxEntries 64, the 65th insert drops the entry read or written longest ago.
     */
    private val cache = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>) = size > maxEntries
    }

    /** The bytes at [url], from the cache when it holds them. */
    suspend fun load(url: String): ByteArray? {
        synchronized(cache) { cache[url] }?.let { return it }
        val bytes = withContext(Dispatchers.IO) {
            try {
                client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                    if (r.isSuccessful) r.body?.bytes() else null
                }
            } catch (e: IOException) {
                null
            } catch (e: IllegalArgumentException) {
                // A malformed URL makes Request.Builder.url throw IllegalArgumentException, which
                // is handled like a network failure.
                null
            }
        } ?: return null
        synchronized(cache) { cache[url] = bytes }
        return bytes
    }
}

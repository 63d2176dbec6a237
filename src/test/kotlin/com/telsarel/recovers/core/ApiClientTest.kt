/*
 * Tests ApiClient against a real HTTP server started on a free loopback port for each test
 * instance, with each test scripting answers per method and path. The server records every request
 * with its Authorization header in seen, so tests can assert the exact call order, including
 * refresh calls and retries. Tokens live in an in-memory TokenStore, whose contents after a call
 * show what the client saved or cleared.
 */
package com.telsarel.recovers.core

import com.sun.net.httpserver.HttpServer
import com.telsarel.recovers.core.auth.TokenStore
import com.telsarel.recovers.core.model.Tokens
import com.telsarel.recovers.core.network.ApiClient
import com.telsarel.recovers.core.network.ApiException
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient against a local HTTP server whose answers each test scripts. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /**
     * load returns whatever the last save or clear left.
     */
    private class Memory(var tokens: Tokens?) : TokenStore {
        override fun load() = tokens
        override fun save(tokens: Tokens) { this.tokens = tokens }
        override fun clear() { tokens = null }
    }

    /** Requests seen, as "METHOD path auth-header". */
    private val seen = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Keyed by "METHOD path"; a handler receives the Authorization header, or null, and returns
     * status and body.
     */
    private val routes = mutableMapOf<String, (String?) -> Pair<Int, String>>()
    /**
     * Port 0 lets the system pick a free port, read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val auth = ex.requestHeaders.getFirst("Authorization")
            // The URI path excludes the query string, so routes match on the path alone.
            val key = "${ex.requestMethod} ${ex.requestURI.path}"
            seen += "$key ${auth ?: "-"}"
            // Unscripted routes answer 404 with an empty JSON object.
            val (status, body) = routes[key]?.invoke(auth) ?: (404 to "{}")
            val bytes = body.toByteArray()
            // The exact body length is sent before the body is written and the stream closed.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * The same settings serve the client and encode the scripted refresh answer.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    @After
    fun stop() = server.stop(0)

    /**
     * Expiry stamps lie far in the future; the routes react only to the access and refresh
     * strings.
     */
    private fun tokens(access: String, refresh: String) = Tokens(access, "2099-01-01T00:00:00Z", refresh, "2099-01-01T00:00:00Z")
    private fun client(store: Memory) = ApiClient(base, OkHttpClient(), json, store)

    @Test
    fun decodesEnvelopesAndPages() = runBlocking {
        routes["GET /api/n"] = { 200 to """{"data": 7}""" }
        routes["GET /api/list"] = { 200 to """{"data": ["a","b"], "meta": {"page": 2, "size": 2, "total": 5}}""" }
        val api = client(Memory(null))
        assertEquals(7, api.get<Int>("/api/n"))
        val page = api.page<String>("/api/list")
        assertEquals(listOf("a", "b"), page.items)
        // A total of 5 at page size 2 gives 3 pages: 5 / 2 rounded up.
        assertEquals(3, page.meta.pageCount)
    }

    @Test
    fun mapsErrorEnvelopeAndBareStatus() = runBlocking {
        routes["POST /api/x"] = { 422 to """{"error": {"code": "VALIDATION", "message": "nickname_taken", "field": "nickname"}}""" }
        routes["GET /api/y"] = { 500 to "oops" }
        val api = client(Memory(null))
        val e = runCatching { api.sendUnit("POST", "/api/x") }.exceptionOrNull() as ApiException
        // The error envelope's message is exposed as word.
        assertEquals(listOf(422, "VALIDATION", "nickname_taken", "nickname"), listOf(e.status, e.code, e.word, e.field))
        val bare = runCatching { api.get<Int>("/api/y") }.exceptionOrNull() as ApiException
        // With no envelope, code and word are built from the status: 500 gives HTTP_500 and
        // http_500.
        assertEquals(listOf(500, "HTTP_500", "http_500"), listOf(bare.status, bare.code, bare.word))
        routes["GET /api/z"] = { 200 to "not json" }
        // A 200 whose body is not JSON becomes an ApiException with code DECODE.
        assertEquals("DECODE", (runCatching { api.get<Int>("/api/z") }.exceptionOrNull() as ApiException).code)
    }

    @Test
    fun refreshesOnceThenRetriesWithTheNewToken() = runBlocking {
        // Only the new access token is accepted; any other header gets 401, which sets off the
        // refresh.
        routes["GET /api/me"] = { auth -> if (auth == "Bearer new") 200 to """{"data": 1}""" else 401 to "{}" }
        var refreshes = 0
        routes["POST /api/auth/refresh"] = { refreshes++; 200 to json.encodeToString(mapOf("data" to tokens("new", "r2"))) }
        val store = Memory(tokens("old", "r1"))
        val api = client(store)
        // Two calls racing on the stale token share one refresh.
        val a = async { api.get<Int>("/api/me") }
        val b = async { api.get<Int>("/api/me") }
        assertEquals(listOf(1, 1), listOf(a.await(), b.await()))
        // One refresh served both retries, and the rotated refresh token was saved.
        assertEquals(1, refreshes)
        assertEquals("r2", store.tokens?.refreshToken)
    }

    @Test
    fun deadRefreshSignsOutAndRetriesWithoutToken() = runBlocking {
        routes["GET /api/feed"] = { auth -> if (auth == null) 200 to """{"data": 3}""" else 401 to "{}" }
        // The refresh token itself is refused, so the client has no session left.
        routes["POST /api/auth/refresh"] = { 401 to """{"error": {"code": "UNAUTHORIZED", "message": "refresh_dead"}}""" }
        val store = Memory(tokens("old", "r1"))
        val api = client(store)
        // Started before the call so the signedOut emission is not missed.
        val signedOut = async { api.signedOut.first() }
        assertEquals(3, api.get<Int>("/api/feed"))
        signedOut.await()
        assertNull(store.tokens)
        // The original call with the stale token, the refresh sent without a bearer, then the
        // retry with none.
        assertEquals(listOf("GET /api/feed Bearer old", "POST /api/auth/refresh -", "GET /api/feed -"), seen.toList())
    }

    @Test
    fun sessionLess401IsNotRefreshed() = runBlocking {
        // No tokens are stored, so the 401 goes straight to the caller.
        routes["GET /api/me"] = { 401 to "{}" }
        try {
            client(Memory(null)).get<Int>("/api/me")
            fail()
        } catch (e: ApiException) {
            assertTrue(e.isUnauthorized)
        }
        // Only that one request reached the server: no refresh and no retry.
        assertEquals(1, seen.size)
    }

    @Test
    fun fileUrlRules() {
        // The base URL ends in a slash, and the results below must not double it.
        val api = ApiClient("$base/", OkHttpClient(), json, Memory(null))
        // Paths under /files/ are served beneath /api.
        assertEquals("$base/api/files/ab/c.png", api.fileUrl("/files/ab/c.png"))
        assertEquals("$base/api/files/x", api.mediaUrl("/files/x"))
        // Absolute URLs come back unchanged.
        assertEquals("https://cdn.example/y.png", api.mediaUrl("https://cdn.example/y.png"))
    }

    @Test
    fun fileBytesSendsTheBearer() = runBlocking {
        // The file route answers only when the bearer header is present.
        routes["GET /api/files/f1"] = { auth -> if (auth == "Bearer t") 200 to "PNG" else 401 to "{}" }
        assertEquals("PNG", String(client(Memory(tokens("t", "r"))).fileBytes("/files/f1")))
    }
}

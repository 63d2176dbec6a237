/*
 * Exercises the encrypted token store and the session bootstrap under Robolectric, against a local
 * HttpServer built fresh for each test instance and stopped after it. The server logs every
 * request as "METHOD path" into a shared list, answers /api/me with one member and every other
 * path with an empty data object. The bootstrap tests build an ApiClient over a token store, pass
 * it to SessionRepository, and then read both the resulting state and the request log.
 */
package com.telsarel.recovers.core

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.telsarel.recovers.core.auth.EncryptedPrefsTokenStore
import com.telsarel.recovers.core.auth.SecurePrefs
import com.telsarel.recovers.core.auth.SessionRepository
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.Tokens
import com.telsarel.recovers.core.network.ApiClient
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The encrypted token store and the session's bootstrap, on Android's preferences. */
@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
    /**
     * The refresh token's text is the plaintext that the on-disk check later searches the
     * preferences file for.
     */
    private val tokens = Tokens("acc", "2099-01-01T00:00:00Z", "ref-secret", "2099-01-01T00:00:00Z")
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * it.
     */
    private val seen = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Port 0 asks the system for any free port, and the tests read the real one back from
     * server.address. Backlog 0 leaves the queue length to the system.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen += "${ex.requestMethod} ${ex.requestURI.path}"
            // Only /api/me gets a payload. Any other request, such as the visit POST, succeeds
            // with an empty data object, so those requests show up only in the log.
            val body = when (ex.requestURI.path) {
                "/api/me" -> """{"data": {"id": "u1", "email": "a@b.c", "nickname": "하늘", "level": "normal",
                    "role": "member", "providers": ["email"], "createdAt": "2026-01-01T00:00:00Z"}}"""
                else -> """{"data": {}}"""
            }.toByteArray()
            // The length sent must match the byte count, not the character count, because the
            // nickname is multibyte UTF-8.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * stop(0) closes at once, so no handler keeps running into the next test.
     */
    @After
    fun stop() = server.stop(0)

    @Test
    fun tokenStoreEncryptsRoundTripsAndDropsCorruptBlobs() {
        val secure = SecurePrefs(context)
        val store = EncryptedPrefsTokenStore(secure, json)
        // A store that has never been written returns null rather than an empty Tokens.
        assertNull(store.load())
        store.save(tokens)
        assertEquals(tokens, store.load())
        val onDisk = File(context.applicationInfo.dataDir, "shared_prefs/recovers_secure.xml")
        // The check passes if the file was never flushed, and fails only if the refresh token
        // appears there in plaintext.
        assertFalse(onDisk.exists() && onDisk.readText().contains("ref-secret"))
        // The key still holds a non-empty value, so the earlier assertion does not pass just
        // because nothing was stored.
        assertFalse(secure.prefs.getString("session_tokens", null)!!.isEmpty())
        // A value that is not a valid encrypted blob must make load return null instead of
        // throwing.
        secure.prefs.edit().putString("session_tokens", "{broken").apply()
        assertNull(store.load())
        store.clear()
        assertNull(store.load())
    }

    @Test
    fun bootstrapReadsTheMemberAndCountsOneVisitADay() = runBlocking {
        // Saving first gives bootstrap tokens to restore, which is why it asks for the member.
        val store = EncryptedPrefsTokenStore(SecurePrefs(context), json).apply { save(tokens) }
        val api = ApiClient("http://127.0.0.1:${server.address.port}", OkHttpClient(), json, store)
        val prefs = context.getSharedPreferences("recovers", Context.MODE_PRIVATE)
        val scope = CoroutineScope(Dispatchers.IO)
        val session = SessionRepository(api, prefs)
        session.bootstrap(scope, null)
        assertEquals("하늘", (session.state.value as Session.SignedIn).me.nickname)
        // This second repository shares the same "recovers" preferences. It must fetch the member
        // again but skip the visit POST, because the day's visit was already counted there.
        SessionRepository(api, prefs).bootstrap(scope, null)
        // Expected trace: the first bootstrap sends GET /api/me and then POST /api/visits, and the
        // second sends only GET /api/me.
        assertEquals(listOf("GET /api/me", "POST /api/visits", "GET /api/me"), seen.toList())
        scope.cancel()
    }

    @Test
    fun bootstrapWithoutTokensIsSignedOutWithoutAskingForTheMember() = runBlocking {
        // No tokens are saved here, so the store loads null.
        val store = EncryptedPrefsTokenStore(SecurePrefs(context), json)
        val api = ApiClient("http://127.0.0.1:${server.address.port}", OkHttpClient(), json, store)
        val scope = CoroutineScope(Dispatchers.IO)
        val session = SessionRepository(api, context.getSharedPreferences("recovers", Context.MODE_PRIVATE))
        session.bootstrap(scope, null)
        assertTrue(session.state.value is Session.SignedOut)
        // Without tokens, bootstrap settles on SignedOut without any request to /api/me.
        assertFalse(seen.contains("GET /api/me"))
        scope.cancel()
    }
}

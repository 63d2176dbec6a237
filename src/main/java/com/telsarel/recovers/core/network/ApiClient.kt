package com.telsarel.recovers.core.network

import com.telsarel.recovers.core.auth.TokenStore
import com.telsarel.recovers.core.model.Tokens
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * API client. Decodes the `{"data": …}` envelope, attaches the bearer token, refreshes a stale access
 * token once (single-flight via a mutex) and retries, signs out on a dead refresh, sends session-less
 * calls unauthenticated, and maps failures to [ApiException]. Also resolves protected media
 * (`/files/...`) to absolute URLs. Every call is `suspend` and runs on the IO dispatcher.
 *
 * [Json] is injected so the caller configures decoding in one place.
 */
class ApiClient(
    val apiBase: String,
    @PublishedApi internal val client: OkHttpClient,
    val json: Json,
    private val tokens: TokenStore,
) {
    private val refreshMutex = Mutex()
    private val _signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits once when the session dies (a dead refresh token); the UI flips to signed-out. */
    val signedOut: SharedFlow<Unit> = _signedOut.asSharedFlow()

    /** The stored refresh token, or null when signed out. */
    val refreshToken: String? get() = tokens.load()?.refreshToken

    fun signIn(newTokens: Tokens) = tokens.save(newTokens)

    /** Clear the local session only — no server call. */
    fun signOutLocally() = tokens.clear()

    val isSignedIn: Boolean get() = tokens.load() != null

    // MARK: — Typed entry points

    /** GET to a data envelope → decoded `T`. */
    suspend inline fun <reified T> get(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        headers: Map<String, String> = emptyMap(),
    ): T = decodeData(send("GET", path, query, body = null, headers = headers))

    /** POST → decoded `T` (`body` serialized via its serializer; [EmptyBody] is the default). */
    suspend inline fun <reified T> post(path: String, body: Any = EmptyBody): T =
        decodeData(send("POST", path, query = emptyList(), body = body, headers = emptyMap()))

    /** PUT → decoded `T`. */
    suspend inline fun <reified T> put(path: String, body: Any): T =
        decodeData(send("PUT", path, query = emptyList(), body = body, headers = emptyMap()))

    /** DELETE → decoded `T` (data envelope). */
    suspend inline fun <reified T> delete(path: String): T =
        decodeData(send("DELETE", path, query = emptyList(), body = null, headers = emptyMap()))

    /**
     * Fire an endpoint whose response body is ignored (only a non-2xx status fails). Without a body,
     * methods other than GET and DELETE send [EmptyBody].
     */
    suspend fun sendUnit(method: String, path: String, body: Any? = null) {
        send(method, path, query = emptyList(), body = body ?: if (method != "GET" && method != "DELETE") EmptyBody else null, headers = emptyMap())
    }

    // MARK: — Pagination

    /** GET one page: the `{data, meta}` body's `data` array + its [PageMeta]. */
    suspend inline fun <reified T> page(path: String, query: List<Pair<String, String>> = emptyList()): Page<T> {
        val text = send("GET", path, query, body = null, headers = emptyMap())
        val e = decode<PagedEnvelope<T, PageMeta>>(text)
        return Page(items = e.data, meta = e.meta)
    }

    /** GET one page returning just the `data` array + a caller-specified meta shape `M`. */
    suspend inline fun <reified T, reified M> pageWithMeta(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
    ): Pair<List<T>, M?> {
        val text = send("GET", path, query, body = null, headers = emptyMap())
        val e = decode<PagedEnvelope<T, M>>(text)
        return e.data to e.meta
    }

    // MARK: — Media (upload + fetch)

    /** POST multipart `kind` + `file` to `/api/files` with long timeouts; decodes the stored ref. */
    suspend fun upload(kind: String, fileName: String, mimeType: String, bytes: ByteArray): UploadedFile {
        val text = execute(longTimeout = true) { token ->
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("kind", kind)
                .addFormDataPart("file", fileName, bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
                .build()
            auth(Request.Builder().url("${apiBase.trimEnd('/')}/api/files").post(body), token).build()
        }
        return decode<DataEnvelope<UploadedFile>>(text).data
    }

    /** GET a protected `/files/...` artefact as raw bytes (bearer-authenticated). */
    suspend fun fileBytes(path: String): ByteArray {
        val url = fileUrl(path)
        return withContext(Dispatchers.IO) {
            val tokenSnapshot = tokens.load()
            val request = auth(Request.Builder().url(url), tokenSnapshot?.accessToken).build()
            val res = try { client.newCall(request).execute() }
                catch (e: IOException) { throw ApiException.network() }
            try {
                res.use { r ->
                    if (!r.isSuccessful) throw ApiException(r.code, "HTTP_${r.code}", "http_${r.code}")
                    r.body?.bytes() ?: throw ApiException.network()
                }
            } catch (e: IOException) {
                throw ApiException.network()
            }
        }
    }

    /** Absolute URL for a protected artefact. */
    fun fileUrl(path: String): String {
        val rel = path.removePrefix("/files/")
        return "${apiBase.trimEnd('/')}/api/files/$rel"
    }

    /** Resolve a backend media string to a loadable URL: `/files/...` is rebuilt; anything else passes
     *  through. */
    fun mediaUrl(path: String): String = if (path.startsWith("/files/")) fileUrl(path) else path

    // MARK: — Internals

    inline fun <reified T> decodeData(text: String): T = decode<DataEnvelope<T>>(text).data

    inline fun <reified T> decode(text: String): T = try {
        json.decodeFromString<T>(text)
    } catch (e: SerializationException) {
        throw ApiException.undecodable()
    } catch (e: IllegalArgumentException) {
        throw ApiException.undecodable()
    }

    suspend fun send(method: String, path: String, query: List<Pair<String, String>>, body: Any?, headers: Map<String, String>): String {
        val base = "${apiBase.trimEnd('/')}$path".toHttpUrl()
        val url = base.newBuilder().apply { for ((k, v) in query) if (v.isNotEmpty()) addQueryParameter(k, v) }.build()
        val bodyReq = body?.let { encodeBody(it).toRequestBody(JSON_MEDIA_TYPE) }
        return execute {
            val builder = auth(Request.Builder().url(url).method(method, bodyReq), it)
            for ((k, v) in headers) builder.header(k, v)
            builder.build()
        }
    }

    /** Run [build] with the current access token on the IO dispatcher. On a 401 over a stored session,
     *  refresh once and retry with the new token; if the session is gone instead, retry once without a
     *  token. [longTimeout] (upload) raises the read/write timeouts to 120 s. A non-2xx final status
     *  throws [apiError]. */
    private suspend fun execute(longTimeout: Boolean = false, build: (String?) -> Request): String = withContext(Dispatchers.IO) {
        val client = if (longTimeout) this@ApiClient.client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).build()
        else this@ApiClient.client
        val initialSnapshot = tokens.load()  // captured before the first request
        var (status, text) = perform(client, build(initialSnapshot?.accessToken))
        // A 401 without a stored token was a session-less call and is returned as-is.
        if (status == 401 && initialSnapshot != null) {
            val didRefresh = refreshAfter(initialSnapshot.accessToken)
            if (didRefresh) {
                // Retry the same request with the freshly stored access token.
                val retryTokens = tokens.load()
                val (retriedStatus, retried) = perform(client, build(retryTokens?.accessToken))
                status = retriedStatus
                text = retried
            } else if (tokens.load() == null) {
                // The session is gone: retry once unauthenticated.
                val (retriedStatus, retried) = perform(client, build(null))
                status = retriedStatus
                text = retried
            }
        }
        if (status !in 200..299) throw apiError(status, text)
        text
    }

    /** Execute one request → (statusCode, body); I/O failures map to a network error. */
    @PublishedApi
    internal fun perform(caller: OkHttpClient, request: Request): Pair<Int, String> {
        val res = try { caller.newCall(request).execute() }
            catch (e: IOException) { throw ApiException.network() }
        return try {
            res.use { r -> r.code to (r.body?.string() ?: "") }
        } catch (e: IOException) {
            throw ApiException.network()
        }
    }

    /**
     * Single-flight (mutex) refresh on the plain [client]; it never routes through [execute], so a 401
     * on the refresh itself can't recurse. Each waiter compares the access token it used to the current
     * store: a different token means the store was already rotated → true without another refresh.
     * After the refresh POST, a concurrently replaced session resolves true (false if signed out); a
     * 401 clears the tokens and signs out; a 2xx stores the new tokens; a network failure, an
     * undecodable body or any other status keeps the token and returns false.
     */
    @PublishedApi
    internal suspend fun refreshAfter(usedAccess: String?): Boolean = refreshMutex.withLock {
        val current = tokens.load() ?: return@withLock false
        if (current.accessToken != usedAccess) return@withLock true
        val req = Request.Builder()
            .url("${apiBase.trimEnd('/')}/api/auth/refresh")
            .post(json.encodeToString(RefreshBody.serializer(), RefreshBody(current.refreshToken)).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val (status, text) = try { perform(client, req) } catch (e: ApiException) { return@withLock false }
        val after = tokens.load()
        if (after?.refreshToken != current.refreshToken) {
            return@withLock after != null
        }
        when {
            status == 401 -> {
                tokens.clear()
                _signedOut.tryEmit(Unit)
                false
            }
            status in 200..299 -> try {
                tokens.save(json.decodeFromString<DataEnvelope<Tokens>>(text).data)
                true
            } catch (e: SerializationException) {
                false
            }
            else -> false
        }
    }

    /** Best-effort mapping of an error envelope; degrades to a code derived from the HTTP status. */
    @PublishedApi
    internal fun apiError(status: Int, text: String): ApiException = try {
        val e = json.decodeFromString<ErrorEnvelope>(text).error
        ApiException(status, e.code, e.message, e.field)
    } catch (e: SerializationException) {
        ApiException(status, "HTTP_$status", "http_$status")
    } catch (e: IllegalArgumentException) {
        ApiException(status, "HTTP_$status", "http_$status")
    }

    @OptIn(InternalSerializationApi::class)
    @Suppress("UNCHECKED_CAST")
    private fun encodeBody(body: Any): String = when (body) {
        is JsonElement -> json.encodeToString(JsonElement.serializer(), body)
        else -> json.encodeToString(body::class.serializer() as KSerializer<Any>, body)
    }

    private fun auth(builder: Request.Builder, token: String?): Request.Builder {
        if (token != null) builder.header("Authorization", "Bearer $token")
        return builder
    }

    companion object {
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}

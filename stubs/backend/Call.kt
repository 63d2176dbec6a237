// Stand-in for the backend's request handling: what a route handler reads and how it answers.
package com.telsarel.recovers.stub

import com.sun.net.httpserver.HttpExchange
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import java.net.URLDecoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.serializer

/** A refusal thrown from a handler; the server answers `{"error": {code, message = word, field}}`. */
class StubFailure(val status: Int, val code: String, val word: String, val field: String?) : RuntimeException(word)

/** Refuses the call: [word] is the snake_case `message` the app looks up, [field] the form field at fault. */
fun fail(status: Int, code: String, word: String, field: String? = null): Nothing =
    throw StubFailure(status, code, word, field)

/** An answer: status, content type and body bytes (and any further headers, e.g. `Location`, `Set-Cookie`). */
class Reply(val status: Int, val contentType: String?, val bytes: ByteArray, val headers: Map<String, String> = emptyMap())

/** One part of a multipart form. */
class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    /** The part as UTF-8 text. */
    val text: String get() = bytes.toString(Charsets.UTF_8)
}

/** The `page`/`size` query of a list call (1-based, defaults 1 and 20). */
data class Paging(val page: Int, val size: Int) {
    /** The items of this page out of [all]. */
    fun <T> slice(all: List<T>): List<T> = all.drop((page - 1) * size).take(size)

    /** The page's meta for [total] items. */
    fun meta(total: Int) = PageMeta(page, size, total)
}

/** One request as a handler sees it; its helpers build the [Reply]. */
class Call internal constructor(
    /** The server answering. */
    val server: StubServer,
    private val exchange: HttpExchange,
    /** `{name}` values of the route's pattern, URL-decoded. */
    val pathParams: Map<String, String>,
) {
    /** What the server stores. */
    val store: StubStore get() = server.store

    /** Query parameters (first value of each), URL-decoded. */
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .map { it.split('=', limit = 2) }
        .associate { decode(it[0]) to decode(it.getOrElse(1) { "" }) }

    /** The raw request body. */
    val bodyBytes: ByteArray by lazy { exchange.requestBody.readBytes() }

    /** The request body as UTF-8 text. */
    val bodyText: String get() = bodyBytes.toString(Charsets.UTF_8)

    /** A request header, or null. */
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** A `{name}` path parameter. */
    fun path(name: String): String = pathParams.getValue(name)

    /**
     * The signed-in member, or null when no bearer came. A bearer that is dead or unknown answers
     * 401, so the app refreshes (or, signed out, retries without one).
     */
    val member: Me? by lazy {
        val auth = header("Authorization") ?: return@lazy null
        store.memberForAccess(auth.removePrefix("Bearer ").trim()) ?: fail(401, "UNAUTHORIZED", "sign_in_required")
    }

    /** The signed-in member; 401 `sign_in_required` without a live token. */
    fun requireMember(): Me = member ?: fail(401, "UNAUTHORIZED", "sign_in_required")

    /** The body decoded as [T] (missing keys as null); 400 `invalid_body` when it does not fit. */
    inline fun <reified T> body(): T = try {
        server.json.decodeFromString(serializer<T>(), bodyText.ifBlank { "{}" })
    } catch (e: SerializationException) {
        fail(400, "BAD_REQUEST", "invalid_body")
    } catch (e: IllegalArgumentException) {
        fail(400, "BAD_REQUEST", "invalid_body")
    }

    /** The parts of a `multipart/form-data` body. */
    val parts: List<Part> by lazy {
        val type = header("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1)
            ?: fail(400, "BAD_REQUEST", "invalid_body")
        multipart(bodyBytes, boundary)
    }

    /** The `page`/`size` query (page ≥ 1, size 1..100). */
    val paging: Paging
        get() = Paging(
            page = (query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1),
            size = (query["size"]?.toIntOrNull() ?: 20).coerceIn(1, 100),
        )

    /** Answers [value] as JSON as it is, with no envelope. */
    inline fun <reified T> json(value: T, status: Int = 200): Reply =
        Reply(status, "application/json; charset=utf-8", server.json.encodeToString(serializer<T>(), value).toByteArray())

    /** Answers `{"data": value}`. */
    inline fun <reified T> ok(value: T, status: Int = 200): Reply = json(DataEnvelope(value), status)

    /** Answers the page [paging] asks for out of [all], as `{"data": [...], "meta": {page, size, total}}`. */
    inline fun <reified T> paged(all: List<T>): Reply {
        val p = paging
        return json(PagedEnvelope(p.slice(all), p.meta(all.size)))
    }

    /** Answers 204 with no body (for calls whose answer the app ignores). */
    fun noContent(): Reply = Reply(204, null, ByteArray(0))

    /** Answers raw [bytes] of [contentType]. */
    fun bytes(bytes: ByteArray, contentType: String): Reply = Reply(200, contentType, bytes)

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

/** Splits a multipart body at its [boundary]. */
private fun multipart(body: ByteArray, boundary: String): List<Part> {
    val delimiter = "\r\n--$boundary".toByteArray()
    val parts = mutableListOf<Part>()
    // The first delimiter has no CRLF before it, so look for it past a virtual one.
    var at = body.find("--$boundary".toByteArray(), 0).takeIf { it >= 0 } ?: return parts
    at += delimiter.size - 2
    while (at + 2 <= body.size && !(body[at] == '-'.code.toByte() && body[at + 1] == '-'.code.toByte())) {
        val headEnd = body.find("\r\n\r\n".toByteArray(), at).takeIf { it >= 0 } ?: break
        val head = String(body, at + 2, headEnd - at - 2, Charsets.UTF_8)
        val end = body.find(delimiter, headEnd + 4).takeIf { it >= 0 } ?: break
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
        parts += Part(
            name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty(),
            fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
            contentType = head.lines().firstOrNull { it.startsWith("Content-Type:", ignoreCase = true) }
                ?.substringAfter(':')?.trim(),
            bytes = body.copyOfRange(headEnd + 4, end),
        )
        at = end + delimiter.size
    }
    return parts
}

/** Index of [pattern] in this array from [from], or -1. */
private fun ByteArray.find(pattern: ByteArray, from: Int): Int {
    outer@ for (i in from..size - pattern.size) {
        for (j in pattern.indices) if (this[i + j] != pattern[j]) continue@outer
        return i
    }
    return -1
}

// Stand-in for the app's backend: a small in-memory HTTP server on 127.0.0.1 for tests and the start.
package com.telsarel.recovers.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.telsarel.recovers.core.network.ErrorEnvelope
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json

/** The app's JSON settings (AppContainer), used for the seed, bodies and answers alike. */
val stubJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

/**
 * The backend the app talks to in tests and the start. Each area's endpoints live in their own
 * file as an extension `fun StubServer.xRoutes()` that calls [get]/[post]/[put]/[delete]; listing
 * it in [AREAS] turns it on. Requests are handled one at a time under a lock on [store].
 */
class StubServer(
    /** The operator data to start from. */
    seed: Seed = Seed.load(),
    /** The port to listen on; 0 takes a free one. */
    private val port: Int = 0,
) : AutoCloseable {
    /** Starts from the seed in [seed]: a JSON document, or the path of a seed file. */
    constructor(seed: String, port: Int = 0) : this(Seed.load(seed), port)

    /** The JSON settings of the app. */
    val json: Json = stubJson

    /** Everything the server stores. */
    val store = StubStore(seed)

    /** Mail the server "sent" (sign-in codes). */
    val mail: MailLog get() = store.mail

    private class Route(val method: String, val segments: List<String>, val handler: Call.() -> Reply)

    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        AREAS.forEach { it(this) }
    }

    /** `http://127.0.0.1:PORT`, once started. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(http) { "StubServer not started" }.address.port}"

    /**
     * Registers [handler] for [method] on [pattern], whose `{name}` segments match any one segment
     * (read with [Call.path]); where two patterns match, the one with fewer `{name}` segments wins.
     */
    fun route(method: String, pattern: String, handler: Call.() -> Reply) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    /** Registers a GET route. */
    fun get(pattern: String, handler: Call.() -> Reply) = route("GET", pattern, handler)

    /** Registers a POST route. */
    fun post(pattern: String, handler: Call.() -> Reply) = route("POST", pattern, handler)

    /** Registers a PUT route. */
    fun put(pattern: String, handler: Call.() -> Reply) = route("PUT", pattern, handler)

    /** Registers a DELETE route. */
    fun delete(pattern: String, handler: Call.() -> Reply) = route("DELETE", pattern, handler)

    /** Starts listening on 127.0.0.1; returns this server. */
    fun start(): StubServer {
        check(http == null) { "StubServer already started" }
        val pool = Executors.newCachedThreadPool { Thread(it, "stub-backend").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            this.executor = pool
            start()
        }
        executor = pool
        return this
    }

    /** Stops listening; the store stays readable. */
    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
    }

    /** Same as [stop]. */
    override fun close() = stop()

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(store) { dispatch(exchange) }
        } catch (f: StubFailure) {
            error(f.status, f.code, f.word, f.field)
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, "INTERNAL", "server_error", null)
        }
        try {
            reply.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            val empty = reply.bytes.isEmpty()
            exchange.sendResponseHeaders(reply.status, if (empty) -1 else reply.bytes.size.toLong())
            if (!empty) exchange.responseBody.write(reply.bytes)
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val segments = exchange.requestURI.rawPath.trim('/').split('/')
        val matching = routes.mapNotNull { route -> match(route.segments, segments)?.let { route to it } }
        // A literal segment beats a `{name}` one, so `/api/boards/best` wins over `/api/boards/{id}`.
        val (route, params) = matching.filter { it.first.method == exchange.requestMethod }.minByOrNull { it.second.size }
            ?: if (matching.isEmpty()) fail(404, "NOT_FOUND", "not_found")
            else fail(405, "METHOD_NOT_ALLOWED", "method_not_allowed")
        return route.handler(Call(this, exchange, params))
    }

    private fun match(pattern: List<String>, segments: List<String>): Map<String, String>? {
        if (pattern.size != segments.size) return null
        val params = mutableMapOf<String, String>()
        for ((p, s) in pattern.zip(segments)) {
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = URLDecoder.decode(s, Charsets.UTF_8)
            else if (p != s) return null
        }
        return params
    }

    private fun error(status: Int, code: String, word: String, field: String?): Reply {
        val body = json.encodeToString(ErrorEnvelope.serializer(), ErrorEnvelope(ErrorEnvelope.Detail(code, word, field)))
        return Reply(status, "application/json; charset=utf-8", body.toByteArray())
    }

    private companion object {
        /** Every area's route file; a new area adds its `StubServer::xRoutes` here. */
        val AREAS: List<StubServer.() -> Unit> = listOf(
            StubServer::appRoutes,
            StubServer::authRoutes,
            StubServer::fileRoutes,
            StubServer::signInRoutes,
            StubServer::accountRoutes,
            StubServer::centerRoutes,
            StubServer::boardRoutes,
            StubServer::challengeRoutes,
            StubServer::expertRoutes,
            StubServer::bannerRoutes,
            StubServer::meetupRoutes,
            StubServer::webRoutes,
            StubServer::quizRoutes,
        )
    }
}

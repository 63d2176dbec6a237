/*
 * Loads a paged list of expert questions and sends ask, reply and delete requests that reload that
 * list after they succeed. The list reads from the expert's question endpoint when postId is null,
 * or from the board post's endpoint otherwise. All writes pass through one guard. It ignores new
 * calls while a write runs, shows that state as busy, and turns any ApiException into text on the
 * messages flow. Each response is decoded, and decoding failures become ApiException.undecodable()
 * so they reach that same error path. The list also reloads when the session changes between
 * signed in and signed out.
 */
package com.telsarel.recovers.feature.experts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.Deleted
import com.telsarel.recovers.core.model.ExpertQuestion
import com.telsarel.recovers.core.model.QuestionInput
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.shared.PagedList

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * Backs an expert's Q&A: the expert's question list, or, when [postId] is set,
 * the questions of that board post.
 */
class ExpertQuestionsViewModel(
    private val container: AppContainer,
    val userId: String,
    private val postId: String?,
) : ViewModel() {
    private companion object {
        /** Scope passed to the error texts. */
        const val SCOPE = "community"
    }

    /**
     * The loader runs once for each page request and passes page and size as query parameters, so
     * each call fetches just that slice.
     */
    val questions = PagedList(this, container.errorText, scope = SCOPE) { page, size ->
        val path =
            if (postId == null) "/api/experts/$userId/questions" else "/api/boards/$postId/questions"
        val api = container.api
        val body = api.send(
            "GET",
            path,
            listOf("page" to page.toString(), "size" to size.toString()),
            null,
            emptyMap(),
        )
        // Both decode failure types are mapped to ApiException.undecodable(), so malformed JSON
        // surfaces as the same exception type the write guard catches.
        val envelope = try {
            api.json.decodeFromString<PagedEnvelope<ExpertQuestion, PageMeta>>(body)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        Page(envelope.data, envelope.meta)
    }

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * While a collector is subscribed, up to four messages can wait in the buffer. Once the buffer
     * is full, tryEmit returns false and the message is lost, because neither caller checks that
     * result.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    init {
        questions.load()
        viewModelScope.launch {
            // Reload whenever the signed-in state flips after the first value.
            var signedIn: Boolean? = null
            container.session.state.collect { session ->
                val now = session is Session.SignedIn
                // Example: states SignedIn, SignedIn, SignedOut. The first only sets signedIn to
                // true, the second matches it, and the third differs, so only the third reloads.
                if (signedIn != null && signedIn != now) {
                    questions.load()
                }
                signedIn = now
            }
        }
    }

    /**
     * Always posts to the expert endpoint, with postId carried inside QuestionInput. On success it
     * calls done, emits askedText and reloads from page 1.
     */
    fun ask(content: String, isPrivate: Boolean, askedText: String, done: () -> Unit) {
        write {
            val api = container.api
            val body = api.send(
                "POST",
                "/api/experts/$userId/questions",
                emptyList(),
                QuestionInput(content, isPrivate, postId),
                emptyMap(),
            )
            // Decoded only to validate the response.
            try {
                api.json.decodeFromString<DataEnvelope<ExpertQuestion>>(body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // done and the success text run only after the body decodes. An exception skips both.
            done()
            _messages.tryEmit(askedText)
            questions.load(1)
        }
    }

    /**
     * Sends the reply with PUT. Unlike ask, it emits no success message and reloads with load()
     * instead of load(1).
     */
    fun reply(id: String, reply: String, done: () -> Unit) {
        write {
            val api = container.api
            val body = api.send(
                "PUT",
                "/api/expert-questions/$id/reply",
                emptyList(),
                ReplyBody(reply),
                emptyMap(),
            )
            // Decoded only to validate the response.
            try {
                api.json.decodeFromString<DataEnvelope<ExpertQuestion>>(body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            done()
            questions.load()
        }
    }

    /**
     * Checks the body against a Deleted envelope and then reloads. It has no callback and no
     * success message.
     */
    fun delete(id: String) {
        write {
            val api = container.api
            val body = api.send(
                "DELETE",
                "/api/expert-questions/$id",
                emptyList(),
                null,
                emptyMap(),
            )
            // Decoded only to validate the response.
            try {
                api.json.decodeFromString<DataEnvelope<Deleted>>(body)
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            questions.load()
        }
    }

    private fun write(work: suspend () -> Unit) {
        // A call made during a running write returns at once, and its work is dropped rather than
        // queued.
        if (_busy.value) return
        // Set before launching, so a call made right after this one already sees busy as true.
        _busy.value = true
        viewModelScope.launch {
            try {
                work()
            } catch (e: ApiException) {
                _messages.tryEmit(container.errorText.message(e, SCOPE))
            }
            // Reached after success or after a caught ApiException, which allows writes again.
            _busy.value = false
        }
    }
}

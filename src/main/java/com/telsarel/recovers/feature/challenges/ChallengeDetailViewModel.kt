/*
 * Loads one challenge's detail and its paged entries, and runs the viewer's writes against that
 * challenge: join, leave, saving today's entry, cheering and photo upload. Each request built here
 * goes through container.api.send, and its reply is decoded with the client's json; a
 * SerializationException or IllegalArgumentException becomes ApiException.undecodable(). Writes go
 * through write, which drops a new call while busy is true and turns an ApiException into text on
 * messages. A successful load also looks up the viewer's own editable entry for today and
 * publishes it on today. A flip between signed in and signed out reloads both the detail and the
 * entries.
 */
package com.telsarel.recovers.feature.challenges

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.ChallengeDetail
import com.telsarel.recovers.core.model.ChallengeEntry
import com.telsarel.recovers.core.model.ChallengeProgress
import com.telsarel.recovers.core.model.CheerInput
import com.telsarel.recovers.core.model.CheerState
import com.telsarel.recovers.core.model.EntryInput
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.EmptyBody
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer
import com.telsarel.recovers.feature.boards.ImageUpload
import com.telsarel.recovers.feature.shared.PagedList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * The challenge detail, join/leave, today's entry, the entry board with
 * photos, and cheers, from the /api/challenges/{id} routes.
 */
class ChallengeDetailViewModel(
    private val container: AppContainer,
    val id: String,
) : ViewModel() {
    /**
     * Scope key passed to loadInto, to PagedList and to every errorText.message call here.
     */
    private companion object {
        const val SCOPE = "challenges"
    }

    /**
     * Starts as Loading. load fills it through loadInto, and join, leave and saveToday overwrite
     * it with the detail the server returns.
     */
    val challenge: MutableStateFlow<UiState<ChallengeDetail>> =
        MutableStateFlow(UiState.Loading)

    /** The challenge's entries, paged. */
    val entries: PagedList<ChallengeEntry> =
        PagedList(this, container.errorText, SCOPE) { page, size ->
            val client = container.api
            // PagedList supplies page and size, and both are sent as query pairs.
            val text = client.send(
                "GET",
                "/api/challenges/$id/entries",
                listOf("page" to page.toString(), "size" to size.toString()),
                null,
                emptyMap(),
            )
            // Both decode failures are reported as the same undecodable ApiException, so callers
            // handle only ApiException.
            val envelope = try {
                client.json.decodeFromString(
                    PagedEnvelope.serializer(ChallengeEntry.serializer(), PageMeta.serializer()),
                    text,
                )
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            Page(envelope.data, envelope.meta)
        }

    /**
     * Null when signed out, when the viewer has no progress or has not posted today, or when no
     * matching editable entry is found. leave also clears it.
     */
    private val _today = MutableStateFlow<ChallengeEntry?>(null)
    val today: StateFlow<ChallengeEntry?> = _today.asStateFlow()

    /**
     * True from the moment write accepts a call until its work finishes; write checks it to reject
     * overlapping writes.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    /**
     * tryEmit never suspends. A slow collector can fall four messages behind, after which tryEmit
     * returns false and that message is lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /**
     * Both fetches start as soon as the view model is built.
     */
    init {
        load()
        entries.load()

        // Details and entries depend on the viewer, so reload them when sign-in changes.
        viewModelScope.launch {
            // Mapping to a Boolean means only changes between signed in and signed out count.
            // drop(1) skips the current value, because the loads above already cover it.
            container.session.state
                .map { it is Session.SignedIn }
                .distinctUntilChanged()
                .drop(1)
                .collect {
                    load()
                    entries.load()
                }
        }
    }

    fun load() {
        // todayOf runs inside this block, so its request completes, or its ApiException
        // propagates, before the detail is returned.
        loadInto(container.errorText, challenge, SCOPE, true) {
            val client = container.api
            val text = client.send("GET", "/api/challenges/$id", emptyList(), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString(
                    DataEnvelope.serializer(ChallengeDetail.serializer()),
                    text,
                )
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // today is set before the detail is returned, so both come from the same load.
            envelope.data.also { detail ->
                _today.value = todayOf(detail.me)
            }
        }
    }

    /** Today's own entry to edit, if the viewer already posted one today. */
    private suspend fun todayOf(run: ChallengeProgress?): ChallengeEntry? {
        // A signed-in session without a profile (me == null) is treated like signed out.
        val signedIn = container.session.state.value as? Session.SignedIn ?: return null
        val me = signedIn.me
        if (me == null || run == null || !run.todayDone) return null
        val client = container.api
        // Asks for only the first of the viewer's entries. For example, with run.dayIndex 5 and a
        // first entry at dayIndex 4, the filter below finds nothing and today is null.
        val text = client.send(
            "GET",
            "/api/challenges/$id/entries",
            listOf("userId" to me.id, "page" to "1", "size" to "1"),
            null,
            emptyMap(),
        )
        val envelope = try {
            client.json.decodeFromString(
                PagedEnvelope.serializer(ChallengeEntry.serializer(), PageMeta.serializer()),
                text,
            )
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
        return Page(envelope.data, envelope.meta)
            .items
            .firstOrNull { it.dayIndex == run.dayIndex && it.canEdit }
    }

    fun join(joinedText: String) {
        // Returns without a request when requireSignIn is false.
        if (!container.session.requireSignIn()) return
        write {
            val client = container.api
            val text = client.send("POST", "/api/challenges/$id/join", emptyList(), EmptyBody, emptyMap())
            val envelope = try {
                client.json.decodeFromString(
                    DataEnvelope.serializer(ChallengeDetail.serializer()),
                    text,
                )
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // The server's reply replaces the detail directly, and today is left as it was.
            challenge.value = UiState.Data(envelope.data)
            ChallengeChanges.bump()
            _messages.tryEmit(joinedText)
        }
    }

    /**
     * Unlike join, there is no sign-in check before the request.
     */
    fun leave(leftText: String) {
        write {
            val client = container.api
            val text = client.send("DELETE", "/api/challenges/$id/join", emptyList(), null, emptyMap())
            val envelope = try {
                client.json.decodeFromString(
                    DataEnvelope.serializer(ChallengeDetail.serializer()),
                    text,
                )
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            challenge.value = UiState.Data(envelope.data)
            _today.value = null
            ChallengeChanges.bump()
            _messages.tryEmit(leftText)
        }
    }

    /**
     * The body is trimmed before it is sent, and photoFileId may be null for an entry without a
     * photo.
     */
    fun saveToday(
        body: String,
        photoFileId: String?,
        savedText: String,
        done: () -> Unit,
    ) {
        write {
            val client = container.api
            val text = client.send(
                "PUT",
                "/api/challenges/$id/entries/today",
                emptyList(),
                EntryInput(body.trim(), photoFileId),
                emptyMap(),
            )
            val entryEnvelope = try {
                client.json.decodeFromString(
                    DataEnvelope.serializer(ChallengeEntry.serializer()),
                    text,
                )
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // today, the message and done() all happen before the detail refresh, so the screen
            // can close while the refresh runs.
            _today.value = entryEnvelope.data
            _messages.tryEmit(savedText)
            done()
            // Refresh the details and the entries after writing.
            ChallengeChanges.bump()
            // If this second request fails, its ApiException message is shown even though the
            // entry was already saved, and busy stays true until it finishes.
            val detailClient = container.api
            val detailText = detailClient.send("GET", "/api/challenges/$id", emptyList(), null, emptyMap())
            val detailEnvelope = try {
                detailClient.json.decodeFromString(
                    DataEnvelope.serializer(ChallengeDetail.serializer()),
                    detailText,
                )
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            challenge.value = UiState.Data(detailEnvelope.data)
            // The entries reload runs last, after the detail has been replaced.
            entries.load()
        }
    }

    /** Upload a picked photo, returning its id to attach to today's entry. */
    suspend fun uploadPhoto(upload: ImageUpload): String? {
        // This is not routed through write, so it never touches busy and can run during a write.
        _uploading.value = true
        return try {
            // Yields null when pickAndUpload returns null; an ApiException also yields null, after
            // its message is emitted.
            upload.pickAndUpload()?.id
        } catch (e: ApiException) {
            _messages.tryEmit(container.errorText.message(e, SCOPE))
            null
        } finally {
            // The finally block resets uploading on every exit, including exceptions other than
            // ApiException.
            _uploading.value = false
        }
    }

    fun cheer(entry: ChallengeEntry) {
        if (!container.session.requireSignIn()) return
        write {
            val client = container.api
            // Sends the opposite of the entry's current state. An entry with cheered true sends
            // CheerInput(false).
            val text = client.send(
                "PUT",
                "/api/challenge-entries/${entry.id}/cheer",
                emptyList(),
                CheerInput(!entry.cheered),
                emptyMap(),
            )
            val envelope = try {
                client.json.decodeFromString(
                    DataEnvelope.serializer(CheerState.serializer()),
                    text,
                )
            } catch (e: SerializationException) {
                throw ApiException.undecodable()
            } catch (e: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            envelope.data
            // The whole entry board is reloaded so that it shows the server's cheer state.
            entries.load()
        }
    }

    /** Shows a message raised by the screen. */
    fun message(text: String) {
        // Goes through the same buffered flow as error and success texts.
        _messages.tryEmit(text)
    }

    /**
     * Runs work on viewModelScope. A call made while another write is running returns at once and
     * does nothing.
     */
    private fun write(work: suspend () -> Unit) {
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            try {
                work()
            } catch (e: ApiException) {
                _messages.tryEmit(container.errorText.message(e, SCOPE))
            }
            // Reached after success or after an ApiException, so busy is reset and the next write
            // can run.
            _busy.value = false
        }
    }
}

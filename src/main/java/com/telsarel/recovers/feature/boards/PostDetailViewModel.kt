package com.telsarel.recovers.feature.boards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.BoardDetail
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.Bookmarked
import com.telsarel.recovers.core.model.CommentItem
import com.telsarel.recovers.core.model.CommentThread
import com.telsarel.recovers.core.model.Deleted
import com.telsarel.recovers.core.model.ExpertDetail
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.Reaction
import com.telsarel.recovers.core.model.ReactionCounts
import com.telsarel.recovers.core.model.StorySeriesDetail
import com.telsarel.recovers.core.model.ViewerState
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.core.network.Page
import com.telsarel.recovers.core.network.PageMeta
import com.telsarel.recovers.core.network.PagedEnvelope
import com.telsarel.recovers.di.AppContainer

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString

/**
 * Detail + comments for one community post. Loads one post and its thread, keeps a
 * comment-write flag, and exposes the post-level actions (react / bookmark / delete) and the
 * comment actions.
 *
 * Once the post is in hand, [reading] is loaded alongside it: the expert author, their other posts
 * and the neighbouring posts of the post's series. Viewer-state (reaction / bookmark / canEdit) is
 * folded in by [refreshViewer] from `GET /api/boards/{id}/viewer` when a user signs in, and dropped
 * by [clearViewer] on sign-out.
 */
class PostDetailViewModel(private val container: AppContainer, val id: String) : ViewModel() {

    /** The post. */
    val post = MutableStateFlow<UiState<BoardDetail>>(UiState.Loading)

    /** The comment thread (refreshed separately so posting a comment doesn't reload the whole post). */
    val comments = MutableStateFlow<UiState<CommentThread>>(UiState.Loading)

    /** True while a post-level write is in flight. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** True while a comment write is in flight. */
    private val _commentBusy = MutableStateFlow(false)
    val commentBusy: StateFlow<Boolean> = _commentBusy.asStateFlow()

    /**
     * Holds up to 4 pending messages for a slow collector. tryEmit never suspends, so anything
     * past that is dropped. With no collector at all, a message is lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** The expert author, their other posts and the series neighbours, loaded alongside the post. */
    data class Reading(
        val expert: ExpertDetail?,
        val others: List<BoardSummary>,
        val previous: BoardSummary?,
        val next: BoardSummary?,
    )

    private val _reading = MutableStateFlow<Reading?>(null)
    val reading: StateFlow<Reading?> = _reading.asStateFlow()

    /** True once the post has been deleted. */
    private val _deleted = MutableStateFlow(false)
    val deleted: StateFlow<Boolean> = _deleted.asStateFlow()

    init {
        load()
        loadComments()
        // Follow sign-in changes: fold the viewer's state in on sign-in, drop it on sign-out, and
        // reload the comments either way. distinctUntilChanged ignores emissions that don't change
        // the signed-in state; drop(1) skips the state at start-up so only changes react.
        viewModelScope.launch {
            container.session.state.map { it is Session.SignedIn }.distinctUntilChanged().drop(1).collect { signedIn ->
                if (signedIn) refreshViewer() else clearViewer()
                // Runs on both sign-in and sign-out.
                loadComments(keep = true)
            }
        }
    }

    fun load() {
        loadInto(container.errorText, post, SCOPE) {
            // An id with no post surfaces through [loadInto] as the post's error state.
            val loaded = fetch<DataEnvelope<BoardDetail>>("GET", "/api/boards/$id").data
            // Launched as its own coroutine, so a failure here never turns [post] into an error.
            // It may finish before or after [post] shows Data.
            loadReading(loaded)
            loaded
        }
    }

    /**
     * The expert's other posts + series neighbours, off the loaded post. An API failure shows a
     * message and leaves [reading] as it was; the post itself stays loaded.
     */
    private fun loadReading(post: BoardDetail) = viewModelScope.launch {
        try {
            val author = post.author
            // Only an expert author outside the free board gets the expert + other-posts rail.
            val expert = author?.takeIf { it.level == Level.Expert && post.board != BoardCode.Free }
                ?.let { fetch<DataEnvelope<ExpertDetail>>("GET", "/api/experts/${it.id}").data }
            val others = expert?.let {
                // Asks for OTHERS_MAX + 1 items, which is 7, because the current post may be among
                // them. After it is filtered out, up to 6 remain.
                val page = fetch<PagedEnvelope<BoardSummary, PageMeta>>(
                    "GET",
                    "/api/boards",
                    listOf(
                        "board" to "column,content",
                        "authorId" to it.userId,
                        "sort" to "latest",
                        "page" to "1",
                        "size" to "${OTHERS_MAX + 1}",
                    ),
                )
                Page(page.data, page.meta).items.filter { item -> item.id != post.id }.take(OTHERS_MAX)
            }.orEmpty()
            // Neighbours from the series' posts list.
            val posts = post.series?.let { fetch<DataEnvelope<StorySeriesDetail>>("GET", "/api/story-series/${it.slug}").data }?.posts.orEmpty()
            // Both neighbours come from this index. For a series [a, b, c] and post b, at = 1, so
            // previous = a and next = c. If the post is not in the list, at = -1 and both stay
            // null. The at >= 0 guard matters here, because without it getOrNull(0) would turn the
            // first post into "next".
            val at = posts.indexOfFirst { it.id == post.id }
            _reading.value = Reading(
                expert = expert,
                others = others,
                previous = posts.getOrNull(at - 1).takeIf { at > 0 },
                next = posts.getOrNull(at + 1).takeIf { at >= 0 },
            )
        } catch (e: ApiException) {
            // A failure in any of the three requests (expert, others, series) discards all of
            // them. The earlier [reading] value stays as it was, and [post] is not touched.
            _messages.tryEmit(container.errorText.message(e, SCOPE))
        }
    }

    fun loadComments(keep: Boolean = false) {
        loadInto(container.errorText, comments, SCOPE, keep) {
            fetch<DataEnvelope<CommentThread>>("GET", "/api/boards/$id/comments").data
        }
    }

    /**
     * Fold the viewer-personal state (reaction / bookmark / canEdit) into the loaded post from
     * `GET /api/boards/{id}/viewer`. An API failure shows a message.
     */
    private fun refreshViewer() = viewModelScope.launch {
        try {
            val viewer = fetch<DataEnvelope<ViewerState>>("GET", "/api/boards/$id/viewer").data
            // Only the three viewer fields are overwritten. Counts and content stay as loaded.
            editPost { it.copy(myReaction = viewer.myReaction, bookmarked = viewer.bookmarked, canEdit = viewer.canEdit) }
        } catch (e: ApiException) {
            _messages.tryEmit(container.errorText.message(e, SCOPE))
        }
    }

    /** Drop the viewer-personal state on sign-out, so a stale reaction/bookmark/edit can't linger. */
    private fun clearViewer() = editPost { it.copy(myReaction = null, bookmarked = false, canEdit = false) }

    /** React like/dislike; the sent reaction comes from [Comments.nextReaction]. Signed-in only. */
    fun react(pressed: Reaction) {
        // The next reaction depends on the current one, so nothing happens until the post is
        // loaded. This check runs before any sign-in prompt.
        val current = (post.value as? UiState.Data)?.value ?: return
        if (!container.session.requireSignIn()) return
        write {
            val counts = fetch<DataEnvelope<ReactionCounts>>(
                "PUT",
                "/api/boards/$id/reaction",
                body = ReactionBody(Comments.nextReaction(current.myReaction, pressed)),
            ).data
            editPost { it.copy(likeCount = counts.likeCount, dislikeCount = counts.dislikeCount, myReaction = counts.myReaction) }
        }
    }

    /**
     * Toggle the bookmark; the add/remove toast is decided by the *result* state, so both strings
     * are passed in by the screen.
     */
    fun toggleBookmark(bookmarkedText: String, unbookmarkedText: String) {
        val current = (post.value as? UiState.Data)?.value ?: return
        if (!container.session.requireSignIn()) return
        write {
            val result = fetch<DataEnvelope<Bookmarked>>(
                "PUT",
                "/api/boards/$id/bookmark",
                body = BookmarkBody(!current.bookmarked),
            ).data
            // The server's answer is the source of truth for both the flag and the toast.
            editPost { it.copy(bookmarked = result.bookmarked) }
            _messages.tryEmit(if (result.bookmarked) bookmarkedText else unbookmarkedText)
        }
    }

    /** Delete the post and ask the screen to leave. */
    fun delete(deletedText: String) = write {
        fetch<DataEnvelope<Deleted>>("DELETE", "/api/boards/$id").data
        _messages.tryEmit(deletedText)
        // Set last, so the screen leaves only after the delete succeeded and the message was
        // queued.
        _deleted.value = true
    }

    // ---- comments --------------------------------------------------------------------------------

    /** Post a comment (or a reply when [parentId] != null). [done] runs on success. */
    fun addComment(parentId: String?, body: String, anonymous: Boolean, done: () -> Unit) {
        if (!container.session.requireSignIn()) return
        commentWrite {
            fetch<DataEnvelope<CommentItem>>(
                "POST",
                "/api/boards/$id/comments",
                body = CommentBody(parentId, body, anonymous),
            ).data
            // [done] runs before the reload, so the input can close without waiting for the
            // refreshed thread.
            done()
            loadComments(keep = true)
        }
    }

    /** Edit a comment's body and patch the row in place. */
    fun editComment(commentId: String, body: String, done: () -> Unit) = commentWrite {
        val updated = fetch<DataEnvelope<CommentItem>>(
            "PUT",
            "/api/comments/$commentId",
            body = CommentEditBody(body),
        ).data
        // Replaces the whole row with the server's copy, not just its body.
        patchComments(commentId) { updated }
        done()
    }

    /** Delete a comment and reload the thread. */
    fun deleteComment(commentId: String) = commentWrite {
        fetch<DataEnvelope<Deleted>>("DELETE", "/api/comments/$commentId").data
        loadComments(keep = true)
    }

    /** Like/dislike a comment the same way as the post. Signed-in only. */
    fun reactComment(item: CommentItem, pressed: Reaction) {
        if (!container.session.requireSignIn()) return
        commentWrite {
            val counts = fetch<DataEnvelope<ReactionCounts>>(
                "PUT",
                "/api/comments/${item.id}/reaction",
                body = ReactionBody(Comments.nextReaction(item.myReaction, pressed)),
            ).data
            // Counts and myReaction come from the response, not from a local guess.
            patchComments(item.id) { it.copy(likeCount = counts.likeCount, dislikeCount = counts.dislikeCount, myReaction = counts.myReaction) }
        }
    }

    // ---- state ops -------------------------------------------------------------------------------

    /** Sends one API request and decodes the response; an unreadable body becomes [ApiException.undecodable]. */
    private suspend inline fun <reified T> fetch(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: Any? = null,
    ): T {
        val api = container.api
        val raw = api.send(method, path, query, body, emptyMap())
        // Transport errors from send pass through unchanged. Only a body that cannot be decoded
        // into T is turned into [ApiException.undecodable].
        return try {
            api.json.decodeFromString<T>(raw)
        } catch (e: SerializationException) {
            throw ApiException.undecodable()
        } catch (e: IllegalArgumentException) {
            throw ApiException.undecodable()
        }
    }

    private fun editPost(change: (BoardDetail) -> BoardDetail) {
        // Changes apply only to a loaded post. While [post] is Loading or failed, the change is
        // discarded rather than deferred.
        post.update { current -> if (current is UiState.Data) UiState.Data(change(current.value)) else current }
    }

    private fun patchComments(commentId: String, change: (CommentItem) -> CommentItem) {
        // Same rule as [editPost]: rows are patched only while the thread is loaded.
        comments.update { current -> if (current is UiState.Data) UiState.Data(Comments.patch(current.value, commentId, change)) else current }
    }

    private fun write(work: suspend () -> Unit) = run(_busy, work)

    private fun commentWrite(work: suspend () -> Unit) = run(_commentBusy, work)

    private fun run(flag: MutableStateFlow<Boolean>, work: suspend () -> Unit) {
        // Only one write per flag runs at a time. A call made while the flag is set is dropped,
        // not queued.
        if (flag.value) return
        flag.value = true
        viewModelScope.launch {
            try {
                work()
            } catch (e: ApiException) {
                _messages.tryEmit(container.errorText.message(e, SCOPE))
            }
            // Cleared after success and after an ApiException, so the matching action is enabled
            // again in both cases.
            flag.value = false
        }
    }

    private companion object {
        /** Error-text scope for this screen's messages. */
        const val SCOPE = "community"

        /** Caps the expert's-other-posts rail. */
        const val OTHERS_MAX = 6
    }
}

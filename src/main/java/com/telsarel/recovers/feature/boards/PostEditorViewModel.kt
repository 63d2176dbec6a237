/*
 * Runs the screen for writing or editing a community or column post. start sets the screen up once
 * per user id: it loads the category tree, refuses a non-expert in column mode, and then either
 * builds a blank Form or fetches the post. loadPost fetches the post, checks its board and
 * canEdit, and maps it into the Form. Field setters and uploads change the Form through edit.
 * submit checks the fields on the client, then sends a POST or a PUT, decodes the saved post and
 * fires saved. A server error lands on problems when it names a known field and on formError
 * otherwise.
 */
package com.telsarel.recovers.feature.boards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.common.loadInto
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardDetail
import com.telsarel.recovers.core.model.BoardInput
import com.telsarel.recovers.core.model.CategoryNode
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.NewBoardInput
import com.telsarel.recovers.core.network.ApiException
import com.telsarel.recovers.core.network.DataEnvelope
import com.telsarel.recovers.di.AppContainer
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

/**
 * The community post editor, for writing a new post or editing an existing one.
 */
class PostEditorViewModel(
    private val container: AppContainer,
    val mode: EditorMode,
    /** Null when writing a new post, the post id when editing one. */
    private val postId: String?,
) : ViewModel() {

    /** The id of the user the editor was last started for. */
    private var startedFor: String? = null

    /**
     * Starts as Loading. start and loadPost move it to Ready, Refused or Failed.
     */
    private val _gate = MutableStateFlow<Gate>(Gate.Loading)
    val gate: StateFlow<Gate> = _gate.asStateFlow()

    /**
     * Stays null until start readies a new post or loadPost succeeds. While it is null, edit
     * changes nothing, so setter calls made before then are dropped.
     */
    private val _form = MutableStateFlow<Form?>(null)
    val form: StateFlow<Form?> = _form.asStateFlow()

    /**
     * Written by loadInto. submit applies the category check only while this holds Data, so it is
     * skipped while loading or after a failure.
     */
    val categories = MutableStateFlow<UiState<CategoryNode>>(UiState.Loading)

    /**
     * Keyed by the FIELD_ constants. submit replaces the whole map on every call.
     */
    private val _problems = MutableStateFlow<Map<String, Problem>>(emptyMap())
    val problems: StateFlow<Map<String, Problem>> = _problems.asStateFlow()

    private val _formError = MutableStateFlow<String?>(null)
    val formError: StateFlow<String?> = _formError.asStateFlow()

    /**
     * Also blocks a second request: submit returns early while a save is running.
     */
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /**
     * True from before the launch until the pick and upload end, whether they succeed, are
     * cancelled or throw ApiException.
     */
    private val _uploading = MutableStateFlow(false)
    val uploading: StateFlow<Boolean> = _uploading.asStateFlow()

    /** Fired with the saved post once, after a successful save. */
    private val _saved = MutableSharedFlow<BoardDetail>(extraBufferCapacity = 1)
    /**
     * With a buffer of one, tryEmit in submit does not need to suspend for a slow collector. There
     * is no replay, so a value emitted while nobody collects is not kept.
     */
    val saved: SharedFlow<BoardDetail> = _saved.asSharedFlow()

    /**
     * startedFor is set before the expert check, so a repeat call for the same id does nothing,
     * even after a refusal. A different id starts everything over.
     */
    fun start(me: Me) {
        if (startedFor == me.id) return
        startedFor = me.id

        // Runs before the gate check, so categories load even for a user who is then refused.
        loadCategories()

        // The column editor is expert only. Refuse before anything is fetched.
        if (mode == EditorMode.Column && me.level != Level.Expert) {
            _gate.value = Gate.Refused(R.string.community_form_expertsOnly)
            return
        }

        if (postId == null) {
            // A new post's board follows the mode: Column gives BoardCode.Column, any other mode
            // gives BoardCode.Free.
            val board = if (mode == EditorMode.Column) BoardCode.Column else BoardCode.Free
            _form.value = Form(board, null, "", "", "", null, "", null, null, null)
            // Ready(null) means there is no existing post behind the form.
            _gate.value = Gate.Ready(null)
        } else {
            loadPost()
        }
    }

    fun retry() {
        // Only refetches the post. For a new post this does nothing, and categories are reloaded
        // through loadCategories instead.
        if (postId != null) loadPost()
    }

    private fun loadPost() {
        val id = postId ?: return
        // Set before the launch so the screen shows loading at once, including on retry.
        _gate.value = Gate.Loading
        viewModelScope.launch {
            _gate.value = try {
                val client = container.api
                // A GET with no query pairs, no body and an empty map.
                val body = client.send("GET", "/api/boards/$id", emptyList(), null, emptyMap())
                val envelope = try {
                    // Both decode exceptions are turned into ApiException.undecodable, so the
                    // outer catch reports a Failed gate instead of the coroutine failing.
                    client.json.decodeFromString<DataEnvelope<BoardDetail>>(body)
                } catch (cause: SerializationException) {
                    throw ApiException.undecodable()
                } catch (cause: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                val post = envelope.data
                when {
                    // The board or column editor only edits from its own board.
                    (when (mode) {
                        EditorMode.Column -> post.board != BoardCode.Column
                        else -> !post.board.isCommunity
                    }) -> Gate.Refused(R.string.community_form_notFound)

                    !post.canEdit -> Gate.Refused(R.string.community_form_notYours)

                    else -> {
                        // A post without a real thumbnail (no file id) is treated as
                        // having none, because the form could not send it back.
                        val thumbnail = if (post.thumbnailFileId != null && post.thumbnailUrl != null) {
                            // Example: thumbnailUrl set but thumbnailFileId null gives a null
                            // thumbnail, and the old image is not sent back on save.
                            Thumbnail(id = post.thumbnailFileId, url = post.thumbnailUrl)
                        } else {
                            null
                        }
                        _form.value = Form(
                            board = post.board,
                            categoryId = post.category?.id,
                            title = post.title,
                            bodyHtml = post.bodyHtml,
                            tagsText = HashtagText.format(post.hashtags),
                            thumbnail = thumbnail,
                            thumbnailAlt = post.thumbnailAlt,
                            videoUrl = post.videoUrl,
                            seriesId = post.seriesId,
                            meetupId = post.meetupId,
                        )
                        Gate.Ready(post)
                    }
                }
            } catch (cause: ApiException) {
                // A missing post is a final Refused. Every other API error becomes Failed with a
                // message, which retry can recover from.
                if (cause.isNotFound) {
                    Gate.Refused(R.string.community_form_notFound)
                } else {
                    Gate.Failed(container.errorText.message(cause, SCOPE))
                }
            }
        }
    }

    fun loadCategories() {
        // `"board-categories"` returns the category tree for the editor's root.
        loadInto(container.errorText, categories, SCOPE) {
            val client = container.api
            val body = client.send(
                "GET",
                "/api/board-categories",
                listOf("root" to (if (mode == EditorMode.Column) "column" else "community")),
                null,
                emptyMap(),
            )
            val envelope = try {
                client.json.decodeFromString<DataEnvelope<CategoryNode>>(body)
            } catch (cause: SerializationException) {
                throw ApiException.undecodable()
            } catch (cause: IllegalArgumentException) {
                throw ApiException.undecodable()
            }
            // The whole tree is returned. submit narrows it to the current board through
            // categoriesOf.
            envelope.data
        }
    }

    // MARK: - Field edits

    fun setCategory(id: String) = edit { it.copy(categoryId = id) }
    /**
     * Cut, not refused: a pasted title of 250 characters is stored as its first 200.
     */
    fun setTitle(value: String) = edit { it.copy(title = value.take(TITLE_MAX)) }
    fun setBody(html: String) = edit { it.copy(bodyHtml = html) }
    fun setTags(text: String) = edit { it.copy(tagsText = text) }
    /**
     * Only the thumbnail is cleared. The alt text stays in the form, and submit sends it empty
     * while no thumbnail is set.
     */
    fun removeThumbnail() = edit { it.copy(thumbnail = null) }
    fun setThumbnailAlt(text: String) = edit { it.copy(thumbnailAlt = text.take(ALT_MAX)) }

    /**
     * Uploads the image the user picks, then records it as the thumbnail.
     */
    fun uploadThumbnail(upload: ImageUpload) {
        // Set before the launch, so the flag is up during the picker as well as the upload.
        _uploading.value = true
        viewModelScope.launch {
            try {
                val uploaded = upload.pickAndUpload()
                // On cancel, the thumbnail and any earlier thumbnail problem stay as they were.
                if (uploaded != null) { // null when cancelled
                    // The URL is built as a relative path from the returned id.
                    edit { it.copy(thumbnail = Thumbnail(id = uploaded.id, url = "/files/${uploaded.id}")) }
                    _problems.update { it - FIELD_THUMBNAIL }
                }
            } catch (cause: ApiException) {
                _problems.update {
                    it + (FIELD_THUMBNAIL to Problem.Api(container.errorText.message(cause, SCOPE)))
                }
            }
            _uploading.value = false
        }
    }

    /**
     * Uploads an image picked for the body and returns its URL, or null when
     * nothing was picked or the upload failed.
     */
    suspend fun bodyImage(upload: ImageUpload): String? = try {
        // Gives a URL of the same relative form as the thumbnail. A failure goes to formError, not
        // to a field, because the body has no upload field.
        upload.pickAndUpload()?.let { "/files/${it.id}" }
    } catch (cause: ApiException) {
        _formError.value = container.errorText.message(cause, SCOPE)
        null
    }

    // MARK: - Save

    fun submit() {
        // Does nothing before the form exists.
        val current = _form.value ?: return

        val problems = mutableMapOf<String, Problem>()

        // A title of only spaces counts as missing. The title is trimmed again when sent.
        if (current.title.isBlank()) {
            problems[FIELD_TITLE] = Problem.Client(R.string.community_form_problems_titleRequired)
        }
        // isEmpty, not isBlank, so whitespace or empty markup such as "<p></p>" passes this check.
        if (current.bodyHtml.isEmpty()) {
            problems[FIELD_BODY] = Problem.Client(R.string.community_form_problems_bodyRequired)
        }
        // Categories are required exactly when the tree they belong to is not empty.
        val list = (categories.value as? UiState.Data)?.value
        // Example: under a "community" root whose child with the board's code has three children,
        // a null categoryId is a problem. A board with no child categories needs none.
        if (list != null && categoriesOf(list, current.board).isNotEmpty() && current.categoryId == null) {
            problems[FIELD_CATEGORY] = Problem.Client(R.string.community_form_problems_categoryRequired)
        }
        when (HashtagText.problem(current.tags)) {
            HashtagText.Problem.TooMany -> problems[FIELD_HASHTAGS] =
                Problem.Client(R.string.community_form_problems_hashtagsTooMany)
            HashtagText.Problem.TooLong -> problems[FIELD_HASHTAGS] =
                Problem.Client(R.string.community_form_problems_hashtagsTooLong)
            null -> Unit
        }

        // Replaces every earlier problem, server ones included, and clears the form error before
        // the save check.
        _problems.value = problems
        _formError.value = null
        // Problems still show while a save is running, but no second request is sent.
        if (problems.isNotEmpty() || _saving.value) return

        _saving.value = true

        // Without a thumbnail the alt text is sent empty.
        val alt = if (current.thumbnail == null) "" else current.thumbnailAlt.trim()

        viewModelScope.launch {
            try {
                val client = container.api
                // Only NewBoardInput carries a board. An edit by PUT keeps the post's existing
                // board.
                val body = if (postId == null) {
                    client.send(
                        "POST",
                        "/api/boards",
                        emptyList(),
                        NewBoardInput(
                            board = current.board,
                            categoryId = current.categoryId,
                            title = current.title.trim(),
                            bodyHtml = current.bodyHtml,
                            hashtags = current.tags,
                            thumbnailFileId = current.thumbnail?.id,
                            thumbnailAlt = alt,
                            videoUrl = current.videoUrl,
                            seriesId = current.seriesId,
                            meetupId = current.meetupId,
                        ),
                        emptyMap(),
                    )
                } else {
                    client.send(
                        "PUT",
                        "/api/boards/$postId",
                        emptyList(),
                        BoardInput(
                            categoryId = current.categoryId,
                            title = current.title.trim(),
                            bodyHtml = current.bodyHtml,
                            hashtags = current.tags,
                            thumbnailFileId = current.thumbnail?.id,
                            thumbnailAlt = alt,
                            videoUrl = current.videoUrl,
                            seriesId = current.seriesId,
                            meetupId = current.meetupId,
                        ),
                        emptyMap(),
                    )
                }
                val envelope = try {
                    client.json.decodeFromString<DataEnvelope<BoardDetail>>(body)
                } catch (cause: SerializationException) {
                    throw ApiException.undecodable()
                } catch (cause: IllegalArgumentException) {
                    throw ApiException.undecodable()
                }
                // Fires only after a successful decode. A failure goes to the catch instead.
                _saved.tryEmit(envelope.data)
            } catch (cause: ApiException) {
                val message = Problem.Api(container.errorText.message(cause, SCOPE))
                // Example: field "title" makes problems just {title: Api}. A null field, or a
                // field outside FIELDS, shows the message as formError.
                val field = cause.field
                if (field != null && field in FIELDS) {
                    _problems.value = mapOf(field to message)
                } else {
                    _formError.value = message.message
                }
            }
            // Reached after success or an ApiException, which clears the guard so the user can
            // save again.
            _saving.value = false
        }
    }

    // MARK: - Helpers

    private fun edit(change: (Form) -> Form) {
        // Applied atomically to the current value. A null form stays null.
        _form.update { current -> current?.let(change) }
    }

    data class Form(
        val board: BoardCode,
        val categoryId: String?,
        val title: String,
        val bodyHtml: String,
        val tagsText: String,
        val thumbnail: Thumbnail?,
        val thumbnailAlt: String,
        /** Preserved, not edited here, but sent back on save or become lost. */
        val videoUrl: String?,
        val seriesId: String?,
        val meetupId: String?,
    ) {
        /**
         * Parsed again from tagsText on each read. submit reads it for the check and again for the
         * request.
         */
        val tags: List<String>
            get() = HashtagText.parse(tagsText)
    }

    data class Thumbnail(
        val id: String,
        val url: String,
    )

    sealed interface Gate {
        data object Loading : Gate
        data class Ready(val post: BoardDetail?) : Gate
        /**
         * Refused holds a string resource id. Failed holds text that is ready to show.
         */
        data class Refused(val message: Int) : Gate
        data class Failed(val message: String) : Gate
    }

    /** A field problem: a string resource from the client checks, or the message for a server error. */
    sealed interface Problem {
        data class Client(val res: Int) : Problem
        data class Api(val message: String) : Problem
    }

    companion object {
        /**
         * Passed to errorText.message and loadInto with every error in this class.
         */
        private const val SCOPE = "community"

        /**
         * These values are the problems keys, and submit compares them with ApiException.field.
         */
        const val FIELD_CATEGORY = "categoryId"
        const val FIELD_TITLE = "title"
        const val FIELD_BODY = "bodyHtml"
        const val FIELD_HASHTAGS = "hashtags"
        const val FIELD_THUMBNAIL = "thumbnailFileId"
        const val FIELD_ALT = "thumbnailAlt"

        /** The fields a server error can be shown on. */
        private val FIELDS = setOf(FIELD_CATEGORY, FIELD_TITLE, FIELD_BODY, FIELD_HASHTAGS, FIELD_THUMBNAIL, FIELD_ALT)

        /**
         * Enforced only by setTitle and setThumbnailAlt. Values loaded from an existing post are
         * not cut.
         */
        const val TITLE_MAX = 200
        const val ALT_MAX = 200
    }
}

/**
 * A "community" root holds one child per board. The child whose code matches board.code supplies
 * the list, and the list is empty when no child matches. Any other root, such as "column", lists
 * its categories directly as children.
 */
internal fun categoriesOf(root: CategoryNode, board: BoardCode): List<CategoryNode> = if (root.code == "community") {
    root.children.firstOrNull { it.code == board.code }?.children ?: emptyList()
} else {
    root.children
}

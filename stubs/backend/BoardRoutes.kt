// Stand-in for the backend's boards: community posts, videos and columns, their categories,
// reactions, bookmarks and comments, members' post lists, story series and reports.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardSort
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.Bookmarked
import com.telsarel.recovers.core.model.Deleted
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.PostStatus
import com.telsarel.recovers.core.model.REPORT_MEMO_MAX
import com.telsarel.recovers.core.model.Reaction
import com.telsarel.recovers.core.model.ReportReason
import com.telsarel.recovers.core.model.ReportReceipt
import com.telsarel.recovers.core.model.ReportTargetKind
import com.telsarel.recovers.core.model.UserPostsMeta
import com.telsarel.recovers.core.model.ViewerState
import com.telsarel.recovers.core.network.PagedEnvelope
import java.time.Duration
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/** Request bodies of the board calls, lenient so a missing field gets its own field error. */
private object BoardBodies {
    /** `NewBoardInput` / `BoardInput`. */
    @Serializable
    class Post(
        val board: String? = null,
        val categoryId: String? = null,
        val title: String? = null,
        val bodyHtml: String? = null,
        val hashtags: List<String>? = null,
        val thumbnailFileId: String? = null,
        val thumbnailAlt: String? = null,
        val videoUrl: String? = null,
        val seriesId: String? = null,
        val meetupId: String? = null,
    )

    /** `{}` clears the reaction. */
    @Serializable
    class React(val reaction: Reaction? = null)

    @Serializable
    class Bookmark(val bookmarked: Boolean? = null)

    @Serializable
    class Comment(val parentId: String? = null, val body: String? = null, val anonymous: Boolean = false)

    @Serializable
    class Report(val targetKind: String? = null, val targetId: String? = null, val reason: String? = null, val memo: String? = null)
}

private const val TITLE_MAX = 200
private const val BODY_MAX = 100_000
private const val ALT_MAX = 200
private const val TAGS_MAX = 10
private const val TAG_LENGTH_MAX = 30
private const val COMMENT_MAX = 1000

/**
 * `GET|POST /api/boards`, `GET /api/boards/best`, `GET|PUT|DELETE /api/boards/{id}`,
 * `GET /api/boards/{id}/viewer`, `PUT /api/boards/{id}/reaction|bookmark`,
 * `GET|POST /api/boards/{id}/comments`, `PUT|DELETE /api/comments/{id}`, `PUT /api/comments/{id}/reaction`,
 * `GET /api/board-categories`, `GET /api/users/{userId}/posts`, `GET /api/me/posts`, `GET /api/me/bookmarks`,
 * `GET /api/story-series/{slug}`, `POST /api/reports`.
 */
fun StubServer.boardRoutes() {
    // Public posts filtered by board(s), category (and the categories under it), author, featured
    // and words (title, text, hashtags); pinned posts first, then the chosen order.
    get("/api/boards") {
        val c = store.content
        val boards = query["board"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.map {
            BoardCode.of(it) ?: fail(400, "BAD_REQUEST", "invalid_board")
        }
        val category = query["categoryId"]?.let { id -> c.category(id)?.let { c.flatten(it).map { n -> n.id }.toSet() } ?: emptySet() }
        val words = query["q"]?.trim()?.removePrefix("#")?.takeIf { it.isNotEmpty() }
        val list = c.publicPosts().filter { p ->
            (boards == null || p.board in boards) &&
                (category == null || p.categoryId in category) &&
                (query["authorId"] == null || p.authorId == query["authorId"]) &&
                (query["featured"] != "true" || p.featured) &&
                (words == null || p.title.contains(words, true) || ContentStore.plainText(p.bodyHtml).contains(words, true) ||
                    p.hashtags.any { it.contains(words, true) })
        }.map(c::summary)
        val order = when (BoardSort.of(query["sort"])) {
            BoardSort.Latest -> compareByDescending<BoardSummary> { it.createdAt }
            BoardSort.Views -> compareByDescending { it.viewCount }
            BoardSort.Likes -> compareByDescending { it.likeCount }
            BoardSort.Comments -> compareByDescending { it.commentCount }
        }
        paged(list.sortedWith(compareByDescending<BoardSummary> { it.pinned }.then(order).thenByDescending { it.createdAt }))
    }

    // The community's most liked posts written within the period (then comments, views).
    get("/api/boards/best") {
        val c = store.content
        val days = when (query["period"] ?: "week") {
            "day" -> 1L
            "week" -> 7L
            "month" -> 30L
            else -> fail(400, "BAD_REQUEST", "invalid_period")
        }
        val limit = (query["limit"]?.toIntOrNull() ?: 5).coerceIn(1, 50)
        val since = c.now().minus(Duration.ofDays(days))
        ok(
            c.publicPosts().filter { it.board == BoardCode.Free && it.createdAt.isAfter(since) }.map(c::summary)
                .sortedWith(compareByDescending<BoardSummary> { it.likeCount }
                    .thenByDescending { it.commentCount }.thenByDescending { it.viewCount }.thenByDescending { it.createdAt })
                .take(limit),
        )
    }

    post("/api/boards") {
        val me = requireMember()
        val c = store.content
        val input = body<BoardBodies.Post>()
        val board = input.board?.let { BoardCode.of(it) } ?: fail(400, "BAD_REQUEST", "invalid_board", "board")
        val allowed = when (board) {
            BoardCode.Free -> true
            BoardCode.Column -> me.level == Level.Expert || c.isAdmin(me)
            else -> c.isAdmin(me)
        }
        if (!allowed) fail(403, "FORBIDDEN", "write_forbidden")
        val now = c.now()
        val post = ContentStore.PostRow(
            id = store.newId("p"), board = board, categoryId = null, title = "", bodyHtml = "", hashtags = emptyList(),
            thumbnailFileId = null, thumbnailUrl = null, thumbnailAlt = "", videoUrl = null, seriesId = null,
            seriesPosition = null, meetupId = null, authorId = me.id, status = PostStatus.Approved, featured = false,
            pinned = false, membersOnly = false, hidden = false, hideReason = null, views = 0, createdAt = now,
        )
        writePost(post, input, me)
        c.posts[post.id] = post
        ok(c.detail(post, me))
    }

    get("/api/boards/{id}") {
        val c = store.content
        val post = readable(path("id"), member)
        (member?.id ?: header("X-Recovers-Visitor")?.takeIf { it.isNotBlank() })?.let { post.viewers += it }
        ok(c.detail(post, member))
    }

    // The post keeps its board; a column goes back to review after each change.
    put("/api/boards/{id}") {
        val me = requireMember()
        val post = owned(path("id"), me)
        writePost(post, body<BoardBodies.Post>(), me)
        post.updatedAt = store.content.now()
        ok(store.content.detail(post, me))
    }

    delete("/api/boards/{id}") {
        val me = requireMember()
        val c = store.content
        val post = owned(path("id"), me)
        c.posts.remove(post.id)
        val gone = c.comments.values.filter { it.postId == post.id }.map { it.id }.toSet()
        gone.forEach { c.comments.remove(it) }
        c.commentReactions.keys.removeAll { it.first in gone }
        c.postReactions.keys.removeAll { it.first == post.id }
        c.bookmarks.keys.removeAll { it.second == post.id }
        ok(Deleted(true))
    }

    get("/api/boards/{id}/viewer") {
        val me = requireMember()
        val d = store.content.detail(readable(path("id"), me), me)
        ok(ViewerState(d.myReaction, d.bookmarked, d.canEdit))
    }

    put("/api/boards/{id}/reaction") {
        val me = requireMember()
        val post = readable(path("id"), me)
        val key = post.id to me.id
        when (val r = body<BoardBodies.React>().reaction) {
            null -> store.content.postReactions.remove(key)
            else -> store.content.postReactions[key] = r
        }
        ok(store.content.postCounts(post.id, me))
    }

    put("/api/boards/{id}/bookmark") {
        val me = requireMember()
        val post = readable(path("id"), me)
        val wanted = body<BoardBodies.Bookmark>().bookmarked ?: fail(400, "BAD_REQUEST", "invalid_body", "bookmarked")
        val key = me.id to post.id
        if (wanted) store.content.bookmarks.putIfAbsent(key, store.content.now()) else store.content.bookmarks.remove(key)
        ok(Bookmarked(key in store.content.bookmarks))
    }

    get("/api/boards/{id}/comments") {
        val post = readable(path("id"), member)
        ok(store.content.thread(post.id, member))
    }

    // A reply names its parent, which must be a live comment of the same post.
    post("/api/boards/{id}/comments") {
        val me = requireMember()
        val c = store.content
        val post = readable(path("id"), me)
        val input = body<BoardBodies.Comment>()
        val text = commentText(input.body)
        val parent = input.parentId?.let { id ->
            c.comments[id]?.takeIf { it.postId == post.id && !it.deleted } ?: fail(404, "NOT_FOUND", "not_found", "parentId")
        }
        val row = ContentStore.CommentRow(store.newId("cm"), post.id, parent?.id, me.id, text, input.anonymous, c.now())
        c.comments[row.id] = row
        ok(c.commentItem(row, me))
    }

    put("/api/comments/{id}") {
        val me = requireMember()
        val row = ownComment(path("id"), me)
        row.body = commentText(body<BoardBodies.Comment>().body)
        ok(store.content.commentItem(row, me))
    }

    delete("/api/comments/{id}") {
        val me = requireMember()
        val row = ownComment(path("id"), me)
        row.deleted = true
        store.content.commentReactions.keys.removeAll { it.first == row.id }
        ok(Deleted(true))
    }

    put("/api/comments/{id}/reaction") {
        val me = requireMember()
        val c = store.content
        val row = c.comments[path("id")]?.takeIf { !it.deleted && c.posts[it.postId]?.let { p -> c.canRead(p, me) } == true }
            ?: fail(404, "NOT_FOUND", "not_found")
        val key = row.id to me.id
        when (val r = body<BoardBodies.React>().reaction) {
            null -> c.commentReactions.remove(key)
            else -> c.commentReactions[key] = r
        }
        ok(c.commentCounts(row.id, me))
    }

    get("/api/board-categories") {
        val root = query["root"] ?: fail(400, "BAD_REQUEST", "invalid_root", "root")
        ok(store.content.categoryRoot(root) ?: fail(404, "NOT_FOUND", "not_found"))
    }

    // A member's public posts on every board, newest first; meta carries who they are.
    get("/api/users/{userId}/posts") {
        val c = store.content
        val id = path("userId")
        val own = c.publicPosts().filter { it.authorId == id }
        if (id !in store.members && own.isEmpty()) fail(404, "NOT_FOUND", "not_found")
        val all = own.sortedByDescending { it.createdAt }.map(c::summary)
        val p = paging
        json(PagedEnvelope(p.slice(all), UserPostsMeta(p.page, p.size, all.size, c.authorRef(id)!!)))
    }

    // Every post of mine on the board, whatever its review state.
    get("/api/me/posts") {
        val me = requireMember()
        val c = store.content
        val board = query["board"]?.let { BoardCode.of(it) ?: fail(400, "BAD_REQUEST", "invalid_board") }
        paged(c.posts.values.filter { it.authorId == me.id && (board == null || it.board == board) }
            .sortedByDescending { it.createdAt }.map(c::summary))
    }

    // Bookmarked posts I can still read, last bookmarked first.
    get("/api/me/bookmarks") {
        val me = requireMember()
        val c = store.content
        paged(c.bookmarks.entries.filter { it.key.first == me.id }.sortedByDescending { it.value }
            .mapNotNull { c.posts[it.key.second]?.takeIf { p -> c.canRead(p, me) } }.map(c::summary))
    }

    get("/api/story-series/{slug}") {
        ok(store.content.seriesDetail(path("slug")) ?: fail(404, "NOT_FOUND", "not_found"))
    }

    // One report per member and target (a repeat answers the first); enough reporters hide it.
    post("/api/reports") {
        val me = requireMember()
        val c = store.content
        val input = body<BoardBodies.Report>()
        val kind = wireEnum(ReportTargetKind.serializer(), input.targetKind)
            ?: fail(400, "BAD_REQUEST", "invalid_target", "targetKind")
        val reason = wireEnum(ReportReason.serializer(), input.reason)
            ?: fail(400, "BAD_REQUEST", "invalid_reason", "reason")
        val memo = input.memo.orEmpty().trim()
        if (memo.length > REPORT_MEMO_MAX) fail(400, "BAD_REQUEST", "invalid_memo", "memo")
        val targetId = input.targetId?.takeIf { it.isNotBlank() } ?: fail(404, "NOT_FOUND", "not_found", "targetId")
        val owner: String? = when (kind) {
            ReportTargetKind.Post -> c.posts[targetId]?.takeIf { c.canRead(it, me) }?.let { it.authorId.orEmpty() }
            ReportTargetKind.Comment -> c.comments[targetId]?.takeIf { !it.deleted }?.authorId
            ReportTargetKind.Challenge -> c.challenges[targetId]?.let { it.ownerId.orEmpty() }
            ReportTargetKind.ChallengeEntry -> c.entries[targetId]?.authorId
            ReportTargetKind.ExpertQuestion -> c.questions[targetId]?.authorId
            else -> c.reportTargetOwners[kind]?.invoke(targetId) ?: if (kind in c.reportTargetOwners) null else ""
        }
        if (owner == null) fail(404, "NOT_FOUND", "not_found", "targetId")
        if (owner == me.id) fail(403, "FORBIDDEN", "own_content")
        val row = c.reports.firstOrNull { it.reporterId == me.id && it.kind == kind && it.targetId == targetId }
            ?: ContentStore.ReportRow(store.newId("r"), me.id, kind, targetId, reason, memo, c.now()).also {
                c.reports += it
                c.hideWhenReported(kind, targetId)
            }
        ok(ReportReceipt(row.id, row.kind, row.targetId, row.reason, row.createdAt.toString()))
    }
}

/** The constant whose wire name is [name], or null. */
private fun <E> wireEnum(serializer: KSerializer<E>, name: String?): E? =
    name?.let { runCatching { stubJson.decodeFromString(serializer, JsonPrimitive(it).toString()) }.getOrNull() }

/** Post [id] if [viewer] may read it, else 404. */
private fun Call.readable(id: String, viewer: Me?): ContentStore.PostRow =
    store.content.posts[id]?.takeIf { store.content.canRead(it, viewer) } ?: fail(404, "NOT_FOUND", "not_found")

/** Post [id] if [me] may change it: 404 when unseen, 403 `not_owner` when someone else's. */
private fun Call.owned(id: String, me: Me): ContentStore.PostRow {
    val post = readable(id, me)
    if (!store.content.canEdit(post, me)) fail(403, "FORBIDDEN", "not_owner")
    return post
}

/** Comment [id] if [me] wrote it (or runs the site). */
private fun Call.ownComment(id: String, me: Me): ContentStore.CommentRow {
    val c = store.content
    val row = c.comments[id]?.takeIf { !it.deleted } ?: fail(404, "NOT_FOUND", "not_found")
    if (row.authorId != me.id && !c.isAdmin(me)) fail(403, "FORBIDDEN", "not_owner")
    return row
}

/** A comment's text, trimmed: 1..[COMMENT_MAX] characters without banned words. */
private fun Call.commentText(body: String?): String {
    val text = body.orEmpty().trim()
    if (text.isEmpty() || text.length > COMMENT_MAX) fail(400, "BAD_REQUEST", "invalid_content", "body")
    if (store.content.bannedIn(text) != null) fail(400, "BAD_REQUEST", "banned_word", "body")
    return text
}

/**
 * Checks [input] for [post]'s board and writes it in: category of that board (required when the
 * board has some), title, body, hashtags, an uploaded image as thumbnail with its alt text, video
 * address, series. A column waits for review unless an operator wrote it.
 */
private fun Call.writePost(post: ContentStore.PostRow, input: BoardBodies.Post, me: Me) {
    val c = store.content
    val categories = c.categoriesOf(post.board)
    val categoryId = input.categoryId?.takeIf { it.isNotBlank() }
    if (categoryId == null && categories.isNotEmpty()) fail(400, "BAD_REQUEST", "invalid_category", "categoryId")
    if (categoryId != null && categories.none { it.id == categoryId }) fail(400, "BAD_REQUEST", "invalid_category", "categoryId")
    val title = input.title.orEmpty().trim()
    if (title.isEmpty() || title.length > TITLE_MAX) fail(400, "BAD_REQUEST", "invalid_title", "title")
    val body = input.bodyHtml.orEmpty()
    if (body.isBlank() || body.length > BODY_MAX) fail(400, "BAD_REQUEST", "invalid_body", "bodyHtml")
    val tags = input.hashtags.orEmpty().map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }.distinct()
    if (tags.size > TAGS_MAX || tags.any { it.codePointCount(0, it.length) > TAG_LENGTH_MAX }) {
        fail(400, "BAD_REQUEST", "invalid_hashtags", "hashtags")
    }
    val thumbnail = input.thumbnailFileId?.takeIf { it.isNotBlank() }
    if (thumbnail != null && store.files[thumbnail]?.contentType?.startsWith("image/") != true) {
        fail(400, "BAD_REQUEST", "invalid_file", "thumbnailFileId")
    }
    val alt = input.thumbnailAlt.orEmpty().trim()
    if (alt.length > ALT_MAX) fail(400, "BAD_REQUEST", "invalid_thumbnail_alt", "thumbnailAlt")
    val video = input.videoUrl?.trim()?.takeIf { it.isNotEmpty() }
    if (video != null && !Regex("^https?://\\S+$").matches(video)) fail(400, "BAD_REQUEST", "invalid_video_url", "videoUrl")
    val series = input.seriesId?.takeIf { it.isNotBlank() }
    if (series != null && c.seriesRef(series) == null) fail(400, "BAD_REQUEST", "invalid_post", "seriesId")
    val meetup = input.meetupId?.takeIf { it.isNotBlank() }
    if (meetup != null && c.meetupLink(meetup) == null) fail(400, "BAD_REQUEST", "invalid_post", "meetupId")
    listOf("title" to title, "bodyHtml" to ContentStore.plainText(body), "hashtags" to tags.joinToString(" "), "thumbnailAlt" to alt)
        .firstOrNull { c.bannedIn(it.second) != null }?.let { fail(400, "BAD_REQUEST", "banned_word", it.first) }

    post.categoryId = categoryId
    post.title = title
    post.bodyHtml = body
    post.hashtags = tags
    if (thumbnail != post.thumbnailFileId || thumbnail != null) {
        post.thumbnailFileId = thumbnail
        post.thumbnailUrl = thumbnail?.let { "/files/$it" }
    }
    post.thumbnailAlt = if (post.thumbnailUrl == null) "" else alt
    post.videoUrl = video
    if (series != post.seriesId) {
        post.seriesPosition = series?.let { s -> (c.posts.values.filter { it.seriesId == s }.mapNotNull { it.seriesPosition }.maxOrNull() ?: 0) + 1 }
        post.seriesId = series
    }
    post.meetupId = meetup?.let { c.meetupLink(it)?.id }
    if (post.board == BoardCode.Column && !c.isAdmin(me)) post.status = PostStatus.Pending
}

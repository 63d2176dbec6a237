// Stand-in for the backend's community and stories tables: posts, comments, reactions, bookmarks,
// reports, challenges with their members, entries and cheers, and questions to experts, in memory.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.AuthorRef
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardDetail
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.core.model.CategoryNode
import com.telsarel.recovers.core.model.Challenge
import com.telsarel.recovers.core.model.ChallengeDetail
import com.telsarel.recovers.core.model.ChallengeEntry
import com.telsarel.recovers.core.model.ChallengeProgress
import com.telsarel.recovers.core.model.ChallengeStatus
import com.telsarel.recovers.core.model.CodedRef
import com.telsarel.recovers.core.model.CommentItem
import com.telsarel.recovers.core.model.CommentNode
import com.telsarel.recovers.core.model.CommentThread
import com.telsarel.recovers.core.model.ExpertCard
import com.telsarel.recovers.core.model.ExpertDetail
import com.telsarel.recovers.core.model.ExpertQuestion
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.MeetupLink
import com.telsarel.recovers.core.model.NamedRef
import com.telsarel.recovers.core.model.PostStatus
import com.telsarel.recovers.core.model.QuestionPost
import com.telsarel.recovers.core.model.Reaction
import com.telsarel.recovers.core.model.ReactionCounts
import com.telsarel.recovers.core.model.ReportReason
import com.telsarel.recovers.core.model.ReportTargetKind
import com.telsarel.recovers.core.model.Role
import com.telsarel.recovers.core.model.SeriesRef
import com.telsarel.recovers.core.model.StorySeriesDetail
import com.telsarel.recovers.core.util.KoreanDate
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * The community and stories data of one [StubStore]: started from the seed's `content` block,
 * changed by calls. Answers are built here from the rows, for the viewer who asks.
 */
class ContentStore(private val store: StubStore) {
    /** The operator data this store started from. */
    val seed: ContentSeed = store.seed.content

    private val startedAt: Instant = store.now()

    /** Expert profiles by member id (a member of level expert without one is listed with an empty profile). */
    val experts: MutableMap<String, ExpertProfile> = seed.experts.associateTo(LinkedHashMap()) {
        it.userId to ExpertProfile(it.userId, it.displayName, it.headline, it.jobId, it.field, it.hashtag, it.photoUrl, it.motto, it.introductionHtml, it.recommended)
    }

    /** Posts by id, in creation order. */
    val posts: MutableMap<String, PostRow> = seed.posts.associateTo(LinkedHashMap()) {
        it.id to PostRow(
            id = it.id, board = it.board, categoryId = it.categoryId, title = it.title, bodyHtml = it.bodyHtml,
            hashtags = it.hashtags, thumbnailFileId = null, thumbnailUrl = it.thumbnailUrl, thumbnailAlt = it.thumbnailAlt,
            videoUrl = it.videoUrl, seriesId = it.seriesId, seriesPosition = it.seriesPosition, meetupId = null,
            authorId = it.authorId, status = it.status, featured = it.featured, pinned = it.pinned,
            membersOnly = it.membersOnly, hidden = it.hidden, hideReason = it.hideReason, views = it.views,
            createdAt = instant(it.createdAt),
        )
    }

    /** Comments by id, in creation order. */
    val comments: MutableMap<String, CommentRow> = LinkedHashMap()

    /** Reactions to posts: (post id, member id) → reaction. */
    val postReactions: MutableMap<Pair<String, String>, Reaction> = LinkedHashMap()

    /** Reactions to comments: (comment id, member id) → reaction. */
    val commentReactions: MutableMap<Pair<String, String>, Reaction> = LinkedHashMap()

    /** Bookmarks: (member id, post id) → when, oldest first. */
    val bookmarks: MutableMap<Pair<String, String>, Instant> = LinkedHashMap()

    /** Every report received, oldest first. */
    val reports: MutableList<ReportRow> = mutableListOf()

    /**
     * Authors of report targets that other areas keep (meetup inquiries): the author's id, `""`
     * for a target without one, or null when there is no such target. A kind without a finder is
     * taken as it comes.
     */
    val reportTargetOwners: MutableMap<ReportTargetKind, (String) -> String?> = mutableMapOf()

    /** Challenges by id, in creation order. */
    val challenges: MutableMap<String, ChallengeRow> = seed.challenges.associateTo(LinkedHashMap()) {
        it.id to ChallengeRow(
            id = it.id, title = it.title, summary = it.summary, bodyHtml = it.bodyHtml, coverUrl = it.coverUrl,
            official = it.official, ownerId = it.ownerId, durationDays = it.durationDays,
            startsOn = it.startsOn?.let(::day), createdAt = instant(it.createdAt),
        )
    }

    /** Who takes part in which challenge, in joining order. */
    val joins: MutableList<JoinRow> = mutableListOf()

    /** Challenge entries by id, in creation order. */
    val entries: MutableMap<String, EntryRow> = LinkedHashMap()

    /** Cheers: (entry id, member id). */
    val cheers: MutableSet<Pair<String, String>> = LinkedHashSet()

    /** Questions to experts by id, in asking order. */
    val questions: MutableMap<String, QuestionRow> = LinkedHashMap()

    init {
        // Seeded pictures named `/files/<id>` that no upload holds are drawn as plain images.
        (seed.banners.top + seed.banners.bottom + seed.banners.side).forEach { store.shop.drawMissing(it.imageUrl) }
        (posts.values.map { it.thumbnailUrl } + challenges.values.map { it.coverUrl } + experts.values.map { it.photoUrl })
            .filterNotNull().forEach(store.shop::drawMissing)
    }

    // ---- Time ----

    /** Now, truncated to seconds. */
    fun now(): Instant = store.now().truncatedTo(ChronoUnit.SECONDS)

    /** Today in Korea. */
    fun today(): LocalDate = LocalDate.parse(KoreanDate.isoDay(store.now()))

    private fun instant(text: String): Instant = when (text.firstOrNull()) {
        '+' -> startedAt.plus(Duration.parse(text.substring(1))).truncatedTo(ChronoUnit.SECONDS)
        '-' -> startedAt.minus(Duration.parse(text.substring(1))).truncatedTo(ChronoUnit.SECONDS)
        else -> Instant.parse(text)
    }

    private fun day(text: String): LocalDate =
        if (text.startsWith("+") || text.startsWith("-")) LocalDate.parse(KoreanDate.isoDay(startedAt)).plusDays(text.toLong())
        else LocalDate.parse(text)

    // ---- Members and words ----

    /** The author reference of [memberId]; a member no longer stored is a withdrawn one (no nickname). */
    fun authorRef(memberId: String?): AuthorRef? = memberId?.let { id ->
        store.members[id]?.let { AuthorRef(it.id, it.nickname, it.level) } ?: AuthorRef(id, null, Level.Normal)
    }

    /** Whether [member] is an operator. */
    fun isAdmin(member: Me?): Boolean = member?.role == Role.Admin

    /** The first banned word in [text] (case ignored), or null. */
    fun bannedIn(text: String?): String? =
        text?.let { t -> seed.bannedWords.firstOrNull { it.isNotBlank() && t.contains(it, ignoreCase = true) } }

    // ---- Categories ----

    /** The root category node [code] (`community`, `column`, `content`), or null. */
    fun categoryRoot(code: String): CategoryNode? = seed.boardCategories.firstOrNull { it.code == code }

    /** The categories a post on [board] may take (every node under its board node). */
    fun categoriesOf(board: BoardCode): List<CategoryNode> {
        val node = when (board) {
            BoardCode.Column -> categoryRoot("column")
            BoardCode.Content -> categoryRoot("content")
            else -> categoryRoot("community")?.children?.firstOrNull { it.code == board.code }
        }
        return node?.children.orEmpty().flatMap { flatten(it) }
    }

    /** The category [id] of any tree, or null. */
    fun category(id: String?): CategoryNode? =
        id?.let { wanted -> seed.boardCategories.flatMap { flatten(it) }.firstOrNull { it.id == wanted } }

    /** [node] and every node under it. */
    fun flatten(node: CategoryNode): List<CategoryNode> = listOf(node) + node.children.flatMap { flatten(it) }

    // ---- Posts ----

    /** Whether [viewer] may read [post] (not yet approved or hidden posts only by their author and operators). */
    fun canRead(post: PostRow, viewer: Me?): Boolean =
        (post.status == PostStatus.Approved && !post.hidden) || isAdmin(viewer) || (viewer != null && viewer.id == post.authorId)

    /** Whether [viewer] may edit or delete [post]. */
    fun canEdit(post: PostRow, viewer: Me?): Boolean =
        viewer != null && (isAdmin(viewer) || (viewer.id == post.authorId && post.board != BoardCode.Content))

    /** Posts everyone can see: approved and not hidden. */
    fun publicPosts(): List<PostRow> = posts.values.filter { it.status == PostStatus.Approved && !it.hidden }

    /** Likes and dislikes of [postId]. */
    fun postCounts(postId: String, viewer: Me?): ReactionCounts {
        val all = postReactions.filterKeys { it.first == postId }
        return ReactionCounts(
            all.values.count { it == Reaction.Like },
            all.values.count { it == Reaction.Dislike },
            viewer?.let { postReactions[postId to it.id] },
        )
    }

    /** Comments of [postId] that are not deleted. */
    fun liveComments(postId: String): List<CommentRow> = comments.values.filter { it.postId == postId && !it.deleted }

    /** The list row of [post]. */
    fun summary(post: PostRow): BoardSummary {
        val counts = postCounts(post.id, null)
        return BoardSummary(
            id = post.id, board = post.board, category = category(post.categoryId)?.let { NamedRef(it.id, it.name) },
            title = post.title, excerpt = excerpt(post.bodyHtml), thumbnailUrl = post.thumbnailUrl, videoUrl = post.videoUrl,
            hashtags = post.hashtags, author = authorRef(post.authorId), status = post.status, featured = post.featured,
            hidden = post.hidden, pinned = post.pinned, membersOnly = post.membersOnly, thumbnailAlt = post.thumbnailAlt,
            seriesPosition = post.seriesId?.let { post.seriesPosition }, series = post.seriesId?.let(::seriesRef),
            meetup = post.meetupId?.let { meetupLink(it) }, viewCount = post.views + post.viewers.size,
            likeCount = counts.likeCount, dislikeCount = counts.dislikeCount,
            commentCount = liveComments(post.id).size, createdAt = post.createdAt.toString(),
        )
    }

    /** The full post for [viewer]; a members-only post is locked (no body) for a signed-out viewer. */
    fun detail(post: PostRow, viewer: Me?): BoardDetail {
        val s = summary(post)
        val locked = post.membersOnly && viewer == null
        return BoardDetail(
            id = s.id, board = s.board, category = s.category, title = s.title, excerpt = s.excerpt,
            thumbnailUrl = s.thumbnailUrl, videoUrl = if (locked) null else s.videoUrl, hashtags = s.hashtags,
            author = s.author, status = s.status, featured = s.featured, hidden = s.hidden, pinned = s.pinned,
            membersOnly = s.membersOnly, thumbnailAlt = s.thumbnailAlt, seriesPosition = s.seriesPosition,
            series = s.series, meetup = s.meetup, viewCount = s.viewCount, likeCount = s.likeCount,
            dislikeCount = s.dislikeCount, commentCount = s.commentCount, createdAt = s.createdAt,
            bodyHtml = if (locked) "" else post.bodyHtml, locked = locked, hideReason = post.hideReason.takeIf { post.hidden },
            myReaction = viewer?.let { postReactions[post.id to it.id] },
            bookmarked = viewer != null && (viewer.id to post.id) in bookmarks,
            canEdit = canEdit(post, viewer), thumbnailFileId = post.thumbnailFileId, seriesId = post.seriesId,
            meetupId = post.meetupId,
        )
    }

    /** Finds the meetup a post links to (null: no such meetup); the meetup area sets it. */
    var meetupLink: (String) -> MeetupLink? = { null }

    // ---- Series ----

    /** The reference of series [id], or null when there is none. */
    fun seriesRef(id: String): SeriesRef? = seed.storySeries.firstOrNull { it.id == id }?.let { SeriesRef(it.id, it.slug, it.title) }

    /** Series [slug] with its public parts in order, or null. */
    fun seriesDetail(slug: String): StorySeriesDetail? {
        val s = seed.storySeries.firstOrNull { it.slug == slug } ?: return null
        val parts = publicPosts().filter { it.seriesId == s.id }.sortedWith(compareBy({ it.seriesPosition ?: Int.MAX_VALUE }, { it.createdAt }))
        val updated = (parts.map { it.createdAt } + instant(s.createdAt)).max()
        return StorySeriesDetail(s.id, s.slug, s.title, s.summary, s.coverUrl, authorRef(s.ownerId), parts.size, updated.toString(), parts.map(::summary))
    }

    // ---- Comments ----

    /** Likes and dislikes of comment [commentId]. */
    fun commentCounts(commentId: String, viewer: Me?): ReactionCounts {
        val all = commentReactions.filterKeys { it.first == commentId }
        return ReactionCounts(
            all.values.count { it == Reaction.Like },
            all.values.count { it == Reaction.Dislike },
            viewer?.let { commentReactions[commentId to it.id] },
        )
    }

    /** [c] as [viewer] sees it: an anonymous one shows no author, a deleted one no body. */
    fun commentItem(c: CommentRow, viewer: Me?): CommentItem {
        val counts = commentCounts(c.id, viewer)
        val mine = viewer != null && viewer.id == c.authorId
        return CommentItem(
            id = c.id, parentId = c.parentId, author = if (c.anonymous || c.deleted) null else authorRef(c.authorId),
            anonymous = c.anonymous, mine = mine, body = c.body.takeUnless { c.deleted }, deleted = c.deleted,
            likeCount = counts.likeCount, dislikeCount = counts.dislikeCount, myReaction = counts.myReaction,
            canEdit = !c.deleted && (mine || isAdmin(viewer)), createdAt = c.createdAt.toString(),
        )
    }

    /**
     * The thread of [postId]: the best comments (most likes, at least `bestCommentMinLikes`) and
     * the tree; a deleted comment stays as a placeholder only while it has live replies.
     */
    fun thread(postId: String, viewer: Me?): CommentThread {
        val all = comments.values.filter { it.postId == postId }
        fun node(c: CommentRow): CommentNode? {
            val replies = all.filter { it.parentId == c.id }.mapNotNull(::node)
            if (c.deleted && replies.isEmpty()) return null
            val i = commentItem(c, viewer)
            return CommentNode(i.id, i.parentId, i.author, i.anonymous, i.mine, i.body, i.deleted, i.likeCount, i.dislikeCount, i.myReaction, i.canEdit, i.createdAt, replies)
        }
        val best = all.filter { !it.deleted }.map { commentItem(it, viewer) }
            .filter { it.likeCount >= store.settings.bestCommentMinLikes }
            .sortedWith(compareByDescending<CommentItem> { it.likeCount }.thenBy { it.createdAt })
            .take(BEST_COMMENTS)
        return CommentThread(best, all.filter { it.parentId == null }.mapNotNull(::node))
    }

    // ---- Experts ----

    /** Members of level expert with their profile, in seed order, then by nickname. */
    fun expertMembers(): List<Pair<Me, ExpertProfile>> {
        val members = store.members.values.filter { it.level == Level.Expert }
        val order = experts.keys.toList()
        return members.sortedWith(compareBy({ order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it.nickname }))
            .map { it to (experts[it.id] ?: ExpertProfile(it.id)) }
    }

    /** The card of expert [member]. */
    fun expertCard(member: Me, p: ExpertProfile): ExpertCard = ExpertCard(
        member.id, p.displayName ?: member.nickname, p.headline, seed.expertJobs.firstOrNull { it.id == p.jobId },
        p.field, p.hashtag, p.photoUrl, p.motto,
    )

    /** The full profile of expert [userId] with counts of their public videos, columns and questions, or null. */
    fun expertDetail(userId: String): ExpertDetail? {
        val (member, p) = expertMembers().firstOrNull { it.first.id == userId } ?: return null
        val c = expertCard(member, p)
        val own = publicPosts().filter { it.authorId == userId }
        return ExpertDetail(
            c.userId, c.displayName, c.headline, c.job, c.field, c.hashtag, c.photoUrl, c.motto, p.introductionHtml,
            own.count { it.board == BoardCode.Content }, own.count { it.board == BoardCode.Column },
            questions.values.count { it.expertId == userId },
        )
    }

    /** [q] as [viewer] sees it: a private question's text and reply only for its author, the expert and operators. */
    fun question(q: QuestionRow, viewer: Me?): ExpertQuestion {
        val open = !q.isPrivate || viewer != null && (viewer.id == q.authorId || viewer.id == q.expertId || isAdmin(viewer))
        return ExpertQuestion(
            id = q.id, author = authorRef(q.authorId)!!, isPrivate = q.isPrivate, content = q.content.takeIf { open },
            reply = q.reply.takeIf { open }, repliedAt = q.repliedAt?.toString(), createdAt = q.createdAt.toString(),
            canReply = viewer != null && viewer.id == q.expertId,
            canDelete = viewer != null && (viewer.id == q.authorId || isAdmin(viewer)),
            post = q.postId?.let { posts[it] }?.let { QuestionPost(it.id, it.board, it.title) },
        )
    }

    // ---- Challenges ----

    /** The last day of a challenge run together, or null for one each member starts on joining. */
    fun endsOn(c: ChallengeRow): LocalDate? = c.startsOn?.plusDays(c.durationDays - 1L)

    /** Closed once a challenge run together has passed its last day. */
    fun status(c: ChallengeRow): ChallengeStatus =
        if (endsOn(c)?.isBefore(today()) == true) ChallengeStatus.Closed else ChallengeStatus.Open

    /** The live membership of [memberId] in [challengeId], or null. */
    fun joinOf(challengeId: String, memberId: String?): JoinRow? =
        memberId?.let { id -> joins.firstOrNull { it.challengeId == challengeId && it.memberId == id } }

    /** The list card of [c]. */
    fun challenge(c: ChallengeRow): Challenge = Challenge(
        c.id, c.title, c.summary, c.coverUrl, c.official, authorRef(c.ownerId), c.durationDays,
        c.startsOn?.toString(), endsOn(c)?.toString(), status(c), joins.count { it.challengeId == c.id },
        entries.values.count { it.challengeId == c.id }, c.createdAt.toString(),
    )

    /** [c] as [viewer] sees it, with their progress when they take part. */
    fun challengeDetail(c: ChallengeRow, viewer: Me?): ChallengeDetail {
        val s = challenge(c)
        val join = joinOf(c.id, viewer?.id)
        return ChallengeDetail(
            s.id, s.title, s.summary, s.coverUrl, s.official, s.owner, s.durationDays, s.startsOn, s.endsOn, s.status,
            s.memberCount, s.entryCount, s.createdAt, c.bodyHtml,
            joinable = join == null && s.status == ChallengeStatus.Open,
            canEdit = viewer != null && (viewer.id == c.ownerId || isAdmin(viewer)),
            hidden = c.hidden, hideReason = c.hideReason.takeIf { c.hidden }, me = join?.let { progress(c, it) },
        )
    }

    /** The progress of [join] today: day index, days done within the run, streak up to today (or yesterday). */
    fun progress(c: ChallengeRow, join: JoinRow): ChallengeProgress {
        val today = today()
        val start = join.startedOn
        val end = start.plusDays(c.durationDays - 1L)
        val done = entries.values.filter { it.challengeId == c.id && it.authorId == join.memberId }
            .map { it.entryDate }.filter { !it.isBefore(start) && !it.isAfter(end) }.distinct().sorted()
        var streak = 0
        var d = if (today in done) today else today.minusDays(1)
        while (d in done) { streak++; d = d.minusDays(1) }
        return ChallengeProgress(
            startedOn = start.toString(), endsOn = end.toString(),
            dayIndex = ChronoUnit.DAYS.between(start, today).toInt() + 1, daysDone = done.size, streak = streak,
            todayDone = today in done, finished = today.isAfter(end), completed = done.size >= c.durationDays,
            doneDates = done.map { it.toString() },
        )
    }

    /** [e] as [viewer] sees it; only its author may still change it, and only on its own day. */
    fun entry(e: EntryRow, viewer: Me?): ChallengeEntry {
        val c = challenges[e.challengeId]
        val join = c?.let { joinOf(it.id, e.authorId) }
        return ChallengeEntry(
            id = e.id, challengeId = e.challengeId, author = authorRef(e.authorId), entryDate = e.entryDate.toString(),
            dayIndex = join?.takeIf { !e.entryDate.isBefore(it.startedOn) }?.let { ChronoUnit.DAYS.between(it.startedOn, e.entryDate).toInt() + 1 } ?: e.dayIndex,
            body = e.body, photoUrl = e.photoUrl, cheerCount = cheers.count { it.first == e.id },
            cheered = viewer != null && (e.id to viewer.id) in cheers,
            // The author's own entries; the app offers editing on today's only.
            canEdit = viewer != null && viewer.id == e.authorId,
            createdAt = e.createdAt.toString(), updatedAt = e.updatedAt.toString(),
        )
    }

    // ---- Reports ----

    /** Hides a post or challenge once [threshold][Settings.reportsToHide] members reported it. */
    fun hideWhenReported(kind: ReportTargetKind, targetId: String) {
        val reporters = reports.filter { it.kind == kind && it.targetId == targetId }.map { it.reporterId }.distinct().size
        if (reporters < store.settings.reportsToHide) return
        when (kind) {
            ReportTargetKind.Post -> posts[targetId]?.apply { hidden = true; hideReason = REPORTED }
            ReportTargetKind.Challenge -> challenges[targetId]?.apply { hidden = true; hideReason = REPORTED }
            else -> Unit
        }
    }

    // ---- For tests (what an operator would do) ----

    /** Approves post [id] (a column waits for this after each save). */
    fun approve(id: String) {
        posts[id]?.status = PostStatus.Approved
    }

    /** Rejects post [id]. */
    fun reject(id: String) {
        posts[id]?.status = PostStatus.Rejected
    }

    /** An expert's editable profile. */
    class ExpertProfile(
        val userId: String,
        var displayName: String? = null,
        var headline: String = "",
        var jobId: String? = null,
        var field: CodedRef? = null,
        var hashtag: String? = null,
        var photoUrl: String? = null,
        /** Saved by the expert through `PUT /api/me/expert-profile`. */
        var motto: String? = null,
        var introductionHtml: String = "",
        var recommended: Boolean = false,
    )

    /** A stored post. */
    class PostRow(
        val id: String,
        val board: BoardCode,
        var categoryId: String?,
        var title: String,
        var bodyHtml: String,
        var hashtags: List<String>,
        var thumbnailFileId: String?,
        var thumbnailUrl: String?,
        var thumbnailAlt: String,
        var videoUrl: String?,
        var seriesId: String?,
        var seriesPosition: Int?,
        var meetupId: String?,
        val authorId: String?,
        var status: PostStatus,
        var featured: Boolean,
        var pinned: Boolean,
        var membersOnly: Boolean,
        var hidden: Boolean,
        var hideReason: String?,
        /** Views counted before the server started. */
        val views: Int,
        val createdAt: Instant,
        var updatedAt: Instant = createdAt,
    ) {
        /** Who has read it (member id or visitor id), each counted once. */
        val viewers: MutableSet<String> = LinkedHashSet()
    }

    /** A stored comment; deleting keeps the row so replies stay in place. */
    class CommentRow(
        val id: String,
        val postId: String,
        val parentId: String?,
        val authorId: String,
        var body: String,
        val anonymous: Boolean,
        val createdAt: Instant,
        var deleted: Boolean = false,
    )

    /** A stored report. */
    class ReportRow(
        val id: String,
        val reporterId: String,
        val kind: ReportTargetKind,
        val targetId: String,
        val reason: ReportReason,
        val memo: String,
        val createdAt: Instant,
    )

    /** A stored challenge. */
    class ChallengeRow(
        val id: String,
        var title: String,
        var summary: String,
        var bodyHtml: String,
        var coverUrl: String?,
        val official: Boolean,
        val ownerId: String?,
        var durationDays: Int,
        var startsOn: LocalDate?,
        val createdAt: Instant,
        var hidden: Boolean = false,
        var hideReason: String? = null,
    )

    /** A member taking part in a challenge from [startedOn]. */
    class JoinRow(val challengeId: String, val memberId: String, val startedOn: LocalDate, val joinedAt: Instant)

    /** A stored challenge entry: one per member and day. */
    class EntryRow(
        val id: String,
        val challengeId: String,
        val authorId: String,
        val entryDate: LocalDate,
        val dayIndex: Int,
        var body: String,
        var photoUrl: String?,
        val createdAt: Instant,
        var updatedAt: Instant = createdAt,
    )

    /** A stored question to expert [expertId], possibly about one of their posts. */
    class QuestionRow(
        val id: String,
        val expertId: String,
        val authorId: String,
        val content: String,
        val isPrivate: Boolean,
        val postId: String?,
        val createdAt: Instant,
        var reply: String? = null,
        var repliedAt: Instant? = null,
    )

    companion object {
        private const val BEST_COMMENTS = 3
        private const val EXCERPT_CHARS = 120
        private const val REPORTED = "신고가 누적되어 숨겨졌어요."

        /** The text of [html] without tags and entities, whitespace collapsed. */
        fun plainText(html: String): String = html.replace(Regex("<[^>]*>"), " ")
            .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
            .replace("&amp;", "&").replace(Regex("\\s+"), " ").trim()

        private fun excerpt(html: String): String = plainText(html).take(EXCERPT_CHARS)
    }
}

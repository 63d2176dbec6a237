// Stand-in for the backend's challenges: official and member challenges, joining and leaving,
// one entry a day per member, the entry feed and cheers.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.Challenge
import com.telsarel.recovers.core.model.ChallengeStatus
import com.telsarel.recovers.core.model.CheerState
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.MyChallenge
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

/** Request bodies of the challenge calls, lenient so a missing field gets its own field error. */
private object ChallengeBodies {
    /** `ChallengeInput`. */
    @Serializable
    class Form(
        val title: String? = null,
        val summary: String? = null,
        val bodyHtml: String? = null,
        val coverFileId: String? = null,
        val durationDays: Int? = null,
        val startsOn: String? = null,
    )

    /** `EntryInput`. */
    @Serializable
    class Entry(val body: String? = null, val photoFileId: String? = null)

    /** `CheerInput`. */
    @Serializable
    class Cheer(val cheered: Boolean? = null)

    /** A challenge form that passed its checks. */
    class Checked(
        val title: String,
        val summary: String,
        val bodyHtml: String,
        val coverFileId: String?,
        val durationDays: Int,
        val startsOn: LocalDate?,
    )
}

private const val CHALLENGE_TITLE_MAX = 80
private const val CHALLENGE_SUMMARY_MAX = 300
private const val CHALLENGE_BODY_MAX = 50_000
private const val CHALLENGE_DAYS_MAX = 365
private const val START_DAYS_AHEAD = 60L
private const val ENTRY_MAX = 1000

/**
 * `GET|POST /api/challenges`, `GET|PUT /api/challenges/{id}`, `GET /api/challenges/{id}/entries`,
 * `PUT /api/challenges/{id}/entries/today`, `POST|DELETE /api/challenges/{id}/join`,
 * `PUT /api/challenge-entries/{id}/cheer`, `GET /api/me/challenges`.
 */
fun StubServer.challengeRoutes() {
    // scope all|official|member, state open|closed, sort popular (members) | new.
    get("/api/challenges") {
        val c = store.content
        val scope = query["scope"] ?: "all"
        val state = query["state"]?.let { s -> ChallengeStatus.entries.firstOrNull { it.name.equals(s, true) } ?: fail(400, "BAD_REQUEST", "invalid_state") }
        val list = c.challenges.values.filter { !it.hidden }.map(c::challenge).filter {
            when (scope) {
                "official" -> it.official
                "member" -> !it.official
                "all" -> true
                else -> fail(400, "BAD_REQUEST", "invalid_scope")
            } && (state == null || it.status == state)
        }
        paged(
            when (query["sort"] ?: "popular") {
                "popular" -> list.sortedWith(compareByDescending<Challenge> { it.memberCount }.thenByDescending { it.createdAt })
                "new" -> list.sortedByDescending { it.createdAt }
                else -> fail(400, "BAD_REQUEST", "invalid_sort")
            },
        )
    }

    // A member challenge; its owner takes part from the start.
    post("/api/challenges") {
        val me = requireMember()
        val c = store.content
        val owned = c.challenges.values.count { it.ownerId == me.id && c.status(it) == ChallengeStatus.Open }
        if (owned >= store.settings.maxOpenChallengesPerMember) fail(409, "CONFLICT", "too_many_challenges")
        val form = checkedForm(body<ChallengeBodies.Form>())
        val row = ContentStore.ChallengeRow(
            id = store.newId("ch"), title = form.title, summary = form.summary, bodyHtml = form.bodyHtml,
            coverUrl = form.coverFileId?.let { "/files/$it" }, official = c.isAdmin(me), ownerId = me.id,
            durationDays = form.durationDays, startsOn = form.startsOn, createdAt = c.now(),
        )
        c.challenges[row.id] = row
        c.joins += ContentStore.JoinRow(row.id, me.id, row.startsOn ?: c.today(), c.now())
        ok(c.challengeDetail(row, me))
    }

    get("/api/challenges/{id}") {
        ok(store.content.challengeDetail(visible(path("id"), member), member))
    }

    // Only its owner (or an operator) edits it; a cover is kept unless a new one is given.
    put("/api/challenges/{id}") {
        val me = requireMember()
        val c = store.content
        val row = visible(path("id"), me)
        if (row.ownerId != me.id && !c.isAdmin(me)) fail(403, "FORBIDDEN", "not_owner")
        val form = checkedForm(body<ChallengeBodies.Form>(), row)
        row.title = form.title
        row.summary = form.summary
        row.bodyHtml = form.bodyHtml
        form.coverFileId?.let { row.coverUrl = "/files/$it" }
        row.durationDays = form.durationDays
        row.startsOn = form.startsOn
        ok(c.challengeDetail(row, me))
    }

    // Newest first; `userId` keeps one member's entries.
    get("/api/challenges/{id}/entries") {
        val c = store.content
        val row = visible(path("id"), member)
        val user = query["userId"]
        paged(c.entries.values.filter { it.challengeId == row.id && (user == null || it.authorId == user) }
            .sortedWith(compareByDescending<ContentStore.EntryRow> { it.entryDate }.thenByDescending { it.createdAt })
            .map { c.entry(it, member) })
    }

    // Writes (or rewrites) today's entry of a member taking part, within their run.
    put("/api/challenges/{id}/entries/today") {
        val me = requireMember()
        val c = store.content
        val row = visible(path("id"), me)
        val join = c.joinOf(row.id, me.id) ?: fail(403, "FORBIDDEN", "not_joined")
        val progress = c.progress(row, join)
        when {
            progress.finished || c.status(row) == ChallengeStatus.Closed -> fail(409, "CONFLICT", "challenge_ended")
            progress.dayIndex < 1 -> fail(409, "CONFLICT", "out_of_period")
        }
        val input = body<ChallengeBodies.Entry>()
        val text = input.body.orEmpty().trim()
        if (text.isEmpty() || text.length > ENTRY_MAX) fail(400, "BAD_REQUEST", "invalid_entry_body", "body")
        if (c.bannedIn(text) != null) fail(400, "BAD_REQUEST", "banned_word", "body")
        val photo = input.photoFileId?.takeIf { it.isNotBlank() }
        if (photo != null && store.files[photo]?.contentType?.startsWith("image/") != true) {
            fail(400, "BAD_REQUEST", "invalid_photo", "photoFileId")
        }
        val today = c.today()
        val entry = c.entries.values.firstOrNull { it.challengeId == row.id && it.authorId == me.id && it.entryDate == today }
            ?.apply { body = text; photoUrl = photo?.let { "/files/$it" }; updatedAt = c.now() }
            ?: ContentStore.EntryRow(store.newId("e"), row.id, me.id, today, progress.dayIndex, text, photo?.let { "/files/$it" }, c.now())
                .also { c.entries[it.id] = it }
        ok(c.entry(entry, me))
    }

    post("/api/challenges/{id}/join") {
        val me = requireMember()
        val c = store.content
        val row = visible(path("id"), me)
        if (c.joinOf(row.id, me.id) != null) fail(409, "CONFLICT", "already_joined")
        if (c.status(row) == ChallengeStatus.Closed) fail(409, "CONFLICT", "challenge_closed")
        c.joins += ContentStore.JoinRow(row.id, me.id, row.startsOn ?: c.today(), c.now())
        ok(c.challengeDetail(row, me))
    }

    // Leaving ends the run; the entries written stay in the feed.
    delete("/api/challenges/{id}/join") {
        val me = requireMember()
        val c = store.content
        val row = visible(path("id"), me)
        val join = c.joinOf(row.id, me.id) ?: fail(409, "CONFLICT", "not_joined")
        c.joins -= join
        ok(c.challengeDetail(row, me))
    }

    put("/api/challenge-entries/{id}/cheer") {
        val me = requireMember()
        val c = store.content
        val entry = c.entries[path("id")]?.takeIf { e -> c.challenges[e.challengeId]?.let { !it.hidden } == true }
            ?: fail(404, "NOT_FOUND", "not_found")
        if (entry.authorId == me.id) fail(403, "FORBIDDEN", "own_entry")
        val wanted = body<ChallengeBodies.Cheer>().cheered ?: fail(400, "BAD_REQUEST", "invalid_body", "cheered")
        val key = entry.id to me.id
        if (wanted) c.cheers += key else c.cheers -= key
        ok(CheerState(c.cheers.count { it.first == entry.id }, key in c.cheers))
    }

    // The challenges I take part in, last joined first.
    get("/api/me/challenges") {
        val me = requireMember()
        val c = store.content
        ok(c.joins.filter { it.memberId == me.id }.sortedByDescending { it.joinedAt }
            .mapNotNull { j -> c.challenges[j.challengeId]?.let { MyChallenge(c.challenge(it), c.progress(it, j)) } })
    }
}

/** Challenge [id] unless it is hidden from [viewer] (its owner and operators still see it). */
private fun Call.visible(id: String, viewer: Me?): ContentStore.ChallengeRow {
    val c = store.content
    return c.challenges[id]?.takeIf { !it.hidden || viewer != null && (viewer.id == it.ownerId || c.isAdmin(viewer)) }
        ?: fail(404, "NOT_FOUND", "not_found")
}

/**
 * Checks a challenge form: title 1..80, summary ≤ 300, body, an uploaded image as cover, 1..365
 * days, a start day from today to 60 days on (an edit may keep the start it had), no banned words.
 */
private fun Call.checkedForm(input: ChallengeBodies.Form, editing: ContentStore.ChallengeRow? = null): ChallengeBodies.Checked {
    val c = store.content
    val title = input.title.orEmpty().trim()
    if (title.isEmpty() || title.length > CHALLENGE_TITLE_MAX) fail(400, "BAD_REQUEST", "invalid_title", "title")
    val summary = input.summary.orEmpty().trim()
    if (summary.length > CHALLENGE_SUMMARY_MAX) fail(400, "BAD_REQUEST", "invalid_summary", "summary")
    val body = input.bodyHtml.orEmpty()
    if (body.length > CHALLENGE_BODY_MAX) fail(400, "BAD_REQUEST", "invalid_body", "bodyHtml")
    val cover = input.coverFileId?.takeIf { it.isNotBlank() }
    if (cover != null && store.files[cover]?.contentType?.startsWith("image/") != true) {
        fail(400, "BAD_REQUEST", "invalid_cover", "coverFileId")
    }
    val days = input.durationDays ?: fail(400, "BAD_REQUEST", "invalid_duration", "durationDays")
    if (days !in 1..CHALLENGE_DAYS_MAX) fail(400, "BAD_REQUEST", "invalid_duration", "durationDays")
    val start = input.startsOn?.takeIf { it.isNotBlank() }?.let {
        runCatching { LocalDate.parse(it) }.getOrNull() ?: fail(400, "BAD_REQUEST", "invalid_starts_on", "startsOn")
    }
    val today = c.today()
    if (start != null && start != editing?.startsOn && (start.isBefore(today) || ChronoUnit.DAYS.between(today, start) > START_DAYS_AHEAD)) {
        fail(400, "BAD_REQUEST", "invalid_starts_on", "startsOn")
    }
    listOf("title" to title, "summary" to summary, "bodyHtml" to ContentStore.plainText(body))
        .firstOrNull { c.bannedIn(it.second) != null }?.let { fail(400, "BAD_REQUEST", "banned_word", it.first) }
    return ChallengeBodies.Checked(title, summary, body, cover, days, start)
}

// Stand-in for the backend's experts: jobs, the directory, profiles and questions to an expert
// with the expert's replies.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.Deleted
import com.telsarel.recovers.core.model.ExpertQuestion
import kotlinx.serialization.Serializable

/** Request bodies of the expert calls, lenient so a missing field gets its own field error. */
private object ExpertBodies {
    /** `QuestionInput`. */
    @Serializable
    class Ask(val content: String? = null, val isPrivate: Boolean = false, val postId: String? = null)

    @Serializable
    class Reply(val reply: String? = null)
}

private const val QUESTION_MAX = 2000

/**
 * `GET /api/expert-jobs`, `GET /api/experts`, `GET /api/experts/recommended`, `GET /api/experts/{userId}`,
 * `GET|POST /api/experts/{userId}/questions`, `GET /api/boards/{postId}/questions`,
 * `PUT /api/expert-questions/{id}/reply`, `DELETE /api/expert-questions/{id}`.
 */
fun StubServer.expertRoutes() {
    get("/api/expert-jobs") { ok(store.content.seed.expertJobs) }

    // By job, and by words in the name, headline, hashtag, job, field or motto.
    get("/api/experts") {
        val c = store.content
        val job = query["jobId"]
        val words = query["q"]?.trim()?.removePrefix("#")?.takeIf { it.isNotEmpty() }
        paged(c.expertMembers().filter { (_, p) -> job == null || p.jobId == job }.map { (m, p) -> c.expertCard(m, p) }.filter { card ->
            words == null || listOfNotNull(card.displayName, card.headline, card.hashtag, card.job?.name, card.field?.name, card.motto)
                .any { it.contains(words, ignoreCase = true) }
        })
    }

    get("/api/experts/recommended") {
        val c = store.content
        ok(c.expertMembers().filter { it.second.recommended }.map { (m, p) -> c.expertCard(m, p) })
    }

    get("/api/experts/{userId}") {
        ok(store.content.expertDetail(path("userId")) ?: fail(404, "NOT_FOUND", "not_found"))
    }

    get("/api/experts/{userId}/questions") {
        val c = store.content
        val expert = path("userId")
        if (c.expertMembers().none { it.first.id == expert }) fail(404, "NOT_FOUND", "not_found")
        paged(questionsWhere { it.expertId == expert })
    }

    get("/api/boards/{postId}/questions") {
        val c = store.content
        val post = c.posts[path("postId")]?.takeIf { c.canRead(it, member) } ?: fail(404, "NOT_FOUND", "not_found")
        paged(questionsWhere { it.postId == post.id })
    }

    // Anyone but the expert asks; a question about a post must be about one of the expert's posts.
    post("/api/experts/{userId}/questions") {
        val me = requireMember()
        val c = store.content
        val expert = path("userId")
        if (c.expertMembers().none { it.first.id == expert }) fail(404, "NOT_FOUND", "not_found")
        if (expert == me.id) fail(403, "FORBIDDEN", "self_question")
        val input = body<ExpertBodies.Ask>()
        val content = input.content.orEmpty().trim()
        if (content.isEmpty() || content.length > QUESTION_MAX) fail(400, "BAD_REQUEST", "invalid_content", "content")
        if (c.bannedIn(content) != null) fail(400, "BAD_REQUEST", "banned_word", "content")
        val postId = input.postId?.takeIf { it.isNotBlank() }
        if (postId != null && c.posts[postId]?.takeIf { it.authorId == expert && c.canRead(it, me) } == null) {
            fail(400, "BAD_REQUEST", "invalid_post", "postId")
        }
        val row = ContentStore.QuestionRow(store.newId("q"), expert, me.id, content, input.isPrivate, postId, c.now())
        c.questions[row.id] = row
        ok(c.question(row, me))
    }

    // Only the expert asked replies (again to change the reply).
    put("/api/expert-questions/{id}/reply") {
        val me = requireMember()
        val c = store.content
        val row = c.questions[path("id")] ?: fail(404, "NOT_FOUND", "not_found")
        if (row.expertId != me.id) fail(403, "FORBIDDEN", "forbidden")
        val reply = body<ExpertBodies.Reply>().reply.orEmpty().trim()
        if (reply.isEmpty() || reply.length > QUESTION_MAX) fail(400, "BAD_REQUEST", "invalid_reply", "reply")
        if (c.bannedIn(reply) != null) fail(400, "BAD_REQUEST", "banned_word", "reply")
        row.reply = reply
        row.repliedAt = c.now()
        ok(c.question(row, me))
    }

    delete("/api/expert-questions/{id}") {
        val me = requireMember()
        val c = store.content
        val row = c.questions[path("id")] ?: fail(404, "NOT_FOUND", "not_found")
        if (row.authorId != me.id && !c.isAdmin(me)) fail(403, "FORBIDDEN", "not_owner")
        c.questions.remove(row.id)
        ok(Deleted(true))
    }
}

/** The questions matching [keep] as the caller sees them, newest first. */
private fun Call.questionsWhere(keep: (ContentStore.QuestionRow) -> Boolean): List<ExpertQuestion> =
    store.content.questions.values.filter(keep).sortedByDescending { it.createdAt }.map { store.content.question(it, member) }

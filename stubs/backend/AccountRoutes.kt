// Stand-in for the backend's "my data" endpoints: profile, onboarding, withdrawal, level-up requests,
// inquiries to the operator, and an expert's own motto.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.Deleted
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.LevelupCategory
import com.telsarel.recovers.core.model.LevelupLevel
import com.telsarel.recovers.core.model.LevelupStatus
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.MyExpertProfile
import com.telsarel.recovers.core.model.Onboarding
import com.telsarel.recovers.core.model.OnboardingOutcome
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable private class OnboardingBody(val outcome: String? = null)

@Serializable private class WithdrawBody(val reasonCode: String? = null, val reason: String? = null)

@Serializable private class Withdrawn(val withdrawn: Boolean)

@Serializable private class InquiryBody(val title: String? = null, val body: String? = null, val attachmentFileId: String? = null)

@Serializable private class LevelupBody(val level: String? = null, val category: String? = null, val content: String? = null, val fileId: String? = null)

/** [fileId] when it names a file [member] uploaded; otherwise `invalid_file` on [field]. */
private fun Call.ownFile(fileId: String?, member: Me, field: String): String? {
    if (fileId.isNullOrBlank()) return null
    if (store.files[fileId]?.ownerId != member.id) fail(400, "BAD_REQUEST", "invalid_file", field)
    return fileId
}

/** Newest first by the timestamp [at]; of two at the same time, the later-stored first. */
private fun <T> List<T>.newestFirst(at: (T) -> String): List<T> = asReversed().sortedByDescending { Instant.parse(at(it)) }

/** Saves [member] changed by [change] and answers it. */
private fun Call.saveMember(member: Me, change: (Me) -> Me): Reply {
    val changed = change(member)
    store.members[member.id] = changed
    return ok(changed)
}

/** The request's inquiry fields, checked. */
private fun Call.inquiryInput(member: Me): InquiryBody {
    val b = body<InquiryBody>()
    val limits = store.settings.account
    val title = b.title?.trim().orEmpty()
    val text = b.body?.trim().orEmpty()
    if (title.isEmpty() || title.length > limits.inquiryTitleMax) fail(400, "BAD_REQUEST", "invalid_title", "title")
    if (text.isEmpty() || text.length > limits.inquiryBodyMax) fail(400, "BAD_REQUEST", "invalid_body", "body")
    return InquiryBody(title, text, ownFile(b.attachmentFileId, member, "attachmentFileId"))
}

/** The member's own, unanswered inquiry [id] (404 `not_found`, 409 `inquiry_answered`). */
private fun Call.openInquiry(member: Me, id: String): Int {
    val index = store.account.inquiries.indexOfFirst { it.id == id && it.memberId == member.id }
    if (index < 0) fail(404, "NOT_FOUND", "not_found")
    if (store.account.inquiries[index].answered) fail(409, "CONFLICT", "inquiry_answered")
    return index
}

/** The request's level-up fields, checked against the operator's options and [member]'s level. */
private fun Call.levelupInput(member: Me): AccountLevelup {
    val b = body<LevelupBody>()
    val seed = store.seed.account
    val level = accountWireEnum<LevelupLevel>(b.level)
    val option = seed.levelupLevels.firstOrNull { it.level == level } ?: fail(400, "BAD_REQUEST", "invalid_level", "level")
    if (option.level.level.ordinal <= member.level.ordinal) fail(409, "CONFLICT", "levelup_not_above", "level")
    val category = accountWireEnum<LevelupCategory>(b.category)?.takeIf { it in seed.levelupCategories }
        ?: fail(400, "BAD_REQUEST", "invalid_category", "category")
    val content = b.content?.trim().orEmpty()
    if (content.isEmpty() || content.length > store.settings.account.levelupContentMax) fail(400, "BAD_REQUEST", "invalid_content", "content")
    val fileId = ownFile(b.fileId, member, "fileId")
    if (option.fileRequired && fileId == null) fail(400, "BAD_REQUEST", "invalid_file", "fileId")
    return AccountLevelup("", member.id, option.level, category, content, fileId, createdAt = "")
}

/**
 * `PUT /api/me`, `PUT`/`DELETE /api/me/onboarding`, `POST /api/me/withdraw`, `GET`/`POST /api/me/levelups`,
 * `PUT /api/me/levelups/{id}`, `GET`/`POST /api/me/inquiries`, `GET`/`PUT`/`DELETE /api/me/inquiries/{id}`,
 * `GET`/`PUT /api/me/expert-profile`.
 */
fun StubServer.accountRoutes() {
    put("/api/me") {
        val member = requireMember()
        val b = body<AccountProfileBody>()
        val nickname = store.account.checkNickname(b.nickname, member.id)
        val profile = store.account.checkProfile(b.gender, b.birthDate)
        saveMember(member) {
            it.copy(nickname = nickname, gender = profile.gender, birthDate = profile.birthDate, birthYear = profile.birthDate.take(4).toInt())
        }
    }

    put("/api/me/onboarding") {
        val member = requireMember()
        val outcome = accountWireEnum<OnboardingOutcome>(body<OnboardingBody>().outcome)
            ?: fail(400, "BAD_REQUEST", "invalid_outcome", "outcome")
        saveMember(member) { it.copy(onboarding = Onboarding(outcome, store.now().toString())) }
    }

    delete("/api/me/onboarding") {
        saveMember(requireMember()) { it.copy(onboarding = null) }
    }

    // The member, their sign-ins and their own data are gone afterwards; the reason is kept.
    post("/api/me/withdraw") {
        val member = requireMember()
        val b = body<WithdrawBody>()
        val code = b.reasonCode?.trim().orEmpty()
        if (code !in store.seed.account.withdrawReasonCodes) fail(400, "BAD_REQUEST", "invalid_reason_code", "reasonCode")
        val reason = b.reason?.trim().orEmpty()
        if ((code == "other" && reason.isEmpty()) || reason.length > store.settings.account.withdrawReasonMax) {
            fail(400, "BAD_REQUEST", "invalid_reason", "reason")
        }
        store.account.withdraw(member, code, reason)
        ok(Withdrawn(true))
    }

    // ---- level-ups ----

    get("/api/me/levelups") {
        val member = requireMember()
        ok(store.account.levelups.filter { it.memberId == member.id }.newestFirst { it.createdAt }.map { it.view() })
    }

    // One request waits at a time.
    post("/api/me/levelups") {
        val member = requireMember()
        val input = levelupInput(member)
        val account = store.account
        if (account.levelups.any { it.memberId == member.id && it.status == LevelupStatus.Pending }) {
            fail(409, "CONFLICT", "levelup_pending")
        }
        val row = input.copy(id = account.freshId("lu", account.levelups.map { it.id }), createdAt = store.now().toString())
        account.levelups += row
        ok(row.view())
    }

    // Only while pending; once the operator reviewed it, `levelup_reviewed`.
    put("/api/me/levelups/{id}") {
        val member = requireMember()
        val account = store.account
        val index = account.levelups.indexOfFirst { it.id == path("id") && it.memberId == member.id }
        if (index < 0) fail(404, "NOT_FOUND", "not_found")
        if (account.levelups[index].status != LevelupStatus.Pending) fail(409, "CONFLICT", "levelup_reviewed")
        val input = levelupInput(member)
        val row = account.levelups[index].copy(level = input.level, category = input.category, content = input.content, fileId = input.fileId)
        account.levelups[index] = row
        ok(row.view())
    }

    // ---- inquiries ----

    get("/api/me/inquiries") {
        val member = requireMember()
        paged(store.account.inquiries.filter { it.memberId == member.id }.newestFirst { it.createdAt }.map { it.summary() })
    }

    post("/api/me/inquiries") {
        val member = requireMember()
        val input = inquiryInput(member)
        val account = store.account
        val row = AccountInquiry(
            id = account.freshId("iq", account.inquiries.map { it.id }), memberId = member.id, title = input.title!!,
            body = input.body!!, attachmentFileId = input.attachmentFileId, createdAt = store.now().toString(),
        )
        account.inquiries += row
        ok(row.detail())
    }

    // Someone else's inquiry is as missing as a deleted one.
    get("/api/me/inquiries/{id}") {
        val member = requireMember()
        val row = store.account.inquiries.firstOrNull { it.id == path("id") && it.memberId == member.id }
            ?: fail(404, "NOT_FOUND", "not_found")
        ok(row.detail())
    }

    put("/api/me/inquiries/{id}") {
        val member = requireMember()
        val index = openInquiry(member, path("id"))
        val input = inquiryInput(member)
        val account = store.account
        val row = account.inquiries[index].copy(title = input.title!!, body = input.body!!, attachmentFileId = input.attachmentFileId)
        account.inquiries[index] = row
        ok(row.detail())
    }

    delete("/api/me/inquiries/{id}") {
        val member = requireMember()
        store.account.inquiries.removeAt(openInquiry(member, path("id")))
        ok(Deleted(true))
    }

    // ---- expert motto (kept on the expert's card in ContentStore) ----

    get("/api/me/expert-profile") {
        val member = requireMember()
        if (member.level != Level.Expert) fail(404, "NOT_FOUND", "not_found")
        ok(MyExpertProfile(store.content.experts[member.id]?.motto))
    }

    put("/api/me/expert-profile") {
        val member = requireMember()
        if (member.level != Level.Expert) fail(403, "FORBIDDEN", "write_forbidden")
        val motto = body<MyExpertProfile>().motto?.trim()?.ifEmpty { null }
        if (motto != null && motto.codePointCount(0, motto.length) > store.settings.account.mottoMax) fail(400, "BAD_REQUEST", "invalid_motto", "motto")
        if (store.content.bannedIn(motto) != null) fail(400, "BAD_REQUEST", "banned_word", "motto")
        store.content.experts.getOrPut(member.id) { ContentStore.ExpertProfile(member.id) }.motto = motto
        ok(MyExpertProfile(motto))
    }
}

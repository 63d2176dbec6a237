// Stand-in for the backend's account and customer-centre setup: the sign-in limits an operator sets,
// and what only an operator makes for accounts (terms, notices, FAQ, level-up options, blocked
// members, banned nicknames), plus the rows members' own data is kept in.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.Faq
import com.telsarel.recovers.core.model.Inquiry
import com.telsarel.recovers.core.model.InquirySummary
import com.telsarel.recovers.core.model.Levelup
import com.telsarel.recovers.core.model.LevelupCategory
import com.telsarel.recovers.core.model.LevelupLevel
import com.telsarel.recovers.core.model.LevelupStatus
import com.telsarel.recovers.core.model.Notice
import com.telsarel.recovers.core.model.Term
import kotlinx.serialization.Serializable

/** Limits of sign-in, sign-up and the member's own data (`Settings.account`). */
@Serializable
data class AccountSettings(
    /** Digits in a mailed sign-in code. */
    val codeLength: Int = 6,
    /** A new code for the same address sooner than this answers `code_too_soon`. */
    val codeResendSeconds: Long = 60,
    /** Codes one address may be sent in an hour; one more answers `code_hourly_cap`. */
    val codeHourlyCap: Int = 5,
    /** How long a code is good for; later it answers `code_expired`. */
    val codeLifetimeSeconds: Long = 600,
    /** Wrong tries a code takes; the last one burns it (`code_burned`). */
    val codeMaxWrongTries: Int = 5,
    /** How long a sign-up ticket lives; later it answers `signup_ticket_unknown`. */
    val signupTicketSeconds: Long = 1800,
    /** How long a Kakao `state` waits for its callback; later it answers `kakao_state`. */
    val kakaoStateSeconds: Long = 600,
    /** Youngest age (full years, Korean day) that may sign up; younger answers `under_age`. */
    val minimumAge: Int = 14,
    /** Shortest nickname (trimmed). */
    val nicknameMinLength: Int = 2,
    /** Longest nickname (trimmed). */
    val nicknameMaxLength: Int = 20,
    /** Longest inquiry title. */
    val inquiryTitleMax: Int = 200,
    /** Longest inquiry body. */
    val inquiryBodyMax: Int = 5000,
    /** Longest level-up description. */
    val levelupContentMax: Int = 2000,
    /** Longest free-text withdrawal reason. */
    val withdrawReasonMax: Int = 500,
    /** Longest expert motto. */
    val mottoMax: Int = 80,
)

/** The operator's account and customer-centre data (`Seed.account`, the `account` key of the seed file). */
@Serializable
data class AccountSeed(
    /** Terms in display order; `shownAtSignup` ones are offered at sign-up, `required` ones must be agreed. */
    val terms: List<Term> = emptyList(),
    /** Notices; `viewCount` is where counting starts. */
    val notices: List<Notice> = emptyList(),
    /** FAQ in display order, grouped by `category` in the app. */
    val faqs: List<Faq> = emptyList(),
    /** Levels one may apply for, and whether an evidence file is required. */
    val levelupLevels: List<LevelupOption> = listOf(
        LevelupOption(LevelupLevel.Experience, fileRequired = false),
        LevelupOption(LevelupLevel.Expert, fileRequired = true),
    ),
    /** Categories a level-up may name. */
    val levelupCategories: List<LevelupCategory> = LevelupCategory.entries,
    /** Members whose sign-in is refused with `account_blocked`. */
    val blockedMemberIds: List<String> = emptyList(),
    /** Words a nickname may not contain (case ignored). */
    val bannedNicknames: List<String> = emptyList(),
    /** Reason codes `POST /api/me/withdraw` accepts; `other` needs a free text. */
    val withdrawReasonCodes: List<String> =
        listOf("not_useful", "hard_to_use", "rarely_use", "privacy", "rejoin", "feel_better", "other"),
    /** Kakao accounts already linked to members. */
    val kakaoLinks: List<KakaoLink> = emptyList(),
    /** Inquiries that exist before the server starts (some already answered by the operator). */
    val inquiries: List<AccountInquiry> = emptyList(),
    /** Level-up requests that exist before the server starts (some already reviewed by the operator). */
    val levelups: List<AccountLevelup> = emptyList(),
)

/** A level one may apply for. */
@Serializable
data class LevelupOption(val level: LevelupLevel, val fileRequired: Boolean)

/** A Kakao account (the stand-in's own id) linked to a member. */
@Serializable
data class KakaoLink(val kakaoId: String, val memberId: String)

/** A member's inquiry to the operator, as stored; [replyHtml] is the operator's answer. */
@Serializable
data class AccountInquiry(
    val id: String,
    val memberId: String,
    val title: String,
    val body: String,
    val attachmentFileId: String? = null,
    val replyHtml: String? = null,
    val repliedAt: String? = null,
    val createdAt: String,
) {
    /** Answered once the operator replied. */
    val answered: Boolean get() = replyHtml != null

    /** The list row. */
    fun summary() = InquirySummary(id, title, answered, createdAt)

    /** The detail, with the attachment as a `/files/` path. */
    fun detail() = Inquiry(
        id, title, answered, createdAt, body, attachmentFileId, attachmentFileId?.let { "/files/$it" }, replyHtml, repliedAt,
    )
}

/** A member's level-up request, as stored. */
@Serializable
data class AccountLevelup(
    val id: String,
    val memberId: String,
    val level: LevelupLevel,
    val category: LevelupCategory,
    val content: String,
    val fileId: String? = null,
    val status: LevelupStatus = LevelupStatus.Pending,
    val reviewedAt: String? = null,
    val createdAt: String,
) {
    /** The request as the app reads it, with the evidence as a `/files/` path. */
    fun view() = Levelup(id, level, category, content, fileId?.let { "/files/$it" }, fileId, status, reviewedAt, createdAt)
}

// Stand-in for the backend's operator data of the shop and quiz areas: meetups, coupons, tests and
// surveys as an operator sets them up, read from the `shop` and `quiz` blocks of the seed.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.CodedRef
import com.telsarel.recovers.core.model.CouponScope
import com.telsarel.recovers.core.model.DiscountType
import com.telsarel.recovers.core.model.InquiryAnswerer
import com.telsarel.recovers.core.model.MeetupImage
import com.telsarel.recovers.core.model.MeetupKind
import com.telsarel.recovers.core.model.SurveyNode
import com.telsarel.recovers.core.model.TestKind
import kotlinx.serialization.Serializable

/*
 * Times in these blocks are either ISO instants (`2025-05-01T03:00:00Z`) or offsets from the
 * moment the store is made (`+P7DT2H`, `-PT30M`: a sign and an ISO-8601 duration), so the
 * checked-in seed keeps its open sales, sold-out meetup and passed cancel deadline whenever it runs.
 */

/** Meetups, their coupons and the inquiries already asked (the seed's `shop` block). */
@Serializable
data class ShopSeed(
    val meetups: List<SeedMeetup> = emptyList(),
    val coupons: List<SeedCoupon> = emptyList(),
    /** Inquiries asked before the server started, some with their answer. */
    val inquiries: List<SeedMeetupInquiry> = emptyList(),
)

/** A meetup as the operator publishes it; seats, applicants and sale state are computed. */
@Serializable
data class SeedMeetup(
    val id: String,
    val slug: String,
    val title: String,
    val kind: MeetupKind,
    val summary: String,
    /** `/files/<id>` (drawn as a plain image when no such file is stored) or an absolute URL. */
    val posterUrl: String? = null,
    val images: List<MeetupImage> = emptyList(),
    val bodyHtml: String = "",
    val venueName: String,
    val venueAddress: String,
    val venueMapUrl: String? = null,
    val startsAt: String,
    val endsAt: String,
    val listPriceKrw: Int,
    val priceKrw: Int,
    val capacity: Int,
    /** Seats sold outside this server (earlier sales, invitations); they count as taken. */
    val soldSeats: Int = 0,
    val saleStartsAt: String,
    val saleEndsAt: String,
    val cancelDeadlineAt: String,
    val refundPolicyHtml: String = "",
    val inquiryContact: String = "",
    /** Presenters: experts referenced by member id, with what the meetup page says of them. */
    val presenters: List<SeedPresenter> = emptyList(),
    /** Cancelled by the operator: no sale, shown as cancelled. */
    val cancelled: Boolean = false,
)

/** A presenter of a meetup: a member (normally of level expert) and the meetup's line about them. */
@Serializable
data class SeedPresenter(val userId: String, val headline: String = "", val photoUrl: String? = null)

/** A coupon an operator issues; members claim it from a meetup page. */
@Serializable
data class SeedCoupon(
    val id: String,
    val code: String,
    val name: String,
    val description: String = "",
    val discountType: DiscountType,
    val discountValue: Int,
    val maxDiscountKrw: Int? = null,
    val minOrderKrw: Int = 0,
    val validFrom: String,
    val validUntil: String,
    val scope: CouponScope = CouponScope.All,
    /** For scope `kind`: the product kind it covers (`meetup`). */
    val productKind: String? = null,
    /** For scope `products`: the meetup ids it covers. */
    val productIds: List<String> = emptyList(),
    /** How many orders one claim may be used on. */
    val usesPerClaim: Int = 1,
    /** Switched off by the operator: not claimable, and claimed copies are `disabled`. */
    val disabled: Boolean = false,
)

/** An inquiry on a meetup asked before the server started. */
@Serializable
data class SeedMeetupInquiry(
    val id: String,
    val meetupId: String,
    val authorId: String,
    val body: String,
    val isPrivate: Boolean = false,
    val createdAt: String,
    val answer: SeedInquiryAnswer? = null,
)

/** The answer to a seeded inquiry: by the operator, or by a presenter (member id in [presenterId]). */
@Serializable
data class SeedInquiryAnswer(
    val body: String,
    val answeredAt: String,
    val by: InquiryAnswerer = InquiryAnswerer.Operator,
    val presenterId: String? = null,
)

/** Tests and surveys with their categories and scoring (the seed's `quiz` block). */
@Serializable
data class QuizSeed(
    val testCategories: List<CodedRef> = emptyList(),
    val tests: List<SeedTest> = emptyList(),
    val surveyCategories: List<CodedRef> = emptyList(),
    val surveys: List<SeedSurvey> = emptyList(),
)

/**
 * A test: each question's answers carry their score (and the question its group); the result is
 * the band whose `minScore..maxScore` holds the total.
 */
@Serializable
data class SeedTest(
    val id: String,
    val kind: TestKind,
    val title: String,
    val themeColor: String,
    val thumbnailUrl: String? = null,
    val hashtags: List<String> = emptyList(),
    val popular: Boolean = false,
    /** Views before the server started; each detail read adds one. */
    val viewCount: Int = 0,
    val categoryId: String? = null,
    val questions: List<SeedTestQuestion>,
    val bands: List<SeedTestBand>,
)

/** One question of a test; [group] names the group score it adds to. */
@Serializable
data class SeedTestQuestion(
    val question: String,
    val contentHtml: String = "",
    val group: String? = null,
    val answers: List<SeedTestAnswer>,
)

/** One answer option and the score it gives. */
@Serializable
data class SeedTestAnswer(val text: String, val score: Int)

/** A result band of a test, for totals from [minScore] to [maxScore]; [postIds] are the posts it recommends. */
@Serializable
data class SeedTestBand(
    val minScore: Int,
    val maxScore: Int,
    val status: String,
    val need1: String = "",
    val need2: String = "",
    val contentHtml: String = "",
    val postIds: List<String> = emptyList(),
)

/** A survey: its branching graph (question → answers → question or result), as the app walks it. */
@Serializable
data class SeedSurvey(
    val id: String,
    val title: String,
    val thumbnailUrl: String? = null,
    val viewCount: Int = 0,
    val categoryId: String? = null,
    val createdAt: String,
    val graph: SurveyNode,
)

/** Limits and lifetimes of the shop and quiz areas (in [Settings.shop]). */
@Serializable
data class ShopSettings(
    /** How long an unpaid order holds its seat before it turns `hold_expired`. */
    val orderHoldSeconds: Long = 30 * 60,
    /** A sale this close to its end (or with [closingSoonSeats] or fewer seats) is `closing_soon`. */
    val closingSoonSeconds: Long = 3L * 24 * 60 * 60,
    val closingSoonSeats: Int = 3,
    /** How long a web handoff code can be redeemed. */
    val handoffCodeSeconds: Long = 5 * 60,
    /** Longest meetup inquiry; longer (or blank) is refused with `invalid_inquiry`. */
    val inquiryMaxChars: Int = 1000,
    /** Words refused in meetup inquiries with `banned_word`, beside the service's `content.bannedWords`. */
    val inquiryBannedWords: List<String> = emptyList(),
    /** Patterns (regular expressions) of advertising refused in inquiries with `promotion_blocked`. */
    val inquiryPromotionPatterns: List<String> = listOf("https?://", "www\\.", "open\\.kakao\\.com"),
)

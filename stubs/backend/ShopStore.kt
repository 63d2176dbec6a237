// Stand-in for the backend's shop tables and the billing service's visible side: meetup bookmarks,
// inquiries, coupon claims, orders, tickets and web handoff codes, kept in memory. Payment is not
// rebuilt: orders stay unpaid until a test calls [ShopStore.markPaid].
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.AuthorRef
import com.telsarel.recovers.core.model.ClaimableCoupon
import com.telsarel.recovers.core.model.CouponBoxItem
import com.telsarel.recovers.core.model.CouponBoxState
import com.telsarel.recovers.core.model.CouponBrief
import com.telsarel.recovers.core.model.CouponScope
import com.telsarel.recovers.core.model.DiscountType
import com.telsarel.recovers.core.model.InquiryAnswer
import com.telsarel.recovers.core.model.InquiryAnswerer
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.MeetupBrief
import com.telsarel.recovers.core.model.MeetupDetail
import com.telsarel.recovers.core.model.MeetupInquiry
import com.telsarel.recovers.core.model.MeetupStatus
import com.telsarel.recovers.core.model.MeetupSummary
import com.telsarel.recovers.core.model.MeetupTicket
import com.telsarel.recovers.core.model.Order
import com.telsarel.recovers.core.model.OrderStatus
import com.telsarel.recovers.core.model.Presenter
import com.telsarel.recovers.core.model.ProductKind
import com.telsarel.recovers.core.model.ProductRef
import com.telsarel.recovers.core.model.Role
import com.telsarel.recovers.core.model.SaleState
import com.telsarel.recovers.core.model.TicketBrief
import com.telsarel.recovers.core.model.TicketStatus
import com.telsarel.recovers.core.util.KoreanDate
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import javax.imageio.ImageIO

/** An order as the shop keeps it; [Order] is its answer shape. */
class ShopOrder(
    val id: String,
    val orderNumber: String,
    val memberId: String,
    val meetupId: String,
    val amountKrw: Int,
    val couponId: String?,
    val attendeeName: String,
    val attendeePhone: String,
    val holdExpiresAt: Instant,
    val createdAt: Instant,
) {
    /** Unpaid (`pending_payment`) until a test marks it paid, a hold runs out or it is cancelled. */
    var status: OrderStatus = OrderStatus.PendingPayment

    /** When it was paid, cancelled, what was refunded, and the ticket a payment issued. */
    var paidAt: Instant? = null
    var cancelledAt: Instant? = null
    var refundedKrw: Int = 0
    var ticketId: String? = null
}

/** A ticket issued for a paid order. */
class ShopTicket(val id: String, val code: String, val orderId: String) {
    /** Issued, checked in at the door ([checkedInAt]), or void once its order is refunded. */
    var status: TicketStatus = TicketStatus.Issued
    var checkedInAt: Instant? = null
}

/** A member's inquiry on a meetup, with its answer once given. */
class ShopInquiry(
    val id: String,
    val meetupId: String,
    val authorId: String,
    var body: String,
    var isPrivate: Boolean,
    val createdAt: Instant,
    var answer: InquiryAnswer? = null,
)

/** A coupon a member claimed, with the uses left. */
class CouponClaim(val couponId: String, val memberId: String, val grantedAt: Instant, var usesLeft: Int)

/** A one-time code that signs the website in as [memberId]. */
class Handoff(val code: String, val memberId: String, val expiresAt: Instant, var used: Boolean = false)

/**
 * Everything the meetup shop stores, beside the operator's meetups and coupons in
 * `store.seed.shop`. Handlers call it under the server's lock; tests may call it between calls.
 */
class ShopStore(private val store: StubStore) {
    private val seed: ShopSeed get() = store.seed.shop
    private val settings: ShopSettings get() = store.settings.shop

    /** The moment relative seed times (`+P3D`) count from: when the store was made, by its clock. */
    var anchor: Instant = store.now().truncatedTo(ChronoUnit.MINUTES)

    /** Meetup ids each member bookmarked. */
    val bookmarks: MutableMap<String, MutableSet<String>> = mutableMapOf()

    /** Inquiries on meetups, oldest first (the seeded ones first). */
    val inquiries: MutableList<ShopInquiry> = seed.inquiries.mapTo(mutableListOf()) { s ->
        ShopInquiry(s.id, s.meetupId, s.authorId, s.body, s.isPrivate, at(s.createdAt), s.answer?.let {
            InquiryAnswer(it.body, at(it.answeredAt).toString(), it.by, it.presenterId?.let(::nickname))
        })
    }

    /** Orders in the order they were placed. */
    val orders: MutableList<ShopOrder> = mutableListOf()

    /** Tickets by id. */
    val tickets: MutableMap<String, ShopTicket> = LinkedHashMap()

    /** Claimed coupons. */
    val claims: MutableList<CouponClaim> = mutableListOf()

    /** Web handoff codes issued. */
    val handoffs: MutableList<Handoff> = mutableListOf()

    /** Website sign-ins made by a handoff: session cookie value → member id. */
    val webSessions: MutableMap<String, String> = mutableMapOf()

    private var orderSeq = 0

    init {
        // Posters and gallery images named `/files/<id>` get a plain picture when no such file is stored.
        seed.meetups.forEach { m ->
            m.posterUrl?.let(::drawMissing)
            m.images.forEach { drawMissing("/files/${it.fileId}") }
        }
    }

    /** A seed time: an ISO instant, or `+`/`-` and an ISO-8601 duration from [anchor]. */
    fun at(time: String): Instant {
        if (!time.startsWith("+") && !time.startsWith("-")) return Instant.parse(time)
        val offset = Duration.parse(time.substring(1))
        return if (time.startsWith("+")) anchor.plus(offset) else anchor.minus(offset)
    }

    // ---- meetups ----

    /** The meetup whose id or slug is [key], or null. */
    fun meetup(key: String): SeedMeetup? = seed.meetups.firstOrNull { it.id == key || it.slug == key }

    /** The meetup with [key], or 404 `not_found`. */
    fun meetupOr404(key: String): SeedMeetup = meetup(key) ?: fail(404, "NOT_FOUND", "not_found")

    /** Seats held by live orders plus those sold outside this server. */
    fun seatsTaken(m: SeedMeetup): Int {
        settle()
        return m.soldSeats + orders.count { it.meetupId == m.id && it.status.isLive }
    }

    /** Seats still for sale. */
    fun seatsLeft(m: SeedMeetup): Int = (m.capacity - seatsTaken(m)).coerceAtLeast(0)

    /** The meetup's state: cancelled, ended (past its end) or published. */
    fun status(m: SeedMeetup): MeetupStatus = when {
        m.cancelled -> MeetupStatus.Cancelled
        store.now() >= at(m.endsAt) -> MeetupStatus.Ended
        else -> MeetupStatus.Published
    }

    /** Where the sale stands now, from the sale window, the start and the seats left. */
    fun saleState(m: SeedMeetup): SaleState {
        val now = store.now()
        return when {
            m.cancelled -> SaleState.Cancelled
            now >= at(m.endsAt) -> SaleState.Ended
            now < at(m.saleStartsAt) -> SaleState.BeforeSale
            now >= at(m.saleEndsAt) || now >= at(m.startsAt) -> SaleState.SaleEnded
            seatsLeft(m) <= 0 -> SaleState.SoldOut
            Duration.between(now, at(m.saleEndsAt)).seconds <= settings.closingSoonSeconds ||
                seatsLeft(m) <= settings.closingSoonSeats -> SaleState.ClosingSoon
            else -> SaleState.Open
        }
    }

    /** The list shape of [m]. */
    fun summary(m: SeedMeetup) = MeetupSummary(
        m.id, m.slug, m.title, m.kind, m.summary, m.posterUrl, m.venueName, at(m.startsAt).toString(),
        at(m.endsAt).toString(), m.listPriceKrw, m.priceKrw, m.capacity, seatsLeft(m), seatsTaken(m),
        durationMinutes(m), at(m.saleStartsAt).toString(), at(m.saleEndsAt).toString(), saleState(m), status(m),
    )

    /** The detail shape of [m], presenters named by their current nickname. */
    fun detail(m: SeedMeetup): MeetupDetail {
        val s = summary(m)
        return MeetupDetail(
            s.id, s.slug, s.title, s.kind, s.summary, s.posterUrl, s.venueName, s.startsAt, s.endsAt,
            s.listPriceKrw, s.priceKrw, s.capacity, s.seatsLeft, s.applicants, s.durationMinutes, s.saleStartsAt,
            s.saleEndsAt, s.saleState, s.status,
            images = m.images,
            bodyHtml = m.bodyHtml,
            venueAddress = m.venueAddress,
            venueMapUrl = m.venueMapUrl,
            cancelDeadlineAt = at(m.cancelDeadlineAt).toString(),
            refundPolicyHtml = m.refundPolicyHtml,
            inquiryContact = m.inquiryContact,
            presenters = m.presenters.mapNotNull { p ->
                store.members[p.userId]?.let { Presenter(it.id, it.nickname, p.headline, p.photoUrl) }
            },
            inquiryCount = inquiries.count { it.meetupId == m.id },
        )
    }

    private fun durationMinutes(m: SeedMeetup) = Duration.between(at(m.startsAt), at(m.endsAt)).toMinutes().toInt()

    /** Meetups of [scope] (`upcoming`: not yet ended, soonest first; `past`: latest first), of [kind] if given. */
    fun meetups(scope: String, kind: String?): List<SeedMeetup> {
        val now = store.now()
        val ofKind = seed.meetups.filter { kind == null || it.kind.code == kind }
        return if (scope == "past") ofKind.filter { at(it.endsAt) <= now }.sortedByDescending { at(it.startsAt) }
        else ofKind.filter { at(it.endsAt) > now }.sortedBy { at(it.startsAt) }
    }

    // ---- inquiries ----

    /** [q] as [viewer] sees it: a private one is locked to all but its author, presenters and admins. */
    fun inquiryView(q: ShopInquiry, viewer: Me?): MeetupInquiry {
        val m = meetup(q.meetupId)
        val open = !q.isPrivate || viewer != null && (viewer.id == q.authorId || viewer.role == Role.Admin ||
            m?.presenters?.any { it.userId == viewer.id } == true)
        val author = store.members[q.authorId]
        return MeetupInquiry(
            id = q.id,
            meetupId = q.meetupId,
            author = AuthorRef(q.authorId, author?.nickname, author?.level ?: Level.Normal),
            isPrivate = q.isPrivate,
            locked = !open,
            body = q.body.takeIf { open },
            answered = q.answer != null,
            answer = q.answer.takeIf { open },
            createdAt = q.createdAt.toString(),
            canEdit = viewer?.id == q.authorId && q.answer == null,
        )
    }

    /**
     * Refuses [body] for an inquiry: `invalid_inquiry`, `banned_word` (the service's banned words
     * or the inquiry's own list), `promotion_blocked`.
     */
    fun checkInquiry(body: String) {
        val text = body.trim()
        when {
            text.isEmpty() || text.length > settings.inquiryMaxChars -> fail(400, "BAD_REQUEST", "invalid_inquiry", "body")
            settings.inquiryBannedWords.any { it.isNotBlank() && text.contains(it, ignoreCase = true) } ||
                store.content.bannedIn(text) != null ->
                fail(400, "BAD_REQUEST", "banned_word", "body")
            settings.inquiryPromotionPatterns.any { Regex(it, RegexOption.IGNORE_CASE).containsMatchIn(text) } ->
                fail(400, "BAD_REQUEST", "promotion_blocked", "body")
        }
    }

    /**
     * Answers inquiry [inquiryId] as the operator, or as presenter [presenterId] of its meetup
     * (what the operator's console does); returns the inquiry.
     */
    fun answerInquiry(inquiryId: String, body: String, presenterId: String? = null): ShopInquiry {
        val q = inquiries.first { it.id == inquiryId }
        if (presenterId != null) {
            require(meetup(q.meetupId)?.presenters?.any { it.userId == presenterId } == true) {
                "$presenterId does not present meetup ${q.meetupId}"
            }
        }
        q.answer = InquiryAnswer(
            body = body,
            answeredAt = stamp().toString(),
            by = if (presenterId == null) InquiryAnswerer.Operator else InquiryAnswerer.Presenter,
            presenterName = presenterId?.let(::nickname),
        )
        return q
    }

    // ---- coupons ----

    /** Whether [c] can be used on meetup [m]. */
    fun covers(c: SeedCoupon, m: SeedMeetup): Boolean = when (c.scope) {
        CouponScope.All -> true
        CouponScope.Kind -> c.productKind == null || c.productKind == ProductKind.Meetup.code
        CouponScope.Products -> m.id in c.productIds
    }

    /** What [c] takes off [priceKrw]: 0 below its minimum order. */
    fun discount(c: SeedCoupon, priceKrw: Int): Int {
        if (priceKrw < c.minOrderKrw) return 0
        val off = when (c.discountType) {
            DiscountType.Percent -> (priceKrw.toLong() * c.discountValue / 100).toInt().let { d -> c.maxDiscountKrw?.let { minOf(d, it) } ?: d }
            DiscountType.Fixed -> c.discountValue
        }
        return off.coerceIn(0, priceKrw)
    }

    /** The answer shape of [c]. */
    fun brief(c: SeedCoupon) = CouponBrief(
        c.id, c.code, c.name, c.description, c.discountType, c.discountValue, c.maxDiscountKrw, c.minOrderKrw,
        at(c.validFrom).toString(), at(c.validUntil).toString(), c.scope, c.productKind,
    )

    /** Coupons claimable on [m] now (on, covering it, not past their end), with [viewer]'s claims. */
    fun claimable(m: SeedMeetup, viewer: Me?): List<ClaimableCoupon> = seed.coupons
        .filter { !it.disabled && covers(it, m) && store.now() < at(it.validUntil) }
        .map { c -> ClaimableCoupon(brief(c), discount(c, m.priceKrw), viewer != null && claim(c.id, viewer.id) != null) }

    /** [memberId]'s claim of coupon [couponId], or null. */
    fun claim(couponId: String, memberId: String): CouponClaim? =
        claims.firstOrNull { it.couponId == couponId && it.memberId == memberId }

    /** Claims coupon [couponId] for [memberId]: `not_found`, `coupon_expired`, `already_claimed`. */
    fun claimCoupon(couponId: String, memberId: String): CouponClaim {
        val c = seed.coupons.firstOrNull { it.id == couponId && !it.disabled } ?: fail(404, "NOT_FOUND", "not_found")
        if (store.now() >= at(c.validUntil)) fail(409, "CONFLICT", "coupon_expired")
        if (claim(c.id, memberId) != null) fail(409, "CONFLICT", "already_claimed")
        return CouponClaim(c.id, memberId, stamp(), c.usesPerClaim).also { claims += it }
    }

    /** The coupon box row of [claim]; null when the operator removed the coupon. */
    fun boxItem(claim: CouponClaim): CouponBoxItem? {
        val c = seed.coupons.firstOrNull { it.id == claim.couponId } ?: return null
        val now = store.now()
        val state = when {
            c.disabled -> CouponBoxState.Disabled
            claim.usesLeft <= 0 -> CouponBoxState.Used
            now < at(c.validFrom) -> CouponBoxState.NotStarted
            now >= at(c.validUntil) -> CouponBoxState.Expired
            else -> CouponBoxState.Usable
        }
        return CouponBoxItem(brief(c), "claim", claim.grantedAt.toString(), state, claim.usesLeft)
    }

    /** [memberId]'s coupons usable on [m] now. */
    fun usableCoupons(memberId: String, m: SeedMeetup): List<SeedCoupon> = claims
        .filter { it.memberId == memberId && boxItem(it)?.state == CouponBoxState.Usable }
        .mapNotNull { cl -> seed.coupons.firstOrNull { it.id == cl.couponId }?.takeIf { covers(it, m) } }

    // ---- orders and tickets ----

    /** Turns unpaid orders past their hold into `hold_expired`, giving back their seat and coupon. */
    fun settle() {
        val now = store.now()
        orders.filter { (it.status == OrderStatus.PendingPayment || it.status == OrderStatus.Held) && now >= it.holdExpiresAt }
            .forEach { it.status = OrderStatus.HoldExpired; giveBackCoupon(it) }
    }

    /**
     * Places an unpaid order of meetup [key] (id or slug) for [memberId], as the website's checkout
     * page does; refused with `already_ordered` (a live order of it exists), `sale_closed` (outside
     * the sale), `sold_out` (no seat left), `invalid_attendee`, `invalid_phone`, `coupon_unusable`.
     */
    fun checkout(
        memberId: String,
        key: String,
        attendeeName: String = store.members[memberId]?.nickname.orEmpty(),
        attendeePhone: String = "010-0000-0000",
        couponId: String? = null,
    ): ShopOrder {
        val m = meetupOr404(key)
        settle()
        val now = stamp()
        val state = saleState(m)
        when {
            orders.any { it.memberId == memberId && it.meetupId == m.id && it.status.isLive } ->
                fail(409, "CONFLICT", "already_ordered")
            state == SaleState.SoldOut -> fail(409, "CONFLICT", "sold_out")
            !state.isBuyable -> fail(409, "CONFLICT", "sale_closed")
            attendeeName.isBlank() || attendeeName.trim().length > 30 -> fail(400, "BAD_REQUEST", "invalid_attendee", "attendeeName")
            !Regex("0\\d{1,2}-?\\d{3,4}-?\\d{4}").matches(attendeePhone.trim()) ->
                fail(400, "BAD_REQUEST", "invalid_phone", "attendeePhone")
        }
        val coupon = couponId?.takeIf { it.isNotBlank() }?.let { id ->
            usableCoupons(memberId, m).firstOrNull { it.id == id && discount(it, m.priceKrw) > 0 }
                ?: fail(409, "CONFLICT", "coupon_unusable", "couponId")
        }
        coupon?.let { claim(it.id, memberId)!!.usesLeft-- }
        val number = "RC${KoreanDate.isoDay(now).replace("-", "")}-${(++orderSeq).toString().padStart(4, '0')}"
        return ShopOrder(
            id = freshId("o") { id -> orders.any { it.id == id } },
            orderNumber = number,
            memberId = memberId,
            meetupId = m.id,
            amountKrw = m.priceKrw - (coupon?.let { discount(it, m.priceKrw) } ?: 0),
            couponId = coupon?.id,
            attendeeName = attendeeName.trim(),
            attendeePhone = attendeePhone.trim(),
            holdExpiresAt = now.plusSeconds(settings.orderHoldSeconds),
            createdAt = now,
        ).also { orders += it }
    }

    /** Stand-in for the billing service's payment: marks unpaid order [orderId] paid and issues its ticket. */
    fun markPaid(orderId: String): ShopOrder {
        settle()
        val o = orders.first { it.id == orderId }
        check(o.status == OrderStatus.PendingPayment || o.status == OrderStatus.Held) { "order $orderId is ${o.status.code}" }
        o.status = OrderStatus.Paid
        o.paidAt = stamp()
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..8).map { alphabet.random() }.joinToString("")
        val ticket = ShopTicket(freshId("tk") { it in tickets }, code, o.id)
        tickets[ticket.id] = ticket
        o.ticketId = ticket.id
        return o
    }

    /** Checks in ticket [ticketId] at the door (what the staff's scanner does). */
    fun checkIn(ticketId: String): ShopTicket = tickets.getValue(ticketId).also {
        check(it.status == TicketStatus.Issued) { "ticket $ticketId is ${it.status}" }
        it.status = TicketStatus.CheckedIn
        it.checkedInAt = stamp()
    }

    /** Whether [o] may still be cancelled: unpaid or paid, and before its meetup's cancel deadline. */
    fun canCancel(o: ShopOrder): Boolean {
        val m = meetup(o.meetupId) ?: return false
        return (o.status == OrderStatus.PendingPayment || o.status == OrderStatus.Held || o.status == OrderStatus.Paid) &&
            store.now() < at(m.cancelDeadlineAt)
    }

    /**
     * Cancels [memberId]'s order [orderId]: unpaid ones end `cancelled` (coupon given back), paid
     * ones `refunded` in full (ticket void); `not_found`, `not_cancellable`.
     */
    fun cancel(memberId: String, orderId: String): ShopOrder {
        settle()
        val o = orders.firstOrNull { it.id == orderId && it.memberId == memberId } ?: fail(404, "NOT_FOUND", "not_found")
        if (!canCancel(o)) fail(409, "CONFLICT", "not_cancellable")
        o.cancelledAt = stamp()
        if (o.status == OrderStatus.Paid) {
            o.status = OrderStatus.Refunded
            o.refundedKrw = o.amountKrw
            o.ticketId?.let { tickets[it]?.status = TicketStatus.Void }
        } else {
            o.status = OrderStatus.Cancelled
            giveBackCoupon(o)
        }
        return o
    }

    private fun giveBackCoupon(o: ShopOrder) {
        o.couponId?.let { claim(it, o.memberId)?.let { c -> c.usesLeft++ } }
    }

    /** The answer shape of [o]. */
    fun orderView(o: ShopOrder): Order {
        val m = meetup(o.meetupId)
        return Order(
            id = o.id,
            orderNumber = o.orderNumber,
            product = ProductRef(ProductKind.Meetup, o.meetupId, m?.slug.orEmpty(), m?.title.orEmpty(), m?.let { at(it.startsAt).toString() }),
            status = o.status,
            amountKrw = o.amountKrw,
            holdExpiresAt = o.holdExpiresAt.toString(),
            attendeeName = o.attendeeName,
            attendeePhone = o.attendeePhone,
            paidAt = o.paidAt?.toString(),
            cancelledAt = o.cancelledAt?.toString(),
            refundedKrw = o.refundedKrw,
            canCancel = canCancel(o),
            ticket = o.ticketId?.let { tickets[it] }?.let { TicketBrief(it.id, it.code, it.status, it.checkedInAt?.toString()) },
            createdAt = o.createdAt.toString(),
        )
    }

    /** The answer shape of ticket [t]; null when its order or meetup is gone. */
    fun ticketView(t: ShopTicket): MeetupTicket? {
        val o = orders.firstOrNull { it.id == t.orderId } ?: return null
        val m = meetup(o.meetupId) ?: return null
        return MeetupTicket(
            t.id, t.code, t.status, t.checkedInAt?.toString(),
            MeetupBrief(m.id, m.slug, m.title, at(m.startsAt).toString(), at(m.endsAt).toString(), m.venueName, m.venueAddress),
            o.attendeeName, o.id, o.orderNumber,
        )
    }

    // ---- web handoff ----

    /** Issues a one-time code that signs the website in as [memberId]. */
    fun issueHandoff(memberId: String): Handoff =
        Handoff("wh_${UUID.randomUUID()}", memberId, store.now().plusSeconds(settings.handoffCodeSeconds)).also { handoffs += it }

    /** Redeems [code] once: a new website session (its cookie value), or null when unknown, used or expired. */
    fun redeemHandoff(code: String): String? {
        val h = handoffs.firstOrNull { it.code == code && !it.used && store.now() < it.expiresAt } ?: return null
        h.used = true
        return "web_${UUID.randomUUID()}".also { webSessions[it] = h.memberId }
    }

    // ---- helpers ----

    /** A fresh id with [prefix] that no seeded row (per [taken]) already has. */
    fun freshId(prefix: String, taken: (String) -> Boolean): String {
        var id: String
        do id = store.newId(prefix) while (taken(id))
        return id
    }

    /** Now, to the second, for the times the shop records. */
    fun stamp(): Instant = store.now().truncatedTo(ChronoUnit.SECONDS)

    private fun nickname(memberId: String): String? = store.members[memberId]?.nickname

    /** Stores a plain picture under the id of [url] (`/files/<id>`) when no such file is stored. */
    fun drawMissing(url: String) {
        val id = url.removePrefix("/files/").takeIf { url.startsWith("/files/") && it.isNotEmpty() } ?: return
        if (id in store.files) return
        val hue = (id.hashCode() and 0xffff) / 65535f
        val image = BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor(hue, 0.35f, 0.92f)
        g.fillRect(0, 0, 640, 400)
        g.color = Color.getHSBColor(hue, 0.5f, 0.75f)
        g.fillOval(380, 140, 360, 360)
        g.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        store.files[id] = StoredFile(id, "image", "$id.png", "image/png", bytes, "operator", store.now())
    }
}

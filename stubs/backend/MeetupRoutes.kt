// Stand-in for the backend's meetup shop endpoints: meetups, bookmarks, inquiries, coupons, orders,
// tickets and the web handoff code that signs the website in.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.Bookmarked
import com.telsarel.recovers.core.model.ClaimableCoupon
import com.telsarel.recovers.core.model.Deleted
import com.telsarel.recovers.core.model.MeetupInquiryInput
import com.telsarel.recovers.core.model.MeetupLink
import com.telsarel.recovers.core.model.ProductKind
import com.telsarel.recovers.core.model.ReportTargetKind
import kotlinx.serialization.Serializable

@Serializable
private class BookmarkInput(val bookmarked: Boolean)

@Serializable
private class HandoffCode(val code: String)

/**
 * `GET /api/meetups`, `GET /api/meetups/{slug}`, `GET|PUT /api/meetups/{id}/bookmark`,
 * `GET|POST /api/meetups/{id}/inquiries`, `PUT|DELETE /api/meetup-inquiries/{id}`,
 * `GET /api/coupons/claimable`, `POST /api/coupons/{id}/claim`, `GET /api/me/coupons`,
 * `GET /api/me/orders`, `POST /api/orders/{id}/cancel`, `GET /api/meetup-tickets/{id}`,
 * `POST /api/me/web-handoff`.
 */
fun StubServer.meetupRoutes() {
    val shop = store.shop
    // The content area links posts to meetups and takes reports on meetup inquiries through these.
    store.content.meetupLink = { id ->
        shop.meetup(id)?.let { MeetupLink(it.id, it.slug, it.title, shop.at(it.startsAt).toString(), shop.saleState(it)) }
    }
    store.content.reportTargetOwners[ReportTargetKind.MeetupInquiry] = { id -> shop.inquiries.firstOrNull { it.id == id }?.authorId }

    get("/api/meetups") {
        paged(shop.meetups(query["scope"] ?: "upcoming", query["kind"]).map(shop::summary))
    }

    get("/api/meetups/{slug}") { ok(shop.detail(shop.meetupOr404(path("slug")))) }

    get("/api/meetups/{id}/bookmark") {
        val me = requireMember()
        val m = shop.meetupOr404(path("id"))
        ok(Bookmarked(shop.bookmarks[me.id].orEmpty().contains(m.id)))
    }

    // Sets the state asked for, so repeating a call changes nothing.
    put("/api/meetups/{id}/bookmark") {
        val me = requireMember()
        val m = shop.meetupOr404(path("id"))
        val marks = shop.bookmarks.getOrPut(me.id) { mutableSetOf() }
        if (body<BookmarkInput>().bookmarked) marks += m.id else marks -= m.id
        ok(Bookmarked(m.id in marks))
    }

    get("/api/meetups/{id}/inquiries") {
        val m = shop.meetupOr404(path("id"))
        paged(shop.inquiries.filter { it.meetupId == m.id }.reversed().map { shop.inquiryView(it, member) })
    }

    post("/api/meetups/{id}/inquiries") {
        val me = requireMember()
        val m = shop.meetupOr404(path("id"))
        val input = body<MeetupInquiryInput>()
        shop.checkInquiry(input.body)
        val q = ShopInquiry(shop.freshId("mq") { id -> shop.inquiries.any { it.id == id } }, m.id, me.id, input.body.trim(), input.isPrivate, shop.stamp())
        shop.inquiries += q
        ok(shop.inquiryView(q, me))
    }

    // Only the author edits or deletes, and only until it is answered.
    fun Call.ownInquiry(): ShopInquiry {
        val me = requireMember()
        val q = shop.inquiries.firstOrNull { it.id == path("id") } ?: fail(404, "NOT_FOUND", "not_found")
        if (q.authorId != me.id) fail(403, "FORBIDDEN", "forbidden")
        if (q.answer != null) fail(409, "CONFLICT", "inquiry_answered")
        return q
    }

    put("/api/meetup-inquiries/{id}") {
        val q = ownInquiry()
        val input = body<MeetupInquiryInput>()
        shop.checkInquiry(input.body)
        q.body = input.body.trim()
        q.isPrivate = input.isPrivate
        ok(shop.inquiryView(q, member))
    }

    delete("/api/meetup-inquiries/{id}") {
        shop.inquiries -= ownInquiry()
        ok(Deleted(true))
    }

    get("/api/coupons/claimable") {
        if (query["productKind"].let { it != null && it != ProductKind.Meetup.code }) return@get ok(emptyList<ClaimableCoupon>())
        val m = shop.meetupOr404(query["productId"] ?: fail(400, "BAD_REQUEST", "invalid_product", "productId"))
        ok(shop.claimable(m, member))
    }

    post("/api/coupons/{id}/claim") {
        val me = requireMember()
        ok(shop.boxItem(shop.claimCoupon(path("id"), me.id))!!)
    }

    get("/api/me/coupons") {
        val me = requireMember()
        ok(shop.claims.filter { it.memberId == me.id }.reversed().mapNotNull(shop::boxItem))
    }

    get("/api/me/orders") {
        val me = requireMember()
        shop.settle()
        val kind = query["kind"]
        val productId = query["productId"]
        paged(
            shop.orders.filter {
                it.memberId == me.id && (kind == null || kind == ProductKind.Meetup.code) &&
                    (productId == null || it.meetupId == productId)
            }.reversed().map(shop::orderView),
        )
    }

    post("/api/orders/{id}/cancel") {
        val me = requireMember()
        ok(shop.orderView(shop.cancel(me.id, path("id"))))
    }

    // Another member's ticket is not found, as if it did not exist.
    get("/api/meetup-tickets/{id}") {
        val me = requireMember()
        val t = shop.tickets[path("id")]?.takeIf { t -> shop.orders.any { it.id == t.orderId && it.memberId == me.id } }
        ok(t?.let(shop::ticketView) ?: fail(404, "NOT_FOUND", "not_found"))
    }

    // The code is redeemed once at `GET /auth/handoff` (WebRoutes.kt).
    post("/api/me/web-handoff") {
        val me = requireMember()
        ok(HandoffCode(shop.issueHandoff(me.id).code))
    }
}

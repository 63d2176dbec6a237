// Stand-in for the backend's database: everything the stub server keeps, in memory.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.ClientEvent
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.Tokens
import com.telsarel.recovers.core.util.KoreanDate
import java.time.Clock
import java.time.Instant
import java.util.UUID

/**
 * What the stub server stores. Handlers change it under the server's lock; tests read it (and
 * may change it) between calls. Areas added later keep their own collections here.
 */
class StubStore(
    /** The operator data the server started with. */
    var seed: Seed,
) {
    /** Limits and lifetimes; a test may replace them. */
    var settings: Settings = seed.settings

    /** The time every answer uses; a test may move it. */
    var clock: Clock = Clock.systemUTC()

    /** Members by id, in sign-up order. */
    val members: MutableMap<String, Me> = seed.members.associateByTo(LinkedHashMap()) { it.id }

    /** Live sign-ins, each one token pair. */
    val grants: MutableList<Grant> = mutableListOf()

    /** Counted visits, one row per visitor and Korean day. */
    val visits: MutableList<Visit> = mutableListOf()

    /** Analytics events in the order they came. */
    val events: MutableList<ClientEvent> = mutableListOf()

    /** Uploaded files by id. */
    val files: MutableMap<String, StoredFile> = LinkedHashMap()

    /** Mail the server would have sent. */
    val mail = MailLog()

    /** Meetup bookmarks, inquiries, coupons, orders, tickets, web handoffs (backend-shop-quiz). */
    val shop = ShopStore(this)

    /** Test and survey views and results (backend-shop-quiz). */
    val quiz = QuizStore(this)

    /** Posts, comments, challenges, questions to experts and reports (backend-content). */
    val content = ContentStore(this)

    /** Sign-in codes, sign-up tickets, Kakao stand-in, blocks, withdrawals, inquiries, level-ups (backend-account). */
    val account = AccountStore(this)

    private var lastId = 0

    /** Now, by [clock]. */
    fun now(): Instant = clock.instant()

    /** A fresh id with [prefix], unique in this store (e.g. `m4`, `f1`). */
    fun newId(prefix: String): String = "$prefix${++lastId}"

    /** The member whose email is [email] (case ignored), or null. */
    fun memberByEmail(email: String): Me? = members.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    /** Issues a new token pair for [member], as a sign-in does. */
    fun signIn(member: Me): Tokens {
        val now = now()
        val grant = Grant(
            memberId = member.id,
            access = "acc_${UUID.randomUUID()}",
            accessExpiresAt = now.plusSeconds(settings.accessTokenSeconds),
            refresh = "ref_${UUID.randomUUID()}",
            refreshExpiresAt = now.plusSeconds(settings.refreshTokenSeconds),
        )
        grants += grant
        return grant.tokens()
    }

    /** The member whose live access token is [access], or null. */
    fun memberForAccess(access: String): Me? =
        grants.firstOrNull { it.access == access && now() < it.accessExpiresAt }?.let { members[it.memberId] }

    /** Swaps a live [refresh] token for a new pair (the old one dies), or null when it is dead or unknown. */
    fun refresh(refresh: String): Tokens? {
        val grant = grants.firstOrNull { it.refresh == refresh && now() < it.refreshExpiresAt } ?: return null
        grants -= grant
        val member = members[grant.memberId] ?: return null
        return signIn(member)
    }

    /** Ends the sign-in holding [refresh]; both of its tokens die. */
    fun logout(refresh: String) {
        grants.removeAll { it.refresh == refresh }
    }

    /** Makes every access token dead (their refresh tokens still work), as if time had passed. */
    fun expireAccessTokens() {
        val past = now().minusSeconds(1)
        grants.replaceAll { it.copy(accessExpiresAt = past) }
    }

    /** Ends every sign-in: access and refresh tokens alike die. */
    fun endSessions() = grants.clear()

    /** Counts one visit of [visitor] today (Korean day). */
    fun countVisit(visitor: String, memberId: String?) {
        val day = KoreanDate.isoDay(now())
        val row = visits.indexOfFirst { it.visitor == visitor && it.day == day }
        if (row < 0) visits += Visit(visitor, day, 1, memberId)
        else visits[row] = visits[row].let { it.copy(count = it.count + 1, memberId = memberId ?: it.memberId) }
    }

    /** How many times [visitor] was counted on [day] (default today). */
    fun visitCount(visitor: String, day: String = KoreanDate.isoDay(now())): Int =
        visits.firstOrNull { it.visitor == visitor && it.day == day }?.count ?: 0

    /** How many visitors were counted on [day] (default today). */
    fun visitors(day: String = KoreanDate.isoDay(now())): Int = visits.count { it.day == day }
}

/** One sign-in: its token pair and whose it is. */
data class Grant(
    val memberId: String,
    val access: String,
    val accessExpiresAt: Instant,
    val refresh: String,
    val refreshExpiresAt: Instant,
) {
    /** The pair as the app receives it. */
    fun tokens() = Tokens(access, accessExpiresAt.toString(), refresh, refreshExpiresAt.toString())
}

/** Visits of one visitor (the `X-Recovers-Visitor` header) on one Korean [day] (`yyyy-MM-dd`). */
data class Visit(val visitor: String, val day: String, val count: Int, val memberId: String?)

/** An uploaded file: its bytes and what the uploader said about them. */
data class StoredFile(
    val id: String,
    val kind: String,
    val name: String,
    val contentType: String,
    val bytes: ByteArray,
    val ownerId: String,
    val createdAt: Instant,
)

/** Stand-in for the mail service: a sent code is logged to stdout and kept for tests to read. */
class MailLog {
    /** One mail: where it went and the code it carried. */
    data class Sent(val to: String, val code: String, val at: Instant)

    /** Every mail sent, oldest first. */
    val sent: MutableList<Sent> = mutableListOf()

    /** "Sends" [code] to [to]. */
    fun send(to: String, code: String, at: Instant) {
        sent += Sent(to, code, at)
        println("[stub mail] sign-in code for $to: $code")
    }

    /** The last code sent to [to], or null. */
    fun lastCode(to: String): String? = sent.lastOrNull { it.to.equals(to, ignoreCase = true) }?.code
}

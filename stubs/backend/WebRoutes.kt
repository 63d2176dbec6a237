// Stand-in for the website pages the app opens at its web base: the handoff sign-in, a meetup's
// checkout page (plain HTML whose order button posts back here) and the world page. Payment is not
// rebuilt: the order is placed unpaid and the page returns to the app at once.
package com.telsarel.recovers.stub

import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.util.KoreanDate
import java.net.URLDecoder
import java.net.URLEncoder

/** The website's session cookie, set by a redeemed handoff code. */
private const val WEB_COOKIE = "recovers_web"

/** Where the checkout page hands its result back; the app's `CheckoutWebView` catches it. */
private const val CHECKOUT_RESULT_URL = "recovers://checkout"

/**
 * `GET /auth/handoff?code&next` (redeems a one-time code, sets the site's cookie, redirects to the
 * local path `next`), `GET /meetups/{slug}/checkout` (the checkout page), `POST
 * /meetups/{slug}/checkout` (its order button: places the order unpaid and redirects to
 * `recovers://checkout?orderId=<id>&status=<order status>`, or `?status=<error word>`), and
 * `GET /world`, `GET /app/world` (the world page).
 */
fun StubServer.webRoutes() {
    get("/auth/handoff") {
        val next = query["next"].orEmpty()
        if (!next.startsWith("/") || next.startsWith("//")) return@get page(400, "잘못된 주소", "<p>이동할 주소가 올바르지 않습니다.</p>")
        val session = store.shop.redeemHandoff(query["code"].orEmpty())
            ?: return@get page(400, "로그인 코드 오류", "<p>로그인 코드가 없거나 이미 사용되었습니다. 앱에서 다시 열어 주세요.</p>")
        Reply(302, null, ByteArray(0), mapOf("Location" to next, "Set-Cookie" to "$WEB_COOKIE=$session; Path=/; HttpOnly"))
    }

    get("/meetups/{slug}/checkout") {
        val me = webMember() ?: return@get page(401, "로그인이 필요합니다", "<p>앱에서 결제하기를 다시 눌러 주세요.</p>")
        val shop = store.shop
        val m = shop.meetup(path("slug")) ?: return@get page(404, "모임을 찾을 수 없습니다", "")
        val coupons = shop.usableCoupons(me.id, m).map { it to shop.discount(it, m.priceKrw) }.filter { it.second > 0 }
        val options = (listOf("<option value=\"\">쿠폰 사용 안 함</option>") + coupons.map { (c, off) ->
            "<option value=\"${esc(c.id)}\">${esc(c.name)} (-${"%,d".format(off)}원)</option>"
        }).joinToString("")
        page(
            200, "결제하기",
            """
            <h2>${esc(m.title)}</h2>
            <p>${esc(KoreanDate.dayTime(shop.at(m.startsAt).toString()))} · ${esc(m.venueName)}</p>
            <p>가격 <b>${"%,d".format(m.priceKrw)}원</b> · 남은 자리 ${shop.seatsLeft(m)}석 · ${shop.saleState(m).code}</p>
            <form method="post" action="/meetups/${esc(m.slug)}/checkout">
              <input type="hidden" name="web" value="${esc(webToken().orEmpty())}">
              <p><label>참가자 이름 <input name="attendeeName" value="${esc(me.nickname)}"></label></p>
              <p><label>연락처 <input name="attendeePhone" placeholder="010-0000-0000"></label></p>
              <p><label>쿠폰 <select name="couponId">$options</select></label></p>
              <p><button id="order" type="submit">주문하기</button></p>
            </form>
            <p><small>결제는 이 환경에서 진행되지 않으며 주문은 결제 대기로 남습니다.</small></p>
            """.trimIndent(),
        )
    }

    post("/meetups/{slug}/checkout") {
        val form = form()
        val me = webMember(form["web"]) ?: return@post back("status" to "sign_in_required")
        try {
            val order = store.shop.checkout(
                me.id, path("slug"), form["attendeeName"].orEmpty(), form["attendeePhone"].orEmpty(), form["couponId"],
            )
            back("orderId" to order.id, "status" to order.status.code)
        } catch (refused: StubFailure) {
            back("status" to refused.word)
        }
    }

    val world: Call.() -> Reply = {
        val me = webMember()
        page(
            200, "리커버스 월드",
            if (me == null) "<p>로그인하면 나의 회복 여정을 볼 수 있어요.</p>"
            else "<p>${esc(me.nickname)}님, 리커버스 월드에 오신 것을 환영해요.</p>",
        )
    }
    get("/world", world)
    get("/app/world", world)
}

/** The website session's cookie value (or [fallback], the checkout form's copy of it). */
private fun Call.webToken(fallback: String? = null): String? =
    header("Cookie").orEmpty().split(';').map { it.trim() }
        .firstOrNull { it.startsWith("$WEB_COOKIE=") }?.substringAfter('=') ?: fallback

/** The member the website is signed in as, or null. */
private fun Call.webMember(fallback: String? = null): Me? =
    webToken(fallback)?.let { store.shop.webSessions[it] }?.let { store.members[it] }

/** The `application/x-www-form-urlencoded` body. */
private fun Call.form(): Map<String, String> = bodyText.split('&').filter { it.isNotEmpty() }
    .map { it.split('=', limit = 2) }
    .associate { URLDecoder.decode(it[0], Charsets.UTF_8) to URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }

/** Redirects to the app's checkout result address with [params]. */
private fun back(vararg params: Pair<String, String>): Reply {
    val q = params.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
    return Reply(303, null, ByteArray(0), mapOf("Location" to "$CHECKOUT_RESULT_URL?$q"))
}

/** A plain HTML page. */
private fun page(status: Int, title: String, body: String): Reply {
    val html = """
        <!doctype html><html lang="ko"><head><meta charset="utf-8">
        <meta name="viewport" content="width=device-width, initial-scale=1"><title>${esc(title)}</title></head>
        <body><h1>${esc(title)}</h1>
        $body
        </body></html>
    """.trimIndent()
    return Reply(status, "text/html; charset=utf-8", html.toByteArray())
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

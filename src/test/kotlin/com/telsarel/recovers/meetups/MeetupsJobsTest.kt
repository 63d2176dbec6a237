/*
 * Drives the meetup jobs end to end against AppTest's stub backend: the detail page and its
 * presenters, bookmarks, inquiries, coupons, website checkout, orders and tickets, and
 * cancellation deadlines. Each test that changes state signs in a fresh copy of the seeded member,
 * so its orders, claims and inquiries can be picked out by member id. Tests change the shop's seed
 * data mid-run to create deadline and sold-out conditions, and read the server's store directly to
 * confirm what the app sent. Checkout is replayed over HTTP, because pages do not run in the
 * WebView here.
 */
package com.telsarel.recovers.meetups

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.viewinterop.androidViews
import com.telsarel.recovers.MainActivity
import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.OrderStatus
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.testing.AppTest
import com.telsarel.recovers.testing.startApp
import com.telsarel.recovers.testing.until
import com.telsarel.recovers.testing.waitForText
import java.time.Instant
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 22–26: meetups, inquiries, coupons, checkout on the website, orders, tickets. */
@OptIn(ExperimentalTestApi::class)
class MeetupsJobsTest : AppTest() {
    private val shop get() = server.store.shop
    private val walk = "새벽 걷기 모임 — 함께 걷는 회복" // mu1, on sale until the day before it starts

    /** A member of this test alone (a copy of the seeded member), signed in. */
    private fun freshMember(): Me {
        // newId yields a new id each call, so the email and nickname are unique to this member
        // too.
        val id = server.store.newId("mt")
        server.store.members[id] = server.store.memberByEmail("member@recovers.example")!!
            .copy(id = id, email = "$id@recovers.example", nickname = "참가자$id")
        return signedInAs("$id@recovers.example")
    }

    /** Changes seeded meetup mu1 for the rest of the test. */
    private fun walkSeed(change: (com.telsarel.recovers.stub.SeedMeetup) -> com.telsarel.recovers.stub.SeedMeetup) {
        // Replaces only mu1 and keeps the rest of the seed. Assigning `seeded` back restores the
        // original.
        server.store.seed = seeded.copy(shop = seeded.shop.copy(meetups = seeded.shop.meetups.map { if (it.id == "mu1") change(it) else it }))
    }

    /** From the Meetups tab, opens the meetup titled [title]. */
    private fun ComposeUiTest.openMeetup(title: String = walk): MainActivity {
        val activity = start()
        onNodeWithTag("tab_meetups").performClick()
        // The title must appear exactly once before the click, so the tap cannot land on a
        // duplicate.
        until { onAllNodesWithTag("meetupList").fetchSemanticsNodes().isNotEmpty() && onAllNodesWithText(title).fetchSemanticsNodes().size == 1 }
        onNodeWithText(title).performScrollTo().performClick()
        until { onAllNodesWithTag("meetupDetail").fetchSemanticsNodes().isNotEmpty() }
        return activity
    }

    private fun ComposeUiTest.tapTag(tag: String) {
        until { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling is tried but not required, since the node may not be inside a scrollable
        // container.
        onAllNodesWithTag(tag).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Opens My hub's menu entry [item]. */
    private fun ComposeUiTest.openMy(item: Int) {
        onNodeWithTag("tab_my").performClick()
        waitForText(s(item))
        onNodeWithText(s(item)).performScrollTo().performClick()
    }

    private fun ComposeUiTest.tap(text: String) {
        waitForText(text)
        onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Waits until the most recent toast carries exactly this text.
     */
    private fun ComposeUiTest.toastShows(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Plays the checkout page that the WebView was given (JavaScript and pages don't run here): the
     * handoff address signs the website in, the order form is posted, and the address the page then
     * goes to is handed to the WebView's client.
     */
    private fun ComposeUiTest.checkoutOnTheWeb(): Uri {
        var web: WebView? = null
        // Waits for the WebView whose last loaded address is the sign-in handoff.
        until { web = androidViews.filterIsInstance<WebView>().lastOrNull { shadowOf(it).lastLoadedUrl.orEmpty().contains("/auth/handoff?code=") }; web != null }
        // Redirects are off so that each response's Location and Set-Cookie headers can be read
        // directly.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        val handoff = http.newCall(Request.Builder().url(shadowOf(web).lastLoadedUrl).build()).execute()
        // The handoff redirects to the checkout page: its path is kept and its query is dropped.
        val page = server.baseUrl + handoff.header("Location")!!.substringBefore('?')
        // Only the cookie's name=value pair is sent back; attributes after the first ';' are
        // dropped.
        val cookie = handoff.header("Set-Cookie")!!.substringBefore(';')
        assertEquals(200, http.newCall(Request.Builder().url(page).header("Cookie", cookie).build()).execute().code)
        val form = FormBody.Builder().add("attendeeName", "김참가").add("attendeePhone", "010-1234-5678").build()
        // The form's response redirects to the result address the page would open next.
        val result = Uri.parse(http.newCall(Request.Builder().url(page).header("Cookie", cookie).post(form).build()).execute().header("Location"))
        val request = object : WebResourceRequest {
            override fun getUrl() = result
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client must claim the address, which returns true, so that the app handles the
        // result itself.
        assertTrue(runOnUiThread { web!!.webViewClient.shouldOverrideUrlLoading(web!!, request) })
        return result
    }

    @Test
    fun listOpensAMeetupWithItsPresenters() = runComposeUiTest {
        val activity = openMeetup()
        waitForText("중독 회복 상담 12년, 걷기 모임 진행")
        // mu1 starts 13 days from now in the seed, so the countdown shows 13 days.
        waitForText(s(R.string.meetups_countdown_days, 13))
        waitForText("여의나루역 2번 출구 앞")
        onNodeWithText(s(R.string.meetups_cta_signIn)).assertExists()
        tap(s(R.string.meetups_detail_map))
        // The map button leaves the app through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        tap("중독 회복 상담 12년, 걷기 모임 진행")
        // Tapping a presenter leaves the meetup detail and opens that presenter's page.
        until { onAllNodesWithTag("meetupDetail").fetchSemanticsNodes().isEmpty() }
        waitForText("마음상담사김하늘")
    }

    @Test
    fun bookmarkAMeetup() = runComposeUiTest {
        val me = freshMember()
        openMeetup()
        onNodeWithContentDescription(s(R.string.meetups_detail_bookmark)).performClick()
        toastShows(s(R.string.meetups_detail_bookmarkAdded))
        onNodeWithContentDescription(s(R.string.meetups_detail_bookmarked)).assertExists()
        assertTrue("mu1" in shop.bookmarks[me.id].orEmpty())
    }

    @Test
    fun askDeleteAndReadTheAnswerToAnInquiry() = runComposeUiTest {
        val me = freshMember()
        openMeetup()
        fun ask(text: String) {
            onNodeWithTag("inquiryInput").performScrollTo().performTextInput(text)
            tapTag("inquirySubmit")
            toastShows(s(R.string.meetups_inquiries_asked))
            waitForText(text)
        }
        ask("주차할 곳이 있나요?")
        tapTag("more")
        tapTag("more_delete")
        tap(s(R.string.meetups_inquiries_delete))
        toastShows(s(R.string.meetups_inquiries_deleted))
        // The delete must reach the server, so no inquiry by this member remains.
        assertTrue(shop.inquiries.none { it.authorId == me.id })

        ask("우산을 챙겨야 할까요?")
        val asked = shop.inquiries.single { it.authorId == me.id }
        assertEquals("우산을 챙겨야 할까요?", asked.body)
        // The answer is written on the server only. The test then goes back and reopens the meetup
        // so that the detail loads it.
        shop.answerInquiry(asked.id, "비가 오면 실내에서 모여요.")
        onNodeWithContentDescription(s(R.string.common_back)).performClick()
        tap(walk)
        waitForText("비가 오면 실내에서 모여요.")
        waitForText(s(R.string.meetups_inquiries_answerFromOperator))
    }

    @Test
    fun claimACouponAndSeeItInMyCoupons() = runComposeUiTest {
        val me = freshMember()
        openMeetup()
        waitForText("첫 모임 3,000원 할인")
        tapTag("couponClaim")
        toastShows(s(R.string.coupons_claimDone))
        assertEquals(listOf("cp1"), shop.claims.filter { it.memberId == me.id }.map { it.couponId })
        waitForText(s(R.string.coupons_claimed))
        openMy(R.string.me_nav_coupons)
        waitForText(s(R.string.coupons_box_description))
        waitForText("첫 모임 3,000원 할인")
    }

    @Test
    fun checkoutOnTheWebThenAPaymentIssuesTheTicket() = runComposeUiTest {
        val me = freshMember()
        openMeetup()
        tapTag("meetupCta")
        val result = checkoutOnTheWeb()
        val order = shop.orders.single { it.memberId == me.id }
        // The result address uses the host "checkout" and carries the new order's id.
        assertEquals("checkout", result.host)
        assertEquals(order.id, result.getQueryParameter("orderId"))
        assertEquals(OrderStatus.PendingPayment, order.status)
        // A pending-payment result shows its toast, and the button then offers to resume.
        toastShows(s(R.string.meetups_checkout_result_pending_payment))
        waitForText(s(R.string.meetups_cta_resume))

        // Paying on the server issues a ticket, which the orders list must now show as paid.
        shop.markPaid(order.id)
        openMy(R.string.me_nav_meetups)
        waitForText(s(R.string.meetups_orders_status_paid))
        tapTag("orderTicket")
        val code = shop.tickets.getValue(order.ticketId!!).code
        // The ticket code is shown as its first four characters, a space, then the rest.
        waitForText("${code.take(4)} ${code.drop(4)}")
        waitForText("김참가")
        waitForText(order.orderNumber)
    }

    @Test
    fun cancelAnOrderOnlyBeforeTheDeadline() = runComposeUiTest {
        val me = freshMember()
        // The order is created on the server before the app starts, so the list shows it on first
        // load.
        val order = shop.checkout(me.id, "mu1")
        start()
        openMy(R.string.me_nav_meetups)
        waitForText(order.orderNumber, 10_000)
        // The deadline passes while the list is open: the server refuses.
        walkSeed { it.copy(cancelDeadlineAt = "-PT1M") }
        tapTag("orderCancel")
        tap(s(R.string.meetups_orders_cancelConfirm))
        toastShows(s(R.string.meetups_errors_not_cancellable))
        // The refused cancel leaves the order pending.
        assertEquals(OrderStatus.PendingPayment, order.status)

        // Restoring the seed puts the deadline back, so the same cancel now succeeds.
        server.store.seed = seeded
        tapTag("orderCancel")
        tap(s(R.string.meetups_orders_cancelConfirm))
        toastShows(s(R.string.meetups_orders_cancelled))
        assertEquals(OrderStatus.Cancelled, order.status)
        waitForText(s(R.string.meetups_orders_status_cancelled))
    }

    @Test
    fun aSoldOutMeetupRefusesCheckout() = runComposeUiTest {
        val me = freshMember()
        openMeetup()
        tapTag("meetupCta")
        // The last seats go while the checkout page is open.
        walkSeed { it.copy(soldSeats = it.capacity) }
        // The form post comes back with status=sold_out, and the app shows the sold-out error.
        assertEquals("sold_out", checkoutOnTheWeb().getQueryParameter("status"))
        toastShows(s(R.string.meetups_errors_sold_out))
        // A refused checkout creates no order for this member.
        assertTrue(shop.orders.none { it.memberId == me.id })
    }
}

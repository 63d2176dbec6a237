/*
 * Drives the app's sign-in, sign-up and sign-out screens under Robolectric and Compose UI tests,
 * then checks the result on both sides: the client's session and API tokens, and the stub server's
 * members, grants, links and consents. Mailed codes and redirect parameters are read straight from
 * the server's store, so no mailbox or browser is involved. Each test starts the app itself after
 * any setup. Every assertion waits first with until or waitForText, because network calls and
 * recomposition finish after the triggering tap returns.
 */
package com.telsarel.recovers.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.viewinterop.androidViews
import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.feature.home.HomeViewModel
import com.telsarel.recovers.testing.AppTest
import com.telsarel.recovers.testing.newIntent
import com.telsarel.recovers.testing.startApp
import com.telsarel.recovers.testing.until
import com.telsarel.recovers.testing.waitForText
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Sign-in by email code and Kakao, sign-up and sign-out, from MainActivity against the backend. */
@OptIn(ExperimentalTestApi::class)
class AuthJobsTest : AppTest() {
    /**
     * A getter, so each use reads the session from the current app container rather than one
     * captured when the test was built.
     */
    private val session get() = app.container.session

    /** The home popup is hidden for today, as its own button would, so it never covers the tabs. */
    @Before
    fun hidePopups() {
        val today = KoreanDate.isoDay(Instant.now())
        // One flag per seeded popup, keyed "hidden_<popup id>" with today's day string from
        // KoreanDate. commit() writes synchronously, so the flags are in place before any test
        // starts the app.
        app.getSharedPreferences(HomeViewModel.PREFS, Context.MODE_PRIVATE).edit()
            .apply { server.store.content.seed.popups.forEach { putString("hidden_${it.id}", today) } }.commit()
    }

    private fun ComposeUiTest.tap(text: String) {
        // Waits first because the text may only appear after a network answer; when several nodes
        // match, the last one is scrolled into view and clicked.
        waitForText(text)
        onAllNodesWithText(text).onLast().performScrollTo().performClick()
    }

    /**
     * onNode demands exactly one match, so this relies on the sign-in flow showing a single
     * editable field at a time: the email, then the code, then the nickname.
     */
    private fun ComposeUiTest.field() = onNode(hasSetTextAction() and hasAnyAncestor(hasTestTag("signIn")))

    /** Opens the sign-in flow from the My tab's prompt. */
    private fun ComposeUiTest.openSignInFromMy() {
        onNodeWithTag("tab_my").performClick()
        waitForText(s(R.string.my_signIn_message))
        // The text alone would also match the prompt's plain label, so the matcher adds
        // hasClickAction.
        onNode(hasText(s(R.string.common_signIn)) and hasClickAction()).performClick()
        // The flow counts as open once any node tagged signIn exists.
        until { onAllNodes(hasTestTag("signIn")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Sends a code to [email] and enters the mailed one (or, when [wrong], another one). */
    private fun ComposeUiTest.enterCode(email: String, wrong: Boolean = false) {
        field().performTextInput(email)
        tap(s(R.string.auth_login_sendCode))
        waitForText(s(R.string.auth_login_codeSent, email))
        // The code comes from the stub server's mail store; !! fails the test at once if nothing
        // was mailed to that address.
        val mailed = server.store.mail.lastCode(email)!!
        // For a wrong code each digit moves up by one modulo ten, so "123456" becomes "234567" and
        // "909" becomes "010": same length, every digit different.
        field().performTextInput(if (wrong) mailed.map { '0' + (it - '0' + 1) % 10 }.joinToString("") else mailed)
        tap(s(R.string.auth_login_verify))
    }

    /** The nickname check waits 300 ms after the last keystroke: let that time pass on the main looper. */
    private fun afterTheDebounce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun assertSignedInAs(memberId: String) {
        // Three checks: the session knows the member, the sign-in sheet is closed, and the server
        // holds a grant for that member whose refresh token equals the one the client now keeps.
        assertEquals(memberId, session.me!!.id)
        assertFalse(session.signInShown.value)
        assertTrue(server.store.grants.any { it.memberId == memberId && it.refresh == app.container.api.refreshToken })
    }

    @Test
    fun signInByEmailCodeStoresTheTokensAndShowsTheMember() = runComposeUiTest {
        startApp()
        openSignInFromMy()
        enterCode("member@recovers.example")
        // Polled, since the verify call resolves after the tap returns.
        until { session.state.value is Session.SignedIn }
        assertSignedInAs(server.store.memberByEmail("member@recovers.example")!!.id)
        // The signed-in member's nickname, shown on the My tab.
        waitForText("새벽산책")
        waitForText(s(R.string.my_logout))
    }

    @Test
    fun aWrongCodeShowsItsMessage() = runComposeUiTest {
        startApp()
        // Any members-only action opens the flow: here the community's write button.
        onNodeWithTag("tab_community").performClick()
        until { onAllNodes(hasTestTag("communityWrite")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("communityWrite").performClick()
        until { session.signInShown.value }
        // A random address is new to the server, so the wrong code is the only reason for the
        // refusal.
        enterCode("wrong-${UUID.randomUUID()}@recovers.example", wrong = true)
        waitForText(s(R.string.auth_login_errors_code_wrong))
        // The client must hold no tokens after the refused code.
        assertFalse(app.container.api.isSignedIn)
    }

    @Test
    fun kakaoReturnOnAColdStartSignsIn() = runComposeUiTest {
        // The state is created on the server first, and the authorize step then yields a code
        // bound to it; the test expects kakao-1002 to belong to member m2.
        val state = server.store.account.newKakaoState("app").state
        val code = server.store.account.kakaoAuthorize(state, "kakao-1002")
        // The redirect arrives as the launch intent, so the app must handle it on a cold start
        // before any screen is used.
        startApp(Intent(Intent.ACTION_VIEW, Uri.parse("recovers://auth/kakao?code=$code&state=$state")))
        until { session.state.value is Session.SignedIn }
        assertSignedInAs("m2")
    }

    @Test
    fun kakaoReturnToTheRunningAppSignsIn() = runComposeUiTest {
        val activity = startApp()
        openSignInFromMy()
        tap(s(R.string.auth_login_kakao))
        // The app hands the authorize step to another activity; the shadow records that intent
        // without starting anything.
        until { shadowOf(activity).peekNextStartedActivity() != null }
        val authorize = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, authorize.action)
        assertTrue(authorize.dataString!!.startsWith("${server.baseUrl}/stub/kakao/authorize?state="))
        // The browser step: Kakao shares a member's email, so the new Kakao account is linked to them.
        val state = authorize.data!!.getQueryParameter("state")!!
        val kakaoId = "kakao-${UUID.randomUUID()}"
        val code = server.store.account.kakaoAuthorize(state, kakaoId, "doctor@recovers.example")
        // Delivered as a new intent to the running activity rather than as a fresh launch.
        newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("recovers://auth/kakao?code=$code&state=$state")))
        until { session.state.value is Session.SignedIn }
        val doctor = server.store.memberByEmail("doctor@recovers.example")!!
        assertSignedInAs(doctor.id)
        // The server has linked the new id to the existing member with the shared email.
        assertEquals(doctor.id, server.store.account.kakaoLinks[kakaoId])
    }

    @Test
    fun signUpChecksTheNicknameOpensEachTermAndRefusesAnUnderAgeBirthDate() = runComposeUiTest {
        startApp()
        openSignInFromMy()
        val email = "new-${UUID.randomUUID()}@recovers.example"
        enterCode(email)
        waitForText(s(R.string.auth_signup_provedEmail, email))
        field().performTextInput("새벽산책")
        afterTheDebounce()
        waitForText(s(R.string.auth_signup_nicknameTaken))
        // The UUID prefix is six hex characters and the filter keeps only letters and digits,
        // giving a nickname no earlier run has taken.
        val nickname = "새싹" + UUID.randomUUID().toString().take(6).filter(Char::isLetterOrDigit)
        field().performTextReplacement(nickname)
        afterTheDebounce()
        waitForText(s(R.string.auth_signup_nicknameAvailable))
        tap(s(R.string.auth_signup_female))
        // The youngest year offered, on its last day: 13 years old (except on 31 December).
        val year = KoreanDate.year(Instant.now()) - 14
        // Each picker is opened by its label, then its value is chosen.
        tap(s(R.string.common_birthDate_year)); tap(s(R.string.common_birthDate_yearValue, year))
        tap(s(R.string.common_birthDate_month)); tap(s(R.string.common_birthDate_monthValue, 12))
        tap(s(R.string.common_birthDate_day)); tap(s(R.string.common_birthDate_dayValue, 31))
        // Each term opens its text.
        val terms = server.store.seed.account.terms.filter { it.shownAtSignup }
        // The i-th view button belongs to the i-th term shown at sign-up; each must open a WebView
        // whose loaded HTML contains that term's body, and the last close button shuts it before
        // the next.
        terms.forEachIndexed { i, term ->
            onAllNodesWithText(s(R.string.auth_signup_view))[i].performScrollTo().performClick()
            until { androidViews.any { (it as? WebView)?.let { v -> shadowOf(v).lastLoadDataWithBaseURL?.data?.contains(term.bodyHtml) } == true } }
            onAllNodesWithText(s(R.string.common_close)).onLast().performClick()
        }
        tap(s(R.string.auth_signup_agreeAll))
        tap(s(R.string.auth_signup_submit))
        // Agreeing and submitting with the too-young date must be refused with the under-age
        // message.
        waitForText(s(R.string.auth_signup_errors_under_age))
        // Tapping the chosen year reopens the list; six years earlier puts the birth date twenty
        // years back, old enough to pass.
        tap(s(R.string.common_birthDate_yearValue, year)); tap(s(R.string.common_birthDate_yearValue, year - 6))
        tap(s(R.string.auth_signup_submit))
        until { session.state.value is Session.SignedIn }
        val member = server.store.memberByEmail(email)!!
        assertEquals(nickname, member.nickname)
        assertEquals("${year - 6}-12-31", member.birthDate)
        // The server must record consent to exactly the terms shown at sign-up, in any order.
        assertEquals(terms.map { it.id }.toSet(), server.store.account.consents[member.id]!!.toSet())
        assertSignedInAs(member.id)
    }

    @Test
    fun signOutFromTheMyHubLeavesTheAppSignedOut() = runComposeUiTest {
        // Runs before startApp so the app starts already holding a session.
        signedInAs("member@recovers.example")
        startApp()
        until { session.state.value is Session.SignedIn }
        // Captured before sign-out so the server can be searched for that exact grant afterwards.
        val refresh = app.container.api.refreshToken
        onNodeWithTag("tab_my").performClick()
        tap(s(R.string.my_logout))
        until { session.state.value == Session.SignedOut }
        waitForText(s(R.string.my_signIn_message))
        assertFalse(app.container.api.isSignedIn)
        // Sign-out must remove the grant on the server, not only drop the tokens on the device.
        assertTrue(server.store.grants.none { it.refresh == refresh })
    }
}

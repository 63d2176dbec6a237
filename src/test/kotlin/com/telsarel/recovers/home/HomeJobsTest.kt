/*
 * Drives the Home tab end to end from MainActivity against the stub backend that AppTest provides.
 * The tests check each seeded feed section, the best-posts period switch, the daily popup's "hide
 * for today" setting surviving a restart, and the first-steps guide saving its outcome. The
 * helpers wait for text, then for every indeterminate spinner to disappear, before scrolling or
 * tapping, because sections that load later shift the layout.
 */
package com.telsarel.recovers.home

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.OnboardingOutcome
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.testing.AppTest
import com.telsarel.recovers.testing.startApp
import com.telsarel.recovers.testing.until
import com.telsarel.recovers.testing.waitForText
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 7: the Home tab's feed, popup and first-steps guide, from MainActivity against the backend. */
@OptIn(ExperimentalTestApi::class)
class HomeJobsTest : AppTest() {
    /**
     * The popup's "hide for today" choice is stored here as hidden_<popup id> mapped to the Seoul
     * ISO day.
     */
    private val popups get() = app.getSharedPreferences("home_popups", Context.MODE_PRIVATE)

    /** Starts the app with the seeded popup already hidden for today. */
    private fun ComposeUiTest.startWithoutPopup() {
        hideTodaysPopup()
        startApp()
    }

    private fun ComposeUiTest.shown(text: String) =
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls to [text] once no section is loading any more (a section loading above moves it). */
    private fun ComposeUiTest.scrollTo(text: String, exact: Boolean = false) = waitForText(text).let {
        // Continues only once no indeterminate progress indicator remains anywhere on screen.
        until { onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // With exact false, the first node whose text merely contains the string is used.
        onAllNodesWithText(text, substring = !exact).onFirst().performScrollTo()
    }

    private fun ComposeUiTest.tap(text: String, exact: Boolean = false) = scrollTo(text, exact).performClick()

    @Test
    fun feedShowsEachKindAndOpensATest() = runComposeUiTest {
        startWithoutPopup()
        listOf(
            "마음 일기 워크숍", // upcoming meetup
            "잠이 안 올 때 다들 어떻게 하세요?", // best post of the week
            "알코올·도박 중독 전문 상담 12년", // recommended expert
            "갈망이 올라올 때 10분 버티는 법", // featured video
            "첫 100일 ② 마음이 따라오는 시간", // column
            "스마트폰 과의존 자가진단", // popular test
            "주말 루틴 점검", // survey
        ).forEach { waitForText(it) }
        // The banner is an image, found by its content description rather than by text.
        until { runCatching { onNodeWithContentDescription("봄맞이 회복 모임").assertExists() }.isSuccess }
        // The count before the tap; opening the test must raise it by exactly one on the server.
        val views = server.store.quiz.views["t1"] ?: 0
        tap("스마트폰 과의존 자가진단")
        waitForText(s(R.string.tests_run_start))
        until { server.store.quiz.views["t1"] == views + 1 }
    }

    @Test
    fun bestPostsPeriodSwitchReloads() = runComposeUiTest {
        startWithoutPopup()
        // The chips scroll only sideways: bring the rows under them into the window first.
        scrollTo("잠이 안 올 때 다들 어떻게 하세요?")
        tap(s(R.string.home_best_periods_day), exact = true)
        // The day period must reload the section, so the week's best post disappears and the day's
        // appears.
        until { !shown("잠이 안 올 때 다들 어떻게 하세요?") }
        waitForText("오늘로 단주 30일째예요")
    }

    @Test
    fun popupHiddenForTodayStaysHiddenOnTheNextStart() {
        // Two separate compositions share one application's preferences, so the second start reads
        // the day stored by the first.
        runComposeUiTest {
            startApp()
            waitForText("매일 10분 걷기 챌린지")
            onNodeWithText(s(R.string.home_popup_hideToday)).performClick()
            until { !shown("매일 10분 걷기 챌린지") }
            // The stored value is today's ISO day, which is what the next start compares against.
            assertEquals(KoreanDate.isoDay(Instant.now()), popups.getString("hidden_pp1", null))
        }
        runComposeUiTest {
            startApp()
            // Waiting for other sections gives the popup time to show if it were going to.
            waitForText("주말 루틴 점검")
            waitForText("오늘로 단주 30일째예요")
            assertEquals(false, shown("매일 10분 걷기 챌린지"))
        }
    }

    @Test
    fun guideFirstActionSavesOnboarding() = runComposeUiTest {
        val seeded = server.store.memberByEmail("member@recovers.example")!!
        // A copy of the seeded member with no onboarding record, so the guide is offered to it.
        val me = seeded.copy(id = "hq-guide", email = "homequiz-guide@recovers.example", nickname = "안내받는회원", onboarding = null)
        server.store.members[me.id] = me
        signedInAs(me.email)
        startWithoutPopup()
        waitForText(s(R.string.home_onboarding_label))
        // Limits matches to nodes inside the guide, so buttons with the same text elsewhere on
        // Home are ignored.
        val guide = hasAnyAncestor(hasTestTag("onboarding"))
        onNode(hasText(s(R.string.home_onboarding_begin)) and guide).performClick()
        // Five taps on "next" move from the first step to the final one, which offers the actions.
        repeat(5) { onNode(hasText(s(R.string.home_onboarding_next)) and guide).performScrollTo().performClick() }
        waitForText(s(R.string.home_onboarding_finish))
        onNode(hasText(s(R.string.home_onboarding_actions_test_title)) and guide).performScrollTo().performClick()
        waitForText(s(R.string.tests_list_searchPlaceholder))
        // Choosing the test action must both open the tests list and store a Completed outcome on
        // the server.
        until { server.store.members[me.id]!!.onboarding?.outcome == OnboardingOutcome.Completed }
    }
}

/*
 * Exercises the survey and test flows reached from the Stories tab and checks both the screens and
 * the rows the quiz store keeps. member clones a seeded expert under a fixed id, so results can be
 * filtered by memberId without mixing. openFromStories hides the day's home popup before starting
 * the app, so nothing covers the tabs. tap waits for its text and for every indeterminate progress
 * bar to disappear before clicking, matching by substring unless exact is set. One test runs
 * signed out and checks that the result is tied to a viewer token instead of a member. Another
 * swaps the session on an open screen to show that one member cannot read another's survey result.
 */
package com.telsarel.recovers.quiz

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.telsarel.recovers.MainActivity
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.testing.AppTest
import com.telsarel.recovers.testing.startApp
import com.telsarel.recovers.testing.until
import com.telsarel.recovers.testing.waitForText
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 35–36: surveys and tests, reached from the Stories hub, against the backend replacement. */
@OptIn(ExperimentalTestApi::class)
class QuizJobsTest : AppTest() {

    /** A member of this class's own, so results of other tests never mix in. */
    private fun member(id: String): Me {
        // Copies the seeded expert. The id is reused as the email's local part and as the
        // nickname, and the copy is stored in members under that id, replacing any earlier entry.
        val seeded = server.store.memberByEmail("expert@recovers.example")!!
        return seeded.copy(id = id, email = "$id@recovers.example", nickname = id).also { server.store.members[id] = it }
    }

    /** Starts the app (seeded popup hidden for today) and opens the Stories hub's section [title]. */
    private fun ComposeUiTest.openFromStories(title: Int) = startWithoutPopup().also {
        onNodeWithTag("tab_stories").performClick()
        // exact stops the section title from matching inside a longer description on the hub.
        tap(s(title), exact = true)
    }

    private fun ComposeUiTest.startWithoutPopup(): MainActivity {
        // The popup has to be hidden before the app starts, since the home screen decides at start
        // whether to show it.
        hideTodaysPopup()
        return startApp()
    }

    /**
     * Substring matching, so rows whose text combines several parts still count.
     */
    private fun ComposeUiTest.shown(text: String) =
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.tap(text: String, exact: Boolean = false) {
        waitForText(text)
        // A section still loading above would move the target between press and release.
        until { onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // onFirst presses the topmost match when the text appears more than once.
        onAllNodesWithText(text, substring = !exact).onFirst().performScrollTo().performClick()
    }

    @Test
    fun surveyTakenAlongABranchShowsItsResult() = runComposeUiTest {
        val me = member("hq-survey")
        signedInAs(me.email)
        openFromStories(R.string.stories_hub_surveys_title)
        waitForText("주말 루틴 점검")
        // Choosing this category hides the survey that was visible before, which the next wait
        // checks.
        tap("회복 단계", exact = true)
        until { !shown("주말 루틴 점검") }
        tap("나에게 맞는 회복 활동 찾기")
        tap(s(R.string.surveys_run_start))
        // Each answer tapped leads along one branch of the survey.
        tap("혼자 있는 시간이 길어요")
        tap("아직 부담스러워요")
        waitForText("기록형")
        waitForText(s(R.string.surveys_result_retake))
        val stored = server.store.quiz.surveyResults.last { it.memberId == me.id }
        // The stored answer keys and result key follow that branch: the two chosen answers are a1
        // and a3, and the result is r2.
        assertEquals(listOf("a1", "a3") to "r2", stored.answerKeys to stored.resultKey)
    }

    @Test
    fun testTakenSignedOutIsReadWithItsViewerTokenAndShared() = runComposeUiTest {
        val activity = openFromStories(R.string.stories_hub_tests_title)
        tap("나의 스트레스 대처 유형")
        waitForText(s(R.string.tests_run_start))
        onNodeWithTag("testStart").performScrollTo().performClick()
        // Presses the first answer of each of the three questions.
        repeat(3) { onAllNodesWithTag("answer").onFirst().performScrollTo().performClick() }
        onNodeWithTag("testSubmit").performScrollTo().performClick()
        waitForText("건강한 대처형")
        val stored = server.store.quiz.testResults.last()
        // Taken signed out, the result has no member but does carry a viewer token.
        assertNull(stored.memberId)
        assertNotNull(stored.viewerToken)
        // The app's viewer-token store returns that same token under X-Recovers-Viewer-Token for
        // this result's id.
        assertEquals(stored.viewerToken, app.container.viewerTokens.headers(stored.result.id)["X-Recovers-Viewer-Token"])
        // The band's recommended column shows, and the share sheet gets the test's page.
        waitForText("첫 100일 ② 마음이 따라오는 시간")
        tap(s(R.string.tests_result_share))
        // Sharing starts a chooser whose EXTRA_INTENT wraps the actual send intent.
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the web address of test t2's page under the app's web base.
        assertEquals("${app.container.webBase}/content/tests/t2", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun testListByKindFiltersByCategoryAndSearch() = runComposeUiTest {
        openFromStories(R.string.stories_hub_tests_title)
        waitForText(s(R.string.tests_list_popular))
        waitForText("나의 스트레스 대처 유형")
        assertEquals(false, shown("음주 습관 점검")) // a checkup, not a test
        tap("마음", exact = true)
        // The category filter removes a test outside that category, while the one inside it stays.
        until { !shown("스마트폰 과의존 자가진단") }
        waitForText("나의 스트레스 대처 유형")
        tap(s(R.string.common_all), exact = true)
        onNode(hasSetTextAction()).performTextInput("디톡스")
        // The search runs on the IME action, not while typing.
        onNode(hasSetTextAction()).performImeAction()
        until { !shown("나의 스트레스 대처 유형") }
        waitForText("스마트폰 과의존 자가진단")
    }

    @Test
    fun anotherMemberCannotReadSomeonesSurveyResult() = runComposeUiTest {
        val owner = member("hq-owner")
        // The survey result belongs to the owner and is submitted straight to the store.
        server.store.quiz.submitSurvey("s2", listOf("w1b"), owner.id)
        signedInAs(owner.email)
        startWithoutPopup()
        onNodeWithTag("tab_my").performClick()
        tap(s(R.string.me_nav_surveys))
        waitForText("주말 루틴 점검")
        // Another member's session takes over before the row is opened.
        signedInAs(member("hq-other").email)
        // The row is opened as the other member, so the server refuses and the not-found message
        // shows. The owner's result label must not appear.
        tap("주말 루틴 점검")
        waitForText(s(R.string.surveys_result_notFound))
        assertEquals(false, shown("리듬 회복 필요"))
    }
}

/*
 * Runs the Stories tab flows against the in-process server and asserts on its content store: hub
 * previews, video and column lists, experts with questions and replies, an expert's motto and the
 * column editor. open hides the day's popup and starts the app. When the API already holds a
 * sign-in, it waits for the session to become SignedIn before touching a tab, so screens load as
 * that member. switchTo changes the member while the app runs and reloads the session at once.
 * Tests that add or change store rows remove or restore them at the end, some in finally blocks,
 * so the seed is left as it was.
 */
package com.telsarel.recovers.stories

import android.content.Context
import android.webkit.WebView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasImeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.viewinterop.androidViews
import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.PostStatus
import com.telsarel.recovers.core.model.ReportTargetKind
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.stub.ContentStore
import com.telsarel.recovers.testing.AppTest
import com.telsarel.recovers.testing.pump
import com.telsarel.recovers.testing.startApp
import com.telsarel.recovers.testing.until
import com.telsarel.recovers.testing.waitForText
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 8–14: the stories hub, video and column lists and reading, experts, questions, motto, column editor. */
@OptIn(ExperimentalTestApi::class)
class StoriesJobsTest : AppTest() {

    /**
     * Presence check by any matcher. Fetching never throws on zero nodes, so it can be polled.
     */
    private fun ComposeUiTest.shows(m: SemanticsMatcher) = onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.tap(text: String) {
        waitForText(text)
        // Presses the first match after it appears, scrolling it into view first.
        onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    }

    /**
     * Compares the latest Robolectric toast with the resolved string resource.
     */
    private fun ComposeUiTest.toast(id: Int) = until { ShadowToast.getTextOfLatestToast() == s(id) }

    /** Starts the app (as the stored member, if any; today's home popup hidden) and opens [tab]. */
    private fun ComposeUiTest.open(tab: String) {
        hideTodaysPopup()
        startApp()
        // Without this wait, a tab could load signed out before the stored session is applied.
        if (app.container.api.isSignedIn) until { app.container.session.state.value is Session.SignedIn }
        onNodeWithTag("tab_$tab").performClick()
    }

    private fun ComposeUiTest.openStories() {
        open("stories")
        // The hub's test tag shows it has been composed.
        until { shows(hasTestTag("storiesHub")) }
    }

    private fun ComposeUiTest.back() {
        onNodeWithContentDescription(s(R.string.common_back)).performClick()
        // pump runs after each back, so the next step works against the screen that back returned
        // to.
        pump()
    }

    /** The member [email] signs in on the running app, as a sign-in would store it. */
    private fun switchTo(email: String) {
        signedInAs(email)
        // runBlocking waits for reloadMe, so the running session holds the new member before the
        // test goes on.
        runBlocking { app.container.session.reloadMe() }
    }

    /** Opens the expert whose tile shows [headline]. */
    private fun ComposeUiTest.openExpert(headline: String) {
        tap(headline)
        // The ask button shows that the profile has opened.
        waitForText(s(R.string.experts_profile_ask))
    }

    @Test
    fun hubShowsPreviewsAndOpensEachList() = runComposeUiTest {
        openStories()
        // Each preview named here has to be visible on the hub.
        listOf(VIDEO, COLUMN_FAMILY, KIM, "스마트폰 과의존 자가진단", "주말 루틴 점검").forEach { waitForText(it) }
        // Maps each section's description to a matcher that is present only on that section's list
        // screen.
        mapOf(
            R.string.stories_hub_videos_description to hasTestTag("videoList"),
            R.string.stories_hub_columns_description to hasTestTag("columnList"),
            R.string.stories_hub_experts_description to hasText(s(R.string.experts_searchPlaceholder)),
            R.string.stories_hub_tests_description to hasText(s(R.string.tests_list_searchPlaceholder)),
            R.string.stories_hub_surveys_description to hasText(s(R.string.surveys_list_searchPlaceholder)),
        ).forEach { (section, list) ->
            tap(s(section))
            until { shows(list) }
            // Tapping the Stories tab again returns to the hub for the next section.
            onNodeWithTag("tab_stories").performClick()
            until { shows(hasTestTag("storiesHub")) }
        }
    }

    @Test
    fun columnListFiltersByCategoryAndSearch() = runComposeUiTest {
        openStories()
        tap(s(R.string.stories_hub_columns_description))
        waitForText(COLUMN_FAMILY)
        tap("마음 건강")
        // The category filter keeps the second series column and drops the family column.
        until { shows(hasText(SERIES_2)) && !shows(hasText(COLUMN_FAMILY)) }
        // The search runs with the category still selected, leaving only the first series column.
        onNode(hasImeAction(ImeAction.Search)).run { performTextInput("수면"); performImeAction() }
        until { shows(hasText(SERIES_1)) && !shows(hasText(SERIES_2)) }
    }

    @Test
    fun readingAVideoShowsItsSeriesNeighbours() = runComposeUiTest {
        openStories()
        tap(s(R.string.stories_hub_videos_description))
        tap(SERIES_3)
        val previous = s(R.string.community_post_previous)
        // The last episode shows a previous link to the second episode and no next link.
        until { shows(hasText(previous) and hasText(SERIES_2)) && !shows(hasText(s(R.string.community_post_next))) }
        onNodeWithText(previous).performScrollTo().performClick()
        // The post title changes once the previous episode has opened.
        until { shows(hasTestTag("postTitle") and hasText(SERIES_2)) }
        // The middle episode has neighbours on both sides.
        until { shows(hasText(previous) and hasText(SERIES_1)) && shows(hasText(s(R.string.community_post_next)) and hasText(SERIES_3)) }
        // Reading registered a viewer on post sp5 in the store.
        assertTrue(server.store.content.posts.getValue("sp5").viewers.isNotEmpty())
    }

    @Test
    fun expertDirectoryByJobOpensAProfileWithTheirColumns() = runComposeUiTest {
        openStories()
        tap(s(R.string.stories_hub_experts_description))
        waitForText(KIM)
        tap("정신건강의학과 전문의")
        // Filtering by job leaves PARK and removes KIM.
        until { shows(hasText(PARK)) && !shows(hasText(KIM)) }
        openExpert("회복을 돕는 정신건강의학과 진료")
        waitForText("게임을 내려놓은 1년, 가족이 달라졌어요")
        // The columns tab label carries the count of columns, here 1.
        tap("${s(R.string.experts_profile_tabs_columns)} 1")
        waitForText(COLUMN_FAMILY)
    }

    @Test
    fun aMemberAsksAndTheExpertReplies() = runComposeUiTest {
        signedInAs(MEMBER)
        openStories()
        openExpert(KIM_HEADLINE)
        tap(s(R.string.experts_profile_ask))
        // The placeholder is formatted with the expert's name, so the field is found by that exact
        // text.
        onNodeWithText(s(R.string.experts_questions_placeholder, KIM)).performTextInput("단주 첫 주에 잠이 안 와요.")
        tap(s(R.string.experts_questions_submit))
        toast(R.string.experts_questions_asked)
        val asked = server.store.content.questions.values.single { it.content == "단주 첫 주에 잠이 안 와요." }
        // The question is stored from m1 to m2, the ids the test expects for MEMBER and KIM.
        assertEquals("m1" to "m2", asked.authorId to asked.expertId)

        // Switching before going back means the profile reopens as the expert.
        switchTo(EXPERT)
        back()
        openExpert(KIM_HEADLINE)
        tap(s(R.string.experts_profile_ask))
        // The expert sees a notice that this is their own profile.
        waitForText(s(R.string.experts_questions_ownProfile))
        tap(s(R.string.experts_questions_writeReply))
        onNodeWithText(s(R.string.experts_questions_replyPlaceholder)).performTextInput("저녁 산책을 권해요.")
        tap(s(R.string.experts_questions_saveReply))
        waitForText(s(R.string.experts_questions_replyFrom, KIM))
        waitForText("저녁 산책을 권해요.")
        // asked is the store's row object, so the reply saved through the app is visible on it.
        assertEquals("저녁 산책을 권해요.", asked.reply)
    }

    // The report dialog toasts from its composition scope after the call: a standard dispatcher brings
    // it back to a thread with a looper (the unconfined default resumes on the network thread).
    @Test
    fun aMemberReportsAQuestionAndDeletesTheirOwn() = runComposeUiTest(effectContext = StandardTestDispatcher()) {
        val c = server.store.content
        // An hour ahead, and other a minute later still. That ordering is why the first "more"
        // button below belongs to other and the second to mine.
        val later = Instant.now().plusSeconds(3600)
        val mine = ContentStore.QuestionRow(server.store.newId("q"), "m2", "m1", "지울 질문", false, null, later)
        val other = ContentStore.QuestionRow(server.store.newId("q"), "m2", "mx1", "신고할 질문", false, null, later.plusSeconds(60))
        listOf(mine, other).forEach { c.questions[it.id] = it }
        signedInAs(MEMBER)
        openStories()
        openExpert(KIM_HEADLINE)
        tap(s(R.string.experts_profile_ask))
        waitForText("지울 질문")
        // The first "more" menu belongs to the other member's question, the one to report.
        onAllNodesWithTag("more")[0].performScrollTo().performClick()
        onNodeWithTag("more_report").performClick()
        onNodeWithText(s(R.string.reports_reasons_spam)).performClick()
        onAllNodesWithText(s(R.string.reports_submit)).onLast().performClick()
        toast(R.string.reports_sent)
        // The report is stored against the expert question, with m1 as reporter.
        assertTrue(c.reports.any { it.kind == ReportTargetKind.ExpertQuestion && it.targetId == other.id && it.reporterId == "m1" })

        onAllNodesWithTag("more")[1].performScrollTo().performClick()
        onNodeWithTag("more_delete").performClick()
        // Waits for the confirmation text to show and for the menu to close.
        until { shows(hasText(s(R.string.experts_questions_confirmDelete))) && !shows(hasTestTag("more_delete")) }
        // The last match is the confirmation's delete button.
        onAllNodesWithText(s(R.string.experts_questions_delete)).onLast().performScrollTo().performClick()
        until { mine.id !in c.questions && !shows(hasText("지울 질문")) }
        // Removes the reported row, which the test added, so the store is left as seeded.
        c.questions.remove(other.id)
    }

    @Test
    fun anExpertSavesTheirMotto() = runComposeUiTest {
        val profile = server.store.content.experts.getValue("m2")
        // The seeded motto is kept so the finally block can put it back.
        val seeded = profile.motto!!
        try {
            signedInAs(EXPERT)
            open("my")
            tap(s(R.string.me_nav_badges))
            waitForText(seeded)
            tap(s(R.string.me_expert_motto_edit))
            // The motto field is found by the seeded text it shows.
            onNodeWithText(seeded).performTextReplacement("한 걸음씩 함께 가요.")
            tap(s(R.string.me_expert_motto_save))
            // The saved motto is displayed between quotation marks.
            waitForText("“한 걸음씩 함께 가요.”")
            assertEquals("한 걸음씩 함께 가요.", profile.motto)
        } finally {
            // Restores the motto even when an assertion fails.
            profile.motto = seeded
        }
    }

    /** Opens the column editor from the column list and fills it in; the body through the editor page's bridge. */
    private fun ComposeUiTest.writeColumn(title: String, html: String) {
        tap(s(R.string.stories_hub_columns_description))
        // The write button appears only after the list has loaded for an expert.
        until { shows(hasTestTag("columnWrite")) }
        onNodeWithTag("columnWrite").performClick()
        tap(s(R.string.community_form_categoryChoose))
        // onLast picks the category in the open picker rather than other text with the same label.
        onAllNodesWithText("마음 건강").onLast().performClick()
        onNodeWithText(s(R.string.community_form_titlePlaceholder)).performTextInput(title)
        // single fails unless exactly one WebView, the editor, is embedded.
        val editor = androidViews.filterIsInstance<WebView>().single()
        assertTrue(shadowOf(editor).lastLoadedUrl.endsWith("/app/editor"))
        // The body is set by calling the page bridge's postMessage with a change message, as the
        // editor page would. Reflection is needed because getJavascriptInterface returns a plain
        // Object.
        val bridge = shadowOf(editor).getJavascriptInterface("RecoversEditor")
        bridge.javaClass.getMethod("postMessage", String::class.java)
            .invoke(bridge, """{"type":"change","html":"$html"}""")
        pump()
        tap(s(R.string.community_form_submit))
    }

    @Test
    fun anExpertWritesAColumn() = runComposeUiTest {
        signedInAs(EXPERT)
        openStories()
        writeColumn("금주 첫 달의 식단", "<p>물을 자주 마셔요.</p>")
        toast(R.string.community_form_columnPending)
        val saved = server.store.content.posts.values.single { it.title == "금주 첫 달의 식단" }
        // A column from an expert is stored as Pending on the Column board, with the chosen
        // category's id, the sent HTML and m2 as author.
        assertEquals(listOf(BoardCode.Column, PostStatus.Pending, "cat-col-mind", "<p>물을 자주 마셔요.</p>", "m2"),
            listOf(saved.board, saved.status, saved.categoryId, saved.bodyHtml, saved.authorId))
        waitForText("금주 첫 달의 식단")
        // Removes the new post so later tests see the seeded posts only.
        server.store.content.posts.remove(saved.id)
    }

    @Test
    fun aNonExpertCannotWriteAColumn() = runComposeUiTest {
        signedInAs(MEMBER)
        openStories()
        tap(s(R.string.stories_hub_columns_description))
        waitForText(COLUMN_FAMILY)
        // A plain member gets no write button.
        assertTrue(!shows(hasTestTag("columnWrite")))
        // An expert whose level the operators withdrew meanwhile is refused by the server.
        switchTo(EXPERT)
        back()
        val expert = server.store.members.getValue("m2")
        try {
            // The level is lowered only on the server, so the app still treats the member as an
            // expert and offers the write button.
            server.store.members["m2"] = expert.copy(level = Level.Normal)
            writeColumn("자격 없는 칼럼", "<p>본문</p>")
            // The server refuses the write, and the app shows the forbidden error.
            waitForText(s(R.string.community_errors_write_forbidden))
            assertTrue(server.store.content.posts.values.none { it.title == "자격 없는 칼럼" })
        } finally {
            // Restores the seeded expert even when an assertion fails.
            server.store.members["m2"] = expert
        }
    }

    /**
     * Emails, names and titles these tests expect to find in the seed.
     */
    private companion object {
        const val MEMBER = "member@recovers.example"
        const val EXPERT = "expert@recovers.example"
        const val KIM = "마음상담사김하늘"
        const val PARK = "마음주치의박준"
        const val KIM_HEADLINE = "알코올·도박 중독 전문 상담 12년"
        const val VIDEO = "갈망이 올라올 때 10분 버티는 법"
        const val COLUMN_FAMILY = "아이의 스마트폰, 빼앗기 전에 대화부터"
        const val SERIES_1 = "첫 100일 ① 몸이 먼저 알아차리는 변화"
        const val SERIES_2 = "첫 100일 ② 마음이 따라오는 시간"
        const val SERIES_3 = "첫 100일 ③ 흔들리는 날을 위한 계획"
    }
}

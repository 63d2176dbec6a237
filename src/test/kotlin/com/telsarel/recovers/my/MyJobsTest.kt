/*
 * Drives the My tab end to end with Compose UI tests on Robolectric, against the in-process
 * server, and checks both the screens and the rows in server.store. Most tests first make a member
 * of their own with freshMember, so the rows they assert on never collide with other tests. They
 * then start the app, move through it by visible text or test tags, and read or change the store
 * directly. Every helper waits with until before acting, because screens load asynchronously. pick
 * answers the document picker by queuing a Robolectric activity result whose URI the content
 * resolver shadow serves from the png bytes. Some tests change the store in the middle of a flow,
 * for example answering an inquiry or reviewing a level-up, so that the app meets the server's
 * refusals.
 */
package com.telsarel.recovers.my

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.viewinterop.androidViews
import com.telsarel.recovers.MainActivity
import com.telsarel.recovers.R
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.LevelupCategory
import com.telsarel.recovers.core.model.LevelupLevel
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.core.model.Notice
import com.telsarel.recovers.core.model.Onboarding
import com.telsarel.recovers.core.model.OnboardingOutcome
import com.telsarel.recovers.core.util.KoreanDate
import com.telsarel.recovers.stub.AccountInquiry
import com.telsarel.recovers.stub.AccountLevelup
import com.telsarel.recovers.testing.AppTest
import com.telsarel.recovers.testing.PickedFiles
import com.telsarel.recovers.testing.startApp
import com.telsarel.recovers.testing.until
import com.telsarel.recovers.testing.waitForText
import java.io.ByteArrayInputStream
import java.time.Duration
import java.time.Instant
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 27–34: the My tab, profile, withdrawal, badges, inquiries, results, world and the customer centre. */
@OptIn(ExperimentalTestApi::class)
class MyJobsTest : AppTest() {
    /**
     * A getter, so each use reads server.store.account again instead of keeping the object that
     * existed when the class was built.
     */
    private val account get() = server.store.account
    /**
     * These bytes become the content of every picked document in pick. Flag 0 is Base64.DEFAULT.
     */
    private val png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0)
    /**
     * Matches an indeterminate progress indicator. The attachment-viewer test waits until none
     * remains before it judges what the viewer shows.
     */
    private val spinner = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo.Indeterminate)

    @Before
    fun picker() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "docs")
    }

    /** A member of this test alone (a copy of the seeded member, onboarded), signed in. */
    private fun freshMember(): Me {
        // newId with the prefix "my" gives an unused id, so the copy's id, email and nickname
        // never clash with the seeded member or with another test's member.
        val id = server.store.newId("my")
        // Copies the seeded member and marks onboarding Completed, so the app goes straight past
        // onboarding. The !! fails the test at once if the seed has no member with that email.
        server.store.members[id] = server.store.memberByEmail("member@recovers.example")!!.copy(
            id = id, email = "$id@recovers.example", nickname = "회원$id",
            onboarding = Onboarding(OnboardingOutcome.Completed, "2024-05-01T00:00:00Z"),
        )
        // The returned Me is what the tests compare nickname, email and id against.
        return signedInAs("$id@recovers.example")
    }

    /** Starts the app and opens My hub's entry [item]. */
    private fun ComposeUiTest.openMy(item: Int): MainActivity = start().also {
        // The hub has to be open before tap can find the entry's text. tap waits for that text to
        // appear.
        onNodeWithTag("tab_my").performClick()
        tap(s(item))
    }

    /**
     * Answers presence without throwing. An assertion would fail on zero matches, but an empty
     * fetched list just gives false, so this can be polled.
     */
    private fun ComposeUiTest.shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.tap(text: String) {
        // Waits for the text, then presses the last match. When a confirmation repeats a button
        // label, as in the delete flows, the later node is the one pressed. performScrollTo is
        // wrapped in runCatching because it throws for nodes that have no scrollable parent.
        until { shown(text) }
        onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun ComposeUiTest.tapTag(tag: String) {
        // Waits until the tag exists. onNodeWithTag then needs exactly one node with that tag and
        // fails on duplicates.
        until { onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag(tag).performScrollTo().performClick()
    }

    /** Replaces the text of the field showing [now] (its placeholder or value). */
    private fun ComposeUiTest.type(now: String, text: String) {
        // A field is found by its set-text action together with the text it shows now, which is
        // its placeholder when it is empty. After a replacement, the new value is what the next
        // type call must match, as in the consecutive nickname edits.
        val field = hasSetTextAction() and hasText(now)
        until { onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        // onFirst picks one field when several share the same shown text.
        onAllNodes(field).onFirst().performScrollTo().performTextReplacement(text)
    }

    private fun ComposeUiTest.back() = onNodeWithContentDescription(s(R.string.common_back)).performClick()

    /**
     * Only the most recent Robolectric toast counts, so a different toast shown later keeps this
     * waiting.
     */
    private fun ComposeUiTest.toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** Answers the document picker that [activity] opened with a PNG named [name]. */
    private fun ComposeUiTest.pick(activity: Activity, name: String) {
        // Peeks rather than takes, so the started activity-for-result request stays queued until
        // the app has actually launched the picker.
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Takes the request off the queue. Its intent is needed to route the result back to the
        // caller that asked.
        val request = shadowOf(activity).nextStartedActivityForResult
        val uri = Uri.parse("content://docs/$name")
        // The resolver shadow serves the png bytes for this URI, so reading the picked file gives
        // exactly those bytes.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
        // RESULT_OK with the URI as data is what the app receives when a user chooses a file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Returns only once the file name is on screen, so a submit that follows carries the
        // attachment.
        waitForText(name)
    }

    /**
     * Checks the HTML last given to loadDataWithBaseURL in each WebView embedded in Compose. Pages
     * loaded by URL never match here.
     */
    private fun htmlShown(text: String) =
        androidViews.filterIsInstance<WebView>().any { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains(text) == true }

    /**
     * Adds an inquiry straight to the account store, bypassing the app. freshId is given the
     * existing ids so the new id is unused, and the body is the title followed by a fixed suffix.
     */
    private fun inquiry(me: Me, title: String) = AccountInquiry(
        account.freshId("iq", account.inquiries.map { it.id }), me.id, title, "$title 본문", createdAt = Instant.now().toString(),
    ).also { account.inquiries += it }

    @Test
    fun hubShowsTheMemberAndOpensEachMenuEntry() = runComposeUiTest {
        val me = freshMember()
        start()
        onNodeWithTag("tab_my").performClick()
        waitForText(me.nickname)
        waitForText(me.email)
        // The centre section heading appears only on the hub. Its absence shows a screen was
        // pushed, and its return shows that back landed on the hub.
        val hub = s(R.string.my_section_center)
        // Pairs each hub entry's label with the title of the screen it must open. Notices, FAQ and
        // legal documents use the same string for label and title.
        listOf(
            R.string.me_nav_profile to R.string.me_profile_title, R.string.me_nav_badges to R.string.badges_my_title,
            R.string.me_nav_challenges to R.string.challenges_mine_title, R.string.me_nav_posts to R.string.community_me_postsTitle,
            R.string.me_nav_bookmarks to R.string.community_me_bookmarksTitle, R.string.me_nav_tests to R.string.me_tests_title,
            R.string.me_nav_surveys to R.string.me_surveys_title, R.string.me_nav_inquiries to R.string.me_inquiries_title,
            R.string.me_nav_meetups to R.string.meetups_orders_title, R.string.me_nav_coupons to R.string.coupons_box_title,
            R.string.me_nav_world to R.string.world_title, R.string.center_notices_title to R.string.center_notices_title,
            R.string.center_faq_title to R.string.center_faq_title, R.string.legal_documents to R.string.legal_documents,
            R.string.me_profile_withdraw to R.string.me_withdraw_title,
        ).forEach { (entry, title) ->
            tap(s(entry))
            // Requiring the hub heading to be gone matters for the pairs whose label and title are
            // equal. Otherwise the hub's own entry would already satisfy the wait.
            until { !shown(hub) && shown(s(title)) }
            back()
            until { shown(hub) }
        }
    }

    @Test
    fun profileRefusesATakenNicknameSavesAnotherAndRestartsOnboarding() = runComposeUiTest {
        val me = freshMember()
        openMy(R.string.me_nav_profile)
        tapTag("editButton")
        // The field still shows the member's current nickname. The new name typed here is expected
        // to be taken already in the seed.
        type(me.nickname, "새벽산책")
        // Idles the main looper for 300 ms so that delayed work posted after the edit gets to run
        // before the verdict is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitForText(s(R.string.me_profile_nicknameTaken))
        // Save has to stay disabled while the chosen name is taken.
        onNodeWithText(s(R.string.me_profile_save)).assertIsNotEnabled()
        // Adding the member id makes this name unique to the test, so the server reports it as
        // available.
        val nickname = "새이름${me.id}"
        type("새벽산책", nickname)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitForText(s(R.string.me_profile_nicknameAvailable))
        tap(s(R.string.me_profile_save))
        toast(s(R.string.me_profile_saved))
        assertEquals(nickname, server.store.members[me.id]!!.nickname)
        // The session's own copy of the member picks up the new nickname as well. It updates
        // asynchronously, so it is polled.
        until { (app.container.session.state.value as? Session.SignedIn)?.me?.nickname == nickname }
        tapTag("restartOnboarding")
        // Restarting onboarding clears the member's onboarding record on the server. The app then
        // lands on the home tab.
        until { server.store.members[me.id]!!.onboarding == null }
        // runCatching turns the failed assertion into false, so until can poll for the home tab
        // being selected.
        until { runCatching { onNodeWithTag("tab_home").assertIsSelected() }.isSuccess }
    }

    @Test
    fun withdrawWithAReason() = runComposeUiTest {
        val me = freshMember()
        openMy(R.string.me_profile_withdraw)
        tapTag("withdraw_reason_other")
        type(s(R.string.me_withdraw_reasonPlaceholder), "이사를 가요")
        tapTag("withdraw_agree")
        tapTag("withdraw_submit")
        // A completed withdrawal signs the app out.
        until { app.container.session.state.value == Session.SignedOut }
        // single fails if there is no withdrawal record for this member, or more than one.
        val gone = account.withdrawals.single { it.memberId == me.id }
        // Choosing the "other" reason sends the code "other" together with the typed text.
        assertEquals("other" to "이사를 가요", gone.reasonCode to gone.reason)
        // The member row is removed from the server store.
        assertTrue(me.id !in server.store.members)
        until { runCatching { onNodeWithTag("tab_home").assertIsSelected() }.isSuccess }
    }

    @Test
    fun withdrawWithARefusedReasonSaysSo() = runComposeUiTest {
        // The seed is replaced before the app starts, so the server accepts only the "other"
        // reason code and refuses "rejoin".
        server.store.seed = seeded.copy(account = seeded.account.copy(withdrawReasonCodes = listOf("other")))
        val me = freshMember()
        openMy(R.string.me_profile_withdraw)
        tapTag("withdraw_reason_rejoin")
        tapTag("withdraw_agree")
        tapTag("withdraw_submit")
        waitForText(s(R.string.me_withdraw_invalidReason))
        // The refused withdrawal leaves the member in place.
        assertTrue(me.id in server.store.members)
    }

    @Test
    fun levelUpAppliedWithAnAttachmentAndEditedWhilePending() = runComposeUiTest {
        val me = freshMember()
        // openMy returns the activity, which pick needs in order to answer its picker.
        val activity = openMy(R.string.me_nav_badges)
        tap(s(R.string.badges_kinds_expert_cta))
        tap(s(R.string.badges_form_categoryPlaceholder))
        tap(s(R.string.badges_form_categories_gambling))
        type(s(R.string.badges_form_contentPlaceholder_expert), "상담 10년")
        tap(s(R.string.me_file_choose))
        pick(activity, "license.png")
        tap(s(R.string.badges_form_submit))
        toast(s(R.string.badges_form_submitted))
        val row = account.levelups.single { it.memberId == me.id }
        // The stored request records the Expert level from the chosen call to action, the chosen
        // category and the typed content.
        assertEquals(listOf(LevelupLevel.Expert, LevelupCategory.Gambling, "상담 10년"), listOf(row.level, row.category, row.content))
        // The uploaded file keeps the name it was picked under.
        assertEquals("license.png", server.store.files[row.fileId]!!.name)
        tap(s(R.string.badges_request_edit))
        // While the request is pending, the edit form shows the saved content, and the field is
        // found by that text.
        type("상담 10년", "상담 12년")
        tap(s(R.string.badges_form_save))
        toast(s(R.string.badges_form_saved))
        val edited = account.levelups.single { it.memberId == me.id }
        // Saving an edit without choosing a new file keeps the same fileId.
        assertEquals("상담 12년" to row.fileId, edited.content to edited.fileId)
    }

    @Test
    fun levelUpRefusedWhileAnotherIsPendingOrOnceReviewed() = runComposeUiTest {
        val me = freshMember()
        openMy(R.string.me_nav_badges)
        tap(s(R.string.badges_my_start))
        tap(s(R.string.badges_form_categoryPlaceholder))
        tap(s(R.string.badges_form_categories_drug))
        type(s(R.string.badges_form_contentPlaceholder_experience), "단약 2년")
        // Meanwhile a request is sent from another device.
        val other = AccountLevelup("lu-${me.id}", me.id, LevelupLevel.Experience, LevelupCategory.Drug, "다른 기기", createdAt = Instant.now().toString())
        account.levelups += other
        tap(s(R.string.badges_form_submit))
        // Refused (levelup_pending): the reloaded list shows the other request under review instead.
        waitForText(s(R.string.badges_my_otherPending))
        // The form's own request was not stored. Only the row from the other device exists for
        // this member.
        assertEquals(listOf(other.id), account.levelups.filter { it.memberId == me.id }.map { it.id })
        tap(s(R.string.badges_request_edit))
        type("다른 기기", "고친 내용")
        // The request is rejected in the store while the edit form is open, so the save that
        // follows meets a request that has already been reviewed.
        account.reviewLevelup(other.id, approve = false)
        tap(s(R.string.badges_form_save))
        // Refused (levelup_reviewed): the reloaded request is reviewed and no longer editable.
        until { onAllNodes(hasText(s(R.string.badges_request_edit))).fetchSemanticsNodes().isEmpty() }
        // The refused save leaves the stored content unchanged.
        assertEquals("다른 기기", account.levelups.single { it.memberId == me.id }.content)
    }

    @Test
    fun inquiryAskedWithAnAttachmentViewedEditedAndDeleted() = runComposeUiTest {
        val me = freshMember()
        val activity = openMy(R.string.me_nav_inquiries)
        // A fresh member has no inquiries, so the empty message shows.
        waitForText(s(R.string.me_inquiries_empty))
        tap(s(R.string.me_inquiries_new))
        type(s(R.string.me_inquiries_form_titlePlaceholder), "영수증 문의")
        type(s(R.string.me_inquiries_form_bodyPlaceholder), "영수증을 받고 싶어요")
        tap(s(R.string.me_file_choose))
        pick(activity, "receipt.png")
        tap(s(R.string.me_inquiries_form_submit))
        // After submit, the detail shows the waiting-for-reply state.
        waitForText(s(R.string.me_inquiries_replyWaiting))
        val row = account.inquiries.single { it.memberId == me.id }
        assertEquals("영수증 문의" to "영수증을 받고 싶어요", row.title to row.body)
        // Files are looked up by the inquiry's attachmentFileId, and the file keeps the picked
        // name.
        assertEquals("receipt.png", server.store.files[row.attachmentFileId]!!.name)
        // The viewer shows the stored picture.
        tap(s(R.string.me_inquiries_attachment))
        // A second node with the attachment label appears once the viewer is open. Waiting also
        // until no indeterminate spinner is left means loading has ended before the checks below.
        until { onAllNodesWithText(s(R.string.me_inquiries_attachment)).fetchSemanticsNodes().size == 2 && onAllNodes(spinner).fetchSemanticsNodes().isEmpty() }
        // With neither the cannot-show message nor a retry button on screen, the stored bytes were
        // displayed.
        assertTrue(!shown(s(R.string.me_file_cannotShow)) && !shown(s(R.string.common_retry)))
        onNodeWithContentDescription(s(R.string.common_close)).performClick()
        tap(s(R.string.me_inquiries_edit))
        type("영수증 문의", "영수증 재발급 문의")
        tap(s(R.string.me_inquiries_form_save))
        waitForText(s(R.string.me_inquiries_replyWaiting))
        assertEquals("영수증 재발급 문의", account.inquiries.single { it.memberId == me.id }.title)
        tap(s(R.string.me_inquiries_delete))
        // The confirmation repeats the delete label, so tap, which presses the last match, hits
        // the confirmation's button.
        until { onAllNodesWithText(s(R.string.me_inquiries_delete)).fetchSemanticsNodes().size == 2 }
        tap(s(R.string.me_inquiries_delete))
        waitForText(s(R.string.me_inquiries_empty))
        // After deletion no inquiry of this member is left in the store.
        assertTrue(account.inquiries.none { it.memberId == me.id })
    }

    @Test
    fun answeredInquiryCanBeNeitherEditedNorDeleted() = runComposeUiTest {
        val me = freshMember()
        // Both inquiries are created before the app opens, so the list shows them on its first
        // load.
        val first = inquiry(me, "첫 문의")
        val second = inquiry(me, "둘째 문의")
        openMy(R.string.me_nav_inquiries)
        tap("첫 문의")
        tap(s(R.string.me_inquiries_edit))
        waitForText(s(R.string.me_inquiries_form_save))
        // The inquiry is answered behind the app's back while the edit form is open. The save that
        // follows has to be refused with the answered error.
        account.answerInquiry(first.id, "<p>답변드립니다</p>")
        tap(s(R.string.me_inquiries_form_save))
        waitForText(s(R.string.me_inquiries_form_errors_inquiry_answered))
        back()
        // Back on the detail, the answer's HTML shows in a WebView and the edit entry is gone.
        until { htmlShown("답변드립니다") && !shown(s(R.string.me_inquiries_edit)) }
        back()
        tap("둘째 문의")
        waitForText(s(R.string.me_inquiries_delete))
        // The inquiry is answered while the detail still offers delete.
        account.answerInquiry(second.id, "<p>확인했어요</p>")
        tap(s(R.string.me_inquiries_delete))
        until { onAllNodesWithText(s(R.string.me_inquiries_delete)).fetchSemanticsNodes().size == 2 }
        tap(s(R.string.me_inquiries_delete))
        waitForText(s(R.string.me_inquiries_answeredLocked))
        // Both refusals leave both inquiries in the store, in the order they were added.
        assertEquals(listOf("첫 문의", "둘째 문의"), account.inquiries.filter { it.memberId == me.id }.map { it.title })
    }

    @Test
    fun myTestAndSurveyResultsListWhatWasTaken() = runComposeUiTest {
        val me = freshMember()
        // Submits test t1 for this member directly in the store and keeps the returned result. Its
        // band status and total score form the expected row text below.
        val taken = server.store.quiz.submitTest("t1", listOf(0, 1, 2, 3), me.id).result
        // A survey result for this member is stored the same way, so the surveys list has a row to
        // open.
        server.store.quiz.submitSurvey("s1", listOf("a4"), me.id)
        openMy(R.string.me_nav_tests)
        waitForText(s(R.string.me_tests_row, taken.band.status, taken.totalScore))
        tap("스마트폰 과의존 자가진단")
        waitForText(s(R.string.tests_result_status))
        // Two backs: from the result to the tests list, then to the hub, where the surveys entry
        // is.
        back()
        back()
        tap(s(R.string.me_nav_surveys))
        waitForText("휴식형 · ")
        tap("나에게 맞는 회복 활동 찾기")
        until { htmlShown("잠들기 전 화면을 멀리하고") }
    }

    @Test
    fun worldPageIsGivenItsHandoffAddress() = runComposeUiTest {
        val me = freshMember()
        openMy(R.string.me_nav_world)
        var url: String? = null
        // Polls the embedded WebViews for the URL each loaded last. The assignment inside until
        // keeps the found value for the checks below.
        until { url = androidViews.filterIsInstance<WebView>().firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl }; url != null }
        // The page is reached through the server's handoff endpoint with a code, and the next
        // parameter names the page to land on.
        assertTrue(url!!, url!!.startsWith("${server.baseUrl}/auth/handoff?code="))
        assertEquals("/app/world", Uri.parse(url).getQueryParameter("next"))
        // The website redeems the code as the member and lands on the world page.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        val handoff = http.newCall(Request.Builder().url(url!!).build()).execute()
        assertEquals("/app/world", handoff.header("Location"))
        // Only the name=value pair is sent back. Everything from the first semicolon on, the
        // cookie's attributes, is dropped.
        val cookie = handoff.header("Set-Cookie")!!.substringBefore(';')
        val page = http.newCall(Request.Builder().url(server.baseUrl + "/app/world").header("Cookie", cookie).build()).execute()
        // The world page rendered for that cookie carries this member's nickname, which shows the
        // code signed the member in.
        assertTrue(page.body!!.string().contains(me.nickname))
    }

    @Test
    fun noticesPageThroughAndOpen() = runComposeUiTest {
        // Adds 21 old notices dated 2023-01-01 to 2023-01-21 so the list runs onto a further page.
        // %02d pads the day, so 1 gives 2023-01-01.
        val older = (1..21).map { Notice("nx$it", "지난 공지 $it", false, 0, "2023-01-%02dT00:00:00Z".format(it), "<p>지난 본문 $it</p>", null) }
        // The seed is replaced before the app starts, so the very first load already includes the
        // extra notices.
        server.store.seed = seeded.copy(account = seeded.account.copy(notices = seeded.account.notices + older))
        openMy(R.string.center_notices_title)
        // A seeded notice on the first page shows the list has loaded before paging starts.
        waitForText("리커버스 이용 안내")
        onNodeWithContentDescription(s(R.string.common_pagination_next)).performScrollTo().performClick()
        // The oldest added notice shows on the next page.
        waitForText("지난 공지 1")
        tap("지난 공지 1")
        until { htmlShown("지난 본문 1") }
        // Opening the notice counts exactly one view for nx1.
        assertEquals(1, account.noticeViews["nx1"])
    }

    @Test
    fun faqListsAndAsksAndATermOpens() = runComposeUiTest {
        // The member is not used further. The call only makes sure the app runs signed in.
        freshMember()
        openMy(R.string.center_faq_title)
        tap("닉네임을 바꿀 수 있나요?")
        until { htmlShown("언제든 바꿀 수 있습니다") }
        // From the FAQ, the inquiry shortcut opens the new-inquiry screen.
        tap(s(R.string.center_faq_toInquiry))
        waitForText(s(R.string.me_inquiries_newDescription))
        // Two backs return to the hub, where the legal documents entry is.
        back()
        back()
        tap(s(R.string.legal_documents))
        tap("개인정보 처리방침")
        until { htmlShown("제3자에게 제공하지 않습니다") }
    }
}

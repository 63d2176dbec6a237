/*
 * Exercises the community area end to end through the app's UI against the stub server: the post
 * list, the post editor, comments, reactions, bookmarks, reports and challenges. Fixtures are
 * written straight into the server's ContentStore, and outcomes are read back from it; the server
 * updates stored rows in place, so a row held by a test shows later edits. Every title carries a
 * random per-instance word, which keeps searches specific to this test and lets tidy remove what
 * it created. The editor's web page is played by calling the app's JavaScript bridge directly, and
 * photo picks are answered with a small image served through the content resolver.
 */
package com.telsarel.recovers.community

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.WebView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.viewinterop.androidViews
import com.telsarel.recovers.R
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.PostStatus
import com.telsarel.recovers.core.model.Reaction
import com.telsarel.recovers.core.model.ReportReason
import com.telsarel.recovers.stub.ContentStore
import com.telsarel.recovers.testing.AppTest
import com.telsarel.recovers.testing.PickedFiles
import com.telsarel.recovers.testing.pump
import com.telsarel.recovers.testing.startApp
import com.telsarel.recovers.testing.until
import com.telsarel.recovers.testing.waitForText
import java.io.ByteArrayInputStream
import kotlinx.coroutines.test.StandardTestDispatcher
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Community posts, comments, the editor and challenges (jobs 15–21), from MainActivity against the backend. */
@OptIn(ExperimentalTestApi::class)
class CommunityJobsTest : AppTest() {
    /**
     * A getter over the stub server's content store; tests both seed rows into it and read the
     * app's effects back from it.
     */
    private val content get() = server.store.content
    /**
     * Each test instance gets its own marker, "w" followed by eight hex characters; it goes into
     * every title so searches and clean-up touch only this test's rows.
     */
    private val word = "w" + UUID.randomUUID().toString().take(8)

    @Before
    fun picker() {
        Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
    }

    /** Other areas read the same boards (best posts, lists): this test's posts and challenges go. */
    @After
    fun tidy() {
        // Rows are matched by the marker in their title, so seeded content shared with other tests
        // survives.
        content.posts.values.removeIf { word in it.title }
        content.challenges.values.removeIf { word in it.title }
    }

    private fun ComposeUiTest.tap(text: String) {
        waitForText(text)
        // performScrollTo throws when the node has no scrollable parent; runCatching drops that
        // error and the click goes ahead.
        onAllNodesWithText(text).onLast().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun ComposeUiTest.tapTag(tag: String, within: String? = null) {
        // With within set, only nodes under a node with that tag match, e.g. tapTag("more", within
        // = "comment") picks a comment's menu rather than the post's.
        val m = hasTestTag(tag).let { if (within == null) it else it and hasAnyAncestor(hasTestTag(within)) }
        // Disabled matches are ignored, so the wait lasts until one can actually be pressed.
        until { onAllNodes(m and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(m and isEnabled()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun ComposeUiTest.type(hint: String, text: String) {
        // Fields are found by the text they currently show: the placeholder while empty, or the
        // old value when editing, as type(p.title, ...) does.
        val field = hasSetTextAction() and hasText(hint)
        until { onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        // Replaces the whole content rather than appending to it.
        onNode(field).performScrollTo().performTextReplacement(text)
    }

    /**
     * Only the most recent toast counts, so the wait fails if another toast replaces the expected
     * one before the poll sees it.
     */
    private fun ComposeUiTest.toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Returns the started activity for tests that inspect the intents it launches.
     */
    private fun ComposeUiTest.openCommunity() = startApp().also { onNodeWithTag("tab_community").performClick() }

    /** A free-board post of [author] stored [ago] seconds back. */
    private fun post(author: String, title: String = "$word 글", category: String = "cat-free-daily", ago: Long = 0) =
        ContentStore.PostRow(
            server.store.newId("p"), BoardCode.Free, category, title, "<p>$title</p>", emptyList(), null, null, "", null,
            null, null, null, author, PostStatus.Approved, false, false, false, false, null, 0, content.now().minusSeconds(ago),
        ).also { content.posts[it.id] = it }

    /** A member challenge of the expert, who has written today's entry. */
    private fun challenge(): ContentStore.ChallengeRow {
        // Owned by the expert m2, with the marker in its title so tidy removes it.
        val row = ContentStore.ChallengeRow(server.store.newId("ch"), "$word 챌린지", "", "<p>함께</p>", null, false, "m2", 30, null, content.now())
        content.challenges[row.id] = row
        // m2 joins today and writes today's entry with id "e-<marker>", the entry the cheer test
        // expects m1 to cheer.
        content.joins += ContentStore.JoinRow(row.id, "m2", content.today(), content.now())
        content.entries["e-$word"] = ContentStore.EntryRow("e-$word", row.id, "m2", content.today(), 1, "전문가의 기록", null, content.now())
        return row
    }

    /** Answers the photo picker that [activity] opened with a fresh PNG. */
    private fun ComposeUiTest.pick(activity: Activity) {
        // The app asks for a photo with startActivityForResult; the shadow records the request
        // without starting anything.
        until { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        // A fresh random URI per pick, so two picks in one test never share a stream.
        val uri = Uri.parse("content://picked/${UUID.randomUUID()}.png")
        // Decoded with flags 0, that is Base64.DEFAULT, and served whenever the app opens this
        // URI.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(Base64.decode(PNG, 0)))
        // Replies to the recorded request intent, so the result reaches the caller that asked for
        // it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * The editor is the WebView carrying the RecoversEditor bridge; first() fails if none has been
     * created yet.
     */
    private fun editor() = androidViews.filterIsInstance<WebView>().first { shadowOf(it).getJavascriptInterface("RecoversEditor") != null }

    /** Plays the editor page: sends [type] (with [html]) through `RecoversEditor.postMessage`. */
    private fun say(type: String, html: String? = null) {
        val bridge = shadowOf(editor()).getJavascriptInterface("RecoversEditor")
        // e.g. say("change", "<p>x</p>") sends {"type":"change","html":"<p>x</p>"}; the html key
        // is left out when html is null.
        val message = JSONObject().put("type", type).apply { html?.let { put("html", it) } }.toString()
        // The bridge object's type is not known to the test, so postMessage is looked up and
        // invoked by reflection with the JSON string, as the page's script would call it.
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
        // Lets the main looper run whatever the message posted before the test goes on.
        pump()
    }

    @Test
    fun theIndexFiltersByCategorySearchAndSort() = runComposeUiTest {
        post("m3", "$word 질문글", "cat-free-question")
        // An hour older than the question post but liked once by m2, so the newest-first and
        // most-liked orders disagree.
        val liked = post("m3", "$word 일상글", ago = 3600)
        content.postReactions[liked.id to "m2"] = Reaction.Like
        openCommunity()
        onNode(hasSetTextAction() and hasText(s(R.string.community_list_searchPlaceholder))).performTextInput(word)
        onNode(hasSetTextAction() and hasText(word)).performImeAction()
        // Both posts carry the marker, so the search reports 2 results.
        waitForText(s(R.string.community_list_searchResult, word, "2"))
        // Collects distinct titles in screen order: texts containing the marker and a space and
        // ending in 글, which keeps other labels holding the word out.
        fun titles() = onAllNodes(hasText("$word ", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .map { it.text }.filter { it.endsWith("글") }.distinct()
        // Default order puts the newer question post first.
        assertEquals(listOf("$word 질문글", "$word 일상글"), titles())
        tap(s(R.string.community_sort_likes))
        until { titles() == listOf("$word 일상글", "$word 질문글") }
        // The first node with this text is taken as the category filter.
        onAllNodesWithText("질문").onFirst().performClick()
        until { titles() == listOf("$word 질문글") }
        tap(s(R.string.community_sections_challenges))
        // A seeded challenge proves the challenges section has loaded.
        waitForText("매일 10분 걷기")
        // The chosen section is underlined under its label: the tab's bottom differs from its top.
        val chosen = onAllNodes(hasClickAction() and hasText(s(R.string.community_sections_challenges))).fetchSemanticsNodes().first().boundsInRoot
        // Captures the whole screen and compares two pixels on the tab's vertical centre line, one
        // near its top and one on its bottom row.
        val pixels = onRoot().captureToImage().toPixelMap()
        assertNotEquals(pixels[chosen.center.x.toInt(), chosen.top.toInt() + 2], pixels[chosen.center.x.toInt(), chosen.bottom.toInt() - 1])
    }

    @Test
    fun writeAPostWithImagesAndATagAndOpenIt() = runComposeUiTest {
        signedInAs("member@recovers.example")
        val activity = startApp()
        onNodeWithTag("tab_community").performClick()
        // Signed in, so the write button opens the form rather than sign-in.
        tapTag("communityWrite")
        tap(s(R.string.community_form_categoryChoose))
        tap("회복 이야기")
        type(s(R.string.community_form_titlePlaceholder), "$word 산책")
        // The app answers ready by calling window.init on the page.
        say("ready")
        assertTrue(shadowOf(editor()).lastEvaluatedJavascript.startsWith("window.init("))
        say("pickImage")
        pick(activity)
        until { shadowOf(editor()).lastEvaluatedJavascript.startsWith("window.insertImage(") }
        // The evaluated script is JSON-escaped, so "\/" is turned back into "/" before the
        // uploaded file's /files/ path is taken out.
        val image = Regex("/files/\\w+").find(shadowOf(editor()).lastEvaluatedJavascript.replace("\\/", "/"))!!.value
        // The page reports its new HTML, which embeds the uploaded image.
        say("change", "<p>오늘 걸었어요</p><img src=\"$image\">")
        // Typed as "#산책 회복" and stored as two tags without the hash, as the assertion below
        // expects.
        type(s(R.string.community_form_hashtagsPlaceholder), "#산책 회복")
        tap(s(R.string.community_form_thumbnailUpload))
        // The second pick answers the thumbnail upload; the alt-text field appears once that
        // upload is done.
        pick(activity)
        waitForText(s(R.string.community_form_thumbnailAlt))
        type(s(R.string.community_form_thumbnailAltPlaceholder), "공원 길")
        tap(s(R.string.community_form_submit))
        toast(s(R.string.community_form_created))
        // single fails if the submit created no post or more than one.
        val saved = content.posts.values.single { it.title == "$word 산책" }
        until { onAllNodes(hasTestTag("postTitle") and hasText("$word 산책")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("cat-free-recovery" to listOf("산책", "회복"), saved.categoryId to saved.hashtags)
        assertTrue(saved.bodyHtml.contains(image) && saved.thumbnailUrl != null && saved.thumbnailAlt == "공원 길")
        // The thumbnail's stored file keeps the picked image's content type.
        assertEquals("image/png", server.store.files[saved.thumbnailFileId]!!.contentType)
    }

    @Test
    fun likeAndBookmarkAPostThenFindItInMyBookmarks() = runComposeUiTest {
        signedInAs("member@recovers.example")
        val p = post("m3")
        val activity = openCommunity()
        tap(p.title)
        tapTag("share")
        // Sharing starts a chooser; its EXTRA_INTENT carries the text: the title, a newline, then
        // the post's web URL.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${p.title}\n${server.baseUrl}/community/${p.id}", shared.getStringExtra(Intent.EXTRA_TEXT))
        tapTag("like")
        // Reactions are keyed by (post id, member id); m1 is the signed-in member.
        until { content.postReactions[p.id to "m1"] == Reaction.Like }
        tapTag("bookmark")
        toast(s(R.string.community_post_bookmarked))
        // Bookmarks are keyed the other way round, (member id, post id).
        assertTrue(("m1" to p.id) in content.bookmarks)
        onNodeWithTag("tab_my").performClick()
        tap(s(R.string.me_nav_bookmarks))
        waitForText(p.title)
    }

    @Test
    fun commentEditReactAndDeleteIt() = runComposeUiTest {
        signedInAs("member@recovers.example")
        val p = post("m3")
        openCommunity()
        tap(p.title)
        type(s(R.string.community_comments_placeholder), "힘내세요 $word")
        tapTag("commentSubmit")
        until { onAllNodes(hasTestTag("comment")).fetchSemanticsNodes().isNotEmpty() }
        // row is the store's own object, so later edits and the delete show on it directly, which
        // the polls below rely on.
        val row = content.comments.values.single { it.postId == p.id }
        // Limited to the like button inside the comment, not the post's own.
        onNode(hasContentDescription(s(R.string.community_comments_like)) and hasAnyAncestor(hasTestTag("comment"))).performScrollTo().performClick()
        until { content.commentReactions[row.id to "m1"] == Reaction.Like }
        tapTag("more", within = "comment")
        tapTag("more_edit")
        // The edit field is found by the comment's current text.
        type("힘내세요 $word", "늘 응원해요 $word")
        tap(s(R.string.community_comments_save))
        until { row.body == "늘 응원해요 $word" }
        tapTag("more", within = "comment")
        tapTag("more_delete")
        tapTag("commentDeleteConfirm")
        // The comment is flagged deleted rather than removed from the store.
        until { row.deleted }
        waitForText(s(R.string.community_comments_empty))
    }

    @Test
    // The dialog toasts from its own coroutine after the call: a standard dispatcher resumes it on the UI thread.
    fun reportAPost() = runComposeUiTest(StandardTestDispatcher()) {
        signedInAs("member@recovers.example")
        val p = post("m3")
        openCommunity()
        tap(p.title)
        // No comments exist yet, so the only more menu is the post's.
        tapTag("more")
        tapTag("more_report")
        tap(s(R.string.reports_reasons_spam))
        onNode(hasSetTextAction() and hasText(s(R.string.reports_memoPlaceholder))).performTextInput("광고예요")
        tapTag("report_submit")
        toast(s(R.string.reports_sent))
        // single: exactly one report against this post.
        val report = content.reports.single { it.targetId == p.id }
        assertEquals(listOf("m1", ReportReason.Spam, "광고예요"), listOf(report.reporterId, report.reason, report.memo))
    }

    @Test
    fun editAndDeleteOnesOwnPost() = runComposeUiTest {
        signedInAs("member@recovers.example")
        val p = post("m1")
        openCommunity()
        tap(p.title)
        tapTag("more")
        tapTag("more_edit")
        type(p.title, "$word 고친 글")
        tap(s(R.string.community_form_save))
        toast(s(R.string.community_form_updated))
        until { onAllNodes(hasTestTag("postTitle") and hasText("$word 고친 글")).fetchSemanticsNodes().isNotEmpty() }
        // p is the stored row, updated in place by the edit.
        assertEquals("$word 고친 글", p.title)
        tapTag("more")
        tapTag("more_delete")
        waitForText(s(R.string.community_post_deleteTitle))
        tap(s(R.string.community_post_delete))
        toast(s(R.string.community_post_deleted))
        // Unlike a comment, a deleted post is removed from the store entirely.
        assertFalse(p.id in content.posts)
        // After deletion the app is back on the list.
        until { onAllNodes(hasTestTag("communityList")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aMembersPostsAndMyPosts() = runComposeUiTest {
        signedInAs("member@recovers.example")
        val theirs = post("m3")
        val mine = post("m1", "$word 내 글")
        openCommunity()
        tap(theirs.title)
        // The author link carries m3's nickname as shown and leads to that member's page listing
        // their posts.
        tap(s(R.string.community_post_authorPosts, "리커버스운영팀"))
        waitForText(s(R.string.community_user_metaTitle, "리커버스운영팀"))
        waitForText(theirs.title)
        onNodeWithTag("tab_my").performClick()
        tap(s(R.string.me_nav_posts))
        waitForText(mine.title)
    }

    @Test
    fun createAChallengeEditItAndFindItInMyChallenges() = runComposeUiTest {
        signedInAs("member@recovers.example")
        openCommunity()
        tap(s(R.string.community_sections_challenges))
        tapTag("challengeCreate")
        type(s(R.string.challenges_form_titlePlaceholder), "$word 물 마시기")
        type(s(R.string.challenges_form_summaryPlaceholder), "하루 여덟 잔")
        // The seven-day duration choice, stored as durationDays 7.
        tap("7일")
        // The body comes only from the editor page's change message.
        say("change", "<p>물을 마셔요</p>")
        tapTag("challengeFormSubmit")
        toast(s(R.string.challenges_form_created))
        val row = content.challenges.values.single { it.title == "$word 물 마시기" }
        assertEquals(listOf("m1", "하루 여덟 잔", "<p>물을 마셔요</p>", 7), listOf(row.ownerId, row.summary, row.bodyHtml, row.durationDays))
        // Creating a challenge also joins its owner.
        assertTrue(content.joinOf(row.id, "m1") != null)
        // Scoped to the challenge's menu so entry menus don't match.
        tapTag("more", within = "challengeMenu")
        tapTag("more_edit")
        type("$word 물 마시기", "$word 물 여덟 잔")
        tapTag("challengeFormSubmit")
        toast(s(R.string.challenges_form_updated))
        until { onAllNodes(hasTestTag("challengeTitle") and hasText("$word 물 여덟 잔")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("$word 물 여덟 잔", row.title)
        onNodeWithTag("tab_my").performClick()
        tap(s(R.string.me_nav_challenges))
        waitForText("$word 물 여덟 잔")
    }

    @Test
    fun joinAChallengePostTodaysEntryWithAPhotoAndCheerAnother() = runComposeUiTest {
        signedInAs("member@recovers.example")
        val row = challenge()
        val activity = startApp()
        onNodeWithTag("tab_community").performClick()
        tap(s(R.string.community_sections_challenges))
        tap(row.title)
        tapTag("challengeJoin")
        toast(s(R.string.challenges_joined))
        assertTrue(content.joinOf(row.id, "m1") != null)
        type(s(R.string.challenges_entry_placeholder), "10분 걸었어요")
        tap(s(R.string.challenges_entry_photo))
        pick(activity)
        until { onAllNodes(hasContentDescription(s(R.string.challenges_entry_photoRemove))).fetchSemanticsNodes().isNotEmpty() }
        tapTag("entrySubmit")
        toast(s(R.string.challenges_entry_saved))
        val entry = content.entries.values.single { it.challengeId == row.id && it.authorId == "m1" }
        assertEquals("10분 걸었어요", entry.body)
        assertEquals("image/png", server.store.files[entry.photoUrl!!.removePrefix("/files/")]!!.contentType)
        waitForText("10분 걸었어요")
        // Only the other member's entry can be cheered.
        fun cheers(m: SemanticsMatcher) = onAllNodes(hasTestTag("entryCheer") and m).fetchSemanticsNodes().size
        // Two cheer buttons exist, on m2's entry and on m1's new one; only m2's is enabled, so the
        // next tapTag's first enabled match is m2's entry "e-<marker>".
        until { cheers(hasTestTag("entryCheer")) == 2 && cheers(isEnabled()) == 1 }
        tapTag("entryCheer")
        until { ("e-$word" to "m1") in content.cheers }
        // The label now shows one cheer.
        waitForText(s(R.string.challenges_entry_cheer, 1))
        tapTag("challengeLeave")
        tap(s(R.string.challenges_leave))
        toast(s(R.string.challenges_left))
        // Leaving removes m1's join row.
        assertTrue(content.joinOf(row.id, "m1") == null)
    }

    @Test
    fun anOlderOwnEntryIsNotOfferedForEditing() = runComposeUiTest {
        signedInAs("member@recovers.example")
        val row = challenge()
        val yesterday = content.today().minusDays(1)
        // m1 joined a day back and wrote yesterday's entry, both stamped 86,400 seconds, one day,
        // earlier.
        content.joins += ContentStore.JoinRow(row.id, "m1", yesterday, content.now().minusSeconds(86_400))
        content.entries["o-$word"] = ContentStore.EntryRow("o-$word", row.id, "m1", yesterday, 1, "어제의 기록", null, content.now().minusSeconds(86_400))
        openCommunity()
        tap(s(R.string.community_sections_challenges))
        tap(row.title)
        waitForText("어제의 기록")
        waitForText("전문가의 기록")
        // Only the other member's entry has a menu (to report it); the composer edits today's entry alone.
        assertEquals(1, onAllNodes(hasTestTag("more") and !hasAnyAncestor(hasTestTag("challengeMenu"))).fetchSemanticsNodes().size)
    }

    @Test
    fun aSecondJoinAndAJoinAfterTheEndAreRefused() = runComposeUiTest {
        signedInAs("member@recovers.example")
        val row = challenge()
        openCommunity()
        tap(s(R.string.community_sections_challenges))
        tap(row.title)
        // Waits for the join button before the store is changed under the open screen.
        until { onAllNodes(hasTestTag("challengeJoin")).fetchSemanticsNodes().isNotEmpty() }
        // Meanwhile the run together ended…
        row.startsOn = content.today().minusDays(40)
        tapTag("challengeJoin")
        toast(s(R.string.challenges_errors_challenge_closed))
        // …or the member joined from another device.
        row.startsOn = null
        content.joins += ContentStore.JoinRow(row.id, "m1", content.today(), content.now())
        tapTag("challengeJoin")
        toast(s(R.string.challenges_errors_already_joined))
    }

    @Test
    fun aCommentWithABannedWordIsRefused() = runComposeUiTest {
        signedInAs("member@recovers.example")
        val p = post("m3")
        openCommunity()
        tap(p.title)
        type(s(R.string.community_comments_placeholder), "카지노사이트 추천")
        tapTag("commentSubmit")
        // The server refuses the text and the app shows the banned-word message as a toast.
        toast(s(R.string.community_errors_banned_word))
        // Nothing was stored for the post.
        assertTrue(content.comments.values.none { it.postId == p.id })
    }

    private companion object {
        /**
         * Base64 image data served by pick() for every photo request.
         */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="
    }
}

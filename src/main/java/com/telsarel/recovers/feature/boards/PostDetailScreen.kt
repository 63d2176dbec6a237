/*
 * Renders one board post's detail page with Compose, fed by a view model that is created once per
 * post id and exposes the post, the comment thread, reading extras and busy and deleted flags as
 * flows. PostDetailScreen collects these flows and shows the loading, error or content state. The
 * content puts the article, the closing section and the comments in one scroll. Each comment keeps
 * its own view, edit, reply or confirm-delete mode in local state. Every write goes through the
 * view model, and a form is cleared only in the view model's success callback. When the deleted
 * flag turns true, the screen pops itself.
 */
package com.telsarel.recovers.feature.boards

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.core.util.formatCount
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.Hashtags
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.RecoversIcons
import com.telsarel.recovers.designsystem.components.YouTube
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.YouTubeView
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.shared.SignInPrompt
import com.telsarel.recovers.core.model.BoardDetail
import android.content.Context
import android.net.Uri
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telsarel.recovers.core.model.ReportTargetKind
import com.telsarel.recovers.designsystem.components.ConfirmDialog
import com.telsarel.recovers.feature.shared.MoreMenu
import com.telsarel.recovers.feature.shared.ReportTarget
import com.telsarel.recovers.feature.shared.deleteAction
import com.telsarel.recovers.feature.shared.editAction
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.runtime.MutableState
import com.telsarel.recovers.core.model.Level
import com.telsarel.recovers.core.model.Reaction
import com.telsarel.recovers.di.AppContainer
import androidx.compose.foundation.border
import com.telsarel.recovers.core.model.AuthorRef
import com.telsarel.recovers.core.model.ExpertDetail
import com.telsarel.recovers.designsystem.components.LevelBadge
import com.telsarel.recovers.feature.experts.ExpertAvatar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.text.style.TextOverflow
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.feature.experts.ExpertQuestionsPanel
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.SectionCard
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.telsarel.recovers.common.UiState
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.CommentItem
import com.telsarel.recovers.core.model.CommentNode
import com.telsarel.recovers.designsystem.components.CountedTextArea
import com.telsarel.recovers.designsystem.components.EmptyState
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.LoadingBox
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.TextAction
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.designsystem.components.rememberToast

/**
 * 게시글 상세 화면 — 커뮤니티 글, 영상, 칼럼이 함께 쓴다.
 *
 * 본문([PostArticle]), 글 끝의 작성자·다른 글·시리즈·질문 카드([PostEnd]), 댓글([PostComments])을
 * 한 스크롤에 쌓는다. 뷰모델의 메시지는 토스트로 띄우고, 글이 삭제되면 화면을 닫는다. 상세의
 * 더보기 → 수정에서 돌아오면 편집기가 이 항목에 남긴 "post_changed" 표시를 보고 글을 다시 받는다.
 */
@Composable
internal fun PostDetailScreen(
    nav: NavHostController,
    entry: NavBackStackEntry,
    id: String,
    kind: PostKind,
) {
    // The container is read here so the factory's initializer can capture it; the initializer runs
    // only when no model with this key exists yet in the current view model store.
    val container = LocalAppContainer.current
    // Keyed by the post id, so a post opened from this one (other posts, series steps) gets its
    // own model instead of reusing this post's.
    val vm = viewModel<PostDetailViewModel>(
        key = "post-$id",
        factory = viewModelFactory { initializer { PostDetailViewModel(container, id) } },
    )
    val postState = vm.post.collectAsStateWithLifecycle()
    val deletedState = vm.deleted.collectAsStateWithLifecycle()
    // These stay State objects instead of delegated values, so the value is read inside the
    // composable that needs it and a change recomposes only that reader. commentBusy is read deep
    // inside the comment rows.
    val commentBusy = vm.commentBusy.collectAsStateWithLifecycle()

    // The toast is remembered for the life of the screen. The LaunchedEffect below is keyed on vm,
    // so collection starts once per model and restarts only if a different model instance is
    // returned.
    val toast = rememberToast()
    // Errors, bookmark and delete messages all arrive on one flow and are shown as toasts.
    LaunchedEffect(vm) { vm.messages.collect(ToastCollector(toast)) }
    // An edit started from this screen's More menu flags this entry when it saves.
    ReloadWhenChanged(entry) { vm.load() }
    // The view model sets the flag only after the delete succeeded and its message was queued.
    val deleted = readPostDetailDeleted(deletedState)
    // Keyed on the boolean, so the effect reruns when the flag flips. The initial false does
    // nothing, and true pops this entry once.
    LaunchedEffect(deleted) { if (deleted) nav.popBackStack() }

    Column(Modifier.fillMaxSize()) {
        // The back action pops this entry whatever the post state is, including while it loads or
        // after an error.
        TopBar(title = null, onBack = { nav.popBackStack() })
        // The when covers UiState's three cases. Retry on error calls load, which fetches the post
        // again.
        when (val state = readPostDetailState(postState)) {
            UiState.Loading -> LoadingBox()
            is UiState.Error -> ErrorRetry(state.message, vm::load)
            is UiState.Data -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(Dimens.screenPadding)
                    .testTag("postDetail"),
                verticalArrangement = Arrangement.spacedBy(40.dp),
            ) {
                // All three sections get the same loaded post. The thread comes from its own flow,
                // so comments can still be loading or failed while the article already shows.
                PostArticle(nav, vm, state.value, kind)
                PostEnd(nav, vm, state.value, kind)
                PostComments(nav, vm, commentBusy)
            }
        }
    }
}

/**
 * The comment section: the title with the visible count, the write form (or a sign-in prompt),
 * the best comments and the full thread.
 */
@Composable
private fun PostComments(nav: NavHostController, vm: PostDetailViewModel, busy: State<Boolean>) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    // The session is collected, so signing in or out swaps the write form and the sign-in prompt
    // without leaving the screen.
    val session by container.session.state.collectAsStateWithLifecycle()
    val thread by vm.comments.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier.fillMaxWidth().testTag("comments"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.community_comments_title), style = RecoversType.heading, color = colors.textPrimary)
            // The count leaves out deleted and hidden comments, and waits for the thread to load.
            (thread as? UiState.Data)?.value?.let {
                Text(formatCount(Comments.countVisible(it.comments)), style = RecoversType.heading, color = colors.brand)
            }
        }
        if (session is Session.SignedIn) {
            // The top-level form never closes, so onDone is a no-op and a null onCancel hides the
            // cancel action. A successful send still clears the box through the reset callback.
            NewComment(vm, parentId = null, busy = readCommentBusy(busy), onDone = {}, onCancel = null)
        } else {
            SignInPrompt(stringResource(R.string.community_comments_signIn))
        }
        // Loadable draws the thread's loading and error states. Its retry calls loadComments only,
        // so a failed thread does not fetch the post again.
        Loadable(thread, onRetry = { vm.loadComments() }) { value ->
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                if (value.best.isNotEmpty()) {
                    // Best comments are drawn with replyable false, so no reply form opens inside
                    // the best card.
                    SectionCard(title = stringResource(R.string.community_comments_best)) {
                        value.best.forEachIndexed { index, item ->
                            if (index > 0) RowDivider()
                            CommentRow(nav, vm, item, replyable = false, busy = busy)
                        }
                    }
                }
                // The empty notice depends only on comments, not on best.
                if (value.comments.isEmpty()) {
                    EmptyState(stringResource(R.string.community_comments_empty))
                } else {
                    // Each top-level node starts at depth 0, and CommentTree adds one level for
                    // each nesting of replies.
                    value.comments.forEach { node -> CommentTree(nav, vm, node, busy, depth = 0) }
                }
            }
        }
    }
}

/** One comment and, indented one step, its replies. Only top-level comments take replies. */
@Composable
private fun CommentTree(
    nav: NavHostController,
    vm: PostDetailViewModel,
    node: CommentNode,
    busy: State<Boolean>,
    depth: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Replies are offered only at depth 0 and only while the node is not deleted. A reply row
        // at depth 1 shows no reply form even when its own mode is Reply.
        CommentRow(nav, vm, node.item, replyable = depth == 0 && !node.deleted, busy = busy)
        if (node.replies.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(start = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Every level adds another 20dp of start padding through this recursion, so a
                // reply to a reply sits 40dp in from its top-level comment.
                node.replies.forEach { reply -> CommentTree(nav, vm, reply, busy, depth + 1) }
            }
        }
    }
}

/**
 * One comment: author line with the More menu, the body (or the deleted / hidden notice, or the
 * edit form), the action row, and the reply form when replying.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CommentRow(
    nav: NavHostController,
    vm: PostDetailViewModel,
    item: CommentItem,
    replyable: Boolean,
    busy: State<Boolean>,
) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    // Each comment keeps its own mode. Keyed by id, so a reloaded thread keeps an open reply or
    // edit on the same comment.
    val modeState = remember(item.id) { mutableStateOf(Mode.View) }
    // The body is copied into a local val so the null check in the when below smart-casts it to
    // String for the Text and for initialText.
    val body = item.body
    // A comment counts as visible only when it is not deleted and has a body. A hidden comment
    // (null body) gets neither the More menu nor the action row.
    val visible = !item.deleted && body != null
    Column(
        modifier = Modifier.fillMaxWidth().testTag("comment"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // An anonymous comment shows neither the author's name nor a link to their posts.
            if (item.anonymous) {
                Text(
                    stringResource(R.string.community_comments_anonymous),
                    style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.textSoft,
                )
            } else {
                // AuthorName passes the author's user id to the callback, which opens that
                // member's post list.
                AuthorName(item.author, onClick = { userId -> nav.navigate(CommunityRoutes.user(userId)) })
            }
            if (item.mine) {
                Pill(
                    stringResource(R.string.community_comments_mine),
                    containerColor = colors.brandSoft,
                    contentColor = colors.brandStrong,
                )
            }
            // The weight makes the time text take the leftover width, which pushes the More menu
            // to the row's end.
            Text(
                container.errorText.ago(item.createdAt),
                style = RecoversType.small,
                color = colors.textMuted,
                modifier = Modifier.weight(1f),
            )
            // Own comments can be edited or deleted; other members' comments can be reported.
            if (visible) {
                // canEdit picks one of two menus: edit and delete with no report target, or no
                // actions with a Comment report target. takeUnless turns the target into null for
                // the author's own comment.
                MoreMenu(
                    actions = if (item.canEdit) {
                        listOf(
                            editAction { modeState.value = Mode.Edit },
                            deleteAction { modeState.value = Mode.ConfirmDelete },
                        )
                    } else {
                        emptyList()
                    },
                    target = ReportTarget(ReportTargetKind.Comment, item.id).takeUnless { item.canEdit },
                )
            }
        }
        when {
            // Order matters here. Deleted is checked before the null body, so a deleted comment
            // shows the deleted notice even if it still has a body. The edit form can only appear
            // for a visible comment.
            item.deleted -> Text(stringResource(R.string.community_comments_deleted), style = RecoversType.caption, color = colors.textMuted)
            body == null -> Text(stringResource(R.string.community_comments_hidden), style = RecoversType.caption, color = colors.textMuted)
            // The edit form starts with the current body. Saving calls editComment, and the form
            // resets and returns to View only when the success callback runs. A failed save leaves
            // the form open with the typed text.
            modeState.value == Mode.Edit -> CommentForm(
                submitLabel = stringResource(R.string.community_comments_save),
                placeholder = stringResource(R.string.community_comments_placeholder),
                busy = busy.value,
                onSubmit = { text, reset ->
                    vm.editComment(item.id, text) {
                        reset()
                        modeState.value = Mode.View
                    }
                },
                initialText = body,
                onCancel = { modeState.value = Mode.View },
            )
            else -> Text(body, style = RecoversType.body.copy(fontSize = 15.sp), color = colors.textPrimary)
        }
        // The action row stays hidden while editing, and also for deleted or hidden comments.
        if (visible && modeState.value != Mode.Edit) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // CommentActions gets modeState, so the row can switch this comment into Reply or
                // any other mode.
                CommentActions(item, colors, vm, replyable, container, modeState, busy)
            }
        }
        // The reply form opens only when both replyable and Reply mode hold. Sending and
        // cancelling both return the row to View.
        if (replyable && modeState.value == Mode.Reply) {
            NewComment(
                vm,
                parentId = item.id,
                busy = busy.value,
                onDone = { modeState.value = Mode.View },
                onCancel = { modeState.value = Mode.View },
            )
        }
    }
}

/** The write form for a new comment ([parentId] null) or a reply, with the anonymous option. */
@Composable
private fun NewComment(
    vm: PostDetailViewModel,
    parentId: String?,
    busy: Boolean,
    onDone: () -> Unit,
    onCancel: (() -> Unit)?,
) {
    val colors = RecoversTheme.colors
    // The anonymous choice is saveable for each form instance, so it survives configuration
    // changes. After a successful send it goes back to false.
    var anonymous by rememberSaveable { mutableStateOf(false) }
    CommentForm(
        submitLabel = stringResource(
            if (parentId == null) R.string.community_comments_submit else R.string.community_comments_submitReply,
        ),
        placeholder = stringResource(
            if (parentId == null) R.string.community_comments_placeholder else R.string.community_comments_replyPlaceholder,
        ),
        busy = busy,
        onSubmit = { text, reset ->
            vm.addComment(parentId, text, anonymous) {
                // In the success callback the text box is cleared first, then the anonymous flag,
                // and last the caller's onDone, which closes a reply form.
                reset()
                anonymous = false
                onDone()
            }
        },
        onCancel = onCancel,
        header = {
            // Tapping the label toggles the box too.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { anonymous = !anonymous }
                    .padding(end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox and the surrounding clickable row both write the same anonymous
                // state, so either one toggles it.
                Checkbox(
                    checked = anonymous,
                    onCheckedChange = { anonymous = it },
                    colors = CheckboxDefaults.colors(checkedColor = colors.brand),
                )
                Text(
                    stringResource(R.string.community_comments_writeAnonymously),
                    style = RecoversType.caption,
                    color = colors.textSoft,
                )
            }
        },
    )
}

/**
 * A text box with a character counter, an optional [header] above it, an optional cancel action
 * and the submit button. [onSubmit] gets the trimmed text and a reset callback that clears the box;
 * the caller runs it once the write succeeded. [initialText] seeds the box (an edit).
 */
@Composable
fun CommentForm(
    submitLabel: String,
    placeholder: String,
    busy: Boolean,
    onSubmit: (text: String, reset: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
    initialText: String = "",
    maxLength: Int = COMMENT_MAX_LENGTH,
    minLines: Int = 3,
    onCancel: (() -> Unit)? = null,
    header: @Composable () -> Unit = {},
) {
    // Saved across configuration changes, and seeded again when the starting text changes.
    var text by rememberSaveable(initialText) { mutableStateOf(initialText) }
    // The header sits above the text area. NewComment uses it for the anonymous option, and the
    // edit form leaves it empty.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        header()
        CountedTextArea(
            value = text,
            onValueChange = { text = it },
            maxChars = maxLength,
            placeholder = placeholder,
            countLabel = stringResource(R.string.community_comments_length, text.length, maxLength),
            minLines = minLines,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cancel action appears only when the caller gives onCancel. The top-level form
            // gives none.
            if (onCancel != null) {
                TextAction(text = stringResource(R.string.community_comments_cancel), onClick = onCancel)
            }
            // A blank text can't be sent; while a write runs the button shows a spinner.
            PrimaryButton(
                text = submitLabel,
                onClick = { onSubmit(text.trim()) { text = "" } },
                modifier = Modifier.widthIn(max = 160.dp).testTag("commentSubmit"),
                enabled = text.isNotBlank(),
                loading = busy,
            )
        }
    }
}

/** Characters a comment may hold when the caller gives no limit. */
private const val COMMENT_MAX_LENGTH = 1000

// Lays out the article of a board post: its header row, title, author line,
// media or locked notice, body, hashtags and actions.
@Composable
private fun PostArticle(
    nav: NavHostController,
    model: PostDetailViewModel,
    post: BoardDetail,
    kind: PostKind,
) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val context = LocalContext.current

    // Builds a pair: the board list route for this kind and a function from a tag to a route. A
    // Community tag opens the list with the tag as the search query. Video and Column tags open
    // their stories list with the tag passed in.
    val (boardHref, tagHref) = kind.let { k ->
        when (k) {
            PostKind.Community -> CommunityRoutes.list() to {
                tag: String -> CommunityRoutes.list(q = tag)
            }
            PostKind.Video -> StoriesRoutes.videos() to { tag: String ->
                StoriesRoutes.videos(tag)
            }
            PostKind.Column -> StoriesRoutes.columns() to { tag: String ->
                StoriesRoutes.columns(tag)
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A hidden post still renders in full below this note. The note uses the reason text when
        // hideReason is given and the plain text when it is null.
        if (post.hidden) {
            val reason = post.hideReason
            val text = if (reason == null) {
                stringResource(R.string.community_post_hidden)
            } else {
                stringResource(R.string.community_post_hiddenWithReason, reason)
            }
            Note(
                text = text,
                modifier = Modifier.padding(bottom = 16.dp),
            )
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (post.pinned) {
                PinnedBadge()
            }
            // The label text comes from post.board, but tapping it opens boardHref, which is
            // chosen by the kind passed to the screen.
            val boardLabel = boardLabel(post.board)
            Text(
                text = boardLabel,
                style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                color = colors.brand,
                modifier = Modifier.clickable { nav.navigate(boardHref) },
            )
            val categoryName = post.category?.name
            // The arrow and the category name appear only when the post has a category with a
            // name.
            if (categoryName != null) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = colors.textMuted,
                    modifier = Modifier.size(14.dp),
                )
                Text(
                    text = categoryName,
                    style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.textSoft,
                )
            }
        }

        Text(
            text = post.title,
            style = RecoversType.title.copy(fontSize = 26.sp, lineHeight = 36.sp),
            color = colors.textPrimary,
            modifier = Modifier
                .padding(top = 10.dp)
                .testTag("postTitle"),
        )

        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 14.dp, bottom = 16.dp),
        ) {
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val author = post.author
                // post.author can be null (PostEnd checks it), so AuthorName is given the nullable
                // reference as it is.
                AuthorName(
                    ref = author,
                    onClick = { userId -> nav.navigate(CommunityRoutes.user(userId)) },
                )
                val ago = container.errorText.ago(post.createdAt)
                Text(
                    text = ago,
                    style = RecoversType.small,
                    color = colors.textMuted,
                    modifier = Modifier.align(Alignment.CenterVertically),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.align(Alignment.CenterVertically),
                ) {
                    Icon(
                        imageVector = RecoversIcons.views,
                        contentDescription = null,
                        tint = colors.textMuted,
                        modifier = Modifier.size(14.dp),
                    )
                    // The count goes through formatCount first, and the result fills the views
                    // string resource.
                    val views = stringResource(
                        R.string.community_post_views,
                        formatCount(post.viewCount),
                    )
                    Text(
                        text = views,
                        style = RecoversType.small,
                        color = colors.textMuted,
                    )
                }
            }
            // The icons sit outside the weighted FlowRow, so the meta items wrap onto more lines
            // while the icons keep their place at the row's end.
            HeaderIcons(nav, model, post, kind)
        }

        HorizontalDivider(color = colors.border)

        // The video block appears only when the post has a video URL. If YouTube.videoId finds an
        // id, the video is embedded. If not, a text link opens the URL in another app through an
        // ACTION_VIEW intent.
        post.videoUrl?.let { videoUrl ->
            val videoId = YouTube.videoId(videoUrl)
            if (videoId == null) {
                Text(
                    text = stringResource(R.string.community_post_openVideo),
                    color = colors.brand,
                    style = RecoversType.caption.copy(fontWeight = FontWeight.Medium),
                    modifier = Modifier
                        .padding(top = 24.dp)
                        .clickable {
                            val intent = Intent(
                                Intent.ACTION_VIEW,
                                videoUrl.toUri(),
                            )
                            context.startActivity(intent)
                        },
                )
            } else {
                YouTubeView(
                    videoId = videoId,
                    modifier = Modifier
                        .padding(top = 24.dp)
                        .clip(RoundedCornerShape(Dimens.corner)),
                )
            }
        }

        // A locked post shows its excerpt (when not empty) and a members-only sign-in prompt
        // instead of the HTML body. The video block above is still drawn.
        if (post.locked) {
            Column(
                modifier = Modifier
                    .padding(top = 24.dp)
                    .testTag("postLocked"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (post.excerpt.isNotEmpty()) {
                    Text(
                        text = post.excerpt,
                        color = colors.textSoft,
                        style = RecoversType.body.copy(fontSize = 17.sp, lineHeight = 30.sp),
                    )
                }
                SignInPrompt(message = stringResource(R.string.community_post_membersOnly))
            }
        } else {
            // The body HTML is drawn with the API base. The video id parsed from videoUrl is
            // passed again here, and it is null when there is no URL or no id can be parsed.
            HtmlView(
                post.bodyHtml,
                container.apiBase,
                Modifier
                    .padding(top = 28.dp)
                    .heightIn(min = 96.dp),
                true,
                post.videoUrl?.let { YouTube.videoId(it) },
            )
        }

        // Tapping a hashtag goes to the route that tagHref builds for this post's kind.
        Hashtags(
            tags = post.hashtags,
            onTag = { nav.navigate(tagHref(it)) },
            modifier = Modifier.padding(top = 32.dp),
        )

        PostActions(
            model = model,
            detail = post,
            modifier = Modifier.padding(top = 36.dp),
        )
    }
}

// Helpers used here and declared elsewhere in this file:
//   private fun sharePost(context: Context, chooserTitle: String, detail: BoardDetail, container: AppContainer, kind: PostKind)
//   private fun confirmDelete(model: PostDetailViewModel, deletedMessage: String, state: MutableState<Boolean>)

private fun openLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Draws the bookmark, share and More controls beside the author line, and the delete confirmation
 * dialog. The strings are resolved up front because the click lambdas are not composable and
 * cannot call stringResource. The dialog's visibility lives in local state and is cleared before
 * the delete starts.
 */
@Composable
private fun HeaderIcons(
    nav: NavHostController,
    model: PostDetailViewModel,
    detail: BoardDetail,
    kind: PostKind,
) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val context = LocalContext.current
    val busy by model.busy.collectAsStateWithLifecycle()
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val deletedMessage = stringResource(R.string.community_post_deleted)
    val bookmarkMessage = stringResource(R.string.community_post_bookmarked)
    val bookmarkRemovedMessage = stringResource(R.string.community_post_unbookmarked)
    val shareTitle = stringResource(R.string.common_share)
    Row(verticalAlignment = Alignment.Top) {
        // Both bookmark messages are handed over, and toggleBookmark picks which one to send. The
        // button is disabled while the model is busy. The selected semantic mirrors the bookmarked
        // flag.
        IconButton(
            onClick = {
                model.toggleBookmark(
                    bookmarkMessage,
                    bookmarkRemovedMessage,
                )
            },
            enabled = !busy,
            modifier = Modifier
                .testTag("bookmark")
                .semantics { selected = detail.bookmarked },
        ) {
            Icon(
                imageVector = if (detail.bookmarked) RecoversIcons.bookmark else RecoversIcons.bookmarkBorder,
                contentDescription = stringResource(
                    if (detail.bookmarked) R.string.community_post_bookmarkedLabel else R.string.community_post_bookmark,
                ),
                tint = if (detail.bookmarked) colors.brand else colors.textSoft,
            )
        }
        IconButton(
            onClick = { sharePost(context, shareTitle, detail, container, kind) },
            modifier = Modifier.testTag("share"),
        ) {
            Icon(Icons.Filled.Share, contentDescription = shareTitle, tint = colors.textSoft)
        }
        // editRoute can be null for a board with no edit route. listOfNotNull then drops the edit
        // action, and only delete is offered.
        val editRoute = editRoute(detail.board, detail.id)
        MoreMenu(
            actions = if (detail.canEdit) {
                listOfNotNull(
                    editRoute?.let { route -> editAction { nav.navigate(route) } },
                    deleteAction { showDeleteConfirm.value = true },
                )
            } else {
                emptyList()
            },
            target = ReportTarget(ReportTargetKind.Post, detail.id).takeUnless { detail.canEdit },
            size = 48.dp,
        )
    }
    // The dialog takes the same busy flag as the bookmark button. Confirming hides it and starts
    // the delete, and the screen closes later through the deleted flag.
    if (showDeleteConfirm.value) {
        ConfirmDialog(
            title = stringResource(R.string.community_post_deleteTitle),
            body = stringResource(R.string.community_post_deleteDescription),
            confirmLabel = stringResource(R.string.community_post_delete),
            cancelLabel = stringResource(R.string.community_post_cancel),
            busy = busy,
            onConfirm = { confirmDelete(model, deletedMessage, showDeleteConfirm) },
            onDismiss = { showDeleteConfirm.value = false },
        )
    }
}

// Opens the system share sheet with the post title and its web link.
private fun sharePost(
    context: Context,
    chooserTitle: String,
    detail: BoardDetail,
    container: AppContainer,
    kind: PostKind,
) {
    // The shared text is the title, a newline and a web link. Trailing slashes are trimmed from
    // webBase, so kind.webPath supplies the only separator before the post id.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, detail.title)
        putExtra(
            Intent.EXTRA_TEXT,
            detail.title + "\n" + container.webBase.trimEnd('/') + kind.webPath + detail.id,
        )
    }
    // The send intent is wrapped in a chooser, so the system share sheet appears with the given
    // title.
    context.startActivity(Intent.createChooser(intent, chooserTitle))
}

// Closes the delete confirmation and deletes the post.
private fun confirmDelete(model: PostDetailViewModel, deletedMessage: String, showDelete: MutableState<Boolean>) {
    // The dialog is closed before the delete call, so it does not stay open while the delete runs.
    showDelete.value = false
    model.delete(deletedMessage)
}

@Composable
private fun PostActions(model: PostDetailViewModel, detail: BoardDetail, modifier: Modifier) {
    val colors = RecoversTheme.colors
    // The pills are disabled while the model is busy.
    val busy by model.busy.collectAsStateWithLifecycle()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // The click lambdas are remembered per model, so ReactionPill gets the same instance on
        // each recomposition. The arguments are positional and follow ReactionPill's parameter
        // order.
        ReactionPill(
            Icons.Filled.ThumbUp,
            stringResource(R.string.community_post_like),
            detail.likeCount,
            detail.myReaction == Reaction.Like,
            colors.like,
            !busy,
            "like",
            remember(model) { { model.react(Reaction.Like) } },
        )
        ReactionPill(
            RecoversIcons.thumbDown,
            stringResource(R.string.community_post_dislike),
            detail.dislikeCount,
            detail.myReaction == Reaction.Dislike,
            colors.textPrimary,
            !busy,
            "dislike",
            remember(model) { { model.react(Reaction.Dislike) } },
        )
    }
}

/**
 * The closing section beneath the body: the author card, other posts, the
 * series navigation, and — for an unlocked non-community post by an expert — the ask card.
 */
@Composable
private fun PostEnd(
    controller: NavHostController,
    model: PostDetailViewModel,
    detail: BoardDetail,
    kind: PostKind,
) {
    // reading is nullable, so the author card can show before it arrives (without expert detail)
    // while other posts and series navigation wait for it.
    val reading by model.reading.collectAsStateWithLifecycle()
    val author = detail.author
    Column(
        verticalArrangement = Arrangement.spacedBy(28.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The expert detail comes from reading and is null until reading loads. AuthorCard uses
        // that null to pick the fallback name and the link target.
        if (author != null) {
            AuthorCard(
                controller = controller,
                ref = author,
                detail = reading?.expert,
            )
        }

        reading?.let { state ->
            if (state.others.isNotEmpty()) {
                OtherPosts(controller = controller, posts = state.others)
            }
            // The series row appears when either neighbour exists. A missing side becomes an empty
            // box in SeriesStep.
            if (state.previous != null || state.next != null) {
                SeriesNav(controller, state.previous, state.next)
            }
        }

        // The ask card shows only on non-community posts that aren't locked and whose
        // author is an expert.
        if (kind != PostKind.Community && author != null && author.level == Level.Expert && !detail.locked) {
            AskCard(controller = controller, expert = author, post = detail)
        }
    }
}

// Author card shown on a post, with its name, level, headline and profile link.
@Composable
private fun AuthorCard(controller: NavHostController, ref: AuthorRef, detail: ExpertDetail?) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    // The name falls back in order: the expert display name, then the nickname, then the
    // withdrawn-member text.
    val name = detail?.displayName ?: ref.nickname ?: stringResource(R.string.common_withdrawnMember)
    // 전문가면 프로필, 닉네임이 있으면 작성자 글 목록으로 간다. 탈퇴 회원(닉네임 없음)은 이동하지 않는다.
    val route = when {
        // Whether expert detail is present decides the profile link, not the author's level. A
        // member with no nickname gets no route, so the card is not clickable.
        detail != null -> ExpertsRoutes.profile(ref.id)
        ref.nickname != null -> CommunityRoutes.user(ref.id)
        else -> null
    }
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .border(1.dp, colors.border, RoundedCornerShape(16.dp))
            .then(if (route != null) Modifier.clickable { controller.navigate(route) } else Modifier)
            .padding(20.dp).testTag("authorCard"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            ExpertAvatar(name = name, photoUrl = detail?.photoUrl, size = 56.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(name, style = RecoversType.bodyBold, color = colors.textPrimary)
                    // The badge gets the level and its text from container.errorText.level.
                    LevelBadge(ref.level, container.errorText.level(ref.level))
                }
                detail?.headline?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, style = RecoversType.caption, color = colors.textSoft)
                }
            }
        }
        // 갈 수 있는 경우(전문가 프로필 / 작성자 글 보기)에만 진입 행을 둔다.
        if (route != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The link text follows the same choice as the route: the expert profile wording
                // when detail is present, otherwise the author's posts wording, each filled with
                // the name.
                Text(
                    text = stringResource(
                        if (detail != null) R.string.community_post_expertProfileOf
                        else R.string.community_post_authorPosts,
                        name,
                    ),
                    style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.brand, modifier = Modifier.weight(1f),
                )
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = colors.brand)
            }
        }
    }
}

/** 시리즈 글 한 칸 — 라벨과 제목을 보여 주고, 경로가 있으면 누르면 그 글로 간다. */
@Composable
private fun SeriesStep(
    controller: NavHostController,
    post: BoardSummary?,
    label: String,
    alignment: Alignment.Horizontal,
    modifier: Modifier,
) {
    val colors = RecoversTheme.colors
    // The empty box gets the same weighted modifier, so the step that does exist keeps its half of
    // the row instead of stretching.
    if (post == null) {
        // 글이 없으면 같은 자리를 차지하는 빈 칸만 둔다.
        Box(modifier)
        return
    }
    // postRoute can be null, and then the step shows its label and title without a click action.
    val route = postRoute(post.board, post.id)
    Column(
        modifier
            .clip(RoundedCornerShape(Dimens.corner))
            .border(1.dp, colors.border, RoundedCornerShape(Dimens.corner))
            .then(
                if (route != null) Modifier.clickable { controller.navigate(route) }
                else Modifier,
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = alignment,
    ) {
        Text(
            label,
            color = colors.brand,
            style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
            post.title,
            color = colors.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = RecoversType.caption,
        )
    }
}

/**
 * 글쓴이에게 질문을 남기는 카드다.
 *
 * 글쓴이가 탈퇴한 회원이면 닉네임 대신 대체 이름을 보여 주고, 질문 패널에도 그 이름을 넘긴다.
 */
@Composable
private fun AskCard(
    controller: NavHostController,
    expert: AuthorRef,
    post: BoardDetail,
) {
    val colors = RecoversTheme.colors
    // The same fallback name fills the lead text and is passed to the questions panel.
    val name = expert.nickname ?: stringResource(R.string.common_withdrawnMember)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.brandSoft.copy(alpha = 0.35f))
            .padding(16.dp)
            .testTag("postAsk"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(R.string.community_ask_title),
            color = colors.textPrimary,
            style = RecoversType.heading,
        )
        Text(
            stringResource(R.string.community_ask_lead, name),
            color = colors.textSoft,
            style = RecoversType.caption,
        )
        // The panel gets the controller, the expert's id, the display name and this post's id.
        ExpertQuestionsPanel(
            controller,
            expert.id,
            name,
            post.id,
        )
    }
}

@Composable
private fun OtherPosts(controller: NavHostController, posts: List<BoardSummary>) {
    val colors = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = stringResource(R.string.community_post_moreFromExpert),
            color = colors.textPrimary,
            style = RecoversType.heading,
        )
        // Rows sit flush in the card, with a divider before every row except the first.
        SectionCard(padded = false, contentPadding = 0.dp) {
            posts.forEachIndexed { index, summary ->
                if (index > 0) RowDivider()
                PostRow(
                    post = summary,
                    // Posts without a route are shown but not clickable.
                    onClick = postRoute(summary.board, summary.id)?.let { route -> { controller.navigate(route) } },
                    onAuthor = { id -> controller.navigate(CommunityRoutes.user(id)) },
                    showBoard = true,
                )
            }
        }
    }
}

@Composable
private fun SeriesNav(controller: NavHostController, previous: BoardSummary?, next: BoardSummary?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both steps have weight 1f, so each takes half the row. The previous step aligns its text
        // to the start and the next step to the end.
        SeriesStep(controller, previous, stringResource(R.string.community_post_previous), alignment = Alignment.Start, modifier = Modifier.weight(1f))
        SeriesStep(controller, next, stringResource(R.string.community_post_next), alignment = Alignment.End, modifier = Modifier.weight(1f))
    }
}

// Outlined reaction button showing an icon and a formatted count; tinted when selected.
@Composable
private fun ReactionPill(
    icon: ImageVector,
    label: String,
    count: Int,
    selected: Boolean,
    tint: Color,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val colors = RecoversTheme.colors
    // A 999dp radius is far larger than half the pill's 44dp minimum height, which gives fully
    // rounded ends.
    val shape = RoundedCornerShape(999.dp)
    // A selected pill tints its border at 40% alpha and its background at 10% alpha. An unselected
    // pill uses the theme border and a transparent background.
    val border = BorderStroke(1.dp, if (selected) tint.copy(alpha = 0.4f) else colors.border)
    val buttonColors = ButtonDefaults.outlinedButtonColors(
        containerColor = if (selected) tint.copy(alpha = 0.1f) else Color.Transparent,
        contentColor = if (selected) tint else colors.textSoft,
    )
    val modifier = Modifier
        .widthIn(min = 96.dp)
        .heightIn(min = 44.dp)
        .testTag(testTag)
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.semantics { this.selected = selected },
        enabled = enabled,
        shape = shape,
        colors = buttonColors,
        border = border,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(16.dp))
        // The count goes through formatCount, the same formatter used for the view count and the
        // comment count.
        Text(
            text = formatCount(count),
            modifier = Modifier.padding(start = 8.dp),
            style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * These helpers read State.value. Called inside a composable, the read is tracked by that
 * composable, so it recomposes when the value changes.
 */
private fun readPostDetailState(state: State<UiState<BoardDetail>>): UiState<BoardDetail> = state.value

private fun readPostDetailDeleted(state: State<Boolean>): Boolean = state.value

private fun readCommentBusy(state: State<Boolean>): Boolean = state.value

private fun readHeaderIconsFlag(state: State<Boolean>): Boolean = state.value

private fun readPostActionsFlag(state: State<Boolean>): Boolean = state.value

private fun readPostEndReading(
    state: State<PostDetailViewModel.Reading>,
): PostDetailViewModel.Reading = state.value

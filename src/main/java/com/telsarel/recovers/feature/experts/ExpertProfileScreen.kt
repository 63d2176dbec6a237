/*
 * Renders an expert's profile page: a header card with avatar, tags, motto, three counts and an
 * ask button, then underline tabs that switch between the expert's videos, columns, questions and
 * an optional about section. ExpertProfileScreen gets a view model per user id and feeds its
 * expert state through Loadable into Profile, which reads the selected tab from the same model and
 * hands each tab to ExpertPosts, ExpertQuestionsPanel or ExpertAbout. The questions panel has its
 * own view model keyed by expert id and post id. It turns that model's messages into toasts, and
 * it shows a sign-in prompt, an own-profile note or the ask form depending on the session. Each
 * question row keeps its reply-editing and delete-confirm flags in saveable state keyed by the
 * question id, and it reaches the view model's reply and delete calls through small top-level
 * helpers.
 */
package com.telsarel.recovers.feature.experts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.model.ExpertDetail
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.di.LocalAppContainer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telsarel.recovers.R
import com.telsarel.recovers.core.util.Introduction
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.RowDivider
import com.telsarel.recovers.designsystem.components.UnderlineTabs
import com.telsarel.recovers.feature.stories.ContentKind
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.HtmlView
import androidx.compose.runtime.LaunchedEffect
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.BoardSummary
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.feature.shared.PagedList
import com.telsarel.recovers.feature.shared.PagedResult
import com.telsarel.recovers.feature.shared.SignInPrompt
import com.telsarel.recovers.feature.stories.ContentCards
import androidx.compose.foundation.clickable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.telsarel.recovers.feature.boards.CommentForm
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import com.telsarel.recovers.core.model.ExpertQuestion
import com.telsarel.recovers.core.model.ReportTargetKind
import com.telsarel.recovers.designsystem.components.TextAction
import com.telsarel.recovers.feature.boards.AuthorName
import com.telsarel.recovers.feature.boards.CommunityRoutes
import com.telsarel.recovers.feature.boards.postRoute
import com.telsarel.recovers.feature.shared.MoreMenu
import com.telsarel.recovers.feature.shared.ReportTarget
import com.telsarel.recovers.feature.shared.deleteAction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telsarel.recovers.core.network.Page
import androidx.compose.foundation.layout.ColumnScope

/**
 * Shared character limit, passed as maxLength to both the ask form and the reply form.
 */
private const val TEXT_MAX = 2000

// Screen composable: creates the expert profile view model (one per user id) and lays out
// the top bar and the loaded profile.
@Composable
fun ExpertProfileScreen(nav: NavHostController, userId: String) {
    val container = LocalAppContainer.current
    // The key makes each user id get its own view model instance under the current owner, while
    // revisiting the same id reuses the existing one. The factory's initializer therefore runs
    // only when no instance with that key exists yet, and it captures the container read above.
    val vm: ExpertProfileViewModel = viewModel(key = "expert-$userId", factory = viewModelFactory {
        initializer { ExpertProfileViewModel(container, userId) }
    })
    // Collection stops while the lifecycle is below STARTED, so a screen in the background does
    // not keep recomposing.
    val state by vm.expert.collectAsStateWithLifecycle()
    Column(Modifier.fillMaxSize()) {
        // The title is null until the state is UiState.Data, so the bar has no title while loading
        // or on error.
        TopBar(title = (state as? UiState.Data)?.value?.displayName, onBack = { nav.popBackStack() })
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The content lambda takes the ExpertDetail from the loaded state. vm::load goes in as
            // a function reference, so Loadable can call it without knowing the view model.
            Loadable(state, vm::load) { d -> Profile(nav, vm, d) }
        }
    }
}

@Composable
private fun Profile(controller: NavHostController, model: ExpertProfileViewModel, detail: ExpertDetail) {
    val colors = RecoversTheme.colors
    // The selected tab lives in the view model rather than in local state, so the ask button and
    // the tab row both change it through setTab.
    val tab by model.tab.collectAsStateWithLifecycle()
    // 1 回だけ帯ごとに分解して、判定と自己紹介タブで共有する。
    val sections = remember(detail.introductionHtml) { Introduction.sections(detail.introductionHtml) }
    // 自己紹介の中身がある時だけ"自己紹介"タブを出す。空白の専門家にはタブ自体が無い。
    val hasAbout = sections?.isNotEmpty() ?: detail.introductionHtml.isNotBlank()
    // About is kept only when hasAbout is true, and every other entry always stays. If sections is
    // an empty list, About is dropped even when the HTML has text. If sections is null, the check
    // falls back to the raw string, so "  " drops the tab and "<p>x</p>" keeps it.
    val tabs = ProfileTab.entries.filter { it != ProfileTab.About || hasAbout }
    Column(
        verticalArrangement = Arrangement.spacedBy(24.dp),
        modifier = Modifier.padding(vertical = 16.dp),
    ) {
        // clip comes before border and background so the surface colour is cut to the same 16dp
        // rounded corners. The final padding(20.dp) is the inner spacing around the content.
        Column(
            modifier = Modifier
                .padding(horizontal = Dimens.screenPadding)
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, colors.border, RoundedCornerShape(16.dp))
                .background(colors.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                ExpertAvatar(
                    name = detail.displayName,
                    photoUrl = detail.photoUrl,
                    size = 80.dp,
                )
                // weight(1f) gives this text column all the row width left after the fixed 80dp
                // avatar and the 16dp gap.
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.experts_profile_badge),
                        color = colors.levelExpert,
                        style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold))
                    Text(detail.displayName, style = RecoversType.title, color = colors.textPrimary)
                    Text(detail.headline, style = RecoversType.body.copy(fontSize = 15.sp),
                        color = colors.textSoft,
                        modifier = Modifier.padding(top = 4.dp))
                    ExpertTags(detail.card, Modifier.padding(top = 10.dp))
                }
            }
            RowDivider()
            ExpertMotto(detail.motto, fontSize = 15)
            Row(modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // Each stat has weight 1f, so the three columns split the row into equal thirds
                // whatever their numbers.
                Stat(stringResource(R.string.experts_profile_stats_videos), detail.videoCount, Modifier.weight(1f))
                Stat(stringResource(R.string.experts_profile_stats_columns), detail.columnCount, Modifier.weight(1f))
                Stat(stringResource(R.string.experts_profile_stats_questions), detail.questionCount, Modifier.weight(1f))
            }
            // This button does not send anything; it switches to the Questions tab, where the ask
            // form lives. remember(model) keeps the same click lambda across recompositions until
            // the model changes.
            PrimaryButton(
                text = stringResource(R.string.experts_profile_ask),
                onClick = remember(model) { { model.setTab(ProfileTab.Questions) } },
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The labels are resolved here, in composable scope, so the label lambda below only
            // joins strings and counts.
            val videosLabel = stringResource(R.string.experts_profile_tabs_videos)
            val columnsLabel = stringResource(R.string.experts_profile_tabs_columns)
            val questionsLabel = stringResource(R.string.experts_profile_tabs_questions)
            val aboutLabel = stringResource(R.string.experts_profile_tabs_about)
            UnderlineTabs(
                options = tabs,
                value = tab,
                label = {t ->
                        when(t){
                            // With videoCount 3 the tab reads as the videos label, a space, then
                            // 3. About is the only tab without a count.
                            ProfileTab.Videos -> "$videosLabel ${detail.videoCount}"
                            ProfileTab.Columns -> "$columnsLabel ${detail.columnCount}"
                            ProfileTab.Questions -> "$questionsLabel ${detail.questionCount}"
                            ProfileTab.About -> aboutLabel
                        }},
                onChange = model::setTab,
            )
            Column(modifier = Modifier.padding(horizontal = Dimens.screenPadding),
                verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The when covers every ProfileTab entry, so each tab the row can select has a
                // body. Only the selected body is composed.
                when (tab) {
                    ProfileTab.Columns -> ExpertPosts(
                            nav = controller,
                            list = model.columns,
                            kind = ContentKind.Column,
                            empty = stringResource(R.string.experts_profile_noColumns),
                        )
                    ProfileTab.Videos -> ExpertPosts(
                            nav = controller,
                            list = model.videos,
                            kind = ContentKind.Video,
                            empty = stringResource(R.string.experts_profile_noVideos),
                        )

                    ProfileTab.Questions -> {
                        Text(stringResource(R.string.experts_profile_askHint),
                            color = colors.textSoft, style = RecoversType.caption)
                        // 投稿は指定しない(postId = null)。
                        ExpertQuestionsPanel(controller, detail.userId, detail.displayName, null)
                    }
                    // The already-split sections are passed in, so ExpertAbout does not parse the
                    // HTML a second time.
                    ProfileTab.About -> ExpertAbout(detail.introductionHtml, sections)
                }
            }
        }
    }
}

// Stat draws a number with its label beneath; ExpertAbout draws the expert's about sections.
@Composable
private fun Stat(label: String, value: Int, modifier: Modifier) {
    val colors = RecoversTheme.colors
    // The value is drawn above its label, both centred within whatever width the caller's weight
    // modifier gives.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            value.toString(),
            color = colors.textPrimary,
            style = RecoversType.heading,
        )
        Text(label, color = colors.textMuted, style = RecoversType.small)
    }
}

@Composable
private fun ExpertAbout(html: String, list: List<Introduction.Section>?) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    if (list == null) {
        // No sections: render the raw text as HTML.
        HtmlView(html = html, apiBase = container.apiBase)
        // Returning here keeps the HTML view and the section cards from both rendering; html is
        // only shown when list is null.
        return
    }
    // Within each card the order is fixed: the optional title, then each plain line as its own
    // paragraph, then the bullet items.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        for (section in list) {
            SectionCard(spacing = 8.dp) {
                // Sections without a title show no heading and start straight with their lines or
                // items.
                section.title?.let { title ->
                    Text(
                        title,
                        color = colors.textPrimary,
                        style = RecoversType.bodyBold.copy(fontWeight = FontWeight.Bold),
                    )
                }
                for (line in section.lines) {
                    Text(line, color = colors.textSoft, style = RecoversType.body)
                }
                for (item in section.items) {
                    // Top alignment plus the dot's 8dp top padding puts the 5dp dot beside the
                    // first line of a wrapped item rather than at its vertical centre.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Bullet dot.
                        Box(
                            Modifier
                                .padding(top = 8.dp)
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(colors.brand.copy(alpha = 0.5f))
                        )
                        Text(item, color = colors.textSoft, style = RecoversType.body)
                    }
                }
            }
        }
    }
}

/**
 * Same flow as the questions panel below: the list's state and loading flag are collected
 * separately and passed together to PagedResult, with empty in the slot the panel fills with its
 * empty-list text.
 */
@Composable
private fun ExpertPosts(nav: NavHostController, list: PagedList<BoardSummary>, kind: ContentKind, empty: String) {
    // The page state and the loading flag are separate flows and are collected separately, so a
    // load in progress can be shown alongside the current page.
    val state by list.state.collectAsStateWithLifecycle()
    val loading by list.loading.collectAsStateWithLifecycle()
    PagedResult(list, state, loading, empty) { ContentCards(nav, kind, it) }
}

// ── Tambayoyin Post ─────────────────────────────────

@Composable
fun ExpertQuestionsPanel(nav: NavHostController, expertId: String, expertName: String, postId: String?) {
    val container = LocalAppContainer.current
    // Maɓalli daban don kowane post da ƙwararre — daban-daban na allo.
    val vm: ExpertQuestionsViewModel = viewModel(
        key = "questions-$expertId-$postId",
        factory = viewModelFactory { initializer { ExpertQuestionsViewModel(container, expertId, postId) } },
    )
    // Messages arrive outside composition, so the toast function is obtained here and then called
    // from the collector below.
    val toast = rememberToast()

    // With Unit as the key, the collector starts once when the panel enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        vm.messages.collect { msg -> toast(msg) }
    }

    // Reading the session here makes the panel recompose when the user signs in or out, which
    // switches the prompt, note or form.
    val session by container.session.state.collectAsStateWithLifecycle()
    val state by vm.questions.state.collectAsStateWithLifecycle()
    val loading by vm.questions.loading.collectAsStateWithLifecycle()

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // me is null whenever the session is not Session.SignedIn, which covers signed-out users.
        val me = (session as? Session.SignedIn)?.me
        // The branches are checked in order. A signed-out user sees only the sign-in prompt. A
        // signed-in user whose id equals vm.userId sees a note instead of the form. Everyone else
        // gets AskForm.
        when {
            me == null -> SignInPrompt(stringResource(R.string.experts_questions_signIn))
            me.id == vm.userId -> Note(stringResource(R.string.experts_questions_ownProfile))
            else -> AskForm(vm, expertName)
        }

        // The list, its state and the loading flag go in together, with the empty text for when
        // there are no questions. The content lambda receives the loaded items.
        PagedResult(vm.questions, state, loading, stringResource(R.string.experts_questions_empty)) { items ->
            SectionCard(Modifier, false, 0.dp) {
                // expertQuestionsColumnContent returns a ColumnScope extension lambda, and it is
                // invoked here with the card's content receiver as this.
                expertQuestionsColumnContent(items, nav, vm, expertName)(this)
            }
        }
    }
}

@Composable
private fun AskForm(model: ExpertQuestionsViewModel, expertName: String) {
    val colors = RecoversTheme.colors
    // busy disables the form while a request from this view model is in flight.
    val busy by model.busy.collectAsStateWithLifecycle()
    // rememberSaveable keeps the private choice across configuration changes and state
    // restoration, not only across recompositions.
    var isPrivate by rememberSaveable { mutableStateOf(false) }
    // The confirmation text is resolved during composition because onSubmit runs later from a
    // click, where stringResource cannot be called.
    val askedText = stringResource(R.string.experts_questions_asked)
    CommentForm(
        submitLabel = stringResource(R.string.experts_questions_submit),
        placeholder = stringResource(R.string.experts_questions_placeholder, expertName),
        busy = busy,
        onSubmit = { text: String, reset: () -> Unit ->
            model.ask(text, isPrivate, askedText) {
                reset()
                isPrivate = false
            }
            Unit
        },
        maxLength = TEXT_MAX,
        minLines = 4,
        header = {
            // Tapping the label anywhere toggles the checkbox too.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { isPrivate = !isPrivate }
                    .padding(end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox and the clickable row both flip the same isPrivate state, so a tap
                // on either one toggles it once.
                Checkbox(
                    checked = isPrivate,
                    onCheckedChange = { isPrivate = it },
                    colors = CheckboxDefaults.colors(checkedColor = colors.brand),
                )
                Text(
                    text = stringResource(R.string.experts_questions_private),
                    color = colors.textSoft,
                    style = RecoversType.caption,
                )
            }
        },
    )
}

@Composable
/** 질문 한 줄. 열람 범위에 따라 콘텐츠가 가려지기도 한다. */
private fun QuestionItem(
    controller: NavHostController,
    model: ExpertQuestionsViewModel,
    question: ExpertQuestion,
    expertNick: String,
) {
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val busy by model.busy.collectAsStateWithLifecycle()
    // The MutableState object is kept, not just its value, so that submitReply can close the
    // editor from outside this composable. Keying by question.id means a different question shown
    // in this slot starts closed.
    val editingState = rememberSaveable(question.id) { mutableStateOf(false) }
    var editing by editingState
    // The delete confirmation is keyed by question.id as well, so an open confirmation never
    // carries over to another question.
    var confirmingDelete by rememberSaveable(question.id) { mutableStateOf(false) }
    val reply = question.reply
    val session by container.session.state.collectAsStateWithLifecycle()
    // The signed-in user's id is null when nobody is signed in. The result decides only whether a
    // report target is offered.
    val isMine = question.author.id == (session as? Session.SignedIn)?.me?.id

    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            FlowRow(
                modifier = Modifier.weight(1f).padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                AuthorName(
                    ref = question.author,
                    onClick = { controller.navigate(CommunityRoutes.user(it)) },
                )
                // The time is shown relative to now through container.errorText.ago, the same
                // helper used for the reply time below.
                Text(
                    text = container.errorText.ago(question.createdAt),
                    modifier = Modifier.align(Alignment.CenterVertically),
                    style = RecoversType.small,
                    color = colors.textMuted,
                )
                // The lock badge appears only on private questions. Whether the content is visible
                // is decided separately, by content being null.
                if (question.isPrivate) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(colors.muted)
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = colors.textSoft,
                        )
                        Text(
                            text = stringResource(R.string.experts_questions_privateBadge),
                            style = RecoversType.small.copy(fontWeight = FontWeight.Medium),
                            color = colors.textSoft,
                        )
                    }
                }
                // One check on reply picks the status text, its weight and its colour together:
                // waiting in muted normal text, or answered in semibold with the hope colour.
                Text(
                    text = stringResource(
                        if (reply == null) R.string.experts_questions_waiting else R.string.experts_questions_answered,
                    ),
                    style = RecoversType.small.copy(
                        fontWeight = if (reply == null) FontWeight.Normal else FontWeight.SemiBold,
                    ),
                    color = if (reply == null) colors.textMuted else colors.hope,
                )
            }
            // The delete action does not delete straight away. It only sets confirmingDelete,
            // which opens the confirm row further down. Without canDelete, the menu gets an empty
            // action list.
            MoreMenu(
                actions = if (question.canDelete) listOf(deleteAction { confirmingDelete = true }) else emptyList(),
                // 본인 질문이거나 콘텐츠가 가려진 질문은 신고할 게 없다.
                target = if (!isMine && question.content != null) {
                    ReportTarget(ReportTargetKind.ExpertQuestion, question.id)
                } else {
                    null
                },
            )
        }

        // The link to the source post is drawn only when the question was asked from a post.
        question.post?.let { item ->
            // TalkBack에는 어느 글에서 물었는지 알리는 문구를 읽힌다.
            val openHint = stringResource(R.string.experts_questions_askedFrom, item.title)
            Text(
                text = item.title,
                modifier = Modifier
                    .clickable { postRoute(item.board, item.id)?.let { controller.navigate(it) } }
                    .semantics { contentDescription = openHint },
                style = RecoversType.small.copy(fontWeight = FontWeight.Medium),
                color = colors.brand,
                maxLines = 1,
            )
        }

        // A null content means the viewer may not read this private question, so a placeholder
        // stands in for the text.
        val content = question.content
        if (content == null) {
            Text(
                text = stringResource(R.string.experts_questions_privateHidden),
                style = RecoversType.caption,
                color = colors.textMuted,
            )
        } else {
            Text(
                text = content,
                style = RecoversType.body.copy(fontSize = 15.sp),
                color = colors.textPrimary,
            )
        }

        // The answer box is hidden while editing, so the edit form takes its place instead of
        // appearing below a copy of the same reply.
        if (reply != null && !editing) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(colors.muted.copy(alpha = 0.7f))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.experts_questions_replyFrom, expertNick),
                        style = RecoversType.small.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.levelExpert,
                    )
                    question.repliedAt?.let {
                        Text(
                            text = container.errorText.ago(it),
                            style = RecoversType.small,
                            color = colors.textMuted,
                        )
                    }
                }
                Text(
                    text = reply,
                    style = RecoversType.body.copy(fontSize = 15.sp),
                    color = colors.textPrimary,
                )
            }
        }

        if (editing) {
            // Cancel just closes the editor. Submit passes editingState so the editor closes only
            // when the view model's reply call runs its completion callback.
            CommentForm(
                submitLabel = stringResource(R.string.experts_questions_saveReply),
                placeholder = stringResource(R.string.experts_questions_replyPlaceholder),
                busy = busy,
                onCancel = { editing = false },
                onSubmit = { text, done -> submitReply(model, question, editingState, text, done) },
                // 수정할 때는 기존 답변을 채워 고쳐 쓰게 한다.
                initialText = reply ?: "",
                maxLength = TEXT_MAX,
                minLines = 4,
            )
        }

        // The action row is hidden while editing. Otherwise it shows when a reply can be written,
        // or when a delete is waiting for confirmation.
        if (!editing && (question.canReply || (question.canDelete && confirmingDelete))) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same action reads as write or edit depending on whether a reply exists, and
                // both open the editor prefilled with the current reply.
                if (question.canReply) {
                    TextAction(
                        text = stringResource(
                            if (reply == null) R.string.experts_questions_writeReply else R.string.experts_questions_editReply,
                        ),
                        onClick = { editing = true },
                        color = colors.brand,
                        bold = true,
                    )
                }
                // The confirm row appears only after the menu's delete action. Delete is disabled
                // while busy, so a request in flight cannot be sent again, and cancel just clears
                // the flag.
                if (question.canDelete && confirmingDelete) {
                    Text(
                        text = stringResource(R.string.experts_questions_confirmDelete),
                        modifier = Modifier.padding(horizontal = 4.dp),
                        style = RecoversType.small,
                        color = colors.textSoft,
                    )
                    TextAction(
                        text = stringResource(R.string.experts_questions_delete),
                        onClick = { deleteQuestion(model, question) },
                        enabled = !busy,
                        color = colors.destructive,
                        bold = true,
                    )
                    TextAction(
                        text = stringResource(R.string.experts_questions_cancel),
                        onClick = { confirmingDelete = false },
                        color = colors.textMuted,
                    )
                }
            }
        }
    }
}

// Small helpers that read and write Compose state for the profile, posts, questions and
// question item views, and the reply and delete callbacks of a question item.

private fun readReplyOpen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes through the same MutableState that QuestionItem delegates editing to, so the change
 * recomposes that row.
 */
private fun writeReplyOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

/**
 * readConfirmOpen and writeConfirmOpen mirror the reply pair for a confirm flag held in a
 * MutableState.
 */
private fun readConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

// Sends the reply and closes the reply form once the view model reports success.
private fun submitReply(
    model: ExpertQuestionsViewModel,
    question: ExpertQuestion,
    replyOpen: MutableState<Boolean>,
    text: String,
    @Suppress("UNUSED_PARAMETER") unused: () -> Unit,
) {
    // The completion lambda sets the editing state to false, which removes CommentForm from
    // composition. The form's own done callback arrives in unused and is not called.
    model.reply(question.id, text) { writeReplyOpen(replyOpen, false) }
}

private fun deleteQuestion(model: ExpertQuestionsViewModel, question: ExpertQuestion) {
    // Deletes by id only; the confirming flag in QuestionItem is left as it is.
    model.delete(question.id)
}

/**
 * Each read helper returns state.value unchanged, covering the expert detail state, the selected
 * tab, the page states, the loading and busy flags, and the session.
 */
private fun readExpertDetailUiState(state: State<UiState<ExpertDetail>>): UiState<ExpertDetail> = state.value

private fun readProfileTab(state: State<ProfileTab>): ProfileTab = state.value

private fun readPostsPage(state: State<UiState<Page<BoardSummary>>>): UiState<Page<BoardSummary>> = state.value

private fun readPostsLoading(state: State<Boolean>): Boolean = state.value

private fun readPanelSession(state: State<Session>): Session = state.value

private fun readQuestionsPage(state: State<UiState<Page<ExpertQuestion>>>): UiState<Page<ExpertQuestion>> = state.value

private fun readQuestionsLoading(state: State<Boolean>): Boolean = state.value

private fun readAskSending(state: State<Boolean>): Boolean = state.value

private fun readQuestionBusy(state: State<Boolean>): Boolean = state.value

private fun readQuestionSession(state: State<Session>): Session = state.value

/**
 * 질문 목록 섹션 카드의 내용.
 *
 * 첫 항목을 뺀 항목마다 앞에 구분선을 둔다.
 */
internal fun expertQuestionsColumnContent(
    items: List<ExpertQuestion>,
    nav: NavHostController,
    vm: ExpertQuestionsViewModel,
    expertName: String,
): @Composable ColumnScope.() -> Unit = {
    items.forEachIndexed { index, q ->
        if (index > 0) RowDivider()
        // A divider is drawn before every item except the first, so three questions get two
        // dividers and a single question gets none.
        QuestionItem(nav, vm, q, expertName)
    }
}

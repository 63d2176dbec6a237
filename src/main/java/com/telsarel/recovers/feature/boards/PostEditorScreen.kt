/*
 * Shows the post and column editor: it picks a ViewModel for the mode and post id, gates the form
 * on the signed-in session and the ViewModel's gate, and renders fields bound to the ViewModel's
 * form state. Each field edit calls a ViewModel setter, and per-field problems come back in a map
 * keyed by field name. A successful save arrives as a one-off `saved` event, which shows a toast
 * and hands control to `afterSave` for navigation. `Field` wraps every input with its label and
 * error text, and `Refusal` covers the case where the user may not write here.
 */
package com.telsarel.recovers.feature.boards

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController

import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.BoardCode
import com.telsarel.recovers.core.model.BoardDetail
import com.telsarel.recovers.core.model.Me
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.EditorWebView
import com.telsarel.recovers.designsystem.components.ErrorRetry
import com.telsarel.recovers.designsystem.components.InputField
import com.telsarel.recovers.designsystem.components.LoadingBox
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.NoteTone
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.RemoteImage
import com.telsarel.recovers.designsystem.components.SecondaryButton
import com.telsarel.recovers.designsystem.components.SelectField
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.my.MyContentRoutes
import com.telsarel.recovers.feature.shared.SignInPrompt

/**
 * 글 작성·수정 화면.
 *
 * 로그인하지 않았으면 로그인 안내를 보이고, 로그인했으면 [PostEditorViewModel.Gate]에 따라
 * 로딩·오류·거절·입력 폼 중 하나를 보여 준다. 본문은 WebView 에디터로 쓰고, 대표 이미지는
 * 업로드로 받는다. 해시태그는 자유롭게 적고 칩으로 보여 준다.
 */
@Composable
fun PostEditorScreen(
    nav: NavHostController,
    mode: EditorMode,
    postId: String?,
) {
    val container = LocalAppContainer.current
    // The key includes both mode and postId, so a new post (postId renders as "null"), an edit of
    // a given id, and each mode get separate ViewModel instances. The factory passes mode and
    // postId in at creation.
    val vm = viewModel<PostEditorViewModel>(
        key = "editor-$mode-$postId",
        factory = viewModelFactory { initializer { PostEditorViewModel(container, mode, postId) } },
    )
    // The session is read here so the sign-in check below can react when it changes.
    val session by container.session.state.collectAsStateWithLifecycle()
    val gate by vm.gate.collectAsStateWithLifecycle()

    val toast = rememberToast()
    // The saved texts are resolved during composition because stringResource is composable and
    // cannot be called inside the LaunchedEffect coroutine below.
    val texts = SavedTexts(
        stringResource(R.string.community_form_columnPending),
        stringResource(R.string.community_form_created),
        stringResource(R.string.community_form_updated),
    )
    // 결과는 ViewModel의 이벤트로 오고, 이동은 네비게이션이 맡는다.
    LaunchedEffect(Unit) {
        // With the Unit key this collector starts once and lives as long as the screen, so every
        // save event is handled exactly once here.
        vm.saved.collect { detail ->
            val editing = postId != null
            // The Column board is checked first. Creating or editing a column both show
            // columnPending, and only other boards choose between updated and created.
            toast(
                when {
                    detail.board == BoardCode.Column -> texts.columnPending
                    editing -> texts.updated
                    else -> texts.created
                },
            )
            // `editing` comes from postId, not from the gate, so the same flag drives both the
            // toast and the navigation.
            afterSave(nav, detail, editing)
        }
    }

    // The cases are checked in order: Column with no id gives newColumn, Column with an id gives
    // editColumn, and any other mode gives newPost or editPost. For example, Column with postId
    // "42" gives editColumn.
    val title = stringResource(when {
        mode == EditorMode.Column && postId == null -> R.string.community_form_newColumn
        mode == EditorMode.Column -> R.string.community_form_editColumn
        postId == null -> R.string.community_form_newPost
        else -> R.string.community_form_editPost
    })

    Column(Modifier.fillMaxSize()) {
        // Back just pops the editor, and nothing unsaved is kept.
        TopBar(title = title, onBack = { nav.popBackStack() })

        // `me` is set only when the session is SignedIn. Any other session state counts as signed
        // out.
        val me = (session as? Session.SignedIn)?.me
        if (me == null) {
            Box(Modifier.padding(Dimens.screenPadding)) {
                SignInPrompt(stringResource(R.string.community_form_signInToWrite))
            }
            // Returning from the Column lambda keeps the top bar but skips starting the ViewModel
            // and the gate UI while signed out.
            return@Column
        }

        // 로그인한 사용자로 편집기를 시작한다. 사용자가 바뀌면 다시 시작한다.
        LaunchedEffect(me.id) { vm.start(me) }

        // The gate is reached only with a signed-in user. For Refused, the message is a string
        // resource id, while Failed carries a ready string. isNew comes from whether the gate
        // loaded an existing post.
        when (val g = gate) {
            PostEditorViewModel.Gate.Loading -> LoadingBox()
            is PostEditorViewModel.Gate.Failed -> ErrorRetry(g.message, onRetry = vm::retry)
            is PostEditorViewModel.Gate.Refused ->
                Refusal(stringResource(g.message), mode, nav)
            is PostEditorViewModel.Gate.Ready -> PostForm(
                controller = nav,
                vm = vm,
                me = me,
                isNew = g.post == null,
            )
        }
    }
}

/**
 * 저장이 끝났을 때 어디로 갈지. 갈 곳은 [PostEditorViewModel.saved]가 들고 온 글의 판으로 정해진다.
 */
internal fun afterSave(nav: NavHostController, saved: BoardDetail, editing: Boolean) {
    // 수정했으면 폼을 연 화면이 글을 새로 받아 갈 수 있게 표시를 남긴다.
    if (editing) nav.previousBackStackEntry?.savedStateHandle?.set("post_changed", true)
    // The flag is set before this pop, while previousBackStackEntry is still the screen that
    // opened the form. The editor is then removed, so any destination below opens on top of that
    // screen, and back never returns to the form.
    nav.popBackStack()

    // For a Column, both new and edited posts go to the column list of My posts. For other boards,
    // an edit just stays on the popped-to screen.
    when (saved.board) {
        // 칼럼은 내 글 페이지의 칼럼 목록으로 간다.
        BoardCode.Column -> nav.navigate(MyContentRoutes.posts(true))
        // 수정은 이전 화면에 남고, 새 글은 상세를 열어 준다.
        else -> if (!editing) nav.navigate(CommunityRoutes.post(saved.id))
    }
}

/**
 * 이 글을 쓸 수 없을 때의 안내와 목록으로 돌아가는 버튼.
 */
@Composable
private fun Refusal(message: String, mode: EditorMode, nav: NavHostController) {
    // Draws a bordered, centered card holding the refusal text and a single way out.
    val colors = RecoversTheme.colors
    Column(
        modifier = Modifier
            .padding(Dimens.screenPadding)
            .fillMaxWidth()
            .border(1.dp, colors.border, RoundedCornerShape(Dimens.corner))
            .padding(horizontal = 16.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The message is already resolved by the caller from the gate's resource id.
        Text(message, style = RecoversType.caption, color = colors.textSoft)
        // On click it pops the editor before navigating, so the target list replaces the form
        // rather than stacking on it. The Column mode goes to the stories column list, and any
        // other mode goes to the community list.
        SecondaryButton(
            text = stringResource(
                if (mode == EditorMode.Column) R.string.community_form_backToColumns
                else R.string.community_form_backToCommunity,
            ),
            onClick = {
                nav.popBackStack()
                nav.navigate(
                    if (mode == EditorMode.Column) StoriesRoutes.columns()
                    else CommunityRoutes.list(),
                )
            },
            modifier = Modifier.widthIn(max = 220.dp),
        )
    }
}

/** 글을 쓸 수 있을 때의 칸 모음. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PostForm(
    controller: NavHostController,
    vm: PostEditorViewModel,
    me: Me,
    isNew: Boolean,
) {
    // The container is needed here for the web editor base and the media URL of the thumbnail.
    val container = LocalAppContainer.current
    val colors = RecoversTheme.colors

    // Every piece of form state is a separate ViewModel flow. Each collect recomposes only when
    // its value changes.
    val form by vm.form.collectAsStateWithLifecycle()
    val categories by vm.categories.collectAsStateWithLifecycle()
    // Problems map a field name to its error. The keys used below, such as "title" and "bodyHtml",
    // must match the ones the ViewModel fills.
    val problems by vm.problems.collectAsStateWithLifecycle()
    val formError by vm.formError.collectAsStateWithLifecycle()
    val saving by vm.saving.collectAsStateWithLifecycle()
    val uploading by vm.uploading.collectAsStateWithLifecycle()

    // This is called above the early return, so it runs on every composition whether or not the
    // form has loaded.
    val upload = rememberImageUpload()
    // Until the ViewModel has a form, nothing is drawn below the gate.
    val f = form ?: return

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(Dimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // 카테고리는 글의 판에 맞는 것만 보여 준다.
        Field(
            label = stringResource(
                if (vm.mode == EditorMode.Community) R.string.community_form_topic
                else R.string.community_form_category,
            ),
            problem = problems["categoryId"],
        ) {
            // Categories load on their own, so a category failure offers a retry of just that list
            // and keeps the rest of the form usable.
            when (val state = categories) {
                UiState.Loading -> LoadingBox(Modifier.heightIn(max = 48.dp))
                is UiState.Error -> ErrorRetry(state.message, onRetry = vm::loadCategories)
                is UiState.Data -> {
                    // Options are narrowed to the form's current board, which is why an empty
                    // result shows a message instead of an empty picker.
                    val options = categoriesOf(state.value, f.board)
                    if (options.isEmpty()) {
                        Text(
                            stringResource(R.string.community_form_noCategories),
                            style = RecoversType.caption,
                            color = colors.textMuted,
                        )
                    } else {
                        // Items pair an id with a display name. The id is what setCategory
                        // receives and what categoryId holds.
                        SelectField(
                            items = options.map { it.id to it.name },
                            selected = f.categoryId,
                            label = stringResource(R.string.community_form_categoryChoose),
                            onSelect = vm::setCategory,
                        )
                    }
                }
            }
        }

        Field(
            label = stringResource(R.string.community_form_title),
            problem = problems["title"],
        ) {
            // Each keystroke goes straight to setTitle, and the field shows whatever title the
            // form then holds.
            InputField(
                value = f.title,
                onValueChange = vm::setTitle,
                placeholder = stringResource(R.string.community_form_titlePlaceholder),
            )
        }

        // 본문은 WebView 에디터가 편집하고, 본문 이미지는 에디터 안에서 업로드한다.
        Field(
            label = stringResource(R.string.community_form_body),
            problem = problems["bodyHtml"],
        ) {
            // trimEnd removes every trailing slash from webBase, so a base ending in "/" or "//"
            // still joins "/app/editor" with one slash. Body images go through the same upload
            // launcher as the thumbnail, by way of bodyImage.
            EditorWebView(
                editorUrl = container.webBase.trimEnd('/') + "/app/editor",
                currentHtml = f.bodyHtml,
                onHtmlChange = vm::setBody,
                onUploadImage = { vm.bodyImage(upload) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(420.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, colors.border, RoundedCornerShape(10.dp)),
            )
        }

        // 해시태그는 칸에 적고 칩으로 보여 준다.
        Field(
            label = stringResource(R.string.community_form_hashtags),
            problem = problems["hashtags"],
        ) {
            // The raw text is stored as typed in tagsText, and the chips below read the separate
            // tags list from the form.
            InputField(
                value = f.tagsText,
                onValueChange = vm::setTags,
                placeholder = stringResource(R.string.community_form_hashtagsPlaceholder),
            )
            // The hint is always shown, even before any tag is typed.
            Text(
                stringResource(R.string.community_form_hashtagsHint),
                style = RecoversType.small,
                color = colors.textMuted,
            )
            // With no parsed tags, no chip row is added at all.
            if (f.tags.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A "#" is added for display only. The 999.dp corner rounds each chip into a
                    // pill at any width.
                    f.tags.forEach { tag ->
                        Text(
                            "#$tag",
                            style = RecoversType.small,
                            color = colors.textSoft,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(colors.muted)
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                    }
                }
            }
        }

        // The label is built as the thumbnail text, one space, and then the optional marker.
        Field(
            label = buildString {
                append(stringResource(R.string.community_form_thumbnail))
                append(" ")
                append(stringResource(R.string.community_form_optional))
            },
            problem = problems["thumbnailFileId"],
        ) {
            // The local copy lets the null check below narrow the type, so `thumbnail.url` can be
            // used without another check.
            val thumbnail = f.thumbnail
            if (thumbnail == null) {
                // The upload tile is disabled while any upload runs, which blocks a second
                // thumbnail upload from starting.
                Surface(
                    onClick = { vm.uploadThumbnail(upload) },
                    enabled = !uploading,
                    shape = RoundedCornerShape(Dimens.corner),
                    border = BorderStroke(1.dp, colors.border),
                    color = colors.background,
                ) {
                    // The tile's label switches to the uploading text for as long as `uploading`
                    // is true.
                    Text(
                        if (uploading) stringResource(R.string.me_file_uploading)
                        else stringResource(R.string.community_form_thumbnailUpload),
                        style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = colors.textPrimary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    )
                }
            } else {
                // With a thumbnail set, a 128dp preview takes the place of the upload tile.
                Box(
                    Modifier
                        .size(128.dp)
                        .clip(RoundedCornerShape(Dimens.corner))
                        .border(1.dp, colors.border, RoundedCornerShape(Dimens.corner)),
                ) {
                    // The stored url is passed through mediaUrl before loading, not used directly.
                    RemoteImage(container.api.mediaUrl(thumbnail.url), Modifier.fillMaxSize())
                    // The remove button sits over the image's top-end corner on a mostly opaque
                    // circle, so it stays visible on any picture.
                    IconButton(
                        onClick = { vm.removeThumbnail() },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(colors.background.copy(alpha = 0.9f)),
                    ) {
                        // The icon carries its own description because the button has no text.
                        Icon(
                            Icons.Rounded.Close,
                            contentDescription = stringResource(R.string.community_form_thumbnailRemove),
                            tint = colors.textPrimary,
                        )
                    }
                }
            }
        }

        // 대표 이미지를 골랐을 때만 대체 텍스트를 받는다.
        if (f.thumbnail != null) {
            // The alt field is shown only while a thumbnail exists. Removing the thumbnail hides
            // it, along with any problem listed under "thumbnailAlt".
            Field(
                label = stringResource(R.string.community_form_thumbnailAlt),
                problem = problems["thumbnailAlt"],
            ) {
                InputField(
                    value = f.thumbnailAlt,
                    onValueChange = vm::setThumbnailAlt,
                    placeholder = stringResource(R.string.community_form_thumbnailAltPlaceholder),
                )
                Text(
                    stringResource(R.string.community_form_thumbnailAltHint),
                    style = RecoversType.small,
                    color = colors.textMuted,
                )
            }
        }

        // Column mode shows an extra notice above the buttons.
        if (vm.mode == EditorMode.Column) {
            Note(stringResource(R.string.community_form_columnNotice))
        }

        // formError holds an error for the whole form, shown apart from the per-field problems.
        formError?.let { Note(it, tone = NoteTone.Error) }

        HorizontalDivider(color = colors.border)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel leaves the editor without calling submit.
            SecondaryButton(
                text = stringResource(R.string.community_form_cancel),
                onClick = { controller.popBackStack() },
                modifier = Modifier.weight(1f),
            )
            // Submit is disabled while an upload is running. `saving` only drives the button's
            // loading state.
            PrimaryButton(
                text = stringResource(
                    if (isNew) R.string.community_form_submit else R.string.community_form_save,
                ),
                onClick = vm::submit,
                enabled = !uploading,
                loading = saving,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** 라벨 + 칸 + 오류. 칸 자체의 모양은 각 컴포넌트가 쥐고, 여기서는 둘을 묶기만 한다. */
@Composable
private fun Field(
    label: String,
    problem: PostEditorViewModel.Problem?,
    content: @Composable () -> Unit,
) {
    // Shows the label, the field's content, and then at most one error line.
    val colors = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            label,
            style = RecoversType.caption.copy(fontWeight = FontWeight.SemiBold),
            color = colors.textPrimary,
        )
        // The content slot is drawn between the label and the error, and each caller's component
        // keeps its own look.
        content()
        // Client problems hold a string resource resolved here, while Api problems carry a ready
        // message text.
        problem?.let {
            Text(
                when (it) {
                    is PostEditorViewModel.Problem.Client -> stringResource(it.res)
                    is PostEditorViewModel.Problem.Api -> it.message
                },
                style = RecoversType.small,
                color = colors.destructive,
            )
        }
    }
}

/*
 * Renders a challenge's detail page in Compose around a ChallengeDetailViewModel created once per
 * challenge id. The screen collects several view model flows and the session, and redraws from
 * them: challenge, busy, today, uploading and the paged entries. Join, leave, saving today's entry
 * and cheering are all calls into the view model, and its messages flow back as toasts. A flag in
 * the back stack entry's saved state lets another destination request a reload, and the screen
 * resets the flag before reloading. The entry composer appears under the member's own run and also
 * in place of a feed row while today's own entry is edited, and both places share the view model's
 * today state.
 */
package com.telsarel.recovers.feature.challenges

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telsarel.recovers.R
import com.telsarel.recovers.common.UiState
import com.telsarel.recovers.core.auth.Session
import com.telsarel.recovers.core.model.ChallengeDetail
import com.telsarel.recovers.core.model.ChallengeEntry
import com.telsarel.recovers.core.model.ChallengeProgress
import com.telsarel.recovers.core.model.ChallengeStatus
import com.telsarel.recovers.core.model.ReportTargetKind
import com.telsarel.recovers.designsystem.Dimens
import com.telsarel.recovers.designsystem.RecoversTheme
import com.telsarel.recovers.designsystem.RecoversType
import com.telsarel.recovers.designsystem.components.ConfirmDialog
import com.telsarel.recovers.designsystem.components.CountedTextArea
import com.telsarel.recovers.designsystem.components.HtmlView
import com.telsarel.recovers.designsystem.components.Loadable
import com.telsarel.recovers.designsystem.components.Note
import com.telsarel.recovers.designsystem.components.Pill
import com.telsarel.recovers.designsystem.components.PrimaryButton
import com.telsarel.recovers.designsystem.components.RemoteImage
import com.telsarel.recovers.designsystem.components.SectionCard
import com.telsarel.recovers.designsystem.components.Thumbnail
import com.telsarel.recovers.designsystem.components.TopBar
import com.telsarel.recovers.designsystem.components.rememberToast
import com.telsarel.recovers.di.LocalAppContainer
import com.telsarel.recovers.feature.boards.AuthorName
import com.telsarel.recovers.feature.boards.ChallengeRoutes
import com.telsarel.recovers.feature.boards.CommunityRoutes
import com.telsarel.recovers.feature.boards.rememberImageUpload
import com.telsarel.recovers.feature.shared.MoreMenu
import com.telsarel.recovers.feature.shared.PagedResult
import com.telsarel.recovers.feature.shared.ReportTarget
import com.telsarel.recovers.feature.shared.editAction
import kotlinx.coroutines.launch

/** Saved-state key on the back stack entry; when set, the detail screen reloads and clears it. */
const val CHALLENGE_CHANGED = "challenge_changed"

/**
 * Character cap for an entry body. It is passed to CountedTextArea as the limit and shown in the
 * counter, for example "12 / 1000".
 */
private const val ENTRY_MAX = 1000

/**
 * The challenge page: header, your run (when joined), join or leave, the body, and the entry feed.
 */
@Composable
fun ChallengeDetailScreen(
    nav: NavHostController,
    entry: NavBackStackEntry,
    id: String
) {
    // The container supplies the view model's dependencies, the session, the API base for HTML and
    // the media URLs.
    val c = LocalAppContainer.current
    // Keying by "challenge-$id" gives each challenge id its own view model instance in this owner.
    // Opening challenge B after A does not reuse A's state. The factory passes the container and
    // id to the constructor.
    val vm = viewModel<ChallengeDetailViewModel>(
        key = "challenge-$id",
        factory = viewModelFactory { initializer { ChallengeDetailViewModel(c, id) } }
    )
    // The State holder is kept alongside the delegated value so ShareButtonContent receives the
    // holder rather than a value read in this composition.
    val detailState = vm.challenge.collectAsStateWithLifecycle()
    val detail by detailState
    val msg = rememberToast()
    val session by c.session.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    var confirmLeave by remember { mutableStateOf(false) }

    // Defaults to false. It turns true once something writes true under CHALLENGE_CHANGED into
    // this entry's saved state.
    val changed by entry.savedStateHandle
        .getStateFlow(CHALLENGE_CHANGED, false)
        .collectAsStateWithLifecycle()
    // The effect restarts whenever the flag changes.
    LaunchedEffect(changed) {
        if (changed) {
            // The flag is cleared before loading, so a true value triggers exactly one reload.
            // Writing false changes the key and relaunches the effect, which then does nothing
            // because changed is false.
            entry.savedStateHandle[CHALLENGE_CHANGED] = false
            vm.load()
        }
    }

    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves. Every view model message is shown as a toast.
    LaunchedEffect(Unit) { vm.messages.collect { msg(it) } }

    // These strings are resolved here because stringResource is composable and the click lambdas
    // are not. The resolved text is handed to the view model, for example to vm.leave.
    val left = stringResource(R.string.challenges_left)
    val sharedText = stringResource(R.string.common_share)

    Column(Modifier.fillMaxSize().testTag("challengeDetail")) {
        TopBar(
            title = null,
            onBack = { nav.popBackStack() },
            backDescription = stringResource(R.string.challenges_back)
        ) {
            // Sharing needs loaded data; while loading or on error the button is not shown.
            ShareButtonContent(c, ctx, sharedText, detailState)()
        }

        // The whole page scrolls as one column, so the feed is laid out inside this scroll rather
        // than as a lazy list.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // The retry callback is vm.load, the same call the changed-flag effect uses.
            Loadable(detail, onRetry = vm::load) { d ->
                Column(
                    Modifier.padding(horizontal = Dimens.screenPadding, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    Header(nav, d)

                    // A non-null me means the user has joined. The page keys off it in three
                    // places: the run card shows here, the join button shows below only when it is
                    // null, and the leave button shows only when it is set.
                    d.me?.let { MyRun(vm, d, it) }

                    if (d.me == null) {
                        // When the challenge cannot be joined, an explanatory caption replaces the
                        // button.
                        if (d.joinable) {
                            // Busy is one flag shared by join, leave, save and cheer. While any of
                            // them runs, the join button shows its loading state.
                            val busy by vm.busy.collectAsStateWithLifecycle()
                            // Resolved here so the click lambda can pass the toast text to
                            // vm.join.
                            val joined = stringResource(R.string.challenges_joined)
                            PrimaryButton(
                                text = stringResource(R.string.challenges_join),
                                onClick = { vm.join(joined) },
                                modifier = Modifier.fillMaxWidth().testTag("challengeJoin"),
                                loading = busy
                            )
                        } else {
                            Text(
                                text = stringResource(R.string.challenges_notJoinable),
                                style = RecoversType.caption,
                                color = RecoversTheme.colors.textMuted
                            )
                        }
                    }

                    // The challenge body is HTML.
                    if (d.bodyHtml.isNotEmpty()) {
                        HtmlView(html = d.bodyHtml, apiBase = c.apiBase)
                    }

                    // The feed shares this scroll column, so it appears below the body and above
                    // the leave button.
                    Feed(nav, vm)

                    // Leaving is offered only to members, at the end of the page.
                    if (d.me != null) {
                        // The tap only opens the confirmation dialog; vm.leave runs from the
                        // dialog's confirm.
                        TextButton(
                            onClick = { confirmLeave = true },
                            modifier = Modifier.align(Alignment.End).testTag("challengeLeave")
                        ) {
                            // challengeLeaveLabel is called with the button's RowScope receiver as
                            // its argument.
                            challengeLeaveLabel(this)
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the scroll column and Loadable, so it is drawn whenever confirmLeave
    // is set.
    if (confirmLeave) {
        val busy by vm.busy.collectAsStateWithLifecycle()
        // Confirm closes the dialog first, then calls vm.leave with the toast text. Busy is passed
        // so the dialog can show a running operation while it is still open.
        ConfirmDialog(
            title = stringResource(R.string.challenges_leaveTitle),
            body = stringResource(R.string.challenges_leaveDescription),
            confirmLabel = stringResource(R.string.challenges_leave),
            cancelLabel = stringResource(R.string.challenges_stay),
            busy = busy,
            onConfirm = { confirmLeave = false; vm.leave(left) },
            onDismiss = { confirmLeave = false }
        )
    }
}

// ---- header -----------------------------------------------------------------

@Composable
private fun Header(nav: NavHostController, d: ChallengeDetail) {
    val colors = RecoversTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The cover is drawn only when coverUrl is set. An empty clearAndSetSemantics removes it
        // from the accessibility tree. The 2.2 aspect ratio means a 330dp-wide cover is 150dp
        // tall.
        d.coverUrl?.let {
            Thumbnail(
                media = it,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(2.2f)
                    .clip(RoundedCornerShape(Dimens.corner))
                    .clearAndSetSemantics { }
            )
        }

        // A hidden challenge shows a note. With a hideReason, the reason is formatted into the
        // text; without one, the generic hidden text is used.
        if (d.hidden) {
            Note(
                text = d.hideReason?.let { stringResource(R.string.challenges_hiddenWithReason, it) }
                    ?: stringResource(R.string.challenges_hidden)
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OriginBadge(official = d.official)
            // The closed badge is added only for the Closed status; other statuses show the origin
            // badge alone.
            if (d.status == ChallengeStatus.Closed) ClosedBadge()
            // The weighted spacer takes the remaining width, pushing the menu to the row's end.
            Spacer(Modifier.weight(1f))
            // Editors get the edit action; everyone else can report the challenge.
            MoreMenu(
                actions = if (d.canEdit) listOf(editAction { nav.navigate(ChallengeRoutes.edit(d.id)) }) else emptyList(),
                target = if (d.canEdit) null else ReportTarget(ReportTargetKind.Challenge, d.id),
                modifier = Modifier.testTag("challengeMenu")
            )
        }

        Text(
            text = d.title,
            style = RecoversType.title,
            color = colors.textPrimary,
            modifier = Modifier.testTag("challengeTitle")
        )

        // An empty summary adds no text and no gap.
        if (d.summary.isNotEmpty()) {
            Text(text = d.summary, style = RecoversType.body, color = colors.textSoft)
        }

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The date line is built by challengePeriod from the duration in days and the start
            // date.
            IconText(
                icon = Icons.Filled.DateRange,
                text = challengePeriod(d.durationDays, d.startsOn)
            )
            // Member and entry counts are formatted into one resource string.
            IconText(
                icon = Icons.Filled.Person,
                text = stringResource(R.string.challenges_membersAndEntries, d.memberCount, d.entryCount)
            )
            // The opener is shown only for non-official challenges.
            val owner = d.owner
            // The opener row needs both an owner and a non-official challenge. A null owner shows
            // nothing.
            if (owner != null && !d.official) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text = stringResource(R.string.challenges_openedBy), style = RecoversType.small, color = colors.textMuted)
                    // Tapping the opener's name navigates to that user's community page.
                    AuthorName(ref = owner, onClick = { nav.navigate(CommunityRoutes.user(it)) })
                }
            }
        }
    }
}

// ---- my run ----------------------------------------------------------------

@Composable
private fun MyRun(vm: ChallengeDetailViewModel, d: ChallengeDetail, me: ChallengeProgress) {
    val colors = RecoversTheme.colors

    SectionCard {
        Text(
            text = stringResource(R.string.challenges_myRun),
            style = RecoversType.heading,
            color = colors.textPrimary
        )

        // ProgressSummary receives the duration as well, so progress can be set against the full
        // length.
        ProgressSummary(progress = me, durationDays = d.durationDays)

        // Today's composer shows only while today can be recorded and the challenge is open.
        if (me.recordsToday(d.durationDays) && d.status == ChallengeStatus.Open) {
            // This composer has no onCancel, so no cancel button is shown and saving passes a
            // no-op as done. The day number in its title comes from the progress's dayIndex.
            EntryComposer(vm, dayIndex = me.dayIndex)
        }
    }
}

/**
 * Text and photo box for today's entry. With [onCancel] a cancel button is shown, and it also
 * runs once the entry is saved.
 */
@Composable
private fun EntryComposer(
    vm: ChallengeDetailViewModel,
    dayIndex: Int,
    onCancel: (() -> Unit)? = null
) {
    val c = LocalAppContainer.current
    val colors = RecoversTheme.colors
    // today is the view model's entry for the current day, or null if none is saved yet. It
    // decides the title, the button label and what the fields are seeded with.
    val today by vm.today.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // The State holder is kept so UploadingIconContent receives it rather than a value read in
    // this composition.
    val uploadingState = vm.uploading.collectAsStateWithLifecycle()
    val uploading by uploadingState
    // The upload helper is remembered here and handed to UploadPhotoCoroutine on each tap.
    val upload = rememberImageUpload()
    // The scope belongs to this composition, so a running upload coroutine is cancelled if the
    // composer leaves the screen.
    val scope = rememberCoroutineScope()

    // Seeded from today's entry and reset whenever that entry changes.
    var body by rememberSaveable(today?.id) { mutableStateOf(today?.body ?: "") }
    // The state object is kept so UploadPhotoCoroutine can write the uploaded path into it. Like
    // body, it is keyed on today?.id, so a saved entry with a new id reseeds both fields. Being
    // saveable, both survive configuration changes.
    val photoPathState = rememberSaveable(today?.id) { mutableStateOf(today?.photoUrl) }
    var photoPath by photoPathState

    val saved = stringResource(R.string.challenges_entry_saved)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = stringResource(
                if (today == null) R.string.challenges_entry_todayTitle
                else R.string.challenges_entry_todayEdit,
                dayIndex
            ),
            style = RecoversType.caption,
            color = colors.textPrimary
        )

        CountedTextArea(
            value = body,
            onValueChange = { body = it },
            maxChars = ENTRY_MAX,
            placeholder = stringResource(R.string.challenges_entry_placeholder),
            countLabel = "${body.length} / $ENTRY_MAX",
            minLines = 3
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With a photo set, the composer shows a 72dp thumbnail with a remove button. Removing
            // only clears local state; the stored entry loses its photo on the next save, which
            // sends a null photoFileId.
            if (photoPath != null) {
                Box(
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The stored path is turned into a loadable URL by the API client.
                    RemoteImage(
                        url = c.api.mediaUrl(photoPath!!),
                        modifier = Modifier.fillMaxSize()
                    )
                    IconButton(
                        onClick = { photoPath = null },
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(colors.background.copy(alpha = 0.9f))
                    ) { entryPhotoRemoveIcon() }
                }
            } else {
                // Without a photo, tapping this surface starts an upload. It is disabled while
                // uploading, so a second upload cannot start alongside the first.
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = colors.background,
                    border = BorderStroke(1.dp, colors.border),
                    enabled = !uploading,
                    onClick = { scope.launch { UploadPhotoCoroutine(vm, upload, photoPathState).uploadAndSetPath() } }
                ) {
                    UploadingIconContent(colors, uploadingState)()
                }
            }

            // The cancel button appears only in edit mode, when the feed row passed onCancel.
            if (onCancel != null) {
                TextButton(onClick = onCancel) {
                    Text(stringResource(R.string.challenges_entry_cancel), style = RecoversType.caption, color = colors.textSoft)
                }
            }

            // The label reads submit for a new entry and save when editing.
            PrimaryButton(
                text = stringResource(
                    if (today == null) R.string.challenges_entry_submit
                    else R.string.challenges_entry_save
                ),
                onClick = {
                    vm.saveToday(
                        body = body,
                        photoFileId = photoPath?.removePrefix("/files/"),
                        savedText = saved,
                        done = onCancel ?: {}
                    )
                },
                enabled = body.isNotBlank() && !uploading,
                loading = busy,
                modifier = Modifier.weight(1f).testTag("entrySubmit")
            )
        }
    }
}

// ---- the log ----------------------------------------------------------------

/** The paged feed of entries. */
@Composable
private fun Feed(nav: NavHostController, vm: ChallengeDetailViewModel) {
    // Both the page state and the loading flag come from the paged entries object. Loading dims
    // the current rows rather than replacing them.
    val entries by vm.entries.state.collectAsStateWithLifecycle()
    val loading by vm.entries.loading.collectAsStateWithLifecycle()

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = stringResource(R.string.challenges_feed),
            style = RecoversType.heading,
            color = RecoversTheme.colors.textPrimary
        )

        // PagedResult gets the paged list itself as well as its state. It shows the empty text
        // when there are no entries.
        PagedResult(
            list = vm.entries,
            state = entries,
            dimmed = loading,
            empty = stringResource(R.string.challenges_feedEmpty)
        ) { items ->
            SectionCard(contentPadding = 0.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // EntryListContent returns a composable that takes a ColumnScope. It is
                    // invoked at once with this column as the scope.
                    EntryListContent(items, nav, vm)(this)
                }
            }
        }
    }
}

/** One logged day: who, which day, the text, the photo, and the way to react. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EntryRow(nav: NavHostController, vm: ChallengeDetailViewModel, item: ChallengeEntry) {
    val c = LocalAppContainer.current
    val colors = RecoversTheme.colors
    val session by c.session.state.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()
    // When signed out, myId is null, so no row counts as the user's own and the report action is
    // offered everywhere.
    val myId = (session as? Session.SignedIn)?.me?.id
    // An entry is own only when the author is present and the ids match. For example, author "u1"
    // with myId "u1" is own; a null author is not.
    val ownEntry = item.author?.let { it.id == myId } ?: false

    // The composer edits today's own entry only (it saves to entries/today), so older entries
    // are not offered for editing.
    val today by vm.today.collectAsStateWithLifecycle()
    // Editing needs both the server's canEdit and a match with today's entry id. A canEdit entry
    // from an earlier day has a different id, so it stays read-only.
    val editable = item.canEdit && item.id == today?.id

    // Keyed by item.id, so edit mode follows the entry rather than the row's position, and it
    // survives configuration changes.
    var editing by rememberSaveable(item.id) { mutableStateOf(false) }

    // While editing, the row is replaced by the composer.
    if (editing && editable) {
        // The composer gets the entry's own dayIndex and closes edit mode on cancel or after
        // saving.
        Column(Modifier.padding(16.dp)) {
            EntryComposer(
                vm = vm,
                dayIndex = item.dayIndex,
                onCancel = { editing = false }
            )
        }
        // Returning early skips the normal row. If the entry stops being editable, for example
        // because today changes, the normal row returns even while editing is still true.
        return
    }

    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping the author's name opens that user's community page.
                AuthorName(item.author, { nav.navigate(CommunityRoutes.user(it)) })
                Pill(stringResource(R.string.challenges_entry_day, item.dayIndex), colors.muted, colors.textSoft)
                // The timestamp is formatted by the container's errorText helper and centred
                // vertically against the author and the day pill.
                Text(
                    text = c.errorText.ago(item.createdAt),
                    style = RecoversType.small,
                    color = colors.textMuted,
                    modifier = Modifier.align(Alignment.CenterVertically)
                )
            }
            // Editable rows get the edit action; only other people's entries can be reported.
            MoreMenu(
                actions = if (editable) listOf(editAction { editing = true }) else emptyList(),
                target = if (ownEntry) null else ReportTarget(ReportTargetKind.ChallengeEntry, item.id)
            )
        }

        Text(text = item.body, style = RecoversType.body, color = colors.textPrimary)

        val photoAlt = stringResource(R.string.challenges_entry_photoAlt)
        // The photo is shown only when photoUrl is set. The semantics modifier gives it a content
        // description.
        item.photoUrl?.let {
            RemoteImage(
                url = c.api.mediaUrl(it),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .semantics { contentDescription = photoAlt }
            )
        }

        // Cheering toggles through the view model. The button is disabled while any view model
        // operation is busy.
        TextButton(
            onClick = { vm.cheer(item) },
            // No cheering your own entry.
            enabled = !busy && !ownEntry,
            modifier = Modifier.testTag("entryCheer").semantics { selected = item.cheered }
        ) {
            // The icon is decorative, with a null description. The filled heart and like colour
            // mark a cheered entry, and the text beside it carries the count.
            Icon(
                imageVector = if (item.cheered) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (item.cheered) colors.like else colors.textSoft
            )
            Text(
                text = stringResource(R.string.challenges_entry_cheer, item.cheerCount),
                style = RecoversType.small,
                color = if (item.cheered) colors.like else colors.textSoft,
                modifier = Modifier.padding(start = 6.dp)
            )
        }
    }
}
